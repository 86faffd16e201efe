package com.rentevio.media;

/**
 * An audio sink fed with decoded PCM (PCMPlayer) or encoded frames it decodes itself (AACPlayer).
 */
public interface IAudioPlayer {
    void write(byte[] audioSamples, int offsetInBytes, int sizeInBytes);

    void write(short[] audioSamples, int offsetInShorts, int sizeInShorts);

    void setVolume(float volume);

    boolean isPlaying();

    void start();

    void stopPlayback();

    void release();
}
