/*
 * Shows a content view as its own window, added straight to the WindowManager. The content sits
 * centred in contentLayout inside a focusable root layout, with an optional arrow image at one
 * edge that pushes the content in by arrowOffset. Window type, system UI flags and focusability
 * are read only when showAtLocation builds the window parameters, so set them before showing;
 * arrow and background change the views directly and take effect at once. The showing flag makes
 * repeated show or dismiss calls do nothing.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.common.R;

public class PopupWindow {

    private int windowType;
    private int windowWidth, windowHeight;
    private int visibility;
    private int flags;

    private PopupWindowRootLayout rootLayout;
    private FrameLayout contentLayout;
    private ImageView arrowView;
    private int arrowOffset;

    private boolean showing;

    public PopupWindow(View contentView, int width, int height) {
        Context context = contentView.getContext();
        contentLayout = new FrameLayout(context);
        contentLayout.addView(contentView);
        // After addView the child's params are FrameLayout ones, because FrameLayout generates or
        // converts them, so this cast holds.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        contentView.setLayoutParams(params);

        windowType = WindowManager.LayoutParams.TYPE_APPLICATION;

        windowWidth = width;
        windowHeight = height;

        rootLayout = new PopupWindowRootLayout(context);
        // Focusable so that requestFocus at show time works and key events such as back reach
        // dispatchKeyEvent.
        rootLayout.setClickable(true);
        rootLayout.setFocusable(true);
        rootLayout.addView(contentLayout);

        arrowView = new ImageView(context);
        arrowView.setVisibility(View.GONE);
        rootLayout.addView(arrowView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // The left arrow's intrinsic width less 1.5 dp, rounded, used for every side. For example,
        // 24 px at density 2 gives 24 − 3 = 21, so the arrow overlaps the content by 1.5 dp.
        arrowOffset = Math.round(context.getResources().getDrawable(R.drawable.ic_popup_arrow_left).getIntrinsicWidth() - 1.5f * context.getResources().getDisplayMetrics().density);

        // Windows are fullscreen by default; call clearFullscreenFlag before showing to undo this.
        setFullscreenFlag();
    }

    public View getView() {
        return contentLayout.getChildAt(0);
    }

    public int getArrowSize() {
        return arrowOffset;
    }

    public static enum Arrow {
        NONE, LEFT, TOP, RIGHT, BOTTOM;
    }

    /**
     * 指示箭头
     */
    public void setArrow(Arrow arrowLocation) {
        FrameLayout.LayoutParams arrowViewParams = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
        FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        // All margins are cleared first so that switching sides leaves no margin from the old
        // side. NONE or null hides the arrow and leaves no margin.
        contentLayoutParams.leftMargin = contentLayoutParams.topMargin = contentLayoutParams.rightMargin = contentLayoutParams.bottomMargin = 0;
        if (Arrow.LEFT == arrowLocation) {
            contentLayoutParams.leftMargin = arrowOffset;
            arrowViewParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_left);
            arrowView.setVisibility(View.VISIBLE);
        } else if (Arrow.TOP == arrowLocation) {
            contentLayoutParams.topMargin = arrowOffset;
            arrowViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_top);
            arrowView.setVisibility(View.VISIBLE);
        } else if (Arrow.RIGHT == arrowLocation) {
            contentLayoutParams.rightMargin = arrowOffset;
            arrowViewParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_right);
            arrowView.setVisibility(View.VISIBLE);
        } else if (Arrow.BOTTOM == arrowLocation) {
            contentLayoutParams.bottomMargin = arrowOffset;
            arrowViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_bottom);
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }
        arrowView.setLayoutParams(arrowViewParams);
        contentLayout.setLayoutParams(contentLayoutParams);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * @param type {@link WindowManager.LayoutParams#type} 的取值
     */
    public void setWindowType(int type) {
        this.windowType = type;
    }

    public void setFullscreenFlag() {
        this.visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    public void clearFullscreenFlag() {
        this.visibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    /**
     * 设置全屏沉浸模式
     */
    public void setImmersiveMode() {
        visibility |=
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
    }

    /**
     * 设置是否可获取焦点
     */
    public void setFocusable(boolean focusable) {
        // A window with FLAG_NOT_FOCUSABLE gets no key events, so the back key then does not reach
        // PopupWindowRootLayout.
        if (focusable) flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        else flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    /**
     * 设置背景
     */
    public void setBackgroundResource(int resId) {
        contentLayout.setBackgroundResource(resId);
    }

    private OnDismissListener dismissListener;

    /**
     * 显示到屏幕位置(Gravity.TOP|Gravity.START)
     */
    public void showAtLocation(View anchorView, int x, int y) {
        showAtLocation(anchorView, Gravity.TOP | Gravity.START, x, y);
    }

    /**
     * 显示到屏幕位置
     */
    public void showAtLocation(View anchorView, int gravity, int x, int y) {
        // A call while showing is ignored, so a new position or new settings need a dismiss first.
        if (showing) return;

        int[] location = new int[2];
        // With no anchor the location stays (0, 0), and x and y become screen coordinates.
        if (anchorView != null) anchorView.getLocationOnScreen(location);

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

        windowParams.type = windowType;
        windowParams.systemUiVisibility = visibility;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.alpha = 1.0f;

        windowParams.gravity = gravity;
        // The anchor's x is added only when the gravity contains every LEFT bit, which START and
        // FILL_HORIZONTAL do and RIGHT and CENTER_HORIZONTAL do not. For example, an anchor at
        // (100, 400) with TOP|START, x 10 and y -20 places the window at (110, 380).
        if ((gravity & Gravity.LEFT) == Gravity.LEFT || (gravity & Gravity.START) == Gravity.START) {
            windowParams.x = location[0] + x;
        } else {
            windowParams.x = x;
        }

        // The same applies vertically: TOP or FILL_VERTICAL adds the anchor's y, while BOTTOM and
        // CENTER_VERTICAL use y as given.
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            windowParams.y = location[1] + y;
        } else {
            windowParams.y = y;
        }

        windowParams.width = windowWidth;
        windowParams.height = windowHeight;

        // 接收窗口外的触摸事件, 并按整个屏幕布局
        windowParams.flags = flags | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        windowParams.windowAnimations = android.R.style.Animation_Dialog;

        // A fresh listener is set on each show. A press outside the rectangle from
        // getGlobalVisibleRect dismisses the popup and is consumed; any other event goes on to the
        // clickable root.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            private Rect tempRect = new Rect();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.getGlobalVisibleRect(tempRect);
                    if (!tempRect.contains((int) event.getX(), (int) event.getY())) {
                        PopupWindow.this.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });

        rootLayout.setListener(new PopupWindowRootLayout.OnBackActionListener() {
            @Override
            public void onBackPressed() {
                PopupWindow.this.dismiss();
            }
        });

        Context context = rootLayout.getContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(rootLayout, windowParams);
        // Takes focus so that the back key is dispatched to the root layout.
        rootLayout.requestFocus();

        // Set only after addView returns, so if adding throws, the popup stays marked as hidden.
        showing = true;
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        if (!showing) return;

        // Both listeners are dropped when the window is removed, and showAtLocation installs new
        // ones.
        rootLayout.setOnTouchListener(null);
        rootLayout.setListener(null);

        Context context = rootLayout.getContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(rootLayout);

        // Cleared before the callback, so the dismiss listener may show the popup again.
        showing = false;

        if (dismissListener != null) dismissListener.onDismiss();
    }

    public static class PopupWindowRootLayout extends FrameLayout {
        private OnBackActionListener listener;

        public void setListener(OnBackActionListener listener) {
            this.listener = listener;
        }

        public PopupWindowRootLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Children see the key first. Back dismisses only when no child consumed it, and only
            // on ACTION_UP.
            boolean ret = super.dispatchKeyEvent(event);
            if (!ret && listener != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    listener.onBackPressed();
                    ret = true;
                }
            }
            return ret;
        }

        public static interface OnBackActionListener {
            void onBackPressed();
        }
    }

    public static interface OnDismissListener {
        void onDismiss();
    }
}
