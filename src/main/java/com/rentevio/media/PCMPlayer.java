/*
 * Plays raw PCM through an AudioTrack in streaming mode. Callers set the format with configParams
 * (default 44100 Hz, stereo, 16-bit), build the track with init, call start, and feed data through
 * either write method, which blocks until the chunk is taken. Both writes count per-channel
 * samples in totalWrittenSamples. A main-thread Handler polls every 10 ms and subtracts the part
 * already played to get bufferedSamples. When buffering is enabled, it pauses the track on an
 * empty buffer and resumes it once at least minBufferSize bytes are queued. stopPlayback and
 * release cancel the polling and reset the counters.
 */
package com.rentevio.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * PCM音频播放器（脉冲编码调制）
 */
public class PCMPlayer implements IAudioPlayer
{
    private static final String TAG = "PCMPlayer";
    private static final int MSG_SCHEDUL_PLAYING = 1;
    private AudioTrack audioTrack;
    private int bytesOfSample;
    private int bitsOfSample;
    private int channels;
    private int sampleRate;
    /**
     * Both counters are per-channel samples, not frames: one 16-bit stereo frame adds 2.
     */
    private long totalWrittenSamples;
    private long bufferedSamples;
    private int samplesOfSecond;
    private boolean bufferEnabled;
    /**
     * Set by initAudioTrack; also the byte threshold at which a paused, buffering track resumes.
     */
    private int minBufferSize;
    /**
     * Size of one frame in bytes; write keeps retrying only while at least this much remains.
     */
    private int minWritableBytes;
    /**
     * Bound to the main looper, so the pause and play decisions run on the UI thread. Each message
     * reschedules itself 10 ms later until removeMessages stops the chain, even while there is no
     * track.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SCHEDUL_PLAYING:
                    if (audioTrack != null)
                    {
                        updateBufferInfo();
                        if (bufferEnabled)
                        {
                            // Converts samples to bytes so the count can be compared with
                            // minBufferSize.
                            long bufferedSize = bufferedSamples * bytesOfSample;
                            if (bufferedSize <= 0)
                            {
                                // Pauses only a playing track, so repeated empty polls do not
                                // pause it again.
                                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                                {
                                    audioTrack.pause();
                                    Log.i(TAG, "pause, bufferedSize=" + bufferedSize);
                                }
                            }
                            else if (bufferedSize >= minBufferSize)
                            {
                                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
                                {
                                    audioTrack.play();
                                    Log.i(TAG, "play, bufferedSize=" + bufferedSize);
                                }
                            }
                        }
                        else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
                        {
                            // With buffering off, a paused track is simply resumed on the next
                            // poll.
                            audioTrack.play();
                        }
                    }
                    sendEmptyMessageDelayed(MSG_SCHEDUL_PLAYING, 10);
                    break;
            }
        }
    };

    public PCMPlayer()
    {
        configParams(44100, 2, 16);
    }

    public PCMPlayer configParams(int samplerate, int channels, int bitsOfSample)
    {
        this.sampleRate = samplerate;
        this.channels = channels;
        this.bitsOfSample = bitsOfSample;
        // E.g. 16 bits gives 2 bytes; with 2 channels that makes minWritableBytes 4 and
        // samplesOfSecond 88200 at 44100 Hz.
        this.bytesOfSample = bitsOfSample / 8;
        this.samplesOfSecond = samplerate * channels;
        this.minWritableBytes = this.bytesOfSample * this.channels;
        return this;
    }

    public boolean init()
    {
        int channelConfig;
        // Any channel count other than 2 is played as mono, and any bit depth other than 16 as
        // 8-bit.
        if (this.channels == 2)
        {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        else
        {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        int audioFormat;
        if (this.bitsOfSample == 16)
        {
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        }
        else
        {
            audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        return initAudioTrack(this.sampleRate, channelConfig, audioFormat);
    }

    private boolean initAudioTrack(int samplerate, int channelConfig, int audioFormat)
    {
        minBufferSize = AudioTrack.getMinBufferSize(samplerate, channelConfig, audioFormat);
        // A negative result means the platform rejected this rate, channel and encoding
        // combination.
        if (minBufferSize < 0)
        {
            Log.e(TAG, "unsupport config or error params");
            return false;
        }
        // The track buffer is four times the minimum.
        int audioTrackBufSize = minBufferSize * 4;
        Log.i(TAG, String.format("min buffer size %d; audio buffer size %d", minBufferSize, audioTrackBufSize));
        // An existing track is stopped and released before it is replaced.
        if (isPlaying())
        {
            stopPlayback();
        }
        if (audioTrack != null)
        {
            release();
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channelConfig, audioFormat,
                audioTrackBufSize, AudioTrack.MODE_STREAM);
        return true;
    }

    private void updateBufferInfo()
    {
        // The playback head counts frames, so it is multiplied by channels. At 44100 Hz stereo,
        // 17640 bytes written gives 8820 samples; with the head at 2205 frames (4410 samples),
        // 4410 samples remain buffered.
        bufferedSamples = totalWrittenSamples - audioTrack.getPlaybackHeadPosition() * channels;
    }

    @Override
    public void write(byte[] audioSamples, int offsetInBytes, int sizeInBytes)
    {
        int written;
        while (true)
        {
            // A streaming write may accept fewer bytes than offered, so the rest is retried every
            // 5 ms.
            written = audioTrack.write(audioSamples, offsetInBytes, sizeInBytes);
            if (written >= 0)
            {
                sizeInBytes -= written;
                offsetInBytes += written;
                totalWrittenSamples += written / bytesOfSample;
                // Stops once less than one frame remains, or when nothing was written because the
                // track is stopped, which keeps the loop from spinning forever. A leftover smaller
                // than a frame is dropped.
                if (sizeInBytes >= minWritableBytes
                        && !(written == 0 && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED))
                {
                    try
                    {
                        Thread.sleep(5);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        if (written < 0)
        {
            Log.e(TAG, "audioTrack write data occur error: " + written);
        }
        updateBufferInfo();
    }

    @Override
    public void write(short[] audioSamples, int offsetInShorts, int sizeInShorts)
    {
        int written;
        while (true)
        {
            written = audioTrack.write(audioSamples, offsetInShorts, sizeInShorts);
            if (written >= 0)
            {
                sizeInShorts -= written;
                offsetInShorts += written;
                // Converts shorts to bytes and then to samples; for 16-bit audio this equals the
                // number of shorts written.
                totalWrittenSamples += (written * 2) / bytesOfSample;
                if (sizeInShorts * 2 >= minWritableBytes
                        && !(written == 0 && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED))
                {
                    try
                    {
                        Thread.sleep(5);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        if (written < 0)
        {
            Log.e(TAG, "audioTrack write data occur error: " + written);
        }
        updateBufferInfo();
    }

    @Override
    public void setVolume(float volume)
    {
        if (audioTrack != null)
        {
            audioTrack.setVolume(volume);
        }
    }

    public void setBufferEnabled(boolean enabled)
    {
        bufferEnabled = enabled;
    }

    public long getBufferdSamplesInMs()
    {
        // E.g. 4410 buffered samples at 88200 per second is 50 ms; the microsecond variant below
        // gives 50,000.
        return bufferedSamples * 1000 / samplesOfSecond;
    }

    public long getBufferdSamplesInUs()
    {
        return bufferedSamples * 1000 * 1000 / samplesOfSecond;
    }

    @Override
    public boolean isPlaying()
    {
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    @Override
    public void start()
    {
        audioTrack.play();
        // Pending messages are removed first so that only one polling chain runs.
        myHandler.removeMessages(MSG_SCHEDUL_PLAYING);
        myHandler.sendEmptyMessage(MSG_SCHEDUL_PLAYING);
    }

    @Override
    public void stopPlayback()
    {
        myHandler.removeMessages(MSG_SCHEDUL_PLAYING);
        audioTrack.stop();
        // Counters restart from zero so later buffering math is measured from the next write.
        bufferedSamples = 0;
        totalWrittenSamples = 0;
    }

    @Override
    public void release()
    {
        myHandler.removeMessages(MSG_SCHEDUL_PLAYING);
        audioTrack.release();
        bufferedSamples = 0;
        totalWrittenSamples = 0;
    }
}
