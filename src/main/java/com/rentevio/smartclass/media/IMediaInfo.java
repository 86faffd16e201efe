/*
 * Read-only description of one media stream: source, device, tag, name, audio support and origin.
 */
package com.rentevio.smartclass.media;

public interface IMediaInfo {
    String getSource();

    String getDeviceId();

    String getTag();

    String getName();

    boolean isSupportAudio();

    boolean isFromServer();

    boolean isFromAirplay();

    String getExtra();
}
