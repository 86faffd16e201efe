/*
 * Shows a floating overlay toolbar for an admin that toggles the remote display, screen drawing,
 * Miracast, and the desktop-live, lock and race switches of the remote-control handler. show posts
 * showTask, which waits for overlay permission, adds the window, creates the drawing window, binds
 * the switch handler and registers for Miracast and camera-live broadcasts; hide undoes all of it.
 * updateState is the single refresh point: broadcasts, the drawing window and the handler's
 * listener route to it to sync tool states and visibility. collapse swaps the toolbar for a small
 * draggable dot window, and expand swaps it back at the matching position.
 */
package com.rentevio.smartclass.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.basic.SwitchButtonEventHandler;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.OnScreenshotListener;
import com.rentevio.smartclass.miracast.DrawingWindow;

import java.io.File;

final class YK5Tools extends BroadcastReceiver {

    private final Handler uiHandler;
    /**
     * Layout of the toolbar window; dragging, collapse and expand edit it in place and push it
     * with updateViewLayout.
     */
    private final WindowManager.LayoutParams params;
    private final View rootView, tools, homeTool, brushTool, miracastTool, broadcastTool, lockTool
    , raceTool;
    private final ImageView collapseTool;
    /**
     * True from the moment showTask adds the window until hide removes it; most methods do nothing
     * while it is false.
     */
    private boolean showing;
    /**
     * Looked up from the remote control on each refresh; while it is null the broadcast, lock and
     * race tools are disabled.
     */
    private SwitchButtonEventHandler buttonEventHandler;
    /**
     * Exists only while showing; updateState and the brush tool rely on it being non-null then.
     */
    private DrawingWindow drawings;
    /**
     * Non-null only while collapsed; it holds the dot window that stands in for the toolbar.
     */
    private FloatWindow floatWindow;
    /**
     * requestInvisible is set from outside and keeps the toolbar hidden. expanded tracks the
     * collapse state, so setVisible knows whether to restore touch input.
     */
    private boolean requestInvisible = false, expanded = true;
    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            final Context context = rootView.getContext();
            // Below API 23 overlay permission is granted at install, so only newer versions need
            // the runtime check.
            if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)) {
                // Guards against adding the same view twice if the task runs again.
                if (!showing) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.addView(rootView, params);
                    }

                    showing = true;
                    // Created before updateState runs, because that refresh reads whether a
                    // drawing is showing.
                    drawings = new DrawingWindow(context, null);
                    updateButtonEventHandler();
                    registerReceiver();
                    updateState();
                }
            } else {
                // Overlay permission not granted yet; check again later
                uiHandler.postDelayed(this, 2000);
            }
        }
    };

    /**
     * Builds the toolbar views and click handlers but adds nothing to the screen; show does that.
     */
    YK5Tools(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        uiHandler = new Handler(Looper.getMainLooper());
        params = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26 on; older versions use
        // TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 0;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // height is WRAP_CONTENT (-2) at this point, so on a 1920-pixel-tall screen y = (1920 + 2)
        // / 3 = 640, about a third of the way down.
        params.y = (displayMetrics.heightPixels - params.height) / 3;
        params.windowAnimations = android.R.style.Animation_Toast;
        // Not focusable, so key input keeps going to the app beneath while touches still reach the
        // expanded toolbar.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (!expanded) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }

        rootView = LayoutInflater.from(context).inflate(R.layout.controller__global_window, null);
        ((FloatFrameLayout) rootView).setOnUpdateViewPositionListener((view, newX, newY) -> {
            // Only positive coordinates are taken, so dragging onto the top or left edge keeps the
            // last value; for example, newX 0 leaves x unchanged.
            if (newX > 0) {
                params.x = newX;
            }
            if (newY > 0) {
                params.y = newY;
            }
            updateViewLayout();
        });

        tools = rootView.findViewById(R.id.tools);

        homeTool = tools.findViewById(R.id.home);
        homeTool.setOnClickListener(v -> {
            final Context ctx = v.getContext();
            // Toggles the remote display shown by YKController.
            if (YKController.getInstance().isRemoteDisplayVisible()) {
                YKController.getInstance().closeRemoteDisplay();
            } else {
                YKController.getInstance().openRemoteDisplay(ctx);
            }
        });

        brushTool = tools.findViewById(R.id.brush);
        brushTool.setOnClickListener(v -> {
            // Opens the drawing window with updateState as its close callback, then refreshes at
            // once so the toolbar hides while drawing is showing.
            drawings.show(YK5Tools.this::updateState);
            updateState();
        });

        miracastTool = tools.findViewById(R.id.miracast);
        // Does nothing when there is no connection or no media studio.
        miracastTool.setOnClickListener(v -> {
            IConnection conn = YK.getConnection();
            if (conn != null) {
                IMediaLive mediaLive = conn.getMediaLiveStudio();
                if (mediaLive != null) {
                    if (mediaLive.isMiracastActivated()) {
                        mediaLive.stopMiracast();
                    } else {
                        mediaLive.startMiracast();
                    }
                }
            }
        });

        broadcastTool = tools.findViewById(R.id.broadcast);
        // Each switch tool flips its switch on the shared handler; the handler's state-change
        // listener then refreshes the toolbar.
        broadcastTool.setOnClickListener(v -> {
            if (buttonEventHandler != null) {
                if (buttonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonDesktopLive)) {
                    buttonEventHandler.closeButton(SwitchButtonEventHandler.ButtonId.ButtonDesktopLive);
                } else {
                    buttonEventHandler.openButton(SwitchButtonEventHandler.ButtonId.ButtonDesktopLive);
                }
            }
        });

        lockTool = tools.findViewById(R.id.lock);
        // The lock and race tools are optional in the layout, so every use is null-checked.
        if (lockTool != null) {
            lockTool.setOnClickListener(v -> {
                if (buttonEventHandler != null) {
                    if (buttonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonLock)) {
                        buttonEventHandler.closeButton(SwitchButtonEventHandler.ButtonId.ButtonLock);
                    } else {
                        buttonEventHandler.openButton(SwitchButtonEventHandler.ButtonId.ButtonLock);
                    }
                }
            });
        }

        raceTool = tools.findViewById(R.id.race);
        if (raceTool != null) {
            raceTool.setOnClickListener(v -> {
                if (buttonEventHandler != null) {
                    if (buttonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonRace)) {
                        buttonEventHandler.closeButton(SwitchButtonEventHandler.ButtonId.ButtonRace);
                    } else {
                        buttonEventHandler.openButton(SwitchButtonEventHandler.ButtonId.ButtonRace);
                        // Opening race also collapses the toolbar to the dot.
                        collapse();
                    }
                }
            });
        }

        collapseTool = tools.findViewById(R.id.collapse);
        collapseTool.setOnClickListener(v -> collapse());

        // A non-zero resource id in YKController replaces the default collapse icon.
        if (YKController.ToolCollapseIcon != 0) {
            collapseTool.setImageResource(YKController.ToolCollapseIcon);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Miracast opening closes the remote display before refreshing; the other three actions
        // only refresh.
        if ("com.rentevio.ik.compat.Action.MiracastOpened".equals(action)) {
            YKController.getInstance().closeRemoteDisplay();
            updateState();
        } else if ("com.rentevio.ik.compat.Action.MiracastClosed".equals(action)) {
            updateState();
        } else if ("com.rentevio.ik.compat.Action.CameraLiveOpened".equals(action)) {
            updateState();
        } else if ("com.rentevio.ik.compat.Action.CameraLiveClosed".equals(action)) {
            updateState();
        }
    }

    private void registerReceiver() {
        final Context context = rootView.getContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentevio.ik.compat.Action.MiracastOpened");
        filter.addAction("com.rentevio.ik.compat.Action.MiracastClosed");
        filter.addAction("com.rentevio.ik.compat.Action.CameraLiveOpened");
        filter.addAction("com.rentevio.ik.compat.Action.CameraLiveClosed");
        // Paired with unregisterReceiver in hide, so the receiver is registered only while the
        // toolbar is showing.
        context.registerReceiver(this, filter);
    }

    private void unregisterReceiver() {
        rootView.getContext().unregisterReceiver(this);
    }

    private void updateButtonEventHandler() {
        IRemoteControl control = Config.getRemoteControl();
        if (control != null) {
            SwitchButtonEventHandler handler = control.findEventHandler(SwitchButtonEventHandler.class);
            // Rebinding only on a change avoids setting the listener again on every refresh.
            if (buttonEventHandler != handler) {
                buttonEventHandler = handler;
                if (handler != null) {
                    handler.setOnButtonStateChangedListener(YK5Tools.this::updateState);
                }
            }
        } else {
            buttonEventHandler = null;
        }
    }

    void show(boolean isSupportBroadcast) {
        // Non-admins never see the toolbar, and a second call while showing is ignored.
        if (!showing && YK.isAdmin()) {
            // Without broadcast support, the broadcast, lock and race tools are removed from the
            // layout.
            if (!isSupportBroadcast) {
                broadcastTool.setVisibility(View.GONE);
                if (lockTool != null) {
                    lockTool.setVisibility(View.GONE);
                }
                if (raceTool != null) {
                    raceTool.setVisibility(View.GONE);
                }
            } else {
                broadcastTool.setVisibility(View.VISIBLE);
                if (lockTool != null) {
                    lockTool.setVisibility(View.VISIBLE);
                }
                if (raceTool != null) {
                    raceTool.setVisibility(View.VISIBLE);
                }
            }
            // Posted to the main looper because showTask adds the window and may re-post itself
            // while waiting for permission.
            uiHandler.post(showTask);
        }
    }

    void hide() {
        // Cancels a pending or permission-polling showTask so the window is not added after hide.
        uiHandler.removeCallbacks(showTask);

        if (showing) {
            WindowManager wm = (WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(rootView);
            }
            showing = false;
            // Teardown mirrors showTask: the window, drawing window, handler and receiver.
            drawings.hide();
            drawings = null;
            buttonEventHandler = null;
            unregisterReceiver();
        }
        // The dot window is removed even when the toolbar was not showing.
        if (floatWindow != null) {
            floatWindow.hide();
            floatWindow = null;
        }
    }

    void updateState() {
        if (showing) {
            IConnection conn = YK.getConnection();

            if (conn != null) {
                IMediaLive mediaLive = conn.getMediaLiveStudio();
                if (mediaLive != null) {
                    // Brush drawing is allowed only during Miracast; when Miracast stops, any open
                    // drawing is closed.
                    if (mediaLive.isMiracastActivated()) {
                        miracastTool.setActivated(true);
                        brushTool.setEnabled(true);
                    } else {
                        miracastTool.setActivated(false);
                        brushTool.setEnabled(false);
                        drawings.hide();
                    }

                    // Visible only if camera live is off, no drawing is open and no one requested
                    // hiding. With no connection or media studio, visibility is left as it was.
                    setVisible(!mediaLive.isCameraLiveActivated() &&
                            !drawings.isShowing() &&
                            !requestInvisible);
                }
            }

            // Re-fetched on each refresh, since the remote control's handler can change while
            // showing.
            updateButtonEventHandler();

            if (buttonEventHandler != null) {
                broadcastTool.setActivated(buttonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonDesktopLive));
                broadcastTool.setEnabled(true);
                if (lockTool != null) {
                    lockTool.setActivated(buttonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonLock));
                    lockTool.setEnabled(true);
                }
                if (raceTool != null) {
                    raceTool.setActivated(buttonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonRace));
                    raceTool.setEnabled(true);
                }
            } else {
                broadcastTool.setEnabled(false);
                if(lockTool != null) {
                    lockTool.setEnabled(false);
                }
                if(raceTool != null) {
                    raceTool.setEnabled(false);
                }
            }

            // The home tool lights up while the remote display is visible.
            if (YKController.getInstance().isRemoteDisplayVisible()) {
                homeTool.setActivated(true);
            } else {
                homeTool.setActivated(false);
            }
        }
    }

    void requestInvisible(boolean invisible) {
        // Stored so later refreshes keep honouring it, then applied at once.
        requestInvisible = invisible;
        updateState();
    }

    private void updateViewLayout() {
        WindowManager wm = (WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.updateViewLayout(rootView, params);
        }
    }

    private void expand() {
        if (showing) {
            expanded = true;
            // Restores touch input and moves the content back from off screen.
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            rootView.setX(0);
            if (floatWindow != null) {
                int[] viewLocation = new int[2];
                // Collapse placed the dot at the collapse icon's height, so that offset is
                // subtracted: a dot at y 940 with the icon at 300 gives a toolbar y of 640. Both
                // coordinates are clamped to 0.
                collapseTool.getLocationInWindow(viewLocation);
                params.x = floatWindow.params.x;
                if (params.x < 0) {
                    params.x = 0;
                }
                params.y = floatWindow.params.y - viewLocation[1];
                if (params.y < 0) {
                    params.y = 0;
                }
                floatWindow.hide();
                floatWindow = null;
            }
            updateViewLayout();
        }
    }

    void collapse() {
        if (showing) {
            expanded = false;
            // The toolbar is slid left by a full screen width and made untouchable, so touches
            // pass through to the app while only the dot is usable.
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            rootView.setX(-tools.getContext().getResources().getDisplayMetrics().widthPixels);
            if (floatWindow == null) {
                floatWindow = new FloatWindow(this);
                final int[] toolIconPosition = new int[2];
                // The dot is placed level with the collapse icon: a toolbar y of 640 plus an icon
                // offset of 300 puts it at 940.
                collapseTool.getLocationInWindow(toolIconPosition);
                floatWindow.showAtLocation(params.x, params.y + toolIconPosition[1]);
            }
            updateViewLayout();
        }
    }

    void setVisible(boolean visible) {
        if (showing) {
            if (visible) {
                rootView.setVisibility(View.VISIBLE);
                // Touch input comes back only when expanded; a collapsed toolbar stays untouchable
                // even when visible.
                if (expanded) {
                    params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                }
                if (floatWindow != null) {
                    floatWindow.view.setVisibility(View.VISIBLE);
                }
            } else {
                rootView.setVisibility(View.INVISIBLE);
                // Hiding also removes touch input and the dot, so neither one blocks the screen.
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                if (floatWindow != null) {
                    floatWindow.view.setVisibility(View.GONE);
                }
            }
            updateViewLayout();
        }
    }

    private void doBrushAction(View anchor) {
        setVisible(false);
        new DrawingWindow(anchor.getContext(), new OnScreenshotListener() {
            @Override
            public void onScreenshotStart() {

            }

            @Override
            public void onScreenshotResult(File file) {
                if (file != null) {
                    showScreenshot(anchor.getContext(), file);
                }
            }
        }).show(() -> setVisible(true));
    }

    private void doScreenshotAction(View v) {
        IRemoteControl control = Config.getRemoteControl();
        if (control != null) {
            int displayId = 0;
            control.screenshotWithoutNavigationBar(displayId, new OnScreenshotListener() {
                @Override
                public void onScreenshotStart() {
                    uiHandler.post(() -> tools.setAlpha(0));
                }

                @Override
                public void onScreenshotResult(File file) {
                    uiHandler.post(() -> {
                        tools.setAlpha(1.0f);
                        if (file != null) {
                            showScreenshot(v.getContext(), file);
                        }
                    });
                }
            });
        }
    }

    private void showScreenshot(Context context, File file) {
        // Copies the file into the public Pictures directory under the same name, and asks for a
        // media scan only if the copy succeeded.
        File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getName());
        if (FileUtil.copyFileTo(file, imageFile)) {
            FileUtil.fileScan(context, imageFile);
        }
    }

    private static final class FloatWindow {
        /**
         * Separate layout params for the dot window, starting from the toolbar's gravity and
         * position.
         */
        private WindowManager.LayoutParams params;
        private final View view;
        private boolean showing;

        FloatWindow(YK5Tools tools) {
            final Context context = tools.rootView.getContext();

            params = new WindowManager.LayoutParams();
            params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_PHONE;
            params.format = PixelFormat.RGBA_8888;
            params.alpha = 1.0f;
            params.gravity = tools.params.gravity;
            params.x = tools.params.x;
            params.y = tools.params.y;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            view = LayoutInflater.from(context).inflate(R.layout.controller__global_window_dot, null);
            ((FloatFrameLayout) view).setOnUpdateViewPositionListener((v, newX, newY) -> {
                // The drag position is clamped so x is at least the view's end padding and y at
                // least its bottom padding; with an end padding of 8, dragging to x 3 gives x 8.
                params.x = newX;
                if (params.x < view.getPaddingEnd()) {
                    params.x = view.getPaddingEnd();
                }
                params.y = newY;
                if (params.y < view.getPaddingBottom()) {
                    params.y = view.getPaddingBottom();
                }
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    wm.updateViewLayout(view, params);
                }
            });

            ImageView expandTool = view.findViewById(R.id.expand);
            // Tapping the dot calls expand on the owning toolbar, which also hides this window.
            expandTool.setOnClickListener(v -> tools.expand());

            if (YKController.ToolExpandIcon != 0) {
                expandTool.setImageResource(YKController.ToolExpandIcon);
            }
        }

        void showAtLocation(int x, int y) {
            // The showing flag guards against adding the view twice.
            if (!showing) {
                WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    params.x = x;
                    params.y = y;
                    wm.addView(view, params);

                    ImageView expandTool = view.findViewById(R.id.expand);
                    // The expand icon is drawn at half background opacity (128 of 255) and 90%
                    // scale, and the logo animation starts on animLayer.
                    expandTool.getBackground().setAlpha(128);
                    expandTool.setScaleX(0.9f);
                    expandTool.setScaleY(0.9f);
                    ImageView animLayer = view.findViewById(R.id.animLayer);
                    Animation anim = AnimationUtils.loadAnimation(animLayer.getContext(), R.anim.controller__global_tool_logo_anim);
                    animLayer.startAnimation(anim);
                }
                showing = true;
            }
        }

        void hide() {
            // Removes the view only if it was added.
            if (showing) {
                WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    wm.removeView(view);
                }
                showing = false;
            }
        }
    }
}
