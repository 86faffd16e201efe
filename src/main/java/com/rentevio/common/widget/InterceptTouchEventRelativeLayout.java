/*
 * RelativeLayout whose listener can claim a gesture. When the listener returns true the layout
 * intercepts, so children get ACTION_CANCEL and the later events of that gesture go to this
 * layout's onTouchEvent.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptTouchEventRelativeLayout extends RelativeLayout {

    public InterceptTouchEventRelativeLayout(Context context) {
        super(context);
    }

    public InterceptTouchEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchEventRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private OnInterceptTouchEventListener listener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Here true means intercept, the reverse of HackyViewPager's listener. With no listener,
        // RelativeLayout's own rule applies.
        if (listener != null && listener.onInterceptTouchEvent(event)) return true;
        return super.onInterceptTouchEvent(event);
    }

    public void setOnInterceptTouchEvent(OnInterceptTouchEventListener listener) {
        this.listener = listener;
    }

    public interface OnInterceptTouchEventListener {
        boolean onInterceptTouchEvent(MotionEvent event);
    }
}
