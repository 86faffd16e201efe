package com.rentevio.drawing.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a step sits: its layer (0 = the base layer), the layer's frame and scale (-1 = unset) and,
 * for an image layer, the image.
 */
public class DrawingLayer implements Parcelable {
    private final int hierarchy;
    private RectF frame;
    private float scale = -1;
    private String imageUri;

    DrawingLayer(int hierarchy) {
        this.hierarchy = hierarchy;
    }

    /**
     * Reads in the same order writeToParcel writes: hierarchy, frame, scale, imageUri.
     */
    private DrawingLayer(Parcel in) {
        hierarchy = in.readInt();
        frame = in.readParcelable(RectF.class.getClassLoader());
        scale = in.readFloat();
        imageUri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hierarchy);
        dest.writeParcelable(frame, flags);
        dest.writeFloat(scale);
        dest.writeString(imageUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DrawingLayer copy() {
        DrawingLayer copy = new DrawingLayer(hierarchy);
        // Own RectF, so moving the copy's frame doesn't move this layer's frame.
        copy.frame = frame == null ? null : new RectF(frame);
        copy.scale = scale;
        copy.imageUri = imageUri;
        return copy;
    }

    public int getHierarchy() {
        return hierarchy;
    }

    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF frame) {
        // Stores a copy, so later changes to the caller's RectF don't move the layer.
        this.frame = frame == null ? null : new RectF(frame);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Whether the point lies in the frame, grown by the scale around its centre.
     */
    public boolean isInFrame(float x, float y) {
        if (frame == null) {
            return false;
        }
        // An unset scale (-1) or a zero scale counts as 1. For a 100x50 frame centred at (50,25)
        // with scale 2, x from -50 to 150 is inside.
        float s = scale > 0 ? scale : 1f;
        float halfWidth = frame.width() * s / 2, halfHeight = frame.height() * s / 2;
        return Math.abs(x - frame.centerX()) <= halfWidth && Math.abs(y - frame.centerY()) <= halfHeight;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public static final Creator<DrawingLayer> CREATOR = new Creator<DrawingLayer>() {
        @Override
        public DrawingLayer createFromParcel(Parcel in) {
            return new DrawingLayer(in);
        }

        @Override
        public DrawingLayer[] newArray(int size) {
            return new DrawingLayer[size];
        }
    };
}
