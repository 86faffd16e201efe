package com.rentevio.smartclass.miracast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.android.grafika.CameraRecord;
import com.android.grafika.CameraUtils;
import com.rentevio.media.ScreenRecorder;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg2.Capability;
import com.rentevio.smartclass.msg2.MsgNotifyConnect;
import com.rentevio.smartclass.msg2.MsgRequestMiracast;
import com.rentevio.smartclass.msg2.MsgRequestStartPullLive;
import com.rentevio.smartclass.msg2.MsgRequestStopPullLive;
import com.rentevio.smartclass.msg2.MsgResponseMiracast;

/**
 * Casting asked for by the classroom server or another device: request-miracast is answered,
 * request-start-pull-live starts the screen (after the user's projection consent) or the camera
 * towards the given destination, request-stop-pull-live stops it. While the screen is cast the
 * floating MiracastTools show, unless tools are turned off.
 */
public class MiracastEventHandler extends EventHandler {
    private static final String TAG = "MiracastEventHandler";
    /**
     * Static, so it applies to every handler. It is read when a screen cast starts, not
     * afterwards.
     */
    private static boolean ToolsEnabled = true;

    private OnMiracastListener miracastListener;
    private ScreenStream screenStream;
    private CameraStream cameraStream;
    private CameraWindow cameraWindow;
    private SurfaceTexture offscreenTexture;
    private MiracastTools miracastTools;
    private boolean disableStopButton;

    public static void setToolsEnabled(boolean enabled) {
        ToolsEnabled = enabled;
    }

    public static void setAllowAudioPlaybackCapture(boolean allow) {
        // Sets a static on ScreenStream, so it applies process-wide rather than per handler.
        ScreenStream.AllowAudioPlaybackCapture = allow;
    }

    public void setOnMiracastListener(OnMiracastListener listener) {
        this.miracastListener = listener;
    }

    public boolean isScreenLiveActivated() {
        return screenStream != null;
    }

    public boolean isCameraLiveActivated() {
        return cameraStream != null || cameraWindow != null;
    }

    /**
     * The tools' cast button stops the cast, so it is hidden when the request disabled stopping.
     */
    public boolean isMiracastToolEnabled() {
        return ToolsEnabled && !disableStopButton;
    }

    /**
     * A primary stream from another device is about to fill the big screen: this device's own
     * cast gives way.
     */
    public void onPrimaryMediaWillStart() {
        runOnUiThread(this::stopAll);
    }

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg) {
        if (msg instanceof MsgRequestMiracast) {
            MsgResponseMiracast response = new MsgResponseMiracast();
            // Every source other than the screen counts as the camera, unknown values included.
            boolean camera = ((MsgRequestMiracast) msg).videoSource != MsgRequestMiracast.VIDEO_SOURCE_SCREEN;
            boolean available = !camera || CameraUtils.hasCamera();
            response.errorCode = available ? MsgResponseMiracast.ERROR_AVAILABLE : MsgResponseMiracast.ERROR_NOT_AVAILABLE;
            response.ok = available;
            // 1080P is always offered, whatever the request asked for.
            response.useCapability = Capability.Standard_1080P.ordinal();
            // The answer goes back only to the device that asked.
            sendMsgToTarget(response, ((MsgRequestMiracast) msg).getDataFlow().getSource());
            return true;
        } else if (msg instanceof MsgRequestStartPullLive) {
            final MsgRequestStartPullLive request = (MsgRequestStartPullLive) msg;
            // Starting and stopping run on the UI thread, which keeps every stream field below
            // confined to it.
            runOnUiThread(() -> startPullLive(remoteControl, request));
            return true;
        } else if (msg instanceof MsgRequestStopPullLive) {
            runOnUiThread(this::stopAll);
            return true;
        } else if (msg instanceof MsgNotifyConnect) {
            // a device that joins late gets the running stream's start message and key frame
            final MsgNotifyConnect joined = (MsgNotifyConnect) msg;
            runOnUiThread(() -> {
                if (screenStream != null) {
                    screenStream.restoreClientMediaState(joined.classType, joined.devId, joined.groupId);
                }
                if (cameraStream != null) {
                    cameraStream.restoreClientMediaState(joined.classType, joined.devId, joined.groupId);
                }
            });
        }
        // MsgNotifyConnect also reaches this line, so other handlers still receive it.
        return false;
    }

    /**
     * Only an exact 720P ordinal gives 720P. Ordinals at or above 4K give 4K, and anything else,
     * lower values included, gives 1080P.
     */
    private static ScreenRecorder.VideoSize videoSizeFor(int capability) {
        if (capability == Capability.Standard_720P.ordinal()) {
            return ScreenRecorder.VideoSize.Standard_720P;
        } else if (capability >= Capability.Standard_4K.ordinal()) {
            return ScreenRecorder.VideoSize.Standard_4K;
        }
        return ScreenRecorder.VideoSize.Standard_1080P;
    }

    private void startPullLive(IRemoteControl remoteControl, MsgRequestStartPullLive request) {
        final Context context = getContext();
        // Only one cast runs at a time. A second request is dropped, not queued.
        if (context == null || isScreenLiveActivated() || isCameraLiveActivated()) {
            Log.w(TAG, "a cast is running or the handler is gone, request ignored");
            return;
        }
        // Without a destination the stream goes to the server.
        DataFlow dest = request.dest != null ? request.dest : new DataFlow(null, DataFlow.Policy.ToServer, null);
        // Reset in stopAll, so it lasts only as long as this cast.
        disableStopButton = request.disableStopButton;
        if (request.videoSource == MsgRequestStartPullLive.VIDEO_SOURCE_SCREEN) {
            remoteControl.requestMediaProjection((rc, mediaProjection) -> {
                // Consent arrives later, so a second screen request, a stop or a detached handler
                // may have come first. The check keeps it to one stream.
                if (screenStream != null || getContext() == null) {
                    return;
                }
                screenStream = new ScreenStream(context, rc, dest, request.tag);
                screenStream.start(mediaProjection, videoSizeFor(request.destDecoderCapability), true);
                if (ToolsEnabled) {
                    // Created once and reused by later casts.
                    if (miracastTools == null) {
                        miracastTools = new MiracastTools(context, this);
                    }
                    miracastTools.show();
                }
                if (miracastListener != null) {
                    miracastListener.onScreenLiveStarted();
                }
            });
        } else if (request.videoSource == MsgRequestStartPullLive.VIDEO_SOURCE_CAMERA) {
            // The window's own stop callback runs stopAll on the UI thread, so its close also
            // clears the fields and notifies the listener.
            cameraWindow = new CameraWindow();
            cameraWindow.start(context, remoteControl, dest, request.tag, CameraRecord.Quality.HD,
                    CameraUtils.hasBackCamera(), () -> runOnUiThread(this::stopAll));
            if (miracastListener != null) {
                miracastListener.onCameraLiveStarted();
            }
        } else {
            cameraStream = new CameraStream(context, remoteControl, dest, request.tag);
            // Every source other than screen or camera streams the camera into this off-screen
            // texture. Its 1280x720 buffer matches the size passed to start. It is released with
            // the stream in stopCameraLive.
            offscreenTexture = new SurfaceTexture(0);
            offscreenTexture.setDefaultBufferSize(1280, 720);
            cameraStream.start(new Surface(offscreenTexture), 1280, 720);
            if (miracastListener != null) {
                miracastListener.onCameraLiveStarted();
            }
        }
    }

    public void stopMiracast() {
        if (screenStream != null) {
            screenStream.stop();
            screenStream = null;
            if (miracastTools != null) {
                miracastTools.hide();
            }
            // The listener hears a stop only if a screen stream was running.
            if (miracastListener != null) {
                miracastListener.onScreenLiveStoped();
            }
        }
    }

    private void stopCameraLive() {
        // Read before the fields are cleared, so the listener fires once and only if something
        // ran.
        boolean wasActive = isCameraLiveActivated();
        if (cameraWindow != null) {
            cameraWindow.stop();
            cameraWindow = null;
        }
        if (cameraStream != null) {
            cameraStream.stop();
            cameraStream = null;
            // The texture exists exactly while cameraStream does.
            offscreenTexture.release();
            offscreenTexture = null;
        }
        if (wasActive && miracastListener != null) {
            miracastListener.onCameraLiveStoped();
        }
    }

    private void stopAll() {
        stopMiracast();
        stopCameraLive();
        // The next cast starts with the stop button allowed again.
        disableStopButton = false;
    }

    @Override
    public void offline(Context context, IRemoteControl remoteControl) {
        super.offline(context, remoteControl);
        // Losing the link ends any cast this device runs.
        runOnUiThread(this::stopAll);
    }
}
