/*
 * Plays a remote-desktop stream onto the given Surface. start registers this handler, re-sends an
 * open request every 100 ms until the server answers, and launches a decode thread. A MsgLiveOpen
 * reply builds and starts an AVC HVDecoder and sets prepared. MsgLiveData packets are then queued,
 * dropping everything before the first key frame, and run drains the queue into the decoder and
 * renders its output. stopPlayback sets quit, sends a close request with the same session id and
 * joins the thread, which releases the decoder; quit is never cleared, so a stopped instance does
 * not play again.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.rentevio.ik.msg.MsgLive;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.media.HVDecoder;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class LivePlayer extends EventHandler implements Runnable {

    private static String TAG = LivePlayer.class.getSimpleName();
    private HVDecoder decoder;
    private Thread thread;
    /**
     * prepared becomes true only after the decoder has started, keyframe once the first key frame
     * is queued, and quit stops the decode loop, the open retries and any further handling.
     */
    private final AtomicBoolean prepared = new AtomicBoolean(false);
    private final AtomicBoolean keyframe = new AtomicBoolean(false);
    private final AtomicBoolean quit = new AtomicBoolean(false);
    /**
     * Shared between the message handler, which appends, and the decode thread, which removes from
     * the head, hence the synchronized wrapper.
     */
    private final List<Packet> packetList = Collections.synchronizedList(new LinkedList<>());
    private int frameRate;
    private Surface surface;
    /**
     * Set from uptime at start and sent with both the open and close requests, so both refer to
     * the same session.
     */
    private volatile long sessionId;

    LivePlayer(Surface surface) {
        this.surface = surface;
    }

    /**
     * Reschedules itself on the UI thread every 100 ms until prepared or quit is set; with no
     * connection it sends nothing but keeps retrying.
     */
    private synchronized void requestPlayUntillSuccessOrQuit() {
        if (!quit.get() && !prepared.get()) {
            IConnectionExt connection = getConnection();
            if (connection != null) {
                MsgLive msg = new MsgLive();
                msg.sessionId = sessionId;
                msg.action = 1;
                connection.sendMsgAsync(msg);
                Log.i(TAG, "请求开启远程桌面");
            }
            runOnUiThreadDelayed(this::requestPlayUntillSuccessOrQuit, 100L);
        }
    }

    public synchronized void start() {
        // The null-thread guard makes repeated start calls no-ops; without a connection nothing is
        // set up and start can be called again.
        if (thread == null) {
            IConnectionExt connection = getConnection();
            if (connection != null) {
                sessionId = SystemClock.uptimeMillis();
                connection.registerEventHandler(this);
                requestPlayUntillSuccessOrQuit();
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    public synchronized void stopPlayback() {
        if (thread != null) {
            // quit is set before the join so the run loop exits; the join blocks the caller until
            // the decoder has been stopped.
            quit.set(true);
            IConnectionExt connection = getConnection();
            if (connection != null) {
                connection.unregisterEventHandler(this);
                MsgLive msg = new MsgLive();
                msg.sessionId = sessionId;
                msg.action = 0;
                connection.sendMsgAsync(msg);
                Log.i(TAG, "请求关闭远程桌面");
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    /**
     * Only the first error logs and shows a toast, because quit is already set for any later one;
     * setting quit also ends the decode loop.
     */
    private void setCodecError() {
        if (!quit.get()) {
            quit.set(true);
            Log.e(TAG, "解码器出错");
            runOnUiThread(() -> {
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, R.string.core__toast_media_decode_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void run() {
        long pts = 0;
        while (!quit.get()) {
            if (!prepared.get()) {
                try {
                    // Polls every 100 ms until a MsgLiveOpen has produced a started decoder.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (packetList.size() > 0) {
                final Packet packet = packetList.remove(0);
                // Timestamps are the frame index in microseconds: at 25 fps, the fourth packet
                // (index 3) gets 3 * 1000000 / 25 = 120000.
                packet.pts = pts++ * 1000000L / Math.round(frameRate);
                /* 反复喂，直到放进去为止或者出现错误 */
                try {
                    // A 0 from feedBuffer means retry, and any non-zero result, -1 included, marks
                    // the packet as fed; each attempt is followed by a decode and render pass.
                    while (!packet.feedOver) {
                        /* 喂数据 */
                        int ret = decoder.feedBuffer(packet.buffer, packet.offset, packet.sampleSize, packet.pts);
                        if (ret == -1) {
                            packet.feedOver = true;
                        } else if (ret != 0) {
                            packet.feedOver = true;
                        }
                        /* 解码并渲染 */
                        ret = decoder.decodeVideo();
                        // A non-negative result from decodeVideo is passed straight to render.
                        if (ret >= 0) {
                            decoder.render(ret);
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    setCodecError();
                }
            } else {
                try {
                    /* 解码并渲染 */
                    int ret = decoder.decodeVideo();
                    if (ret >= 0) {
                        decoder.render(ret);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    setCodecError();
                }
            }
        }
        /* 释放解码器 */
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            decoder = null;
        }
    }

    @Override
    public boolean onHandleMessage(Context context, IConnection connection, Msg msg) {
        /* 开始播放 */
        if (msg instanceof MsgLiveOpen) {
            MsgLiveOpen start = (MsgLiveOpen) msg;
            /* 不处于退出状态，并且没准备好 */
            if (!quit.get() && !prepared.get()) {
                frameRate = start.frameRate;
                // Falls back to 25 fps, which also keeps the timestamp division in run from
                // dividing by zero.
                if (frameRate <= 0) {
                    Log.e(TAG, "无效的帧率，frameRate=" + start.frameRate);
                    frameRate = 25;
                }

                /* 解码器 */
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, start.width, start.height);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, start.bitrate);
                // Above 10 fps the input limit is the larger of 1 MiB and width*height (1920x1080
                // gives 2073600); otherwise it is 1 MiB.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameRate > 10 ? Math.max(1024 * 1024, start.width * start.height) : 1024 * 1024);
                try {
                    decoder = new HVDecoder(format, surface);
                    decoder.start();
                    // decoder is assigned before prepared is set, and the AtomicBoolean's ordering
                    // guarantees run sees the decoder once it reads prepared as true.
                    prepared.set(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    setCodecError();
                }
            }
            return true;
        }
        /* 屏幕数据 */
        else if (msg instanceof MsgLiveData) {
            final MsgLiveData data = (MsgLiveData) msg;
            /* 不处于退出状态，并且准备好了 */
            if (!quit.get() && prepared.get()) {
                Packet packet = new Packet();
                packet.buffer = data.data;
                packet.offset = 0;
                packet.sampleSize = data.dataLength;
                // -1 is a placeholder; run assigns the real timestamp when it dequeues the packet.
                packet.pts = -1;
                // Packets are discarded until a key frame arrives; after that every packet is
                // queued whatever its flag.
                if (keyframe.get()) {
                    packetList.add(packet);
                } else if (data.keyFrame) {
                    packetList.add(packet);
                    keyframe.set(true);
                }
            }
            return true;
        }
        /* 屏幕结束 */
        else if (msg instanceof MsgLiveClose) {
            // Close is consumed without changing any state; playback continues until stopPlayback.
            return true;
        }
        return false;
    }

    private static class Packet {
        /* 数据 */
        byte[] buffer;
        int offset;
        int sampleSize;
        long pts;
        /* 是否喂进去了 */
        boolean feedOver;
    }
}
