/*
 * Runs a floating overlay window with two buttons: one stops screen casting and a brush opens a
 * drawing window. show() adds the inflated root to the WindowManager and creates a DrawingWindow,
 * hide() removes the root and drops that window, and updateState() sets each button's visibility
 * from the handler's live state. Dragging the FloatFrameLayout moves the overlay by rewriting the
 * shared layout params. updateState() depends on _drawings, which is non-null only between show()
 * and hide(), so it returns early when the overlay is not showing.
 */
package com.rentevio.smartclass.miracast;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.rentevio.common.utils.Device;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.smartclass.core.R;

import java.lang.ref.WeakReference;

final class MiracastTools implements FloatFrameLayout.OnUpdateViewPositionListener, View.OnClickListener {

    /**
     * Held weakly so the overlay does not keep the handler alive; once it is cleared,
     * updateState() and the miracast button do nothing.
     */
    private final WeakReference<MiracastEventHandler> _wMiracastEvent;
    private final View _root;
    private final View _miracast;
    private final View _brush;
    /**
     * One params object is used by addView in show() and by updateViewLayout on drag, so a dragged
     * position carries over to the next show().
     */
    private final WindowManager.LayoutParams _lp;
    /**
     * Non-null only while showing; each show() creates a fresh one and hide() discards it.
     */
    private DrawingWindow _drawings;
    private static boolean _DrawingModuleEnabled;
    private boolean _showing;

    static {
        try {
            String DrawingViewClassName = "com.rentevio.drawing.DrawingView";
            // Class.forName returns the class or throws, so the flag is true exactly when the
            // drawing class loads; on failure it stays false and show() refuses to run.
            _DrawingModuleEnabled = Class.forName(DrawingViewClassName) != null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    MiracastTools(Context context, MiracastEventHandler miracastEventHandler) {
        _wMiracastEvent = new WeakReference<>(miracastEventHandler);
        _lp = new WindowManager.LayoutParams();
        Point displayRealSize = Device.getDisplayRealSize(context);
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_SYSTEM_ALERT.
        _lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        _lp.format = PixelFormat.RGBA_8888;
        _lp.alpha = 1;
        _lp.gravity = Gravity.START | Gravity.TOP;
        // With START|TOP gravity this asks for the left edge at the display's full width and the
        // top at half its height, e.g. 1920x1080 gives x=1920, y=540.
        _lp.x = displayRealSize.x;
        _lp.y = displayRealSize.y / 2;
        _lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        _lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_FOCUSABLE keeps key input with the window underneath the overlay.
        _lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Inflated without a parent because the root is attached directly to the WindowManager.
        _root = LayoutInflater.from(context).inflate(R.layout.core__view_miracast_tools, null);
        _miracast = _root.findViewById(R.id.miracast);
        _miracast.setOnClickListener(this);
        _brush = _root.findViewById(R.id.brush);
        _brush.setOnClickListener(this);
        View view = _root.findViewById(R.id.floatingView);
        // The drag listener is set only when floatingView is a FloatFrameLayout; otherwise the
        // overlay cannot be moved.
        if (view instanceof FloatFrameLayout) {
            ((FloatFrameLayout) view).setOnUpdateViewPositionListener(this);
        }
    }

    void show() {
        if (!_DrawingModuleEnabled) {
            Log.e("MiracastTools", "DrawingView Module Disabled");
            return;
        }
        // From Android M the overlay permission is granted at runtime; without it the window is
        // not added, so show() logs and returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(_root.getContext())) {
            Log.e("MiracastTools", "请打开“android.permission.SYSTEM_ALERT_WINDOW”权限");
            return;
        }
        // This guard prevents adding the same root view to the WindowManager twice.
        if (!_showing) {
            Context context = _root.getContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.addView(_root, _lp);
            }
            _showing = true;
            // A new drawing window is created on each show, then updateState() sets the initial
            // button visibility.
            _drawings = new DrawingWindow(context);
            updateState();
        }
    }

    /**
     * Screen live marks miracast activated and shows both buttons, or hides them while drawing.
     * Camera live removes miracast and shows the brush unless drawing. With neither live, only
     * miracast shows and the drawing window is closed.
     */
    private void updateState() {
        if (!_showing) {
            return;
        }
        MiracastEventHandler miracastEventHandler = _wMiracastEvent.get();
        if (miracastEventHandler != null) {
            if (miracastEventHandler.isScreenLiveActivated()) {
                _miracast.setActivated(true);
                if (_drawings.isShowing()) {
                    // INVISIBLE rather than GONE keeps the buttons' space, so the overlay's size
                    // does not change while drawing.
                    _miracast.setVisibility(View.INVISIBLE);
                    _brush.setVisibility(View.INVISIBLE);
                } else {
                    _miracast.setVisibility(View.VISIBLE);
                    _brush.setVisibility(View.VISIBLE);
                }
            } else if (miracastEventHandler.isCameraLiveActivated()) {
                _miracast.setActivated(false);
                _miracast.setVisibility(View.GONE);
                if (_drawings.isShowing()) {
                    _brush.setVisibility(View.INVISIBLE);
                } else {
                    _brush.setVisibility(View.VISIBLE);
                }
            } else {
                _miracast.setActivated(false);
                _miracast.setVisibility(View.VISIBLE);
                _brush.setVisibility(View.GONE);
                _drawings.hide();
            }
            // Checked last so a disabled tool hides the miracast button in every branch above.
            if (!miracastEventHandler.isMiracastToolEnabled()) {
                _miracast.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUpdateViewPosition(View view, int x, int y) {
        // Storing the dragged position in _lp lets later layout updates and the next show() reuse
        // it.
        _lp.x = x;
        _lp.y = y;
        WindowManager wm = (WindowManager) _root.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.updateViewLayout(_root, _lp);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == _brush) {
            // The callback re-runs updateState() whenever the drawing window invokes it, and the
            // immediate call hides the buttons now that drawing is showing.
            _drawings.show(() -> updateState());
            updateState();
        } else if (v == _miracast) {
            MiracastEventHandler miracastEventHandler = _wMiracastEvent.get();
            // The button only stops casting while screen live is active; otherwise the click does
            // nothing.
            if (miracastEventHandler != null && miracastEventHandler.isScreenLiveActivated()) {
                miracastEventHandler.stopMiracast();
            }
        }
    }

    void hide() {
        if (_showing) {
            WindowManager wm = (WindowManager) _root.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(_root);
            }
            _showing = false;
            // The drawing window is closed and released, so the next show() starts from a fresh
            // one.
            _drawings.hide();
            _drawings = null;
        }
    }
}
