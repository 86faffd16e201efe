/*
 * Turns media messages from remote devices, and the onAirplay callbacks, into MediaStream objects
 * stored in streams under a source id, and hands each one to a playback target. At most one stream
 * is primary (primaryMediaSource); it goes to the default MediaPlayerActivity or to
 * primaryMediaStreamListener, and every other stream goes to the mediaStreamListeners. Message and
 * callback handlers post their work to the UI thread, so setupMediaStream, the notify methods and
 * teardownMediaStream run there in arrival order. Thumbnail replies keep a MediaDevice list in
 * step with an OnMediaDeviceListener. The decoder's maximum resolution is probed once, stored in
 * preferences and offered in Miracast replies.
 */
package com.rentevio.smartclass.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaFormat;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.media.AACPlayer;
import com.rentevio.media.CodecUtil;
import com.rentevio.media.PCMPlayer;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.miracast.MiracastEventHandler;
import com.rentevio.smartclass.msg2.Capability;
import com.rentevio.smartclass.msg2.MsgMediaDataA;
import com.rentevio.smartclass.msg2.MsgMediaDataV;
import com.rentevio.smartclass.msg2.MsgMediaPlayerClosed;
import com.rentevio.smartclass.msg2.MsgMediaStart;
import com.rentevio.smartclass.msg2.MsgMediaStop;
import com.rentevio.smartclass.msg2.MsgNotifyConnect;
import com.rentevio.smartclass.msg2.MsgNotifyDisconnect;
import com.rentevio.smartclass.msg2.MsgRequestMiracast;
import com.rentevio.smartclass.msg2.MsgRequestStartPullLive;
import com.rentevio.smartclass.msg2.MsgRequestThumbnail;
import com.rentevio.smartclass.msg2.MsgResponseMiracast;
import com.rentevio.smartclass.msg2.MsgThumbnail;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Relies on EventHandler for runOnUiThread, getUiHandler, sendMsgToTarget, getContext and
 * getRemoteControl, which every path below uses to reach the UI thread or the network.
 */
public class MediaEventHandler extends EventHandler {

    private final static String TAG = "流媒体播放器";
    /**
     * Broadcast by openMediaPlayer when the default player activity is started; the CLOSED action
     * below is broadcast by closeMediaPlayer.
     */
    public final static String ACTION_DEFAULT_MEDIA_PLAYER_OPENED = "com.rentevio.smartclass.Action.MediaPlayer.Opened";
    public final static String ACTION_DEFAULT_MEDIA_PLAYER_CLOSED = "com.rentevio.smartclass.Action.MediaPlayer.Closed";
    /**
     * Holds the ordinal of the Capability that onSetup probes; getRecommendVideoSize reads it
     * back.
     */
    private final static String KEY_MAX_VIDEO_SIZE = "media_player_capability_v3";
    /**
     * Set on every thumbnail request sent here; onHandleMessage only consumes MsgThumbnail replies
     * that carry this code.
     */
    private final static int REQUEST_CODE_MEDIA_DEVICE = 211;
    /**
     * When true, onAirplayStop waits 500 ms before tearing a stream down, and an onAirplayStart
     * for the same source within that window cancels it, so the existing stream simply continues.
     */
    private final static boolean ENABLE_AIRPLAY_TEARDOWN_DELAY = true;// 延迟500ms再关闭媒体流
    // 同时播放的最大媒体流数量
    private static int MAX_STREAMS = 2;
    /**
     * Receives open and close events for every non-primary stream; addOnMediaStreamListener keeps
     * it free of duplicates.
     */
    private final List<OnMediaStreamListener> mediaStreamListeners = new ArrayList<>(4);
    /**
     * Pending delayed teardowns by source id; an entry stays after its task has run, until the
     * next cancelTask for that id removes it.
     */
    private final HashMap<String, Runnable> delayTasks = new HashMap<>();
    /**
     * Devices built from thumbnail replies, in arrival order; MediaDevice equality decides whether
     * updateMediaDevice replaces an entry or appends one.
     */
    private final List<MediaDevice> mediaDevices = new ArrayList<>();
    private final Map<String, MediaStream> streams = new HashMap<>();
    /**
     * Audio players by the same ids, held apart from streams so that a player set up before its
     * stream exists is attached when setupMediaStream creates the stream.
     */
    private final Map<String, AudioPlayer> audios = new HashMap<>();
    private SharedPreferences sp;
    /**
     * When set and its onUseDefaultMediaPlayer returns false, it replaces the default player
     * activity for the primary stream.
     */
    private OnMediaStreamListener primaryMediaStreamListener;
    private OnMediaDeviceListener mediaDeviceListener;
    /**
     * Id of the single primary stream, or null; while non-null, onRequestMiracast refuses every
     * request.
     */
    private String primaryMediaSource;
    /**
     * Weak, so holding the default player activity here never keeps it from being collected; set
     * by setDefaultPlayer and cleared by closeMediaPlayer.
     */
    private WeakReference<Activity> wPlayer;
    /**
     * True from openMediaPlayer until closeMediaPlayer; it records the request, not whether the
     * activity is actually showing.
     */
    private boolean defaultPlayerActivated;

    @Override
    protected void onSetup(Context context) {
        super.onSetup(context);
        // Only the first setup loads preferences; the probe is skipped when the key already
        // exists, so the result persists across runs.
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (!sp.contains(KEY_MAX_VIDEO_SIZE)) {
                // The decoder query runs on a separate thread so onSetup returns without waiting;
                // until it stores a value, getRecommendVideoSize falls back to 720P.
                new Thread() {
                    @Override
                    public void run() {
                        Point size = CodecUtil.getDecoderMaxSize(MediaFormat.MIMETYPE_VIDEO_AVC);
                        if (size != null) {
                            Capability capability;
                            // Both dimensions must meet a tier: 3840x2160 gives 4K, 2560x1440 and
                            // 1920x1200 give 1080P, and 1280x1080 gives 720P because its width is
                            // below 1920.
                            if (size.x >= 7680 && size.y >= 4320) {
                                // 8K
                                capability = Capability.Standard_8K;
                            } else if (size.x >= 3840 && size.y >= 2160) {
                                // 4K
                                capability = Capability.Standard_4K;
                            } else if (size.x >= 1920 && size.y >= 1080) {
                                // 1080P
                                capability = Capability.Standard_1080P;
                            } else {
                                capability = Capability.Standard_720P;
                            }
                            // The ordinal is stored, so reordering the Capability constants would
                            // change the meaning of values already saved.
                            sp.edit().putInt(KEY_MAX_VIDEO_SIZE, capability.ordinal()).apply();
                        } else {
                            // Nothing is stored, so the probe runs again at the next setup that
                            // finds the key missing.
                            Log.w(TAG, "无法获取到解码器详细信息");
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * A missing preference (stored -1) or unloaded preferences both yield Standard_720P; otherwise
     * the stored ordinal is mapped back through Capability.values().
     */
    private Capability getRecommendVideoSize() {
        int ordinal = -1;
        if (sp != null) {
            ordinal = sp.getInt(KEY_MAX_VIDEO_SIZE, -1);
            if (ordinal >= 0) {
                Capability capability = Capability.values()[ordinal];
                if (capability == Capability.Standard_8K) {
                    // 8K
                    Log.i(TAG, "视频解码最大限制为 8K");
                } else if (capability == Capability.Standard_4K) {
                    // 4K
                    Log.i(TAG, "视频解码最大限制为 4K");
                } else if (capability == Capability.Standard_1080P) {
                    // 1080P
                    Log.i(TAG, "视频解码最大限制为 1080P");
                } else if (capability == Capability.Standard_720P) {
                    Log.i(TAG, "视频解码最大限制为 720P");
                }
                return capability;
            }
        }
        Log.w(TAG, "兼容模式，视频解码限制为 1280x720");
        // 兼容模式
        return Capability.Standard_720P;
    }

    /**
     * Returns true for start, video, audio, stop and Miracast-request messages and for thumbnails
     * carrying REQUEST_CODE_MEDIA_DEVICE; disconnect and connect notices, and other thumbnails,
     * return false.
     */
    @Override
    public boolean onHandleMessage(Context context, final IRemoteControl rc, Msg msg) {
        if (msg instanceof MsgMediaStart) {
            final MsgMediaStart msgStart = (MsgMediaStart) msg;
            final String dev = msgStart.getDataFlow().getSource();
            final String id = "live://" + dev + "/" + msgStart.session;
            // A stream is primary when its sender is the server device, and primary streams carry
            // no name.
            final boolean isPrimary = dev.equals(rc.getServerDeviceId());
            // String.valueOf turns a null tag into "null", which never matches "fullscreen".
            final boolean isFullscreen = "fullscreen".equals(String.valueOf(msgStart.tag));
            final String name = isPrimary ? null : msgStart.name;
            // The capacity check runs on the UI thread, where streams is changed, so it sees the
            // outcome of earlier starts and stops.
            runOnUiThread(() -> {
                if (streams.size() < getMaxSupportStreamCount()) {
                    MsgMediaStart.VideoInfo video = msgStart.video;
                    String codec;
                    // Only "h265" selects HEVC; any other codec string, including null, is decoded
                    // as AVC.
                    if ("h265".equals(video.codec)) {
                        codec = MediaFormat.MIMETYPE_VIDEO_HEVC;
                    } else {
                        codec = MediaFormat.MIMETYPE_VIDEO_AVC;
                    }
                    // If a second primary stream arrives while one is active, setupMediaStream
                    // hands it to the ordinary listeners.
                    setupMediaStream(
                            id, name,
                            codec,
                            video.width, video.height, video.frameRate,
                            isPrimary | isFullscreen,
                            false,
                            msgStart.dev,
                            msgStart.tag
                    );
                    // 设置辅助流音频信息
                    MsgMediaStart.AudioInfo audio = msgStart.audio;
                    // Audio is attached after setupMediaStream, so setupAudioPlayer finds the new
                    // stream; the stream is already playing, so the AAC player is started at once.
                    if (audio != null) {
                        AACPlayer aacPlayer = new AACPlayer(audio.sampleRate, audio.channels);
                        AudioPlayer player = new AudioPlayer(aacPlayer, audio.codec, true);
                        setupAudioPlayer(id, player);
                    }
                } else {
                    Log.w(TAG, "当前设备已达最大媒体播放数量限制，请稍后再试");
                    // When the limit is reached the sender is told its session is closed, so it
                    // can stop sending.
                    MsgMediaPlayerClosed msgClosed = new MsgMediaPlayerClosed();
                    msgClosed.session = msgStart.session;
                    sendMsgToTarget(msgClosed, msgStart.getDataFlow().getSource());
                }
                // Runs whether or not the stream was accepted, so the device's thumbnail reply
                // later carries its current stream list.
                refreshMediaDeviceInfo(dev);
            });
            return true;
        } else if (msg instanceof MsgMediaDataV) {
            final MsgMediaDataV msgVideo = (MsgMediaDataV) msg;
            String id = "live://" + msgVideo.getDataFlow().getSource() + "/" + msgVideo.session;
            // Packets whose id has no stream, e.g. after a refusal or a teardown, are dropped by
            // notifyVideoData.
            runOnUiThread(() -> notifyVideoData(id, msgVideo.data, msgVideo.keyFrame));
            return true;
        } else if (msg instanceof MsgMediaDataA) {
            final MsgMediaDataA msgData = (MsgMediaDataA) msg;
            String id = "live://" + msgData.getDataFlow().getSource() + "/" + msgData.session;
            runOnUiThread(() -> notifyAudioData(id, msgData.data));
            return true;
        } else if (msg instanceof MsgMediaStop) {
            final MsgMediaStop msgStop = (MsgMediaStop) msg;
            final String dev = msgStop.getDataFlow().getSource();
            final String id = "live://" + msgStop.getDataFlow().getSource() + "/" + msgStop.session;
            runOnUiThread(() -> {
                // The stream is removed before the refresh is sent, so the reply's MediaDevice no
                // longer lists it.
                teardownMediaStream(id);
                refreshMediaDeviceInfo(dev);
            });
            return true;
        } else if (msg instanceof MsgRequestMiracast) {
            MsgRequestMiracast msgRequestMiracast = (MsgRequestMiracast) msg;
            runOnUiThread(() -> onRequestMiracast(msgRequestMiracast.getDataFlow().getSource()));
            return true;
        } else if (msg instanceof MsgNotifyDisconnect) {
            MsgNotifyDisconnect msgDisconnect = (MsgNotifyDisconnect) msg;
            runOnUiThread(() -> {
                // All streams from the device are torn down first, then the device leaves the list
                // and the device listener is told.
                onDeviceDisconnect(msgDisconnect.devId);
                removeMediaDevice(msgDisconnect.devId);
            });
        } else if (msg instanceof MsgNotifyConnect) {
            // 连接通知无需处理
        } else if (msg instanceof MsgThumbnail) {
            MsgThumbnail msgThumb = (MsgThumbnail) msg;
            // The thumbnail is written to a cache file on the calling thread, and only the
            // resulting URL is posted to the UI thread.
            if (msgThumb.requestCode == REQUEST_CODE_MEDIA_DEVICE) {
                final String dev = msgThumb.getDataFlow().getSource();
                final String devName = String.valueOf(msgThumb.devName);
                final String url;
                if (msgThumb.data != null) {
                    // One file per device id, so each new reply overwrites that device's previous
                    // thumbnail.
                    File file = new File(context.getCacheDir(), "device_thumb_" + dev);
                    if (FileUtil.bytes2File(file, msgThumb.data)) {
                        // The nanoTime query gives each saved thumbnail a distinct URL even though
                        // the file path repeats; a failed write or missing data yields a null URL.
                        url = "file://" + file.getAbsolutePath() + "?time=" + System.nanoTime();
                    } else {
                        url = null;
                    }
                } else {
                    url = null;
                }
                runOnUiThread(() -> updateMediaDevice(dev, devName, url));
                return true;
            }
        }
        return false;
    }

    /**
     * Every stream is torn down before super.offline, closing the default player if the primary
     * was open; the device list is then emptied and the empty list reported.
     */
    @Override
    public void offline(Context context, IRemoteControl rc) {
        clearStreams();
        super.offline(context, rc);
        clearMediaDeviceList();
    }

    @Override
    protected void onTeardown() {
        // Like offline, but also calls stopAirplayServer before the superclass teardown.
        clearStreams();
        stopAirplayServer();
        super.onTeardown();
        clearMediaDeviceList();
    }

    // 服务端响应客户端的投屏播放请求
    private void onRequestMiracast(String source) {
        Log.i(TAG, String.format("%s请求投屏", source));
        boolean accept = false;
        // An accepted request only replies with errorCode 0 and opens no stream. A source that
        // already has a stream, or any active primary stream, makes the reply -1. The reply offers
        // the recommended capability.
        if (streams.size() < getMaxSupportStreamCount()) {
            // Looks for an active stream whose origin device equals the requester; one match stops
            // the scan.
            boolean exited = false;
            for (MediaStream stream : streams.values()) {
                exited = source.equals(stream.from);
                if (exited) break;
            }
            if (!exited) {
                if (primaryMediaSource == null) {
                    // 无冲突，接受
                    accept = true;
                    Log.i(TAG, String.format("等待%s投屏...", source));
                } else {
                    // 当前正在播放来自服务端的媒体流
                    Log.e(TAG, "当前设备正在播放来自服务端的媒体流，请稍后再试");
                }
            } else {
                Log.e(TAG, "内部错误，已经有来自客户端的媒体流正在播放");
            }
        } else {
            Log.w(TAG, "当前设备已达最大媒体播放数量限制，请稍后再试");
            // Only the over-limit case asks the requester for a fresh thumbnail.
            refreshMediaDeviceInfo(source);
        }
        MsgResponseMiracast resp = new MsgResponseMiracast();
        // The recommended capability is sent whether the request was accepted or refused.
        resp.useCapability = getRecommendVideoSize().ordinal();
        resp.useStandardResolution = true;
        if (accept) {
            resp.errorCode = 0;
        } else {
            resp.errorCode = -1;
        }
        sendMsgToTarget(resp, source);
    }

    private void onDeviceDisconnect(String devId) {
        // Streams are collected first because teardownMediaStream(String) removes entries from
        // streams, which would break iteration over streams.values().
        List<MediaStream> streamsToTeardown = new ArrayList<>(4);
        for (MediaStream stream : streams.values()) {
            if (devId.equals(stream.from)) {
                streamsToTeardown.add(stream);
            }
        }
        if (streamsToTeardown.size() == 0) return;
        Log.w(TAG, String.format("%s断开连接，强制结束投屏", devId));
        for (MediaStream ms : streamsToTeardown) {
            teardownMediaStream(ms.source);
        }
    }

    /**
     * 获取最大支持的同时响应流媒体的数量
     */
    public static int getMaxSupportStreamCount() {
        return MAX_STREAMS;
    }

    /**
     * 设置同时响应流媒体的数量
     */
    public static void setMaxSupportStreamCount(int count) {
        MAX_STREAMS = count;
    }

    /**
     * 获取正在播放的客户端视频流数量
     */
    public int getClientStreamCount() {
        // Counts streams other than the primary; when primaryMediaSource is null, every stream
        // counts.
        int num = 0;
        for (MediaStream s : streams.values()) {
            if (!s.source.equals(primaryMediaSource)) {
                num++;
            }
        }
        return num;
    }

    /**
     * 获得正在播放的客户端视频流
     */
    public IMediaInfo[] getClientStreams() {
        // Builds snapshot MediaInfoImpl objects through getMediaInfo; later changes to the streams
        // do not show in the returned array.
        List<IMediaInfo> infos = new ArrayList<>();
        for (MediaStream s : streams.values()) {
            if (!s.source.equals(primaryMediaSource)) {
                infos.add(getMediaInfo(s.source));
            }
        }
        IMediaInfo[] array = new IMediaInfo[infos.size()];
        infos.toArray(array);
        return array;
    }

    /**
     * 获取设备的流媒体列表
     */
    private IMediaInfo[] getDeviceStreams(String devId) {
        List<IMediaInfo> infos = new ArrayList<>();
        for (MediaStream s : streams.values()) {
            if (devId.equals(s.from)) {
                infos.add(getMediaInfo(s.source));
            }
        }
        IMediaInfo[] array = new IMediaInfo[infos.size()];
        infos.toArray(array);
        return array;
    }

    public void addOnMediaStreamListener(OnMediaStreamListener listener) {
        // Listeners are compared with equals, so adding the same listener twice leaves one entry.
        if (mediaStreamListeners.contains(listener)) return;
        mediaStreamListeners.add(listener);
    }

    public void removeOnMediaStreamListener(OnMediaStreamListener listener) {
        mediaStreamListeners.remove(listener);
    }

    /**
     * No effect for an unknown id; for a known one, see MediaStream.setListener, where null also
     * mutes the stream.
     */
    public void setOnMediaPlayerListener(String source, OnMediaPlayerListener listener) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.setListener(listener);
        }
    }

    public void setMediaVolume(String source, float volume) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            // The volume is kept on the stream and applied to any audio player attached to it
            // later.
            stream.setAudioVolume(volume);
        }
    }

    /*
     * 用户界面关闭媒体流
     */
    public void clearMediaFromUser(String source) {
        runOnUiThread(() -> {
            // Looked up before teardown because teardown removes the entry; the close message is
            // sent only when a stream really was torn down, addressed to its origin device with
            // its session.
            MediaStream stream = streams.get(source);
            if (teardownMediaStream(source) && stream != null) {
                // 关闭成功，通知客户端关闭流
                Log.i(TAG, "用户主动关闭媒体流，source=" + source);
                MsgMediaPlayerClosed playerClosed = new MsgMediaPlayerClosed();
                playerClosed.session = stream.session;
                sendMsgToTarget(playerClosed, stream.from);
            }
        });
    }

    public IMediaInfo getMediaInfo(String source) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            IRemoteControl rc = getRemoteControl();
            // fromServer is a substring test of the server device id against the id; an unknown id
            // returns null.
            boolean fromServer = rc != null && stream.source.contains(rc.getServerDeviceId());
            return new MediaInfoImpl(stream, fromServer);
        }
        return null;
    }

    public void startAirplayServer() {
        stopAirplayServer();
    }

    public void stopAirplayServer() {
    }

    public void setPrimaryMediaStreamListener(final OnMediaStreamListener primaryMediaStreamListener) {
        this.primaryMediaStreamListener = primaryMediaStreamListener;
        // Posted to the UI handler; if the new listener declines the default player, any open
        // default player is closed and the current primary stream is reopened through this
        // listener. A null listener changes nothing for a stream already playing.
        getUiHandler().post(() -> {
            if (primaryMediaStreamListener != null && !primaryMediaStreamListener.onUseDefaultMediaPlayer()) {
                // 不使用默认播放器，则关闭默认播放器
                if (isMediaPlayerOpened()) {
                    closeMediaPlayer();
                }
                if (primaryMediaSource != null) {
                    MediaStream stream = streams.get(primaryMediaSource);
                    if (stream != null) {
                        primaryMediaStreamListener.onMediaStreamOpened(MediaEventHandler.this, stream.source, stream.name);
                    }
                }
            }
        });
    }

    private void notifyPrimaryMediaWillStart() {
        IRemoteControl rc = getRemoteControl();
        if (rc != null) {
            // Lets MiracastEventHandler react before the primary stream opens, found through the
            // remote control.
            MiracastEventHandler handler = rc.findEventHandler(MiracastEventHandler.class);
            handler.onPrimaryMediaWillStart();
        }
    }

    // 安排流媒体播放
    private void setupMediaStream(String id, String name, String codec,
                                  int width, int height, int frameRate,
                                  boolean primary, boolean airplay,
                                  String dev, String tag) {
        Log.i(TAG, String.format("开始播放source=%s, %dx%d frameRate=%d codec=%s",
                id, width, height, frameRate, codec));
        // A frame rate of 0 or below is replaced with 25.
        if (frameRate <= 0) {
            Log.e(TAG, "无效的帧率，frameRate=" + frameRate);
            frameRate = 25;
        }
        // A start for an id that already has a stream does nothing, so no listener is notified
        // twice; onAirplayStart depends on this to resume a stream whose teardown it cancelled.
        MediaStream stream = streams.get(id);
        if (stream == null) {
            stream = new MediaStream(id, name, codec, width, height, frameRate, airplay);
            stream.setExtra(dev);
            stream.setTag(tag);
            // Starting before the put creates the frame cache, so the stream counts as playing and
            // accepts frames from its first packet.
            stream.notifyMediaStart();
            streams.put(id, stream);
            // 设置音频播放器
            AudioPlayer audioPlayer = audios.get(id);
            // Picks up a player registered before the stream existed, e.g. by onAirplayAudioSetup;
            // a released player is left unused.
            if (audioPlayer != null && !audioPlayer.isReleased()) {
                stream.setAudioPlayer(audioPlayer);
            }
            // The first primary stream becomes primaryMediaSource and goes to the primary listener
            // or the default activity; a second primary while one is active falls to the ordinary
            // listeners.
            if (primary) {
                // 是否收到来自服务端的播放请求？
                if (primaryMediaSource == null) {
                    primaryMediaSource = id;
                    this.notifyPrimaryMediaWillStart();
                    if (primaryMediaStreamListener != null && !primaryMediaStreamListener.onUseDefaultMediaPlayer()) {
                        primaryMediaStreamListener.onMediaStreamOpened(MediaEventHandler.this, id, name);
                    } else {
                        openMediaPlayer(id);
                    }
                } else {
                    Log.e(TAG, "内部错误，当前设备正在播放来自服务端的媒体流，source=" + primaryMediaSource);
                    for (OnMediaStreamListener msl : mediaStreamListeners) {
                        msl.onMediaStreamOpened(MediaEventHandler.this, id, name);
                    }
                }
            } else {
                if (mediaStreamListeners.size() > 0) {
                    for (OnMediaStreamListener msl : mediaStreamListeners) {
                        msl.onMediaStreamOpened(MediaEventHandler.this, id, name);
                    }
                } else {
                    Log.e(TAG, "没有设置播放设备");
                }
            }
        }
    }

    // 分发视频数据
    private void notifyVideoData(String source, byte[] data) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            int type = naluType(data);
            if (type == 7) {
                stream.notifyFirstFrame(data);
            } else {
                stream.notifyMediaData(data, type == 5);
            }
        }
    }

    /**
     * Network packets arrive with their key-frame flag, so no parsing is needed.
     */
    private void notifyVideoData(String source, byte[] packet, boolean keyFrame) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.notifyMediaData(packet, keyFrame);
        }
    }

    private void notifyAudioData(String source, short[] data) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.notifyAudioData(data);
        }
    }

    private void notifyAudioData(String source, byte[] packet) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.notifyAudioData(packet);
        }
    }

    // 结束流媒体播放
    private boolean teardownMediaStream(String source) {
        // Returns false when the id has no stream, which clearMediaFromUser uses to decide whether
        // to send a close message.
        MediaStream stream = streams.remove(source);
        return teardownMediaStream(stream);
    }

    /**
     * Does not remove the stream from streams; callers either removed it already or clear the
     * whole map afterwards, as clearStreams does.
     */
    private boolean teardownMediaStream(MediaStream stream) {
        if (stream != null) {
            final String source = stream.source;
            Log.i(TAG, String.format("结束播放source=%s", source));
            stream.notifyMediaStop();
            // Audio players of streams from onAirplayStart stay in audios until
            // onAirplayAudioTeardown, so a restarted stream with the same id can reuse an
            // unreleased player.
            if (!stream.fromAirplay) {
                AudioPlayer audioPlayer = audios.remove(source);
                if (audioPlayer != null) {
                    audioPlayer.release();
                }
            }
            if (primaryMediaSource != null && primaryMediaSource.equals(source)) {
                // 服务端大屏接收的流媒体处理
                primaryMediaSource = null;
                // When the default player was open, it alone is closed and the primary listener is
                // not called; otherwise the primary listener gets the close.
                if (isMediaPlayerOpened()) {
                    closeMediaPlayer();
                } else {
                    if (primaryMediaStreamListener != null) {
                        primaryMediaStreamListener.onMediaStreamClosed(MediaEventHandler.this, source);
                    }
                }
            } else {
                // 客户端或服务端小窗口接受的流媒体处理
                if (mediaStreamListeners.size() > 0) {
                    for (OnMediaStreamListener msl : mediaStreamListeners) {
                        msl.onMediaStreamClosed(MediaEventHandler.this, source);
                    }
                } else {
                    Log.e(TAG, "没有设置播放设备");
                }
            }
            return true;
        }
        return false;
    }

    // 设置音频播放器
    private void setupAudioPlayer(String source, AudioPlayer player) {
        Log.i(TAG, "setupAudioPlayer, source=" + source + "，codec=" + player.getCodec());
        MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.setAudioPlayer(player);
        }
        // Stored even when no stream exists yet, so setupMediaStream can attach it later; the
        // stream's previous player is stopped by setAudioPlayer.
        audios.put(source, player);
    }

    // 结束音频播放
    private void teardownAudioPlayer(String source) {
        Log.e(TAG, "teardownAudioPlayer, source=" + source);
        MediaStream stream = streams.get(source);
        if (stream != null) {
            // Detaching through setAudioPlayer(null) stops the stream's playback of it before it
            // is released here.
            stream.setAudioPlayer(null);
        }
        AudioPlayer player = audios.remove(source);
        if (player != null) {
            player.release();
        }
    }

    private void clearStreams() {
        // The MediaStream overload does not modify streams, so iterating values() here is allowed;
        // the map is emptied afterwards.
        for (MediaStream stream : streams.values()) {
            teardownMediaStream(stream);
        }
        streams.clear();
        // A primary stream present in streams was already reset by its teardown, so this only
        // fires when primaryMediaSource named an id missing from streams.
        if (primaryMediaSource != null) {
            Log.e(TAG, "内部错误，已关闭所有媒体流");
            primaryMediaSource = null;
        }
    }

    private boolean isMediaPlayerOpened() {
        return defaultPlayerActivated;
    }

    private void openMediaPlayer(String source) {
        final Context context = getContext();
        if (context != null) {
            // The activity receives the stream id in the "data_source" extra; NEW_TASK lets a
            // non-activity context start it, and CLEAR_TOP reuses an existing instance on top of
            // the task.
            Intent intent = new Intent(context, MediaPlayerActivity.class);
            intent.putExtra("data_source", source);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            context.sendBroadcast(new Intent(ACTION_DEFAULT_MEDIA_PLAYER_OPENED));
            // Set only after the start request; with no context, the primary stream stays with no
            // player and the flag stays false.
            defaultPlayerActivated = true;
        } else {
            Log.e(TAG, "打开播放器失败，context == null");
        }
    }

    private void closeMediaPlayer() {
        // Cleared first, so an activity that reaches setDefaultPlayer after this point finishes
        // itself.
        defaultPlayerActivated = false;
        WeakReference<Activity> ref = this.wPlayer;
        if (ref != null) {
            Activity player = ref.get();
            if (player != null) {
                player.finish();
            }
            this.wPlayer = null;
        }
        Context context = getContext();
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_DEFAULT_MEDIA_PLAYER_CLOSED));
        }
    }

    // 媒体播放器界面准备就绪
    final void setDefaultPlayer(Activity activity) {
        // Resolves the race with closeMediaPlayer: an activity arriving after the close is
        // finished at once instead of being kept.
        if (defaultPlayerActivated) {
            this.wPlayer = new WeakReference<>(activity);
        } else {
            // 播放器已被关闭，直接结束界面
            activity.finish();
        }
    }

    /**
     * Finds the first 00 00 01 start code and returns the low 5 bits of the next byte, or 0 when
     * none is found; e.g. 00 00 00 01 67 matches at index 4, and 0x67 & 0x1F = 7.
     */
    private static int naluType(byte[] data) {
        int type = 0;
        for (int i = 0; i < data.length; i++) {
            if (i >= 3 && data[i - 1] == 0x01 && data[i - 2] == 0x00 && data[i - 3] == 0x00) {
                type = data[i] & 0x1F;
                break;
            }
        }
        return type;
    }

    final void onAirplayStart(final String source, final String name, final int width, final int height) {
        runOnUiThread(() -> {
            // Over the limit, the start is silently ignored and any pending delayed teardown for
            // this source still runs.
            if (streams.size() < getMaxSupportStreamCount()) {
                cancelTask(source);
                // Airplay streams are always AVC at a fixed 60 fps, never primary, and carry no
                // device extra or tag.
                setupMediaStream(source, name, MediaFormat.MIMETYPE_VIDEO_AVC, width, height, 60, false, true, null, null);
            }
        });
    }

    final void onAirplayVideoData(String source, byte[] data) {
        runOnUiThread(() -> notifyVideoData(source, data));
    }

    final void onAirplayStop(final String source) {
        runOnUiThread(() -> {
            if (ENABLE_AIRPLAY_TEARDOWN_DELAY) {
                runTaskDelayed(source, () -> teardownMediaStream(source));
            } else {
                teardownMediaStream(source);
            }
        });
    }

    final void onAirplayAudioSetup(String source, int sampleRate, int channels, int bitsPerSample) {
        runOnUiThread(() -> {
            PCMPlayer pcmPlayer = new PCMPlayer();
            // configParams takes sample rate, bits per sample, then channels, which differs from
            // this method's own parameter order.
            pcmPlayer.configParams(sampleRate, bitsPerSample, channels).init();
            AudioPlayer player = new AudioPlayer(pcmPlayer, false);
            setupAudioPlayer(source, player);
        });
    }

    final void onAirplayAudioData(String source, short[] data) {
        runOnUiThread(() -> notifyAudioData(source, data));
    }

    final void onAirplayAudioData(String source, byte[] data) {
        runOnUiThread(() -> notifyAudioData(source, data));
    }

    final void onAirplayAudioTeardown(String source) {
        runOnUiThread(() -> teardownAudioPlayer(source));
    }

    final void onAirplayOnlineVideoSetup(String source, final String url) {
        runOnUiThread(() -> {
            Log.d(TAG, source + " 开始播放在线视频：" + url);
        });
    }

    final void onAirplayOnlineVideoTeardown(String source) {
        runOnUiThread(() -> Log.d(TAG, source + " 停止播放在线视频"));
    }

    final void onAirplayOnlineVideoPause(String source) {
    }

    final void onAirplayOnlineVideoResume(String source) {
    }

    final void onAirplayOnlineVideoSeekTo(String source, int position) {
    }

    final int onAirplayGetOnlineVideoDuration(String source) {
        return 0;
    }

    public int onAirplayIsOnlineVideoPlaying(String source) {
        return 0;
    }

    public int onAirplayGetOnlineVideoPosition(String source) {
        return 0;
    }

    /**
     * Removes both the bookkeeping entry and the queued callback, so a cancelled teardown never
     * runs.
     */
    private void cancelTask(String id) {
        Runnable task = delayTasks.remove(id);
        if (task != null) {
            getUiHandler().removeCallbacks(task);
        }
    }

    private void runTaskDelayed(String id, Runnable task) {
        // Cancelling first ensures a second stop for the same id restarts the 500 ms delay rather
        // than queuing two teardowns.
        cancelTask(id);
        delayTasks.put(id, task);
        getUiHandler().postDelayed(task, 500);
    }

    private List<MediaDevice> getMediaDevices() {
        // Returns a copy so listeners cannot change the internal list.
        return new ArrayList<>(mediaDevices);
    }

    public void refreshMyGroupMediaDevices() {
        IRemoteControl rc = getRemoteControl();
        if (rc != null) {
            String groupId = rc.getUser().getGroupId();
            MsgRequestThumbnail msgRequestThumbnail = new MsgRequestThumbnail();
            // Addressed to the user's whole group, so every member answers with a thumbnail that
            // updateMediaDevice adds or replaces.
            DataFlow dataFlow = new DataFlow(null, DataFlow.Policy.ToGroup, new String[]{groupId});
            msgRequestThumbnail.setDataFlow(dataFlow);
            msgRequestThumbnail.requestCode = REQUEST_CODE_MEDIA_DEVICE;
            msgRequestThumbnail.width = 240;
            rc.sendMsgAsync(msgRequestThumbnail);
        }
    }

    private void refreshMediaDeviceInfo(String devId) {
        IRemoteControl rc = getRemoteControl();
        if (rc != null) {
            // Same request as the group refresh, but sent to one device only.
            MsgRequestThumbnail msgRequestThumbnail = new MsgRequestThumbnail();
            msgRequestThumbnail.requestCode = REQUEST_CODE_MEDIA_DEVICE;
            msgRequestThumbnail.width = 240;
            sendMsgToTarget(msgRequestThumbnail, devId);
        }
    }

    // 请求客户端发送实时视频流
    private void requestLive(String target, int source) {
        IRemoteControl rc = getRemoteControl();
        if (rc != null) {
            MsgRequestStartPullLive msg = new MsgRequestStartPullLive();
            msg.videoSource = source;
            // The stream destination is this client's own device id, so the target sends its live
            // stream back here; the video source code is 0 for screen and 1 for camera, per the
            // public callers.
            DataFlow dataFlow = new DataFlow(null, DataFlow.Policy.ToTarget, new String[]{rc.getClientDeviceId()});
            msg.dest = dataFlow;
            sendMsgToTarget(msg, target);
        }
    }

    public void requestScreenLive(String target) {
        requestLive(target, 0);
    }

    public void requestCameraLive(String target) {
        requestLive(target, 1);
    }

    public void clearMediaDeviceList() {
        mediaDevices.clear();
        // Reports the now empty list to the device listener.
        notifyListMediaDevices();
    }

    public void setOnMediaDeviceListener(OnMediaDeviceListener listener) {
        this.mediaDeviceListener = listener;
        // The new listener immediately receives a copy of the current list.
        notifyListMediaDevices();
    }

    private void notifyListMediaDevices() {
        if (mediaDeviceListener != null) {
            mediaDeviceListener.onListMediaDevices(getMediaDevices());
        }
    }

    private void updateMediaDevice(String id, String name, String thumb) {
        // A new MediaDevice is built on every reply, carrying a snapshot of that device's streams
        // at this moment.
        MediaDevice device = new MediaDevice(id, name, thumb);
        device.setMediaInfos(getDeviceStreams(id));
        OnMediaDeviceListener listener = this.mediaDeviceListener;
        // Equality with an existing entry decides between replacing it with onUpdateMediaDevice
        // and appending with onAddMediaDevice.
        int index = mediaDevices.indexOf(device);
        if (index != -1) {
            // 替换
            mediaDevices.set(index, device);
            if (listener != null) {
                listener.onUpdateMediaDevice(device);
            }
        } else {
            // 添加
            mediaDevices.add(device);
            if (listener != null) {
                listener.onAddMediaDevice(device);
            }
        }
    }

    private void removeMediaDevice(String id) {
        MediaDevice dev = null;
        // Matched by id; only the first match is removed and reported.
        for (MediaDevice device : mediaDevices) {
            if (device.getId().equals(id)) {
                dev = device;
                break;
            }
        }
        if (dev != null) {
            mediaDevices.remove(dev);
            OnMediaDeviceListener listener = this.mediaDeviceListener;
            if (listener != null) {
                listener.onRemoveMediaDevice(dev);
            }
        }
    }

    /**
     * Immutable snapshot of a stream; hasAudio reflects whether a player was attached when the
     * snapshot was taken.
     */
    private static class MediaInfoImpl implements IMediaInfo {
        private final String devId;
        private final String source;
        private final String name;
        private final String extra;
        private final String tag;
        private final boolean hasAudio;
        private final boolean fromAirplay;
        private final boolean fromServer;

        private MediaInfoImpl(MediaStream stream, boolean fromServer) {
            this.devId = stream.from;
            this.source = stream.source;
            this.name = stream.name;
            this.extra = stream.extra;
            this.tag = stream.tag;
            this.hasAudio = stream.aPlayer != null;
            this.fromAirplay = stream.fromAirplay;
            this.fromServer = fromServer;
        }

        @Override
        public String getDeviceId() {
            return devId;
        }

        @Override
        public String getSource() {
            return source;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getExtra() {
            return extra;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public boolean isFromServer() {
            return fromServer;
        }

        @Override
        public boolean isFromAirplay() {
            return fromAirplay;
        }

        @Override
        public boolean isSupportAudio() {
            return hasAudio;
        }
    }

    /**
     * Holds one stream's video cache, audio player and player listener; its synchronized methods
     * serialise UI-thread notifications with setMediaVolume and setListener calls from other
     * threads.
     */
    private static final class MediaStream {
        private final String from;
        private final boolean fromAirplay;
        private final String source;
        private final String name;
        private final String mime;
        private final int width;
        private final int height;
        private final int frameRate;

        private String extra;
        private String tag;
        private final long session;
        /**
         * Starts at 0, so audio stays silent until setMediaVolume sets a level.
         */
        private float volume = 0f;
        // 缓存 SPS 媒体数据包
        private byte[] firstFrame;
        // 自最近关键帧起缓存的媒体数据
        private List<byte[]> cacheFrames;
        private OnMediaPlayerListener listener;
        private AudioPlayer aPlayer;

        MediaStream(String source, String name, String mime, int width, int height, int frameRate, boolean fromAirplay) {
            this.source = source;
            this.name = name;
            this.mime = mime;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.fromAirplay = fromAirplay;
            if (source.startsWith("live://")) {
                Uri uri = Uri.parse(source);
                String seg = uri.getLastPathSegment();
                this.session = seg != null ? Long.parseLong(seg) : 0L;
                this.from = uri.getHost();
            } else {
                this.session = 0;
                this.from = source;
            }
        }

        void setExtra(String extra) {
            this.extra = extra;
        }

        void setTag(String tag) {
            this.tag = tag;
        }

        void setListener(OnMediaPlayerListener listener) {
            // A null listener mutes the stream's audio.
            if (listener == null) {
                setAudioVolume(0F);
            }
            if (this.listener != listener) {
                this.listener = listener;
                // A newly set listener first receives the cache, starting at the latest key frame
                // with the SPS ahead of it, so its decoder can begin mid-stream.
                if (listener != null && cacheFrames != null) {
                    listener.onVideoConfig(mime, width, height, frameRate, cacheFrames);
                }
            }
        }

        // 设备音频播放器
        private synchronized void setAudioPlayer(AudioPlayer player) {
            // The old player is stopped, not released; the new one gets the stored volume and
            // starts only if the stream is playing.
            if (this.aPlayer != player) {
                if (this.aPlayer != null) {
                    this.aPlayer.stopPlayback();
                }
                this.aPlayer = player;
                if (player != null) {
                    player.setVolume(volume);
                    Log.i(TAG, "设置媒体音量，source=" + source + "，volume=" + volume);
                    if (isPlaying()) {
                        player.start();
                    }
                }
            }
        }

        private synchronized void setAudioVolume(float volume) {
            this.volume = volume;
            if (aPlayer != null) {
                aPlayer.setVolume(volume);
                Log.i(TAG, "设置媒体音量，source=" + source + "，volume=" + volume);
            }
        }

        // 是否已开始播放
        private boolean isPlaying() {
            // True from notifyMediaStart until notifyMediaStop.
            return cacheFrames != null;
        }

        private synchronized void notifyMediaStart() {
            if (cacheFrames == null) {
                cacheFrames = new LinkedList<>();
            }
            // 启动音频
            if (aPlayer != null) {
                aPlayer.start();
            }
        }

        private synchronized void notifyFirstFrame(byte[] frame) {
            // The cache is reset as for a key frame before firstFrame is replaced, so a second SPS
            // is cached after the previous one: [old SPS, new SPS].
            notifyMediaData(frame, true);
            this.firstFrame = frame;
        }

        private synchronized void notifyMediaData(byte[] packet, boolean isKeyFrame) {
            if (cacheFrames != null) {
                // Each key frame empties the cache and reinserts the SPS, so it holds only what a
                // decoder needs from the latest key frame.
                if (isKeyFrame) {
                    cacheFrames.clear();
                    if (firstFrame != null) {
                        cacheFrames.add(firstFrame);
                    }
                }
                cacheFrames.add(packet);
                // The size check is always true after the add; frames reach the listener only
                // while playing and with a listener set.
                if (listener != null && cacheFrames.size() > 0) {
                    listener.onVideoFrame(packet);
                }
            }
        }

        private synchronized void notifyAudioData(short[] data) {
            // 向音频播放器压入音频数据
            if (aPlayer != null) {
                aPlayer.feedBuffer(data);
            }
        }

        private synchronized void notifyAudioData(byte[] data) {
            // 向音频播放器压入音频数据
            if (aPlayer != null) {
                aPlayer.feedBuffer(data);
            }
        }

        private synchronized void notifyMediaStop() {
            // After this the stream drops all video, and its audio player is stopped and detached
            // but not released.
            listener = null;
            if (cacheFrames != null) {
                cacheFrames.clear();
                cacheFrames = null;
            }
            if (aPlayer != null) {
                aPlayer.stopPlayback();
                aPlayer = null;
            }
        }
    }
}
