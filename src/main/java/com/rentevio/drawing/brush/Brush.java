package com.rentevio.drawing.brush;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a step draws with: size in pixels, ARGB colour, and whether it erases.
 */
public abstract class Brush implements Parcelable {
    private float size;
    private int color;
    private boolean isEraser;

    protected Brush(float size, int color) {
        this.size = size;
        this.color = color;
    }

    /**
     * Reads in the same order writeToParcel writes. The two methods must change together.
     */
    protected Brush(Parcel in) {
        size = in.readFloat();
        color = in.readInt();
        // The eraser flag travels as an int, 1 or 0.
        isEraser = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(size);
        dest.writeInt(color);
        dest.writeInt(isEraser ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns an independent brush, so later changes leave the step's brush alone.
     */
    public abstract Brush copy();

    public float getSize() {
        return size;
    }

    /**
     * Setters return this so calls can be chained, as copy does.
     */
    public Brush setSize(float size) {
        this.size = size;
        return this;
    }

    public int getColor() {
        return color;
    }

    public Brush setColor(int color) {
        this.color = color;
        return this;
    }

    public boolean isEraser() {
        return isEraser;
    }

    public Brush setIsEraser(boolean isEraser) {
        this.isEraser = isEraser;
        return this;
    }
}
