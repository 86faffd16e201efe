package com.rentevio.drawing.brush;

import android.graphics.Color;
import android.os.Parcel;

/**
 * Places the step's layer image in the frame its two points span.
 */
public class ImageBrush extends Brush {
    public ImageBrush() {
        // Size 0 with a transparent colour leaves no visible mark when painted as a stroke. The
        // picture comes from the layer's image.
        super(0, Color.TRANSPARENT);
    }

    private ImageBrush(Parcel in) {
        super(in);
    }

    @Override
    public Brush copy() {
        // The copy carries size and colour.
        return new ImageBrush().setSize(getSize()).setColor(getColor());
    }

    public static final Creator<ImageBrush> CREATOR = new Creator<ImageBrush>() {
        @Override
        public ImageBrush createFromParcel(Parcel in) {
            return new ImageBrush(in);
        }

        @Override
        public ImageBrush[] newArray(int size) {
            return new ImageBrush[size];
        }
    };
}
