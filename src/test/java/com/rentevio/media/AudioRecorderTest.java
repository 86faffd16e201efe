package com.rentevio.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.rentevio.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The microphone stream shared by every listener: AudioRecorder over AudioStream, HAEncoder and
 * the host's (Robolectric's) microphone and AAC encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    static final class Listener implements AudioRecorder.OnStreamListener {
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Counts three data callbacks, so the stream is shown to keep flowing.
         */
        final CountDownLatch data = new CountDownLatch(3);
        volatile MediaFormat format;
        volatile int stops;

        @Override
        public void onStreamStarted(AudioRecorder recorder, MediaFormat format) {
            this.format = format;
            started.countDown();
        }

        @Override
        public void onStreamData(AudioRecorder recorder, byte[] buffer, int offset, int length, long timeUs, int flags) {
            data.countDown();
        }

        @Override
        public void onStreamStoped(AudioRecorder recorder) {
            stops++;
        }
    }

    @Before
    public void setUp() {
        // the host's AAC encoder: a short frame for each PCM buffer
        Host.addCodec("test.aac.encoder", true, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1),
                (in, out) -> {
                    // At most 200 bytes per output frame.
                    int size = Math.min(in.remaining(), 200);
                    for (int i = 0; i < size; i++) {
                        out.put(in.get());
                    }
                }, 16384);
        // a microphone that delivers a chunk every 10 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDown() {
        // The source is static, so it is cleared before it can carry into other tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void copyWithHeaderWritesAnAdtsHeaderForAacLc44100Mono() {
        // The payload expected after the header in the second call: src from offset 1, length 3.
        byte[] frame = {1, 2, 3};
        byte[] out = new byte[110];
        // The return value is the payload plus the 7-byte header: 100 + 7 = 107.
        int written = AudioRecorder.getInstance().copyWithHeader(new byte[100], 0, 100, out);
        assertEquals(107, written);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x0D, 0x7F, (byte) 0xFC},
                Arrays.copyOf(out, 7));

        // 3 + 7 = 10. Bytes 4 and 5 differ from the 107-byte frame because they vary with the
        // frame length.
        written = AudioRecorder.getInstance().copyWithHeader(new byte[]{9, 1, 2, 3}, 1, 3, out);
        assertEquals(10, written);
        assertEquals(0x01, out[4]);
        assertEquals((byte) 0x5F, out[5]);
        assertArrayEquals(frame, Arrays.copyOfRange(out, 7, 10));
    }

    @Test
    public void firstStartStartsTheStreamAndLastStopStopsIt() throws Exception {
        // AudioRecorder is a shared instance, so every listener started here is stopped before the
        // test ends, leaving no stream running for the next test.
        AudioRecorder recorder = AudioRecorder.getInstance();
        Listener first = new Listener();
        Listener second = new Listener();

        recorder.start(first);
        assertTrue("the stream started", first.started.await(5, TimeUnit.SECONDS));
        assertTrue("frames arrive", first.data.await(5, TimeUnit.SECONDS));
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, first.format.getString(MediaFormat.KEY_MIME));

        recorder.start(second);
        // Checked straight after start returns, without waiting: the joiner is told during start
        // itself.
        assertEquals("a late joiner gets the running stream's format at once", 0, second.started.getCount());
        assertNotNull(second.format);

        recorder.stop(first);
        // Reported by the time stop returns, not later on the stream's thread.
        assertEquals("stop reports before it returns", 1, first.stops);
        assertFalse(recorder.isActivated(first));
        // second's own latch, counted since second joined.
        assertTrue("the stream runs on for the other listener", second.data.await(5, TimeUnit.SECONDS));

        recorder.stop(second);
        assertEquals(1, second.stops);
        assertEquals("no second stop for the first listener", 1, first.stops);

        Listener third = new Listener();
        recorder.start(third);
        // Still 1 right after start. With no stream running, the start arrives later from the new
        // stream.
        assertEquals("after the last stop a new stream starts from scratch", 1, third.started.getCount());
        assertTrue(third.started.await(5, TimeUnit.SECONDS));
        recorder.stop(third);
        assertEquals(1, third.stops);
    }
}
