package com.rentevio.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * The phone's H.264 encoder as the screen or the camera feeds it through its input surface, which
 * Robolectric's MediaCodec lacks: the surface is given, and while the codec runs the display draws
 * a frame into it every 33 ms (queued as the codec's input: first the SPS/PPS config, then frames,
 * every 30th a key frame), stamped as a surface encoder does: the app's clock when it is drawn. Its output format carries the SPS/PPS as csd-0/csd-1, as a hardware
 * encoder's does. Used with {@code @Config(shadows = SurfaceEncoderShadow.class)} and {@link #install()}.
 */
@Implements(MediaCodec.class)
public class SurfaceEncoderShadow extends ShadowMediaCodec {
    /**
     * The same arrays go into the first input buffer and into csd-0/csd-1, so both always agree.
     */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16, (byte) 0xe8};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2};

    @RealObject
    private MediaCodec codec;
    /**
     * Volatile because it is written on the codec caller's thread and read on the display thread.
     */
    private volatile boolean running;

    /**
     * The phone's H.264 encoder in its codec list.
     */
    public static void install() {
        Host.addCodec("test.avc.encoder", true, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
                (in, out) -> out.put(in), 64 * 1024);
    }

    @Implementation
    protected Surface createInputSurface() {
        // Set before the thread starts so that draw's loop does not end at once.
        running = true;
        Thread display = new Thread(this::draw, "display");
        // A daemon thread, so a codec that is never stopped does not keep the JVM alive.
        display.setDaemon(true);
        display.start();
        return new Surface(new SurfaceTexture(false));
    }

    @Implementation
    protected void native_stop() {
        // Ends draw's loop after its current pass, within about one 33 ms sleep.
        running = false;
    }

    @Implementation
    protected void native_release() {
        running = false;
    }

    @Override
    @Implementation
    protected MediaFormat getOutputFormat() {
        MediaFormat format = super.getOutputFormat();
        // Only AVC output formats get csd buffers.
        if (format != null && MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        }
        return format;
    }

    private void draw() {
        long frame = 0;
        while (running) {
            try {
                // Waits up to 10 ms (10_000 µs). A negative index means no free buffer, and the
                // loop tries again after the sleep.
                int index = codec.dequeueInputBuffer(10_000);
                if (index >= 0) {
                    ByteBuffer in = codec.getInputBuffer(index);
                    in.clear();
                    int flags;
                    // Frame 0 is the config buffer. Key frames are frames 1, 31, 61 and so on,
                    // since frame % 30 == 1.
                    if (frame == 0) {
                        in.put(SPS).put(PPS);
                        flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                    } else {
                        boolean key = frame % 30 == 1;
                        // A start code, one header byte that differs for key frames, then 256 zero
                        // bytes: 261 bytes per frame.
                        in.put(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)}).put(new byte[256]);
                        flags = key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    }
                    // The size is what was put. The timestamp is microseconds from System.nanoTime
                    // at the moment of drawing.
                    codec.queueInputBuffer(index, 0, in.position(), System.nanoTime() / 1000, flags);
                    frame++;
                }
                Thread.sleep(33);
            } catch (IllegalStateException | InterruptedException e) {
                return;
            }
        }
    }
}
