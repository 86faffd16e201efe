/*
 * Carries a drawing view's saved state across save and restore: the step recorder, drawing data,
 * brush, original image URI and two mode flags, written after the superclass state. The Parcel
 * constructor must read fields in the same order that writeToParcel writes them, and CREATOR
 * routes restores to that constructor.
 */
package com.rentevio.drawing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.DrawingData;

class DrawingSavedState extends View.BaseSavedState {

    private boolean layerMode;//是否为图层模式
    private boolean markeMode;//是否为标记模式
    private Uri imageUri;//原始图片
    private DrawingData drawingData;//绘制数据
    private Brush brush;//画笔数据
    private DrawingRecorder drawingRecorder;//步骤记录


    DrawingSavedState(Parcelable superState,
                      DrawingRecorder recorder,
                      DrawingData drawingData,
                      Brush brush,
                      Uri imageUri,
                      boolean markeMode,
                      boolean layerMode) {
        super(superState);
        this.drawingRecorder = recorder;
        this.drawingData = drawingData;
        this.brush = brush;
        this.imageUri = imageUri;
        this.markeMode = markeMode;
        this.layerMode = layerMode;
    }


    DrawingRecorder getDrawingRecorder() {
        return drawingRecorder;
    }


    DrawingData getDrawingData() {
        return drawingData;
    }

    Brush getBrush() {
        return brush;
    }

    Uri getImageUri() {
        return imageUri;
    }

    boolean isLayerMode() {
        return layerMode;
    }

    boolean isMarkeMode() {
        return markeMode;
    }

    private DrawingSavedState(Parcel in) {
        super(in);
        // Booleans travel as ints: 1 reads back as true and any other value as false.
        this.layerMode = in.readInt() == 1;
        this.markeMode = in.readInt() == 1;
        this.drawingData = in.readParcelable(DrawingData.class.getClassLoader());
        this.imageUri = in.readParcelable(Uri.class.getClassLoader());
        try {
            // The brush's concrete class name is written just before it and is used here to choose
            // a class loader, so a Brush subclass can be rebuilt. If that class cannot be found,
            // the error is printed and brush stays null.
            this.brush = in.readParcelable(Class.forName(in.readString()).getClassLoader());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        this.drawingRecorder = in.readParcelable(DrawingRecorder.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first, matching super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.layerMode ? 1 : 0);
        dest.writeInt(this.markeMode ? 1 : 0);
        dest.writeParcelable(this.drawingData, flags);
        dest.writeParcelable(this.imageUri, flags);
        // Requires a non-null brush, since its class name is written ahead of it.
        dest.writeString(this.brush.getClass().getName());
        dest.writeParcelable(this.brush, flags);
        dest.writeParcelable(this.drawingRecorder, flags);
    }

    public static final Creator<DrawingSavedState> CREATOR = new Creator<DrawingSavedState>() {
        @Override
        public DrawingSavedState createFromParcel(Parcel in) {
            return new DrawingSavedState(in);
        }

        @Override
        public DrawingSavedState[] newArray(int size) {
            return new DrawingSavedState[size];
        }
    };
}
