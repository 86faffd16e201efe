/*
 * Adds two behaviours to DrawerLayout. One is an opt-in mode in which a press outside an open
 * drawer closes that drawer, and the rest of the gesture skips DrawerLayout's interception. The
 * other is a reflective setter for the width of the edge that starts a drag. Every constructor
 * installs a hierarchy listener that records the START and END children, and the touch check uses
 * them for bounds. Exceptions from DrawerLayout's interception are printed and treated as not
 * intercepting.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;

public class HackyDrawerLayout extends DrawerLayout {

    public HackyDrawerLayout(Context context) {
        super(context);
        init();
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private boolean disallowInterceptTouchEventForDrawerOpened;
    /**
     * Set by a press that closed a drawer and kept until the next ACTION_DOWN. Each later event of
     * that gesture returns false here and goes to normal child dispatch.
     */
    private boolean ignoreInterceptTouchEvent;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (disallowInterceptTouchEventForDrawerOpened) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                ignoreInterceptTouchEvent = false;
                // START wins: when it is open, an open END drawer is not examined. If the drawer
                // view was never recorded, the null check in isInChildBounds counts every press as
                // outside.
                if (isDrawerOpen(Gravity.START)) {
                    if (!isInChildBounds(leftDrawer, event.getX(), event.getY())) {
                        closeDrawer(Gravity.START);
                        ignoreInterceptTouchEvent = true;
                    }
                } else if (isDrawerOpen(Gravity.END)) {
                    if (!isInChildBounds(rightDrawer, event.getX(), event.getY())) {
                        closeDrawer(Gravity.END);
                        ignoreInterceptTouchEvent = true;
                    }
                }
            }

            if (ignoreInterceptTouchEvent) {
                return false;
            }
        }

        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A child is recorded only when its gravity equals Gravity.START or Gravity.END exactly, so
     * Gravity.LEFT or START|TOP is not matched.
     */
    private View leftDrawer, rightDrawer;

    private void init() {
        // ViewGroup keeps one hierarchy listener, so a later setOnHierarchyChangeListener call
        // replaces this one and the drawer fields stop updating.
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (parent == HackyDrawerLayout.this) {
                    final LayoutParams params = (LayoutParams) child.getLayoutParams();
                    final int gravity = params.gravity;
                    if (gravity == Gravity.START) leftDrawer = child;
                    else if (gravity == Gravity.END) rightDrawer = child;
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (parent == HackyDrawerLayout.this) {
                    final LayoutParams params = (LayoutParams) child.getLayoutParams();
                    final int gravity = params.gravity;
                    if (gravity == Gravity.START) leftDrawer = null;
                    else if (gravity == Gravity.END) rightDrawer = null;
                }
            }
        });
    }

    /**
     * Reused by every hit test to avoid an allocation per touch event.
     */
    private final Rect rect = new Rect();

    private boolean isInChildBounds(View child, float x, float y) {
        if (child != null) {
            // getHitRect gives bounds in this layout's coordinates, the same space as the event's
            // x and y.
            child.getHitRect(rect);
            return rect.contains((int) x, (int) y);
        }
        return false;
    }

    /**
     * 开启后, 抽屉打开时若在抽屉区域外按下, 则关闭抽屉并忽略本次触摸事件。
     */
    public void disallowInterceptTouchEventForDrawerOpened() {
        disallowInterceptTouchEventForDrawerOpened = true;
    }

    /**
     * Reflected private fields, looked up once and shared by all instances.
     */
    private static Field Field_mLeftDrFagger, Field_mRightDragger;
    private static Field Field_mEdgeSize;

    /**
     * 可拖动边缘宽度
     */
    public void setDrawerEdgeSize(int edgeSize) {
        // edgeSize is in pixels and is written into both private ViewDragHelper instances. A
        // missing field or any other exception is printed, and the call does nothing more.
        try {
            if (Field_mLeftDrFagger == null) {
                Field_mLeftDrFagger = DrawerLayout.class.getDeclaredField("mLeftDragger");
                Field_mLeftDrFagger.setAccessible(true);
            }

            if (Field_mRightDragger == null) {
                Field_mRightDragger = DrawerLayout.class.getDeclaredField("mRightDragger");
                Field_mRightDragger.setAccessible(true);
            }

            // 可拖动宽度
            if (Field_mEdgeSize == null) {
                Field_mEdgeSize = ViewDragHelper.class.getDeclaredField("mEdgeSize");
                Field_mEdgeSize.setAccessible(true);
            }

            Object mLeftDragger = Field_mLeftDrFagger.get(this);
            Object mRightDragger = Field_mRightDragger.get(this);
            Field_mEdgeSize.setInt(mLeftDragger, edgeSize);
            Field_mEdgeSize.setInt(mRightDragger, edgeSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
