/*
 * Manages a draggable floating toolbar drawn over other apps, shown only when YK.isAdmin() is
 * true. It has a brush button that opens a full-screen DrawingWindow and a button that starts or
 * stops casting through the connection's IMediaLive. show posts showTask, which retries every 2
 * seconds until overlay permission exists, then adds the window, creates the drawing window and
 * registers this object for the cast opened and closed broadcasts; hide undoes all three.
 * updateState recomputes the buttons from the cast state and runs only while showing.
 */
package com.rentevio.smartclass.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.miracast.DrawingWindow;

/**
 * 用于辅助画图的悬浮工具栏，浮于活动之上
 */
public final class MiracastTools extends BroadcastReceiver {
    /**
     * Shared by the constructor, the drag listener and show/hide. Because gravity is START|TOP, x
     * and y are the window's top-left offset.
     */
    private final WindowManager.LayoutParams params;
    /**
     * True between addView in showTask and removeView in hide; it guards against adding or
     * removing the window twice and gates updateState.
     */
    private boolean showing;

    private final View rootView;//悬浮工具框，矩形
    private final View tools;//悬浮工具框中的工具
    private final View brushTool, miracastTool;//悬浮画笔按钮、投屏按钮

    private final Handler uiHandler;

    // 全屏笔触绘制窗口
    private DrawingWindow drawings;

    /**
     * 初始化悬浮窗参数
     */
    public MiracastTools(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        uiHandler = new Handler(Looper.getMainLooper());
        params = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is required from Android O on; older versions use
        // TYPE_SYSTEM_ALERT.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;//透明度
        params.gravity = Gravity.START | Gravity.TOP;//重力，左上角
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;//宽度和高度根据内容自适应
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // 初次显示的时候位置位于屏幕右下角
        params.x = dm.widthPixels - Math.round(127f * dm.density);
        params.y = dm.heightPixels - Math.round(112f * dm.density);
        params.windowAnimations = android.R.style.Animation_Toast;
        // 不获取焦点，并布局在整个屏幕范围内
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // 根布局
        rootView = LayoutInflater.from(context).inflate(R.layout.controller__miracast_tools, null);

        //手指触摸移动悬浮窗的位置
        ((FloatFrameLayout) rootView).setOnUpdateViewPositionListener((v, x, y) -> {
            // A zero or negative coordinate leaves the previous value in place.
            if (x > 0) params.x = x;
            if (y > 0) params.y = y;
            updateViewLayout();
        });

        tools = rootView.findViewById(R.id.tools);//悬浮窗中的矩形框

        // 画笔工具
        brushTool = tools.findViewById(R.id.brush);
        // Passes updateState as the DrawingWindow callback so the toolbar is recomputed when it
        // calls back, and calls it now so the tools hide while drawing. drawings is assigned only
        // in showTask.
        brushTool.setOnClickListener(v -> {
            drawings.show(() -> updateState());
            updateState();
        });

        // 投屏工具
        miracastTool = tools.findViewById(R.id.miracast);
        miracastTool.setOnClickListener(v -> {
            IConnection conn = YK.getConnection();
            if (conn == null) return;
            IMediaLive mediaLive = conn.getMediaLiveStudio();
            if (mediaLive == null) return;

            if (mediaLive.isMiracastActivated()) {
                // 当前投屏正开启，那么关闭它
                mediaLive.stopMiracast();
            } else {// 当前启动未投屏
                // When a remote control is available, casting starts only after it supplies a
                // media projection; otherwise startMiracast is called without one.
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null) {
                    // 获取投屏所需的权限
                    remoteControl.requestMediaProjection((rc, mp) -> mediaLive.startMiracast(mp));
                } else {
                    // 开启投屏
                    mediaLive.startMiracast();
                }
            }
        });
    }

    //显示悬浮窗（仅管理员）
    public void show() {
        if (!showing && YK.isAdmin()) {
            uiHandler.post(showTask);
        }
    }

    public void hide() {
        // Removing the pending showTask first stops a permission-retry loop that would otherwise
        // add the window after hide.
        uiHandler.removeCallbacks(showTask);
        if (showing) {
            // 隐藏悬浮窗
            WindowManager wm = (WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(rootView);
            }
            showing = false;

            // The drawing window exists only while the toolbar is showing; showTask creates a new
            // one each time.
            drawings.hide();
            drawings = null;

            // 取消注册监听器
            unregisterReceiver();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // These action strings match those registered in registerReceiver. When
        // MiracastWithoutExtraAction is false and the controller is connected, an opened cast
        // leads to closeRemoteDisplay and a closed cast leads to openRemoteDisplay.
        if ("com.rentevio.ik.compat.Action.MiracastOpened".equals(action)) {
            updateState();

            if (!YKController.MiracastWithoutExtraAction && YKController.getInstance().isConnected()) {
                YKController.getInstance().closeRemoteDisplay();
            }
        } else if ("com.rentevio.ik.compat.Action.MiracastClosed".equals(action)) {
            updateState();

            if (!YKController.MiracastWithoutExtraAction && YKController.getInstance().isConnected()) {
                YKController.getInstance().openRemoteDisplay(context);
            }
        }
    }

    //延时悬浮窗，若有权限则显示
    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            Context context = rootView.getContext();
            // 检查悬浮窗权限，如果没有悬浮窗权限，那么2秒后再检查
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                // Retries every 2 seconds until overlay permission is granted, and hide cancels
                // the loop. Below Android M no check is made.
                uiHandler.postDelayed(this, 2000);
                return;
            }
            // Guards against a second posted showTask adding the view again.
            if (!showing) {
                // 显示悬浮窗
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    wm.addView(rootView, params);
                }
                showing = true;

                // 创建全屏笔触绘制窗口
                drawings = new DrawingWindow(context, null);

                // 注册广播接收者，用于监听投屏状态变化
                registerReceiver();

                // 更新工具可视状态
                updateState();
            }
        }
    };

    //监听投屏
    private void registerReceiver() {
        Context context = rootView.getContext();
        IntentFilter filter = new IntentFilter();
        // 注册广播接收者，用于监听投屏状态变化
        filter.addAction("com.rentevio.ik.compat.Action.MiracastOpened");
        filter.addAction("com.rentevio.ik.compat.Action.MiracastClosed");
        // Registered on the view's context; unregisterReceiver reaches the same context through
        // rootView, as unregistering requires.
        context.registerReceiver(this, filter);
    }

    //结束监听投屏
    private void unregisterReceiver() {
        rootView.getContext().unregisterReceiver(this);
    }

    //更新投屏相关按钮的状态和可视化
    private void updateState() {
        // Skipped while hidden, since the window and drawings exist only between showTask and
        // hide.
        if (showing) {
            IConnection conn = YK.getConnection();
            if (conn != null) {
                IMediaLive mediaLive = conn.getMediaLiveStudio();
                if (mediaLive != null) {
                    if (!mediaLive.isMiracastActivated()) {
                        // 未投屏中，隐藏画笔按钮
                        brushTool.setEnabled(false);
                        miracastTool.setActivated(false);

                        // 隐藏画笔工具
                        brushTool.setVisibility(View.GONE);

                        //支持学生互动或非主控端时，不显示投屏按钮
                        if (YKController.getInstance().isSupportStudentInteract() || !YKController.isPrimary) {
                            miracastTool.setVisibility(View.GONE);
                        }

                        // 隐藏全屏笔触绘制
                        if (drawings != null) drawings.hide();
                    } else {
                        // While casting, both buttons are shown, including a cast button hidden
                        // above; this is the only place that makes it visible again.
                        brushTool.setEnabled(true);
                        miracastTool.setActivated(true);
                        brushTool.setVisibility(View.VISIBLE);
                        miracastTool.setVisibility(View.VISIBLE);
                    }
                }
            }
            // INVISIBLE rather than GONE keeps the tools' space, so the wrap-content window keeps
            // its size while the drawing window is shown.
            if (drawings != null && drawings.isShowing()) {
                tools.setVisibility(View.INVISIBLE);
            } else {
                tools.setVisibility(View.VISIBLE);
            }
        }
    }

    //更新悬浮窗的位置等属性
    private void updateViewLayout() {
        // Applies the current params, for instance after a drag changed x or y.
        WindowManager wm = (WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.updateViewLayout(rootView, params);
        }
    }
}
