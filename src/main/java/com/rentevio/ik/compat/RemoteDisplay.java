/*
 * Shows a remote device's screen inside a TextureView and turns local touches, gestures and
 * soft-keyboard input into messages for that device. Video starts only once four things are all
 * true: the SDK connection exists, it is connected, a Surface exists and no LivePlayer is running.
 * start() is therefore called from several lifecycle and connection callbacks, and whichever of
 * them comes last actually starts playback. Every local coordinate is multiplied by
 * displayScaleX/displayScaleY before sending, and updateDisplayScale keeps those factors in step
 * with the layer size. The operation mode, gesture listener and eraser are re-derived from the
 * remote tools at the start of each touch sequence. Hosts must call onResume/onPause.
 */
package com.rentevio.ik.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.common.widget.AspectRatioFrameLayout;
import com.rentevio.common.widget.RotateGestureDetector;
import com.rentevio.common.widget.SimplePathView;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgMotionEvent;
import com.rentevio.ik.msg.MsgMouseEvent;
import com.rentevio.ik.msg.MsgRotateEvent;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.R;

import java.util.ArrayList;

/**
 * 远程桌面控件
 */
public final class RemoteDisplay extends MLayout implements TextureView.SurfaceTextureListener, Client.OnRemoteDeviceStateListener {
    private static final String TAG = "RemoteDisplay";

    public static final int KEYCODE_RECENT = 0;
    public static final int KEYCODE_HOME = 3;
    public static final int KEYCODE_BACK = 4;

    /**
     * Read by recalculateDisplayAspectRatio: FIT_CENTER keeps the remote screen ratio, FIT_X and
     * FIT_Y stretch one axis to the container, and FIT_XY passes ratio 0 to the display layer.
     */
    public enum ScaleType {
        FIT_CENTER,
        FIT_X,
        FIT_Y,
        FIT_XY
    }

    /**
     * Non-null only while playback runs: start() creates it and stopPlayback() nulls it, so a
     * second start() while playing does nothing.
     */
    private LivePlayer livePlayer;
    /**
     * Wraps the TextureView's SurfaceTexture; it is created when the texture becomes available and
     * released and nulled when the texture is destroyed.
     */
    private Surface surface;
    /**
     * Last display-layer size seen by onSurfaceTextureUpdated; it is set in init before any layout
     * pass, when the layer's width and height are still 0.
     */
    private Point displaySize;
    private OnControlEventListener controlEventListener;
    private OnGestureListener gestureListener;
    private OnScreenshotListener screenshotListener;
    private EditText inputEditText;
    private InputMethodManager inputMethodManager;
    private MediaController mediaController;
    @SuppressWarnings("all")
    private Toast toast;

    /**
     * Ratio handed to displayLayer.setAspectRatio; it keeps its previous value whenever the
     * container or the remote size is still unknown.
     */
    private float displayAspectRatio = 0;
    /**
     * Remote width divided by the local layer width, applied to every outgoing x; e.g. a 1920-wide
     * remote screen on a 960-wide layer gives 2.0, so a touch at x=100 is sent as 200.
     */
    private float displayScaleX = 1.0f;
    private float displayScaleY = 1.0f;
    private ScaleType contentScaleType = ScaleType.FIT_CENTER;
    /**
     * Kept separately because FIT_CENTER overrides the applied gravity with CENTER; the stored
     * value returns once another scale type is chosen.
     */
    private int contentGravity = Gravity.CENTER;
    private AspectRatioFrameLayout displayLayer;

    /**
     * Draws the local preview of brush and eraser strokes in unscaled layer coordinates, laid over
     * the video.
     */
    private SimplePathView pathView;

    public RemoteDisplay(Context context) {
        this(context, null);
    }

    public RemoteDisplay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Re-applies the stored gravity first, because setContentGravity picks between it and CENTER
     * depending on the scale type just set.
     */
    public void setContentScaleType(ScaleType type) {
        this.contentScaleType = type;
        setContentGravity(contentGravity);
        recalculateDisplayAspectRatio();
    }

    public ScaleType getContentScaleType() {
        return contentScaleType;
    }

    /**
     * Assumes displayLayer sits in a FrameLayout, since its layout params are cast to
     * FrameLayout.LayoutParams.
     */
    public void setContentGravity(int gravity) {
        contentGravity = gravity;
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) displayLayer.getLayoutParams();
        params.gravity = gravity;
        if (contentScaleType == ScaleType.FIT_CENTER) {
            params.gravity = Gravity.CENTER;
        }
        displayLayer.setLayoutParams(params);
    }

    public int getContentGravity() {
        return contentGravity;
    }

    /**
     * Must finish before any other method runs, because almost every member dereferences
     * displayLayer or pathView found here.
     */
    private void init(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.yk__remote_display, this);
        displayLayer = findViewById(R.id.displayLayer);
        pathView = displayLayer.findViewById(R.id.pathView);
        displaySize = new Point(displayLayer.getWidth(), displayLayer.getHeight());
        final TextureView textureView = displayLayer.findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);

        // 按当前设置选择操作模式
        setMouseGestureEnabled(isMouseMode());
        // 默认关闭橡皮擦手势
        setEraseGestureEnabled(false);

        initInputMethod(context);
    }

    /**
     * The fallback "client_mode" matches neither mouse_mode nor touch_mode, so updateOperationMode
     * falls through to the tool and preference checks.
     */
    private String getCurrentInputMode() {
        IConnectionExt connectionExt = YK.getConnectionExt();
        return connectionExt != null ? connectionExt.getCurrentInputMode() : "client_mode";
    }

    /**
     * Decides the mode by priority: an open brush, spotlight or magnifier forces mouse mode first;
     * then any server-specified mode applies; then an open drawing board forces mouse mode;
     * otherwise the saved preference decides.
     */
    private void updateOperationMode() {
        final String inputMode = getCurrentInputMode();//服务端指定的输入模式
        final ITools tools = getTools();
        if (tools != null && (tools.isBrushOpened() || tools.isSpotOpened() || tools.isGlassOpened())) {
            Log.i(TAG, "画笔、聚光灯、放大镜开启时强制使用【鼠标操作模式】");
            setMouseGestureEnabled(true);
        } else if ("mouse_mode".equals(inputMode)) {
            Log.i(TAG, "服务端指定使用【鼠标操作模式】");
            setMouseGestureEnabled(true);
        } else if ("touch_mode".equals(inputMode)) {
            Log.i(TAG, "服务端指定使用【平板操作模式】");
            setMouseGestureEnabled(false);
        } else if (tools != null && tools.isDrawingBoardOpened()) {
            Log.i(TAG, "电子白板强制使用【鼠标操作模式】");
            setMouseGestureEnabled(true);
        } else {
            Log.i(TAG, "当前设置使用" + (isMouseMode() ? "【鼠标操作模式】" : "【平板操作模式】"));
            setMouseGestureEnabled(isMouseMode());
        }

        // Drawing board, spotlight and magnifier install the built-in pinch/rotate handler and
        // reset the viewport; otherwise only the built-in handler is removed, so a listener set by
        // a caller survives.
        if (tools != null && (tools.isDrawingBoardOpened() || tools.isSpotOpened() || tools.isGlassOpened())) {
            setGestureListener(defaultGestureListener);
            resetViewport();
        } else if (getGestureListener() == defaultGestureListener) {
            setGestureListener(null);
        }

        // The eraser gesture exists only while the brush tool is open, and it is cleared with it.
        if (tools != null && tools.isBrushOpened()) {
            setOnEraserListener(defaultEraserListener);
            setEraseGestureEnabled(true);
        } else {
            setOnEraserListener(null);
            setEraseGestureEnabled(false);
        }
    }

    /**
     * Falls back to 1.0 on both axes while either size is unknown; e.g. a 1920x1080 remote on a
     * 960x540 layer gives 2.0 and 2.0, so sent points land in remote pixels.
     */
    private void updateDisplayScale() {
        float scaleX = 1.0f;
        float scaleY = 1.0f;

        final IConnectionExt connectionExt = YK.getConnectionExt();
        if (connectionExt != null) {
            final Size remoteDeviceSize = connectionExt.getRemoteDeviceScreenSize();
            final int remoteScreenWidth = remoteDeviceSize.getWidth();
            final int remoteScreenHeight = remoteDeviceSize.getHeight();
            if (remoteScreenWidth > 0 && remoteScreenHeight > 0) {
                final float localWidth = displayLayer.getWidth();
                final float localHeight = displayLayer.getHeight();
                if (localWidth > 0 && localHeight > 0) {
                    scaleX = remoteScreenWidth / localWidth;
                    scaleY = remoteScreenHeight / localHeight;
                }
            }
        }

        displayScaleX = scaleX;
        displayScaleY = scaleY;
    }

    /**
     * 重新计算视图比例
     */
    private void recalculateDisplayAspectRatio() {
        // Uses the container size (this view), not the display layer, to fit the remote ratio.
        IConnectionExt connectionExt = YK.getConnectionExt();
        if (connectionExt != null) {
            final Size remoteDeviceSize = connectionExt.getRemoteDeviceScreenSize();
            final int remoteScreenWidth = remoteDeviceSize.getWidth();
            final int remoteScreenHeight = remoteDeviceSize.getHeight();
            final int containerWidth = getWidth();
            final int containerHeight = getHeight();

            if (containerWidth > 0 && containerHeight > 0 && remoteScreenWidth > 0 && remoteScreenHeight > 0) {
                final float originalAspectRatio = (float) remoteScreenWidth / remoteScreenHeight;
                // 按原始比例适配容器后的尺寸
                int fitWidth = containerWidth;
                int fitHeight = containerHeight;
                // Example: a 1000x500 container (ratio 2.0) and a 1920x1080 remote (about 1.778)
                // take the first branch, so fitWidth is 888 and fitHeight stays 500; FIT_X then
                // yields 1000/500 = 2.0 and FIT_Y 888/500 = 1.776.
                if ((float) containerWidth / containerHeight > originalAspectRatio) {
                    fitWidth = (int) (containerHeight * originalAspectRatio);
                } else {
                    fitHeight = (int) (containerWidth / originalAspectRatio);
                }

                if (contentScaleType == ScaleType.FIT_CENTER) {
                    displayAspectRatio = originalAspectRatio;
                    Log.d(TAG, "画面保持比例");
                } else if (contentScaleType == ScaleType.FIT_X) {
                    displayAspectRatio = (float) containerWidth / fitHeight;
                    Log.d(TAG, "画面宽度始终填满容器");
                } else if (contentScaleType == ScaleType.FIT_Y) {
                    displayAspectRatio = (float) fitWidth / containerHeight;
                    Log.d(TAG, "画面高度始终填满容器");
                } else if (contentScaleType == ScaleType.FIT_XY) {
                    displayAspectRatio = 0;
                    Log.d(TAG, "画面填满容器，等同全屏显示");
                } else {
                    displayAspectRatio = 0;
                    Log.e(TAG, "不支持的ScaleType");
                }
            }
        }

        // Runs even when nothing was recalculated, so the last known ratio (or the value just set
        // by onRemoteDeviceSizeChanged) is re-applied.
        displayLayer.setAspectRatio(displayAspectRatio);
    }

    /**
     * 开始显示远程端桌面图像
     */
    private void start() {
        // Each guard returns silently apart from a log line; a later callback (surface available,
        // device available, resume or attach) retries.
        IConnection connection = YK.getConnection();
        if (connection == null) {
            Log.e(TAG, "未初始化sdk");
            return;
        }

        if (!connection.isConnected()) {
            Log.e(TAG, "未连接到服务端");
            return;
        }

        if (surface == null) {
            Log.e(TAG, "surface == null");
            return;
        }

        if (livePlayer == null) {
            Log.i(TAG, "恢复远程桌面显示");
            livePlayer = new LivePlayer(surface);
            livePlayer.start();
        }
    }

    /**
     * 停止播放，不再显示远程桌面图像
     */
    private void stopPlayback() {
        // Nulling the player lets the next start() build a fresh LivePlayer on the current
        // surface.
        if (livePlayer != null) {
            livePlayer.stopPlayback();
            livePlayer = null;
            Log.i(TAG, "暂停远程桌面显示");
        }
    }

    /**
     * 当包含RemoteDisplay的窗体获得焦点时，必须调用该函数来恢复远程桌面显示
     * 例如在Activity/Fragment的onResume函数中调用
     */
    public void onResume() {
        // Idempotent; if playback is already running, nothing changes.
        start();
    }

    /**
     * 当包含RemoteDisplay的窗体失去焦点时，必须调用该函数来停止远程桌面的显示
     * 例如在Activity/Fragment的onPause函数中调用
     */
    public void onPause() {
        stopPlayback();
    }

    /**
     * The surface is kept in a field so that start() calls made later by resume or connection
     * events can also use it.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable");
        surface = new Surface(texture);
        start();
    }

    /**
     * Only the coordinate scale is refreshed here; the aspect ratio is left to onLayout and
     * onSurfaceTextureUpdated.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged(" + width + "x" + height + ")");
        updateDisplayScale();
    }

    /**
     * Called for each new frame, so the work is gated on a size change and runs only when both
     * width and height differ from the cached size.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        final int newWidth = displayLayer.getWidth();
        final int newHeight = displayLayer.getHeight();
        if (displaySize.x != newWidth && displaySize.y != newHeight) {
            displaySize.set(newWidth, newHeight);
            recalculateDisplayAspectRatio();
            updateDisplayScale();
        }
    }

    /**
     * Playback stops before the surface is released so the player is not left drawing into a
     * released surface; returning true lets the TextureView release the texture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        stopPlayback();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    /**
     * Re-forwarding the stored screenshot listener binds it to the connection that just became
     * available.
     */
    @Override
    public void onRemoteDeviceAvailable() {
        // 设置截图监听器
        setOnScreenshotListener(screenshotListener);
        // 开始接收并显示远程端的图像
        start();
    }

    /**
     * Float division, so a height of 0 gives Infinity or NaN instead of throwing;
     * recalculateDisplayAspectRatio overwrites this value whenever the container and remote sizes
     * are known.
     */
    @Override
    public void onRemoteDeviceSizeChanged(int width, int height) {
        displayAspectRatio = (float) width / height;
        recalculateDisplayAspectRatio();
        updateDisplayScale();
    }

    @Override
    public void onRemoteDeviceUnavailable() {
        // 停止远程显示
        stopPlayback();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputes after every layout pass, so container size changes reach the aspect ratio.
        super.onLayout(changed, left, top, right, bottom);
        recalculateDisplayAspectRatio();
    }

    /**
     * Translates local input callbacks into remote messages, scaling each coordinate.
     * drawCacheFlag remembers whether the current stroke began with the brush open, so move and up
     * mirror only that stroke locally. isPPTOpened is sampled once per touch sequence.
     */
    private final OnEventListener eventListener = new OnEventListener() {
        private boolean drawCacheFlag;
        private boolean isPPTOpened;

        // Runs before every touch sequence, so tool state changed remotely takes effect on the
        // next touch.
        @Override
        public void onEventWillBegin() {
            // 1. 通知控件事件处理开始
            if (controlEventListener != null) {
                controlEventListener.onControlBegin();
            }
            // 2. 更新交互方式
            updateOperationMode();

            final IConnectionExt connectionExt = YK.getConnectionExt();
            if (connectionExt != null) {
                // 是否正在使用ppt控制
                final IPPTControl pptControl = connectionExt.getPPTControl();
                isPPTOpened = pptControl != null && pptControl.isOpened();
            }

            // 3. 显示播放控制按钮
            final IMediaPlay mediaPlayer = getMediaPlayer();
            if (mediaPlayer != null && mediaPlayer.isPlaying() && mediaController != null) {
                mediaController.showController();
            }
        }

        @Override
        public void onEventWillEnd() {
            // 通知控件事件处理结束
            if (controlEventListener != null) {
                controlEventListener.onControlEnd();
            }
        }

        @Override
        public void onMultiPoint() {
            hideSoftInput();
        }

        @Override
        public void onMouseDown(float x, float y) {
            // absolute marks the scaled values as positions on the remote screen rather than
            // deltas.
            final MsgMotionEvent msg = new MsgMotionEvent(MotionEvent.ACTION_DOWN, x * displayScaleX, y * displayScaleY);
            msg.absolute = true;
            sendMsg(msg);

            // The brush preview copies the remote brush's colour and size and is fully opaque,
            // unlike the eraser preview at alpha 96.
            final ITools tools = getTools();
            if (tools != null && tools.isBrushOpened()) {
                drawCacheFlag = true;
                pathView.setColor(tools.getBrushColor());
                pathView.setStrokeWidth(tools.getBrushSize());
                pathView.setAlpha(255);
                pathView.down(x, y);
            } else {
                drawCacheFlag = false;
            }
        }

        @Override
        public void onMouseMove(float x, float y) {
            final MsgMotionEvent msg = new MsgMotionEvent(MotionEvent.ACTION_MOVE, x * displayScaleX, y * displayScaleY);
            msg.absolute = true;
            sendMsg(msg);
            if (drawCacheFlag) {
                pathView.moveTo(x, y);
            }
        }

        @Override
        public void onMouseUp(float x, float y) {
            final MsgMotionEvent msg = new MsgMotionEvent(MotionEvent.ACTION_UP, x * displayScaleX, y * displayScaleY);
            msg.absolute = true;
            sendMsg(msg);
            if (drawCacheFlag) {
                pathView.up(x, y);
            }
        }

        @Override
        public void onMouseCancel() {
            // do nothing
        }

        @Override
        public void onSingleTap(float x, float y) {
            // 模拟鼠标左键单击
            final MsgMouseEvent event = new MsgMouseEvent(1, x * displayScaleX, y * displayScaleY);
            event.absolute = true;
            sendMsg(event);
        }

        @Override
        public void onDoubleTap(float x, float y) {
            // 模拟鼠标左键双击
            final MsgMouseEvent event = new MsgMouseEvent(2, x * displayScaleX, y * displayScaleY);
            event.absolute = true;
            sendMsg(event);
        }

        @Override
        public void onLongPress(float x, float y) {
            // 模拟鼠标右键单击
            final MsgMouseEvent event = new MsgMouseEvent(3, x * displayScaleX, y * displayScaleY);
            event.absolute = true;
            sendMsg(event);
        }

        @Override
        public void onWillScroll(float x, float y) {
            final MsgMotionEvent msg = new MsgMotionEvent(MotionEvent.ACTION_MOVE, x * displayScaleX, y * displayScaleY);
            msg.absolute = true;
            sendMsg(msg);
        }

        @Override
        public void onScroll(float distanceX, float distanceY) {
            // Only vertical-dominant scrolls are sent; mostly horizontal movement is dropped, and
            // the distances are scaled like positions.
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                // 正在使用ppt时不发送滚动控制命令
                if (isPPTOpened) {
                    return;
                }
                // 模拟鼠标滚轮转动
                final MsgMouseEvent event = new MsgMouseEvent(5, distanceX * displayScaleX, distanceY * displayScaleY);
                sendMsg(event);
            }
        }

        @Override
        public boolean isFastScrollEnabled() {
            // 正在使用ppt时不使用快速滑动功能
            return !isPPTOpened;
        }

        // Paging gestures act only in tablet mode; left maps to page up and right to page down.
        @Override
        public void onPageDown() {
            if (!isMouseMode()) {
                pageDown();
            }
        }

        @Override
        public void onPageUp() {
            if (!isMouseMode()) {
                pageUp();
            }
        }

        @Override
        public void onPageRight() {
            if (!isMouseMode()) {
                pageDown();
            }
        }

        @Override
        public void onPageLeft() {
            if (!isMouseMode()) {
                pageUp();
            }
        }
    };

    /**
     * Turns pinch and rotate into discrete remote commands. The pinch factor accumulates, is
     * clamped to 0.1–10 and is bucketed in 0.1 steps starting at 10; each change of bucket sends
     * one key event (254 when growing, 255 when shrinking), however many buckets were crossed.
     */
    private final OnGestureListener defaultGestureListener = new OnGestureListener() {
        private float scaleFactor;
        private int scaleStep;
        private float degrees;

        @Override
        public void onScaleBegin(float focusX, float focusY, float factor) {
            this.scaleFactor = 1.0f;
            this.scaleStep = 10;
            // A click at the pinch focus is sent before any zoom key.
            eventListener.onSingleTap(focusX, focusY);
        }

        @Override
        public void onScale(float focusX, float focusY, float factor) {
            scaleFactor *= factor;
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 10));

            // Example: a factor grown to 1.25 gives step 12, so one zoom-in message is sent and 12
            // becomes the new reference.
            int step = (int) (scaleFactor / 0.1f);
            if (step != scaleStep) {
                if (step > scaleStep) {
                    // 放大
                    sendMsg(new MsgKeyEvent(254));
                } else {
                    // 缩小
                    sendMsg(new MsgKeyEvent(255));
                }
                scaleStep = step;
            }
        }

        @Override
        public void onScaleEnd() {
            // do nothing
        }

        @Override
        public void onRotateBegin(float focusX, float focusY, float degress) {
            this.degrees = degress;
        }

        // Example: deltas of 3 then 3 reach 6, which sends +5 and resets to 0, discarding the
        // extra degree; every message is exactly plus or minus 5.
        @Override
        public void onRotate(float focusX, float focusY, float degress) {
            degrees += degress;
            if (Math.abs(degrees) >= 5.0f) {
                sendMsg(new MsgRotateEvent(degrees > 0 ? 5.0f : -5.0f));
                degrees = 0.0f;
            }
        }

        @Override
        public void onRotateEnd() {
            // do nothing
        }
    };

    /**
     * Collects an erase stroke as a flat list of alternating x,y values in remote coordinates
     * while previewing it locally, then sends it on release as a MsgBrush of type 4 with radius
     * half the pen size.
     */
    private final OnEraserListener defaultEraserListener = new OnEraserListener() {
        private float eraserSize;
        private boolean eraserFlag;
        private ArrayList<Float> pointList = new ArrayList<>();

        @Override
        public void onEraserModeBegin(float x, float y, float penSize) {
            final ITools tools = getTools();
            // Falls back to red for the preview when no remote tools are available.
            final int penColor = tools != null ? tools.getBrushColor() : Color.RED;

            eraserFlag = true;
            eraserSize = penSize;
            pathView.setColor(penColor);
            pathView.setStrokeWidth(eraserSize);
            pathView.setAlpha(96);
            pathView.down(x, y);
            // Cleared at each begin, so every stroke sends only its own points.
            pointList.clear();
            pointList.add(x * displayScaleX);
            pointList.add(y * displayScaleY);
        }

        @Override
        public void onEraserMove(float x, float y) {
            if (eraserFlag) {
                pathView.moveTo(x, y);
                pointList.add(x * displayScaleX);
                pointList.add(y * displayScaleY);
            }
        }

        @Override
        public void onEraserModeEnd(float x, float y) {
            // Without a matching begin, end sends nothing; the flag is reset either way.
            if (eraserFlag) {
                pathView.up(x, y);
                pointList.add(x * displayScaleX);
                pointList.add(y * displayScaleY);

                final MsgBrush msg = new MsgBrush(4);
                msg.pointList = pointList;
                msg.pointRadius = eraserSize / 2;
                sendMsg(msg);
            }
            eraserFlag = false;
        }
    };

    /**
     * Mirrors edits of the hidden EditText to the remote side: each removed character becomes one
     * backspace, then the inserted text is sent as one string. For example, changing "ab" to "abc"
     * at start 0 with before=2 and count=3 sends two backspaces, then "abc".
     */
    @SuppressWarnings("deprecation")
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (before > 0) {
                while (before-- > 0) {
                    Log.i("inputmethod", "退格");
                    doBackSpace();
                }
            }

            if (count > 0) {
                String chars = text.subSequence(start, start + count).toString();
                doInputText(chars);
                Log.i("inputmethod", chars);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Enter and Delete are consumed for every key action but acted on only at ACTION_UP, so one
     * press sends one command; other keys return false and go on to normal handling.
     */
    private final View.OnKeyListener keyListener = (v, keyCode, event) -> {
        int action = event.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                if (KeyEvent.ACTION_UP == action) {
                    Log.i("inputmethod", "回车");
                    doEnter();
                }
                return true;
            case KeyEvent.KEYCODE_DEL:
                if (KeyEvent.ACTION_UP == action) {
                    Log.i("inputmethod", "退格");
                    doBackSpace();
                }
                return true;
        }

        return false;
    };

    public boolean isSupportCropImage() {
        return false;
    }

    /**
     * If no connection extension exists yet, attachTo is deferred to the prepared listener;
     * start() covers hosts that never call onResume.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // 设置事件监听器
        setOnEventListener(eventListener);

        // 配置当前已连接的远程设备
        final IConnectionExt connectionExt = YK.getConnectionExt();
        if (connectionExt != null) {
            attachTo(connectionExt);
        }
        // 监听远程设备的连接事件
        else {
            YK.setPreparedListener(this::attachTo);
        }

        // 如果没有调用onResume函数，则在此开始接收视频图像
        start();
    }

    /**
     * The surface stays alive here; only the player stops, and it is released in
     * onSurfaceTextureDestroyed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPlayback();
    }

    /**
     * 判断是否鼠标操作模式
     */
    public boolean isMouseMode() {
        // Read from preferences on every call, so it reflects the latest saved value.
        return Prefs.getInstance(getContext()).isDisplayMouseMode();
    }

    /**
     * 设置鼠标操作模式
     */
    public void setMouseMode(boolean mouseMode) {
        // The saved value only matters when no open tool or server-specified mode overrides it in
        // updateOperationMode.
        Prefs.getInstance(getContext()).setDisplayMouseMode(mouseMode).save();
        updateOperationMode();
    }

    public void resetViewport() {
        resetMatrix(displayLayer);
    }

    /**
     * 设置是否支持放大镜操作
     *
     * @param supportZoom true-支持，false-不支持
     */
    public void setZoomViewportEnabled(boolean supportZoom) {
        // The viewport is reset after changing the setting so the view does not stay in a state
        // set under the previous setting.
        super.setSupportZoom(supportZoom);
        resetViewport();
    }

    private void toast(int res) {
        toast(getResources().getString(res));
    }

    /**
     * Posted to the view's message queue so it may be called from any thread; the previous toast
     * is cancelled so only the latest text shows.
     */
    private void toast(CharSequence text) {
        post(() -> {
            if (toast != null) {
                toast.cancel();
            }
            @SuppressLint("InflateParams")
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.yk__toast, null);
            final TextView tv = view.findViewById(R.id.text);
            tv.setText(text);
            toast = new Toast(getContext());
            toast.setView(view);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    /**
     * Sends the page key to the remote side and confirms it locally with a toast.
     */
    public void pageDown() {
        // 向下翻页
        Log.d(TAG, "下一页");
        sendMsg(new MsgKeyEvent(KeyEvent.KEYCODE_PAGE_DOWN));
        toast(R.string.yk__page_down);
    }

    public void pageUp() {
        // 向上翻页
        Log.d(TAG, "上一页");
        sendMsg(new MsgKeyEvent(KeyEvent.KEYCODE_PAGE_UP));
        toast(R.string.yk__page_up);
    }

    public ITools getTools() {
        final IConnectionExt connectionExt = YK.getConnectionExt();
        return connectionExt != null ? connectionExt.getRemoteTools() : null;
    }

    public IMediaPlay getMediaPlayer() {
        final IConnectionExt connectionExt = YK.getConnectionExt();
        return connectionExt != null ? connectionExt.getMediaPlayer() : null;
    }

    /**
     * The old controller is unbound from the player and removed from the layer before the new one
     * is added last, drawing over the video as a full-width strip at the bottom.
     */
    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.setMediaPlayer(null);
            displayLayer.removeView(mediaController);
        }

        mediaController = controller;

        if (mediaController != null) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            displayLayer.addView(mediaController, displayLayer.getChildCount(), params);
            mediaController.setMediaPlayer(getMediaPlayer());
        }
    }

    /**
     * Kept in a field so onRemoteDeviceAvailable can hand it to the connection again.
     */
    public void setOnScreenshotListener(OnScreenshotListener l) {
        screenshotListener = l;
        final IConnectionExt connectionExt = YK.getConnectionExt();
        if (connectionExt != null) {
            connectionExt.setOnScreenshotListener(l);
        }
    }

    public void screenshot() {
        screenshot(false);
    }

    /**
     * With cutImage true nothing is done; only the full-screen path requests a screenshot.
     */
    private void screenshot(boolean cutImage) {
        final IConnectionExt connectionExt = YK.getConnectionExt();
        if (connectionExt != null && !cutImage) {
            connectionExt.screenshot(null);
        }
    }

    /**
     * Messages are dropped silently when there is no connection extension or it is not connected.
     */
    private void sendMsg(Msg msg) {
        final IConnectionExt connectionExt = YK.getConnectionExt();
        if (connectionExt != null && connectionExt.isConnected()) {
            connectionExt.sendMsgAsync(msg);
        }
    }

    public void setOnControlEventListener(OnControlEventListener l) {
        controlEventListener = l;
    }

    private OnGestureListener getGestureListener() {
        return gestureListener;
    }

    /**
     * Wraps the listener in an intercepting detector callback that shifts each focus point by the
     * layer's offset and converts it with convertCoordinate into display-layer coordinates. Each
     * callback reads the field at call time, so clearing it mid-gesture stops delivery; passing
     * null removes the interception.
     */
    public void setGestureListener(OnGestureListener l) {
        gestureListener = l;

        if (gestureListener != null) {
            setInterceptGestureListener(new GestureListener() {
                @Override
                public void onScaleBegin(ScaleGestureDetector detector) {
                    if (gestureListener != null) {
                        final float[] result = convertCoordinate(displayLayer,
                                detector.getFocusX() - displayLayer.getLeft(),
                                detector.getFocusY() - displayLayer.getTop());
                        gestureListener.onScaleBegin(result[0], result[1], detector.getScaleFactor());
                    }
                }

                @Override
                public void onScale(ScaleGestureDetector detector) {
                    if (gestureListener != null) {
                        final float[] result = convertCoordinate(displayLayer,
                                detector.getFocusX() - displayLayer.getLeft(),
                                detector.getFocusY() - displayLayer.getTop());
                        gestureListener.onScale(result[0], result[1], detector.getScaleFactor());
                    }
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    if (gestureListener != null) {
                        gestureListener.onScaleEnd();
                    }
                }

                @Override
                public void onRotateBegin(RotateGestureDetector detector) {
                    if (gestureListener != null) {
                        final float[] result = convertCoordinate(displayLayer,
                                detector.getFocusX() - displayLayer.getLeft(),
                                detector.getFocusY() - displayLayer.getTop());
                        gestureListener.onRotateBegin(result[0], result[1], detector.getDeltaRotation());
                    }
                }

                @Override
                public void onRotate(RotateGestureDetector detector) {
                    if (gestureListener != null) {
                        final float[] result = convertCoordinate(displayLayer,
                                detector.getFocusX() - displayLayer.getLeft(),
                                detector.getFocusY() - displayLayer.getTop());
                        gestureListener.onRotate(result[0], result[1], detector.getDeltaRotation());
                    }
                }

                @Override
                public void onRotateEnd(RotateGestureDetector detector) {
                    if (gestureListener != null) {
                        gestureListener.onRotateEnd();
                    }
                }
            });
        } else {
            setInterceptGestureListener(null);
        }
    }

    /**
     * Binds this view to a connection: device state callbacks, keyboard requests (state 1 opens
     * the soft input on the UI thread), tool state changes that re-run updateOperationMode, and a
     * media controller, creating one if none was set.
     */
    private void attachTo(IConnectionExt connectionExt) {
        connectionExt.setRemoteDeviceStateListener(RemoteDisplay.this);
        connectionExt.setOnInputModeChangedListener((mode, state) -> {
            if (state == 1) {
                post(RemoteDisplay.this::showSoftInput);
            }
        });

        final ToolsImpl tools = connectionExt.findEventHandler(ToolsImpl.class);
        if (tools != null) {
            tools.setStateChangedListener(state -> updateOperationMode());
        }

        if (mediaController != null) {
            mediaController.setMediaPlayer(getMediaPlayer());
        } else {
            setMediaController(new MediaController(getContext()));
        }
    }

    private void initInputMethod(Context context) {
        // The input method service comes from the constructor's context; showSoftInput and
        // hideSoftInput do nothing if either field is null.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputEditText = findViewById(R.id.editText);
    }

    public void showSoftInput() {
        if (inputMethodManager != null && inputEditText != null) {
            // The watcher is detached before clearing the text, so the clearing is not forwarded
            // as backspaces.
            inputEditText.removeTextChangedListener(textWatcher);
            inputEditText.setText("");
            if (Build.VERSION.SDK_INT >= 29) {
                FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) inputEditText.getLayoutParams();
                // Moves the field up to leave only one pixel on screen; e.g. a 48-pixel-high field
                // gets topMargin -47.
                para.topMargin = 1 - inputEditText.getHeight();
                inputEditText.setLayoutParams(para);
            }
            inputEditText.requestFocus();
            inputEditText.addTextChangedListener(textWatcher);
            inputEditText.setOnKeyListener(keyListener);
            inputMethodManager.showSoftInput(inputEditText, 0);
        }
    }

    public void hideSoftInput() {
        if (inputMethodManager != null && inputEditText != null) {
            // Same order as in showSoftInput: detach the watcher and key listener before clearing
            // the text, so nothing is sent to the remote side.
            inputEditText.removeTextChangedListener(textWatcher);
            inputEditText.setOnKeyListener(null);
            inputEditText.setText("");
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 调节系统音量
     *
     * @param volume 音量
     */
    public void setVolume(int volume) {
        // The toast appears only when the remote input is available and the call was made.
        final IInput input = getInput();
        if (input != null) {
            input.setVolume(volume);
            toast(getResources().getString(R.string.yk__set_volume) + volume);
        }
    }

    /**
     * 获取系统当前音量
     */
    public int getVolume() {
        final IInput input = getInput();
        return input != null ? input.getVolume() : 0;
    }

    /**
     * 设置音量改变监听器
     *
     * @param l 音量改变监听器
     */
    public void setOnVolumeChangedListener(OnVolumeChangedListener l) {
        // Only an InputImpl accepts the listener; with any other input, or none, the call is
        // ignored.
        final IInput input = getInput();
        if (input != null && input instanceof InputImpl) {
            ((InputImpl) input).setOnVolumeChangedListener(l);
        }
    }

    /**
     * 将指定文档推送到远程设备上显示
     *
     * @param uri 文件路径
     */
    public void openDocument(Uri uri) {
        // Does nothing when there is no connection or no file-push handler.
        final IConnectionExt connectionExt = YK.getConnectionExt();
        if (connectionExt != null) {
            final IFilePush filePush = connectionExt.getFilePush();
            if (filePush != null) {
                filePush.openDocument(uri);
            }
        }
    }

    /**
     * 关闭窗口
     */
    public void closeWindow() {
        // Asks the remote input to perform Alt+F4 on its focused window.
        final IInput input = getInput();
        if (input != null) {
            input.altF4();
        }
    }

    /**
     * 获取输入接口
     */
    private IInput getInput() {
        // Each input helper below calls this first and becomes a no-op when it returns null.
        final IConnectionExt connectionExt = YK.getConnectionExt();
        return connectionExt != null ? connectionExt.getRemoteInput() : null;
    }

    /**
     * 实时输入内容
     */
    private void doInputText(String text) {
        final IInput input = getInput();
        if (input != null) {
            input.inputText(text);
        }
    }

    /**
     * 键盘输入退格
     */
    private void doBackSpace() {
        final IInput input = getInput();
        if (input != null) {
            input.backSpace();
        }
    }

    /**
     * 键盘输入回车
     */
    private void doEnter() {
        final IInput input = getInput();
        if (input != null) {
            input.enter();
        }
    }

    /**
     * 方向键 - 向左
     */
    public void dpadLeft() {
        final IInput input = getInput();
        if (input != null) {
            input.dpadLeft();
        }
    }

    /**
     * 方向键 - 向上
     */
    public void dpadUp() {
        final IInput input = getInput();
        if (input != null) {
            input.dpadUp();
        }
    }

    /**
     * 方向键 - 向右
     */
    public void dpadRight() {
        final IInput input = getInput();
        if (input != null) {
            input.dpadRight();
        }
    }

    /**
     * 方向键 - 向下
     */
    public void dpadDown() {
        final IInput input = getInput();
        if (input != null) {
            input.dpadDown();
        }
    }

    /**
     * 发送KeyEvent消息
     *
     * @param keyCode {@link android.view.KeyEvent}
     */
    public void sendKeyEvent(int keyCode) {
        final IInput input = getInput();
        if (input != null) {
            input.sendKeyEvent(keyCode);
        }
    }

    /**
     * onControlBegin fires at the start of each touch sequence, before the operation mode is
     * refreshed; onControlEnd fires when the sequence ends.
     */
    public interface OnControlEventListener {
        void onControlBegin();

        void onControlEnd();
    }
}
