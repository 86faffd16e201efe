/*
 * Package-private wrapper around an IAudioPlayer that turns every call into a no-op once the
 * player is released. release nulls the reference, so isReleased becomes true and later feeds,
 * volume changes and starts do nothing. With autoRelease set, stopPlayback also releases the
 * player. Each method copies the field to a local before its null check and then uses that copy.
 */
package com.rentevio.smartclass.media;

import com.rentevio.media.IAudioPlayer;

final class AudioPlayer {
    private IAudioPlayer player;
    private final boolean autoRelease;
    private final String codec;
    private final boolean isAdts;

    AudioPlayer(IAudioPlayer player, boolean autoRelease) {
        this(player, null, autoRelease);
    }

    AudioPlayer(IAudioPlayer player, String codec, boolean autoRelease) {
        this.player = player;
        this.autoRelease = autoRelease;
        this.codec = codec;
        // A codec string containing "adts" makes byte feeds skip the first 7 bytes, the length of
        // an ADTS header without CRC.
        isAdts = codec != null && codec.contains("adts");
    }

    String getCodec() {
        return codec;
    }

    void feedBuffer(short[] buffer) {
        IAudioPlayer player = this.player;
        if (player != null) {
            player.write(buffer, 0, buffer.length);
        }
    }

    void feedBuffer(byte[] buffer) {
        IAudioPlayer player = this.player;
        if (player != null) {
            if (isAdts) {
                player.write(buffer, 7, buffer.length - 7);
            } else {
                player.write(buffer, 0, buffer.length);
            }
        }
    }

    /**
     * 设置音量
     *
     * @param volume 0:静音; 1: 最大
     */
    void setVolume(float volume) {
        IAudioPlayer player = this.player;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    void start() {
        IAudioPlayer player = this.player;
        // Start is skipped while the player already reports playing.
        if (player != null && !player.isPlaying()) {
            this.player.start();
        }
    }

    void stopPlayback() {
        IAudioPlayer player = this.player;
        if (player != null) {
            player.stopPlayback();
        }
        // Release comes after stop, so the player is halted before it is freed.
        if (autoRelease) {
            release();
        }
    }

    void release() {
        IAudioPlayer player = this.player;
        if (player != null) {
            player.release();
            this.player = null;
        }
    }

    boolean isReleased() {
        return player == null;
    }
}
