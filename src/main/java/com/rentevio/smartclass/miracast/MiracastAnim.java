/*
 * Shows a small overlay at the top-left of the screen whose indicator flips its activated state
 * once a second. The start method adds the view through WindowManager and posts this Runnable to
 * the main looper. Each run toggles the state and posts itself again after 1000 ms. The stop
 * method removes the view and cancels the loop unless setStoppable(false) is in effect.
 * postDelayed and removeCallbacks pass through to the view's own message queue.
 */
package com.rentevio.smartclass.miracast;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.rentevio.smartclass.core.R;

public final class MiracastAnim implements Runnable {
    private final View view;
    private final View anim;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private boolean showing;
    private Handler handler;
    /**
     * When false, stop does nothing and the overlay stays until stoppable is set true and stop is
     * called again.
     */
    private boolean stoppable = true;

    public MiracastAnim(Context context) {
        // 类型
        params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // 设置图片格式，效果为背景透明
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;
        // 调整悬浮窗显示的停靠位置为左侧置顶
        params.gravity = Gravity.START | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        params.x = 0;
        params.y = 0;
        // 设置悬浮窗口长宽数据
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        view = LayoutInflater.from(context).inflate(R.layout.core__view_miracast_anim, null);
        anim = view.findViewById(R.id.anim);
    }

    public Context getContext() {
        return view.getContext();
    }

    public void postDelayed(Runnable run, long delay) {
        view.postDelayed(run, delay);
    }

    public void removeCallbacks(Runnable run) {
        view.removeCallbacks(run);
    }

    public void setStoppable(boolean stoppable) {
        this.stoppable = stoppable;
    }

    public void start() {
        if (showing) return;
        WindowManager windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // If addView throws, the error is swallowed and showing stays false, so a later start
            // can retry.
            try {
                windowManager.addView(view, params);
                showing = true;
                handler = new Handler(Looper.getMainLooper());
                handler.post(this);
            } catch (Exception e) {

            }
        }
    }

    public void stop() {
        if (!showing) return;
        // Returns before removal, so showing stays true and the blink loop keeps running.
        if (!stoppable) return;
        WindowManager windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.removeView(view);
        }
        showing = false;
        // Cancels the pending toggle before handler is nulled, so run does not execute again after
        // stop.
        handler.removeCallbacks(this);
        handler = null;
    }

    @Override
    public void run() {
        // Flips on every tick, giving one second activated and one second not.
        anim.setActivated(!anim.isActivated());
        // Reposts itself to keep the loop going until stop removes the callback.
        handler.postDelayed(this, 1000);
    }
}
