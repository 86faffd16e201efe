/*
 * Mutable record of a device's id, name, thumbnail and current streams; only code in this package
 * can change name, thumbnail or streams.
 */
package com.rentevio.smartclass.media;

public class MediaDevice {
    private String id;
    private String name;
    private String thumb;
    private IMediaInfo[] mediaInfos;

    MediaDevice(String id, String name, String thumb) {
        this.id = id;
        this.name = name;
        this.thumb = thumb;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getThumb() {
        return thumb;
    }

    void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public boolean hasMediaPlaying(){
        // An empty array counts as nothing playing, just like null.
        IMediaInfo[] mediaInfos = this.mediaInfos;
        return mediaInfos != null && mediaInfos.length > 0;
    }

    public IMediaInfo[] getMediaInfos() {
        return mediaInfos;
    }

    void setMediaInfos(IMediaInfo[] mediaInfos) {
        this.mediaInfos = mediaInfos;
    }

    @Override
    public boolean equals(Object obj) {
        // Devices compare equal by id alone, so a renamed device still matches its earlier entry.
        if(obj instanceof MediaDevice){
            return ((MediaDevice) obj).getId().equals(id);
        }
        return super.equals(obj);
    }
}
