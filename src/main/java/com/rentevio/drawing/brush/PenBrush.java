package com.rentevio.drawing.brush;

import android.os.Parcel;

/**
 * A round pen; as an eraser it clears what is under it.
 */
public class PenBrush extends Brush {
    public PenBrush(float size, int color) {
        super(size, color);
    }

    /**
     * Used by CREATOR to rebuild a brush from a parcel.
     */
    private PenBrush(Parcel in) {
        super(in);
    }

    @Override
    public Brush copy() {
        // The copy keeps the eraser flag as well as size and colour.
        return new PenBrush(getSize(), getColor()).setIsEraser(isEraser());
    }

    public static final Creator<PenBrush> CREATOR = new Creator<PenBrush>() {
        @Override
        public PenBrush createFromParcel(Parcel in) {
            return new PenBrush(in);
        }

        @Override
        public PenBrush[] newArray(int size) {
            return new PenBrush[size];
        }
    };
}
