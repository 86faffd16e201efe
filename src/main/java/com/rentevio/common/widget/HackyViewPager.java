/*
 * ViewPager that can be locked against swiping, and whose interception a listener can veto event
 * by event. Exceptions from ViewPager's interception are printed and treated as not intercepting.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 1. 锁定滑动(setScrollable(false))
 * 2. 使用 setOnInterceptTouchEventListener 在合适的时候返回 true 禁止事件传递给 ViewPager
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean scrollable = true;
    private OnInterceptTouchEventListener listener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While locked, interception and onTouchEvent both return false without reaching
        // ViewPager, so touch never scrolls the pages.
        if (!scrollable) return false;
        // A listener returning true keeps the pager from intercepting this event and leaves it to
        // the children.
        if (listener != null && listener.onInterceptTouchEvent(event)) return false;
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollable && super.onTouchEvent(event);
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        this.listener = listener;
    }

    public interface OnInterceptTouchEventListener {
        boolean onInterceptTouchEvent(MotionEvent event);
    }
}
