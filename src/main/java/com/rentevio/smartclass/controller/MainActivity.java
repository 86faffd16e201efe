/*
 * Runs the controller's main screen: it shows the remote desktop in a RemoteDisplay, with a side
 * menu of tool toggles, a bottom bar for PPT and app control, a draggable floating brush toolbar
 * and several popup windows anchored to buttons. Connection, tool, Miracast, PPT and
 * student-service listeners are registered in onResume and onClientConnected, and they push state
 * back into button activation and visibility, mostly by posting to the main thread. updateUI is
 * the central refresh, and it switches between the main layout and a default view that appears 500
 * ms after the connection is found missing. Each popup field is null while that popup is closed; a
 * touch-down interceptor closes open popups and tags their buttons so the same tap does not reopen
 * them. A static weak reference tracks the latest instance, and onCreate finishes any older one.
 */
package com.rentevio.smartclass.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.InterceptTouchEventRelativeLayout;
import com.rentevio.common.widget.PopupWindow;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IExtension;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.IMediaPlay;
import com.rentevio.ik.compat.IPPTControl;
import com.rentevio.ik.compat.IScreenRecord;
import com.rentevio.ik.compat.ITools;
import com.rentevio.ik.compat.OnClientStateListener;
import com.rentevio.ik.compat.OnMiracastStateListener;
import com.rentevio.ik.compat.OnPPTStateListener;
import com.rentevio.ik.compat.OnToolStateListener;
import com.rentevio.ik.compat.RemoteDisplay;
import com.rentevio.ik.compat.YK;
import com.rentevio.ik.msg.MsgCustomApps;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.basic.ITimer;
import com.rentevio.smartclass.controller.basic.OnTimerStateListener;
import com.rentevio.smartclass.controller.basic.SwitchButtonEventHandler;
import com.rentevio.smartclass.controller.fm.FileViewer;
import com.rentevio.smartclass.controller.utils.ServerSearchDialog;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.lang.ref.WeakReference;

public class MainActivity extends BaseActivity {

    /**
     * Boolean Intent extra read by handleIntent; when true and there is no connected connection,
     * the server finder is shown after a 50 ms delay.
     */
    public static final String ARG_AUTO_LINK_SERVER = "auto_link_server";
    /**
     * Boolean Intent extra read by handleIntent; when true the side menu is hidden and the display
     * is put in mouse mode, while false or absent makes the menu visible again.
     */
    public static final String ARG_DISABLE_MAIN_TOOLS = "disable_main_tools";

    /**
     * Marker tag compared by reference with != in the click listeners, which works because the
     * interceptor stores this same constant instance. It is set on touch-down when that tap closed
     * the button's popup, so the click finishing the same tap does not open it again.
     */
    private static final String TAG_IGNORE_CLICK = "ignore_click";
    /**
     * Request codes for onActivityResult; any code other than PICK_FILE and TAKE_PHOTO falls into
     * the QR-code and crop-result branch.
     */
    private static final int PICK_FILE = 1;     // 选择文件
    private static final int TAKE_PHOTO = 2;    // 调用相机拍照
    /**
     * Permission request codes; the overlay code has no branch of its own, so its result reaches
     * the final branch of onActivityResult like any other unlisted code.
     */
    private static final int REQUEST_PERMISSIONS = 11;
    private static final int REQUEST_PERMISSION_AND_TAKE_PHOTO = 12;
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 13;
    /**
     * Keys in the activity's private preferences that hold the floating toolbar's clamped pixel
     * position; they are rewritten after every drag update.
     */
    private static final String PREFERENCE_KEY_FLOATING_TOOLS_X = "floating_tools_x1";
    private static final String PREFERENCE_KEY_FLOATING_TOOLS_Y = "floating_tools_y1";

    /**
     * Latest created instance, held weakly so a destroyed activity can still be collected; static
     * so package code can finish it or ask whether it is in the foreground.
     */
    private static WeakReference<MainActivity> wActivity;
    /**
     * Finishes the referenced instance if it still exists and clears the reference in either case.
     * onCreate calls this before storing itself, so creating a new instance finishes the previous
     * one.
     */
    static void finishActivity() {
        if (wActivity != null) {
            MainActivity activity = wActivity.get();
            if (activity != null) {
                activity.finish();
            }
            wActivity = null;
        }
    }
    /**
     * True only when the referenced instance exists, is not finishing, and is between onResume and
     * onPause, as tracked by isForeground.
     */
    static boolean isActivated() {
        if (wActivity != null) {
            MainActivity activity = wActivity.get();
            if (activity != null && !activity.isFinishing()) {
                return activity.isForeground;
            }
        }
        return false;
    }

    /**
     * Main-looper handler; the tool, Miracast and PPT listener callbacks post through it before
     * touching views.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set true in onResume and false in onPause; read by isActivated.
     */
    private boolean isForeground;
    /**
     * Each popup is null while closed. The show methods create one only when the field is null,
     * and the hide methods dismiss it, null it and report whether anything was closed.
     */
    private PopupWindow mediaRecordWindow, pptControllerWindow, controlPanelWindow;
    private View defaultView, contentView, menuLayout, brushButton;
    private ImageView paletteTool, shapeTool, clearTool, closeBrushTool;
    private RemoteDisplay display;
    private View recorderButton, timerButton;
    private View spotButton, glassButton;
    private TextView drawingBoardButton;
    private View pptControl, appControl;
    private View miracastHint, bottomController;

    /**
     * Subclasses may return another layout, but it must contain every id that onCreate looks up,
     * such as rootLayout, display, menuLayout and floatingTools.
     */
    protected int getLayoutRes() {
        return R.layout.controller__activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideNavigation();
        setContentView(getLayoutRes());
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup androidContent = findViewById(android.R.id.content);
        // Inflated with the content frame as parent only for layout params (attach is false), then
        // stacked over the main layout; updateUI and showDefaultContent switch visibility between
        // this view and contentView.
        defaultView = inflater.inflate(R.layout.controller__view_default, androidContent, false);
        addContentView(defaultView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        contentView = findViewById(R.id.rootLayout);
        miracastHint = findViewById(R.id.miracastHint);

        // 远程桌面显示
        display = findViewById(R.id.display);
        display.setContentGravity(Gravity.START|Gravity.TOP);
        // Scale type and mouse mode come from the saved settings; the settings dialog's dismiss
        // listener applies the same two values again.
        display.setContentScaleType(SettingsDialog.keepDisplayRatio(this)
                ? RemoteDisplay.ScaleType.FIT_X : RemoteDisplay.ScaleType.FIT_XY);
        display.setMouseMode(SettingsDialog.isMouseMode(this));
        display.setZoomViewportEnabled(true);
        // After a screenshot, a Snackbar on contentView is used when canUpdateUI allows it,
        // otherwise a Toast that does not depend on the activity's views.
        display.setOnScreenshotListener(uri -> {
            if (canUpdateUI()) {
                Snackbar.make(contentView, R.string.controller__toast_screenshot_success, Snackbar.LENGTH_SHORT).show();
            } else {
                Toast.makeText(contentView.getContext(), R.string.controller__toast_screenshot_success, Toast.LENGTH_SHORT).show();
            }
        });
        // For the length of one control gesture, mouse mode is forced on when the controller
        // demands it. The mode seen at the start is restored at the end only if the gesture left
        // it different.
        display.setOnControlEventListener(new RemoteDisplay.OnControlEventListener() {
            boolean isMouseMode;
            @Override
            public void onControlBegin() {
                isMouseMode = display.isMouseMode();
                if (!isMouseMode && YKController.getInstance().isForceMouseMode()) {
                    display.setMouseMode(true);
                }
            }

            @Override
            public void onControlEnd() {
                if (display.isMouseMode() != isMouseMode) {
                    display.setMouseMode(isMouseMode);
                }
            }
        });

        // 菜单栏
        menuLayout = findViewById(R.id.menuLayout);

        // 录像
        recorderButton = menuLayout.findViewById(R.id.recorder);
        // The click is skipped when the interceptor has just closed the recorder popup on this
        // same tap.
        recorderButton.setOnClickListener(v -> {
            if (v.getTag() != TAG_IGNORE_CLICK) {
                showMediaRecorder(v);
            }
        });

        // 16 dp in pixels, e.g. density 2.75 gives 44. The extra top space goes to the recorder
        // button when it is enabled; otherwise the recorder is hidden and the space moves to the
        // drawing board button, so the first visible menu item gets it.
        int dp16 = Math.round(getResources().getDisplayMetrics().density * 16f);
        if (YKController.RemoteRecorderEnabled) {
            addTopMargin(recorderButton, dp16);
        } else {
            recorderButton.setVisibility(View.GONE);
            addTopMargin(menuLayout.findViewById(R.id.drawingBoard), dp16);
        }

        // 打开白板
        drawingBoardButton = menuLayout.findViewById(R.id.drawingBoard);
        // Each tool toggle does nothing while the display has no tools. The button's activated
        // state is not changed here; toolStateListener updates it when the remote side reports the
        // change.
        drawingBoardButton.setOnClickListener(v -> {
            ITools tools = display.getTools();
            if (tools != null) {
                tools.toggleDrawingBoard();
            }
        });

        // 打开聚光灯
        spotButton = menuLayout.findViewById(R.id.spot);
        spotButton.setOnClickListener(v -> {
            ITools tools = display.getTools();
            if (tools != null) {
                tools.toggleSpot();
            }
        });

        // 打开磨砂玻璃
        glassButton = menuLayout.findViewById(R.id.glass);
        glassButton.setOnClickListener(v -> {
            ITools tools = display.getTools();
            if (tools != null) {
                tools.toggleGlass();
            }
        });

        // 打开画笔
        brushButton = menuLayout.findViewById(R.id.brush);
        brushButton.setOnClickListener(v -> {
            ITools tools = display.getTools();
            if (tools != null) {
                tools.toggleBrush();
            }
        });

        // 打开屏幕计时
        timerButton = menuLayout.findViewById(R.id.timer);
        // The timer comes from the remote control's event handlers; with no such handler the click
        // does nothing, otherwise it flips between open and closed.
        timerButton.setOnClickListener(v -> {
            ITimer timer = getTimer();
            if (timer != null) {
                if (timer.isTimerOpened()) {
                    timer.closeTimer();
                } else {
                    timer.openTimer();
                }
            }
        });

        // 控制面板
        final View controlPanel = findViewById(R.id.controlPanel);
        // Same ignore-tag check as the recorder button, so a tap that closes the panel does not
        // reopen it.
        controlPanel.setOnClickListener(v -> {
            if (v.getTag() != TAG_IGNORE_CLICK) {
                showControlPannel(v);
            }
        });
        // Returning true consumes the long press, so no click and no panel follow the screenshot.
        controlPanel.setOnLongClickListener(v -> {
            display.screenshot(); // 长按控制面板按钮截图
            return true;
        });

        // 屏幕截图
        final View screenshot = findViewById(R.id.screenshot);
        // The button still exists when screenshots are disabled, but it is hidden.
        screenshot.setOnClickListener(v -> display.screenshot());
        if (!YKController.RemoteScreenshotEnabled) {
            screenshot.setVisibility(View.GONE);
        }

        // 加载学生机的资源
        findViewById(R.id.resources).setOnClickListener(v -> {
            // The document root is created under the working directory before the picker opens;
            // the chosen item returns through onActivityResult with PICK_FILE.
            FileViewer.createDocumentRootDir(v.getContext(), getWorkingDirectory());    // 创建根目录
            startActivityForResult(new Intent(v.getContext(), FileViewer.class), PICK_FILE);
        });

        // 拍照
        findViewById(R.id.camera).setOnClickListener(v -> {
            // Without camera permission, the request uses REQUEST_PERMISSION_AND_TAKE_PHOTO so
            // that onRequestPermissionsResult can take the photo once access is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {
                        Manifest.permission.CAMERA
                };
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_AND_TAKE_PHOTO);
            } else {
                takePhoto();
            }
        });

        // 直播
        findViewById(R.id.live).setOnClickListener(v -> {
            startActivity(new Intent(v.getContext(), CameraLiveActivity.class));
        });

        // 设置
        findViewById(R.id.settings).setOnClickListener(v -> {
            // The dialog is posted through the view's handler rather than shown inline; a view
            // with no handler (detached) opens nothing.
            Handler handler = v.getHandler();
            if (handler != null) {
                handler.post(this::showSettingsDialog);
            }
        });

        // 底部控制面板
        bottomController = findViewById(R.id.bottomController);

        // PPT 放映, PPT 控制
        pptControl = bottomController.findViewById(R.id.pptControl);
        pptControl.setOnClickListener(v -> {
            if (v.getTag() != TAG_IGNORE_CLICK) {
                showPPTController(v);
            }
        });

        // 应用管理
        appControl = bottomController.findViewById(R.id.appControl);
        // One custom app is shown directly; two or more open a chooser whose position `which`
        // indexes the same apps array; a null or empty list does nothing.
        appControl.setOnClickListener(v -> {
            IExtension extension = getExtension();
            if (extension == null) {
                return;
            }
            MsgCustomApps.AppInfo[] apps = extension.getCustomApps();
            if (apps == null) {
                return;
            }
            if (apps.length == 1) {
                extension.showApp(apps[0]);
            } else if (apps.length > 1) {
                String[] appNames = new String[apps.length];
                for (int i = 0; i < apps.length; i++) {
                    appNames[i] = apps[i].name;
                }
                new AlertDialog.Builder(v.getContext()).setItems(appNames, (dialog, which) -> extension.showApp(apps[which])).show();
            }
        });

        // 悬浮工具栏
        floatingTools = findViewById(R.id.floatingTools);
        // pen
        closeBrushTool = floatingTools.findViewById(R.id.close); // 关闭画笔
        // Closes only the brush tool; the brush-closed callback then hides the floating tools and
        // the palette.
        closeBrushTool.setOnClickListener(v -> {
            ITools tools = display.getTools();
            if (tools != null) {
                tools.closeTools(ITools.Tool.Brush);
            }
        });
        // palette
        paletteTool = floatingTools.findViewById(R.id.palette); // color palette
        paletteTool.setOnClickListener(v -> {
            if (v.getTag() != TAG_IGNORE_CLICK) {
                showPalette(v);
            }
        });
        // clear
        clearTool = floatingTools.findViewById(R.id.clear);
        clearTool.setOnClickListener(v -> {
            ITools tools = display.getTools();
            if (tools != null) {
                tools.setBrushClear();
            }
        });
        // shape
        shapeTool = floatingTools.findViewById(R.id.shape);
        shapeTool.setOnClickListener(v -> {
            ITools tools = display.getTools();
            if (tools != null) {
                tools.toggleSpotShape();
            }
        });
        // 悬浮工具栏的坐标位置限制
        preferences = getPreferences(Context.MODE_PRIVATE);
        // Uses the layout-param width, so the menu must declare a fixed pixel width for these
        // bounds to hold.
        int menuWidth = menuLayout.getLayoutParams().width;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Rect frame = new Rect();
        frame.right = metrics.widthPixels - menuWidth - Math.round(metrics.density * 168f); // 留一定的位置给按钮
        frame.bottom = metrics.heightPixels - menuWidth / 2;
        floatingTools.setTag(frame);
        floatingTools.setX(preferences.getInt(PREFERENCE_KEY_FLOATING_TOOLS_X, (frame.left + frame.right) / 2));
        floatingTools.setY(preferences.getInt(PREFERENCE_KEY_FLOATING_TOOLS_Y, frame.bottom - menuWidth));
        // Each drag position is clamped into the frame, minus the toolbar's own size, and then
        // saved. Example: right 1384, toolbar width 300 and x 1200 give
        // min(max(0,1200),1084)=1084. If the toolbar is wider than the frame, the min wins and x
        // ends at right minus width.
        floatingTools.setOnUpdateViewPositionListener((view, x, y) -> {
            Rect tag = (Rect) floatingTools.getTag();
            floatingTools.setX(Math.min(Math.max(tag.left, x), tag.right - floatingTools.getWidth()));
            floatingTools.setY(Math.min(Math.max(tag.top, y), tag.bottom - floatingTools.getHeight()));

            // 保存悬浮工具栏的位置信息
            preferences.edit().putInt(PREFERENCE_KEY_FLOATING_TOOLS_X, (int) floatingTools.getX())
                    .putInt(PREFERENCE_KEY_FLOATING_TOOLS_Y, (int) floatingTools.getY()).apply();
        });

        // 专用的拦截事件，以便自动关闭弹出的控制面板
        if (contentView instanceof InterceptTouchEventRelativeLayout) {
            ((InterceptTouchEventRelativeLayout) contentView).setOnInterceptTouchEvent(event -> {
                // On touch-down each popup is closed independently (none short-circuits), and each
                // button is tagged only if its own popup was open. Returning false lets the touch
                // carry on to the children.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { // touch down
                    if (hidePalette())
                        paletteTool.setTag(TAG_IGNORE_CLICK);
                    else
                        paletteTool.setTag(null);

                    if (hidePPTController())
                        pptControl.setTag(TAG_IGNORE_CLICK);
                    else
                        pptControl.setTag(null);

                    if (hideMediaRecorder())
                        recorderButton.setTag(TAG_IGNORE_CLICK);
                    else
                        recorderButton.setTag(null);

                    if (hideControlPannel())
                        controlPanel.setTag(TAG_IGNORE_CLICK);
                    else
                        controlPanel.setTag(null);
                }
                return false;
            });
        }

        // updateUI schedules the default view 500 ms later when there is no connection; running
        // the runnable here shows it at once on first launch.
        updateUI();
        showDefaultContent.run();

        // Finishing the previous instance must come before storing this one, or finishActivity
        // would finish this activity.
        finishActivity();
        wActivity = new WeakReference<>(this);

        // The live button is hidden for non-admin users.
        if (!YK.isAdmin()) { //普通用户不能直播
            findViewById(R.id.live).setVisibility(View.GONE);
        }
        requestPermissions();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra(ARG_AUTO_LINK_SERVER, false)) {
            IConnection connection = YK.getConnection();
            if (connection == null || !connection.isConnected()) { // 尚未建立连接
                // The 50 ms delay and handleTaskInForeground defer the server finder past the
                // current launch work; it is skipped when a connection is already connected.
                runOnUiThreadDelayed(() -> {
                    // 显示服务器查找对话框
                    handleTaskInForeground(() -> DefaultFragment.showServerFinder(this, 0));
                }, 50);
            }
        }
        // 禁用主要工具
        if (intent.getBooleanExtra(ARG_DISABLE_MAIN_TOOLS, false)) {
            menuLayout.setVisibility(View.GONE);
            display.setMouseMode(true);
        } else {
            menuLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void requestPermissions() {
        // Storage and audio are requested together if either is missing, and the overlay request
        // then follows from onRequestPermissionsResult. If both are held, the overlay permission
        // is requested at once, so it always comes after them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
            };
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        } else {
            requestOverlayPermission();  // 请求浮窗权限
        }
    }

    @Override
    protected void hideNavigation() {
        Window window = getWindow();
        View decor = window.getDecorView();
        // Fullscreen, hidden navigation and sticky immersive flags; onWindowFocusChanged sets them
        // again whenever the window regains focus, for example after a dialog closes.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideNavigation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are read as parallel arrays. A storage denial shows a toast
        // and finishes the activity, while an audio denial is ignored. An empty result (a
        // cancelled request) skips the loop and goes on to the overlay request.
        if (requestCode == REQUEST_PERMISSIONS) {
            // 检查权限
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.controller__toast_write_permission_denied, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
            // 也申请一下浮窗权限
            requestOverlayPermission();
        } else if (requestCode == REQUEST_PERMISSION_AND_TAKE_PHOTO) { // 只有相机权限
            // Only the camera entry matters here: if granted the photo is taken now, otherwise a
            // toast explains the denial.
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // 拍照
                        takePhoto();
                    } else {
                        Toast.makeText(this, R.string.controller__toast_camera_permission_denied, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        // The picker returns its Uri in the "uri" extra. It first goes to openToTest, and only if
        // that declines is the file sent to the remote display.
        if (requestCode == PICK_FILE) {
            if (resultCode == Activity.RESULT_OK && intentData != null) {
                Uri uri = intentData.getParcelableExtra("uri");
                if (uri == null) {
                    return;
                }
                if (openToTest(uri)) {
                    Log.d(getClass().getSimpleName(), "设置测试图片内容");
                } else {
                    FileViewer.openToRemote(this, uri);
                }
            }
        } else if (requestCode == TAKE_PHOTO) {
            // photoUri was stored by takePhoto. Only file-scheme Uris whose file exists get the
            // rotation check. A rotated photo is redrawn upright, saved as JPEG under .temp in the
            // working directory with a nanoTime name, and that file replaces photoUri; a failed
            // save keeps the original.
            if (resultCode == Activity.RESULT_OK && photoUri != null) {
                FileUtil.fileScan(this, photoUri);
                if ("file".equals(photoUri.getScheme()) && photoUri.getPath() != null) {
                    File imageFile = new File(photoUri.getPath());
                    if (imageFile.exists()) {
                        int degree = BitmapUtil.getBitmapDegree(imageFile.getAbsolutePath());
                        // 如果图片有被旋转
                        if (degree != 0) {
                            Log.i(getClass().getSimpleName(), "图片旋转了" + degree + "度");
                            // 把图片校正过来
                            Bitmap src = BitmapUtil.decodeFile(this, imageFile);
                            if (src != null) {
                                Bitmap dst = BitmapUtil.rotateBitmapByDegree(src, degree);
                                if (dst != null && src != dst) {
                                    File phfile = BitmapUtil.saveBitmap(dst, new File(getWorkingDirectory(), ".temp"), String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                    if (phfile != null && phfile.exists()) {
                                        photoUri = Uri.fromFile(phfile);
                                    }
                                }
                                // Both bitmaps are recycled once the corrected copy is written to
                                // disk.
                                BitmapUtil.recycle(dst);
                                BitmapUtil.recycle(src);
                            }
                        }
                    }
                }

                // Delivery order: the event handler may consume the photo, then openToTest may
                // take it, and only otherwise is it sent to the remote.
                if (YKController.getEvent().onInterceptTakePhotoData(photoUri)) {
                    return;
                }
                if (openToTest(photoUri)) {
                    Log.d(getClass().getSimpleName(), "设置测试图片内容");
                } else {
                    // If the display crops images itself, the photo goes straight to the remote.
                    // Otherwise the event handler may start a crop, whose result comes back
                    // through the final branch; if it declines, the uncropped photo is sent.
                    if (display.isSupportCropImage()) {
                        FileViewer.openToRemote(this, photoUri);
                    } else {
                        if (!YKController.getEvent().onCropImageFromActivity(this, photoUri)) {
                            FileViewer.openToRemote(this, photoUri);
                        }
                    }
                }
            }
        } else {
            // 支持二维码扫描
            if (ServerSearchDialog.isSupportDefaultQRCodeScanner()) {
                // With the default scanner, a result carrying contents is treated as a server QR
                // code and ends handling; anything else is offered to the crop-result handler.
                IntentResult qrCode = IntentIntegrator.parseActivityResult(requestCode, resultCode, intentData);
                if (qrCode != null && qrCode.getContents() != null) {
                    ServerSearchDialog.connectFromQRCode(this, qrCode.getContents());
                    return;
                }
            }
            Uri resultUri = YKController.getEvent().onCropImageResult(requestCode, resultCode, intentData);
            // A crop result Uri is scanned into media storage and sent to the remote, like a
            // picked file.
            if (resultUri != null) { // 处理裁剪的图片结果
                FileUtil.fileScan(this, resultUri);
                FileViewer.openToRemote(this, resultUri);
            }
        }
    }

    /**
     * Returns true only when the drawing board is not open, the Uri type code is 4, and the remote
     * control's test switch button is active; the Uri then becomes the test content. Every other
     * case returns false, so the caller sends the file to the remote instead.
     */
    private boolean openToTest(Uri uri) {
        ITools tools = display.getTools();
        // 如果白板打开了，就不显示控制器的测试界面了
        if (tools != null && tools.isDrawingBoardOpened()) {
            return false;
        }
        if (FileViewer.getUriType(this, uri) == 4) {
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                SwitchButtonEventHandler switchButtons = remoteControl.findEventHandler(SwitchButtonEventHandler.class);
                if (switchButtons != null && switchButtons.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonTest)) {
                    switchButtons.setTestContent(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first event handler, in the remote control's order, that implements ITimer, or
     * null when there is no remote control or no such handler.
     */
    private ITimer getTimer() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            for (EventHandler handler : remoteControl.getEventHandlers()) {
                if (handler instanceof ITimer) {
                    return (ITimer) handler;
                }
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        // Resuming the display and setting isForeground come before the visibility notification,
        // so listeners of that notification see the new state.
        super.onResume();
        display.onResume();
        isForeground = true;
        YKController.getInstance().notifyRemoteDisplayVisibilityChanged();
        IConnection connection = YK.getConnection();
        // With a connection, the client listener is attached; without one, the UI is refreshed
        // here directly, which schedules the default view.
        if (connection != null) {
            connection.addOnClientStateListener(clientStateListener);
        } else {
            updateUI();
        }
        YKController.getInstance().addStudentServiceStateListener(studentServiceStateListener);
        IExtension extension = getExtension();
        if (extension != null) {
            // Any change to the custom apps triggers a full updateUI, which updates the app
            // control button's visibility.
            extension.setOnCustomAppStateChangedListener(app -> {
                updateUI();
            });
        }
    }

    /**
     * Null when there is no connection; callers must check before use.
     */
    private IExtension getExtension() {
        IConnection connection = YK.getConnection();
        if (connection != null) {
            return connection.getExtension();
        }
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the display is paused, isForeground cleared, and the service and
        // client listeners removed.
        display.onPause();
        isForeground = false;
        YKController.getInstance().notifyRemoteDisplayVisibilityChanged();
        YKController.getInstance().removeStudentServiceStateListener(studentServiceStateListener);
        IConnection connection = YK.getConnection();
        if (connection != null) {
            connection.removeOnClientStateListener(clientStateListener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are captured only while connected. In quick page mode with no media playing
        // they page up and down; otherwise they change the volume by 5, clamped to 0..100, so 97
        // goes to 100 and 3 goes to 0. Other keys, or no connection, go to the default handling.
        IConnection engine = YK.getConnection();
        if (engine != null && engine.isConnected()) {
            IMediaPlay mediaPlayer = display.getMediaPlayer();
            if (SettingsDialog.isQuickPageUpDownMode(this) && (mediaPlayer == null || !mediaPlayer.isPlaying())) {
                // 上下翻页
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    display.pageUp();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    display.pageDown();
                    return true;
                }
            } else {
                // 加减音量
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    display.setVolume(Math.min(100, display.getVolume() + 5));
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    display.setVolume(Math.max(0, display.getVolume() - 5));
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Disconnects from the user side when a connection exists, then finishes.
     */
    protected void requestExit() {
        IConnection connection = YK.getConnection();
        if (connection != null) {
            connection.disconnectFromUser();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Each back press closes the first open popup in this order and stops; the activity exits
        // only when none is open.
        if (hidePalette()) return;
        if (hidePPTController()) return;
        if (hideMediaRecorder()) return;
        if (hideControlPannel()) return;
        requestExit();
    }

    @Override
    protected void onDestroy() {
        // All four popups are closed here, which also removes their fragments.
        super.onDestroy();
        hidePPTController();
        hideControlPannel();
        hideMediaRecorder();
        hidePalette();
    }

    // 申请浮窗权限
    private void requestOverlayPermission() {
        // Overlay permission only exists from API 23. When it is missing, the system settings page
        // for this package is opened; on older versions nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
            }
        }
    }

    /**
     * Height and top padding grow by the same amount, so the content keeps its size and moves
     * down. Example: height 120 px plus 44 gives 164 px, with 44 px more top padding. This assumes
     * the layout height is a fixed pixel size.
     */
    private void addTopMargin(View view, int topMargin) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height += topMargin;
        view.setLayoutParams(lp);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + topMargin, view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * First pass: tool buttons and floating tools follow the connection's tool state, or are
     * cleared when there is no connection.
     */
    private void updateUI() {
        IConnection conn = YK.getConnection();
        if (conn != null) {
            IScreenRecord recorder = conn.getScreenRecorder();
            ITools tools = display.getTools();
            recorderButton.setActivated(recorder != null && recorder.isRecording());
            drawingBoardButton.setActivated(tools != null && tools.isDrawingBoardOpened());
            spotButton.setActivated(tools != null && tools.isSpotOpened());
            glassButton.setActivated(tools != null && tools.isGlassOpened());
            brushButton.setActivated(tools != null && tools.isBrushOpened());
            shapeTool.setVisibility(tools != null && tools.isSpotOpened() ? View.VISIBLE : View.GONE);
            clearTool.setVisibility(tools != null && tools.isBrushOpened() ? View.VISIBLE : View.GONE);
            paletteTool.setVisibility(tools != null && tools.isBrushOpened() ? View.VISIBLE : View.GONE);
            closeBrushTool.setVisibility(tools != null && tools.isBrushOpened() ? View.VISIBLE : View.GONE);
        } else {
            recorderButton.setActivated(false);
            drawingBoardButton.setActivated(false);
            spotButton.setActivated(false);
            glassButton.setActivated(false);
            brushButton.setActivated(false);
            shapeTool.setVisibility(View.GONE);
            clearTool.setVisibility(View.GONE);
            paletteTool.setVisibility(View.GONE);
            closeBrushTool.setVisibility(View.GONE);
        }
        // 是否已建立连接
        if (conn != null && conn.isConnected()) {
            getUiHandler().removeCallbacks(showDefaultContent);
            // 更新学生机推送的 miracast 状态
            IMediaLive mediaLive = conn.getMediaLiveStudio();
            miracastHint.setVisibility(mediaLive != null && mediaLive.isMiracastActivated() ? View.VISIBLE : View.GONE);
            // 显示主界面
            contentView.setVisibility(View.VISIBLE);
            defaultView.setVisibility(View.GONE);
            // 更新按钮状态
            IScreenRecord recorder = conn.getScreenRecorder();
            recorderButton.setActivated(recorder != null && recorder.isRecording());
            // 更新 PPT 选项
            IPPTControl pptControl = conn.getPPTControl();
            this.pptControl.setVisibility(pptControl != null && pptControl.isOpened() ? View.VISIBLE : View.GONE);
            // 更新应用管理选项
            IExtension extension = conn.getExtension();
            if (extension != null && extension.isCustomAppEnabled()) {
                appControl.setVisibility(View.VISIBLE);
            } else {
                appControl.setVisibility(View.GONE);
            }
            //根据服务器类型修改文本
            if ("EC".equals(conn.getServerType())){
                drawingBoardButton.setText(R.string.controller__rich_media);
            } else {
                drawingBoardButton.setText(R.string.controller__drawing_board);
            }
        } else {
            getUiHandler().removeCallbacks(showDefaultContent);
            getUiHandler().postDelayed(showDefaultContent, 500);
        }
    }

    /**
     * Checks the connection again when it runs, so a connection made within the 500 ms delay keeps
     * the main layout on screen.
     */
    private final Runnable showDefaultContent = () -> {
        IConnection conn = YK.getConnection();
        if (conn == null || !conn.isConnected()) {
            if (canUpdateUI()) {
                // 显示默认界面
                pptControl.setVisibility(View.GONE);
                miracastHint.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
            }
        }
    };

    private void showPPTController(View anchor) {
        if (pptControllerWindow == null) {
            View contentView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.controller__view_ppt_controller, null);
            View anchorView = anchor;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Width uses the longer screen side whatever the orientation, minus the menu; e.g.
            // 1920x1080 with a 200 px menu gives 1720 px.
            int width = Math.max(metrics.widthPixels, metrics.heightPixels) - menuLayout.getWidth();
            pptControllerWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            pptControllerWindow.setBackgroundResource(R.drawable.controller__bg_ppt_controller);
            // The popup takes focus only without the touch interceptor; when non-focusable it is
            // put in immersive mode so the system bars stay hidden.
            if (isPopupWindowFocusable()) {
                pptControllerWindow.setFocusable(true);
            } else {
                pptControllerWindow.setFocusable(false);
                pptControllerWindow.setImmersiveMode();
            }
            // The original Y is stored as a Float in the tag and moved back by the dismiss
            // listener, so dismissal must come after this line sets it.
            bottomController.setTag(bottomController.getY()); // 保存底部控制面板的原位置，方便之后恢复
            bottomController.setY(bottomController.getY() + bottomController.getHeight()); // 把底部控制面板移到不可见区域
            pptControllerWindow.setOnDismissListener(() -> {
                bottomController.setY((Float) bottomController.getTag()); // 恢复底部控制面板的位置
            });
            pptControllerWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.START, -width, 0);
        }
    }

    /**
     * Dismissing triggers the listener that puts the bottom controller back; the popup's fragment
     * is then removed so the layout can be inflated again.
     */
    private boolean hidePPTController() {
        if (pptControllerWindow != null) {
            pptControllerWindow.dismiss();
            pptControllerWindow = null;
            removePopupFragment(PPTControllerFragment.class);
            return true;
        }
        return false;
    }

    private void showMediaRecorder(View anchor) {
        if (mediaRecordWindow == null) {
            View contentView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.controller__view_media_recorder, null);
            mediaRecordWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mediaRecordWindow.setBackgroundResource(R.drawable.controller__bg_recorder);
            mediaRecordWindow.setFocusable(isPopupWindowFocusable());
            mediaRecordWindow.setArrow(PopupWindow.Arrow.RIGHT);
            // Anchored to the button's right-hand side, shifted back by the arrow size, and
            // aligned with the button's top.
            mediaRecordWindow.showAtLocation(anchor, Gravity.END | Gravity.TOP, anchor.getWidth() - mediaRecordWindow.getArrowSize(), anchor.getTop());
            // On close, the recorder button's state is read again from the recorder, since
            // recording may have started or stopped in the popup.
            mediaRecordWindow.setOnDismissListener(() -> {
                IConnection conn = YK.getConnection();
                if (conn != null) {
                    IScreenRecord recorder = conn.getScreenRecorder();
                    recorderButton.setActivated(recorder != null && recorder.isRecording());
                } else {
                    recorderButton.setActivated(false);
                }
            });
        }
    }

    private boolean hideMediaRecorder() {
        if (mediaRecordWindow != null) {
            mediaRecordWindow.dismiss();
            mediaRecordWindow = null;
            removePopupFragment(MediaRecordFragment.class);
            return true;
        }
        return false;
    }

    private void showControlPannel(View anchor) {
        if (controlPanelWindow == null) {
            DisplayMetrics metrics = anchor.getResources().getDisplayMetrics();
            // The panel is 100 dp tall for an Android-platform connection and 348 dp otherwise; at
            // density 2 that is 200 or 696 px.
            int defaultHeight = Math.round(348 * metrics.density);
            IConnection conn = YK.getConnection();
            int height;
            if (conn != null && conn.isAndroidPlatform()) {
                height = Math.round(100 * metrics.density);
            } else {
                height = defaultHeight;
            }

            View contentView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.controller__view_control_panel, null);
            controlPanelWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, height);
            controlPanelWindow.setBackgroundResource(R.drawable.controller__bg_control_panel);
            controlPanelWindow.setFocusable(isPopupWindowFocusable());
            controlPanelWindow.setArrow(PopupWindow.Arrow.RIGHT);
            // The vertical offset centres the panel on the anchor; e.g. anchor 800 px and panel
            // 696 px give (800-696)/2=52.
            controlPanelWindow.showAtLocation(anchor, Gravity.END | Gravity.TOP, anchor.getWidth() - controlPanelWindow.getArrowSize(), (anchor.getHeight() - height) / 2);

            // 请求其它所有的工具条都收缩起来
            YKController.getInstance().requestGlobalToolsCollapse();
        }
    }

    /**
     * Package-visible so other controller classes can close the panel; the return value tells the
     * caller whether it was open.
     */
    final boolean hideControlPannel() {
        if (controlPanelWindow != null) {
            controlPanelWindow.dismiss();
            controlPanelWindow = null;
            removePopupFragment(ControlPanelFragment.class);
            return true;
        }
        return false;
    }

    /**
     * A popup's {@code <fragment>} (tagged with its class name) outlives the popup; it is removed
     * with it, so the popup's layout can be inflated again.
     */
    private void removePopupFragment(Class<?> fragmentClass) {
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
        if (fragment != null) {
            // commitNow makes the removal finish before the next inflate; allowing state loss lets
            // it run after state is saved, for example from onDestroy.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }

    final RemoteDisplay getRemoteDisplay() {
        return display;
    }

    /**
     * Uri of the last requested photo, read by the TAKE_PHOTO result branch and replaced there by
     * the rotated copy if one is made.
     */
    private Uri photoUri = null;
    // 拍照
    private void takePhoto() {
        // Keeps the Uri returned by startCaptureActivityForResult for the TAKE_PHOTO branch of
        // onActivityResult.
        photoUri = startCaptureActivityForResult(TAKE_PHOTO);
        // 请求其它所有的工具条都收缩起来
        YKController.getInstance().requestGlobalToolsCollapse();
    }

    private SettingsDialog settingsDialog;

    /**
     * Package-visible so other classes can close the dialog; the field is cleared so a new dialog
     * is created next time.
     */
    final void dismissSettingsDialog() {
        if (settingsDialog != null) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
    }

    private void showSettingsDialog() {
        settingsDialog = new SettingsDialog(this);
        settingsDialog.setOnDismissListener(dialog -> {
            // the dialog's preference fragment goes with it, so the dialog can open again
            android.app.Fragment settings = getFragmentManager().findFragmentByTag(SettingsFragment.class.getSimpleName());
            if (settings != null) {
                getFragmentManager().beginTransaction().remove(settings).commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            }
            // Settings may have changed while the dialog was open, so scale type and mouse mode
            // are read again on dismiss.
            display.setContentScaleType(SettingsDialog.keepDisplayRatio(this)
                    ? RemoteDisplay.ScaleType.FIT_X : RemoteDisplay.ScaleType.FIT_XY);
            display.setMouseMode(SettingsDialog.isMouseMode(this));
        });
        settingsDialog.show();

        // 请求其它所有的工具条都收缩起来
        YKController.getInstance().requestGlobalToolsCollapse();
    }

    /**
     * Uses the controller's working directory, or the app's internal files directory when that is
     * null.
     */
    private File getWorkingDirectory() {
        File workingDirectory = YKController.getInstance().getWorkingDirectory();
        return (workingDirectory != null) ? workingDirectory : getFilesDir();
    }

    // -------------- brush ---------------------
    private FloatFrameLayout floatingTools;
    private SharedPreferences preferences;
    /**
     * Three preset colours and three preset sizes, filled lazily by initBrush; palette grid child
     * i uses colour i/3 and size i%3.
     */
    private int[] colorArray;
    private int[] sizeArray;
    private PopupWindow paletteWindow;
    /**
     * 画笔状态监听器
     */
    private final OnToolStateListener toolStateListener = new OnToolStateListener() {
        @Override
        public void onDarkScreen(ITools tools) {

        }

        @Override
        public void onLightScreen(ITools tools) {

        }

        @Override
        public void onBrushOpened(ITools tools) {
            uiHandler.post(() -> {
                brushButton.setActivated(true);
                clearTool.setVisibility(View.VISIBLE);
                paletteTool.setVisibility(View.VISIBLE);
                closeBrushTool.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public void onBrushClosed(ITools tools) {
            uiHandler.post(() -> {
                brushButton.setActivated(false);
                clearTool.setVisibility(View.GONE);
                paletteTool.setVisibility(View.GONE);
                closeBrushTool.setVisibility(View.GONE);
                hidePalette();
            });
        }

        @Override
        public void onSpotOpened(ITools tools) {
            uiHandler.post(() -> {
                spotButton.setActivated(true);
                shapeTool.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public void onSpotClosed(ITools tools) {
            uiHandler.post(() -> {
                spotButton.setActivated(false);
                shapeTool.setVisibility(View.GONE);
            });
        }

        @Override
        public void onGlassOpened(ITools tools) {
            uiHandler.post(() -> glassButton.setActivated(true));
        }

        @Override
        public void onGlassClosed(ITools tools) {
            uiHandler.post(() -> glassButton.setActivated(false));
        }

        @Override
        public void onDrawingBoardOpened(ITools tools) {
            uiHandler.post(() -> drawingBoardButton.setActivated(true));
        }

        @Override
        public void onDrawingBoardClosed(ITools tools) {
            uiHandler.post(() -> drawingBoardButton.setActivated(false));
        }
    };

    /**
     * 初始化画笔大小、颜色选择控件
     */
    private void initBrush(ITools tools) {
        // Presets are loaded only on the first call. The current colour and size are matched to
        // preset indexes, with the last match winning and 0 used when none matches.
        Resources resources = paletteTool.getContext().getResources();
        int size = tools.getBrushSize();
        int color = tools.getBrushColor();
        if (this.colorArray == null) {
            this.colorArray = new int[3];
            this.colorArray[0] = resources.getColor(R.color.brush_preset_color_1);
            this.colorArray[1] = resources.getColor(R.color.brush_preset_color_2);
            this.colorArray[2] = resources.getColor(R.color.brush_preset_color_3);
        }
        if (this.sizeArray == null) {
            this.sizeArray = new int[3];
            this.sizeArray[0] = resources.getDimensionPixelSize(R.dimen.brush_small_size);
            this.sizeArray[1] = resources.getDimensionPixelSize(R.dimen.brush_medium_size);
            this.sizeArray[2] = resources.getDimensionPixelSize(R.dimen.brush_large_size);
        }

        int c = 0;
        for (int i = 0; i < this.colorArray.length; i++) {
            if (color == this.colorArray[i]) {
                c = i;
            }
        }

        int s = 0;
        for (int i = 0; i < this.sizeArray.length; i++) {
            if (size == this.sizeArray[i]) {
                s = i;
            }
        }
        updateBrushToolDrawable(c, s);
    }

    private void updateBrushToolDrawable(int colorIndex, int sizeIndex) {
        // Tints the pen icon with the tools' current brush colour, or the first preset when there
        // are no tools. The state list has one empty state set, which matches every state; mutate
        // keeps the tint off other users of the same drawable.
        int color = (display.getTools() != null) ? display.getTools().getBrushColor() : colorArray[0];
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.mipmap.core__drawing_tool_pen)).mutate();
        int[] states = new int[]{color};
        int[][] state = new int[][]{new int[]{}};
        DrawableCompat.setTintList(drawable, new ColorStateList(state, states));
        paletteTool.setImageDrawable(drawable);
    }

    /**
     * Returns whether a palette was open, which the touch interceptor and back handling use to
     * decide whether the tap or press was consumed.
     */
    private boolean hidePalette() {
        // 调色板
        if (paletteWindow != null) {
            paletteWindow.dismiss();
            paletteWindow = null;
            return true;
        }
        return false;
    }

    /**
     * Needs live tools and does nothing without them. The presets are loaded on first use, because
     * the grid indexes into both arrays.
     */
    private void showPalette(View anchor) {
        ITools tools = this.display.getTools();
        if (tools == null) {
            return;
        }
        if (paletteWindow == null) {
            if (this.colorArray == null || this.sizeArray == null) {
                initBrush(tools);
            }
            View contentView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.core__view_brush_preset, null);
            DisplayMetrics metrics = anchor.getResources().getDisplayMetrics();
            int width = Math.round(200 * metrics.density);
            int height = Math.round(188 * metrics.density);
            GridLayout gridLayout = contentView.findViewById(R.id.gridLayout);
            // Child index maps to a preset pair; e.g. child 5 gives colour 1 and size 2. The
            // palette closes before the choice is applied and the pen icon is retinted.
            View.OnClickListener listener = v -> {
                hidePalette();
                int index = gridLayout.indexOfChild(v);
                int c = index / 3;
                int s = index % 3;
                int color = colorArray[c];
                int size = sizeArray[s];
                tools.setBrushColor(color);
                tools.setBrushSize(size);
                updateBrushToolDrawable(c, s);
            };
            int size = tools.getBrushSize();    // 画笔大小
            int color = tools.getBrushColor();  // 画笔颜色
            int childCount = gridLayout.getChildCount();
            // Only the child matching both the current colour and the current size is activated; a
            // grid with more than nine children would index past the three-entry arrays.
            for (int i = 0; i < childCount; i++) {
                int c = i / 3;
                int s = i % 3;
                View child = gridLayout.getChildAt(i);
                child.setActivated(color == colorArray[c] && size == sizeArray[s]);
                child.setOnClickListener(listener);
            }
            paletteWindow = new PopupWindow(contentView, width, height);
            paletteWindow.clearFullscreenFlag();
            paletteWindow.setFocusable(isPopupWindowFocusable());
            paletteWindow.setBackgroundResource(R.drawable.core__popup_window_background);
            paletteWindow.setArrow(PopupWindow.Arrow.BOTTOM);
            // The x offset centres the popup over the anchor and y puts it above the anchor plus
            // the arrow; e.g. at density 2 the 400 px popup over a 96 px anchor sits at x -152.
            paletteWindow.showAtLocation(anchor, (anchor.getWidth() - width) / 2, -height - paletteWindow.getArrowSize());
        }
    }


    /**
     * With the intercepting layout, outside taps are handled by the touch-down interceptor, so
     * popups are made non-focusable; otherwise they take focus.
     */
    private boolean isPopupWindowFocusable() {
        return !(contentView instanceof InterceptTouchEventRelativeLayout);
    }

    //------------------ 学生机事件 ---------------------
    private final YKController.StudentServiceStateListener studentServiceStateListener = new YKController.StudentServiceStateListener() {
        @Override
        public void onStudentServiceAvailable(IRemoteControl remoteControl) {
            ITimer timer = getTimer();
            if (timer != null) {
                // If no timer is found, the button is left as it was.
                timer.setTimerStateListener(new OnTimerStateListener() {
                    @Override
                    public void onTimerOpened() {
                        updateTimerState(timer);
                    }

                    @Override
                    public void onTimerClosed() {
                        updateTimerState(timer);
                    }
                });
            }
        }

        @Override
        public void onStudentServiceNotAvailable() {
            updateTimerState(null);
        }

        // Does nothing when canUpdateUI refuses. A null timer hides the button; otherwise the
        // button is shown and activated while the timer is open.
        private void updateTimerState(ITimer timer) {
            if (canUpdateUI()) {
                if (timer != null) {
                    timerButton.setVisibility(View.VISIBLE);
                    timerButton.setActivated(timer.isTimerOpened());
                } else {
                    timerButton.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * On connect, the tool, Miracast and PPT listeners are attached, the brush presets loaded and
     * the UI refreshed. On disconnect, the soft keyboard, control panel and recorder popup are
     * closed before updateUI schedules the default view.
     */
    private final OnClientStateListener clientStateListener = new OnClientStateListener() {
        @Override
        public void onClientConnected(IConnection connection) {
            ITools tools = display.getTools();
            if (tools != null) {
                tools.setStateListener(toolStateListener);
                initBrush(tools);
            }
            IMediaLive mediaLiveStudio = connection.getMediaLiveStudio();
            if (mediaLiveStudio != null) {
                mediaLiveStudio.setMiracastStateListener(miracastStateListener);
            }
            IPPTControl pptControl = connection.getPPTControl();
            if (pptControl != null) {
                pptControl.setStateListener(pptStateListener);
            }
            updateUI();
        }

        @Override
        public void onClientDisconnected(IConnection connection) {
            display.hideSoftInput();
            hideControlPannel();
            hideMediaRecorder();
            updateUI();
        }
    };
    // ---------------------------- Miracast ---------------------------
    private final OnMiracastStateListener miracastStateListener = new OnMiracastStateListener() {
        @Override
        public void onMiracastStarted() {
            uiHandler.post(() -> {
                miracastHint.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public void onMiracastStoped() {
            uiHandler.post(() -> {
                miracastHint.setVisibility(View.GONE);
            });
        }
    };
    //------------------------------------- PPT 放映 ----------------------------------------
    private final OnPPTStateListener pptStateListener = new OnPPTStateListener() {
        @Override
        public void onPPTOpened(IPPTControl pptControl) {
            uiHandler.post(() -> {
                MainActivity.this.pptControl.setVisibility(View.VISIBLE);
                ITools tools = display.getTools();
                if (tools != null && tools.isDrawingBoardOpened()) {
                    tools.toggleDrawingBoard();
                }
            });
        }

        @Override
        public void onPPTPageChanged(IPPTControl pptControl, int page) {
            uiHandler.post(() -> {
                hidePPTController();
            });
        }

        @Override
        public void onPPTClosed(IPPTControl pptControl) {
            uiHandler.post(() -> {
                hidePPTController();
                MainActivity.this.pptControl.setVisibility(View.GONE);
            });
        }
    };
}
