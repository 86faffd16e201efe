package com.rentevio.drawing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.drawing.brush.Brush;

/**
 * One step of a drawing: a stroke (Draw), a layer move or zoom (Transform) or a Clear.
 */
public class DrawingStep implements Parcelable {
    public enum StepType {
        Clear, Draw, Transform
    }

    /**
     * A new step is a Draw until setStepType says otherwise.
     */
    private StepType stepType = StepType.Draw;
    private boolean stepOver;
    private Brush brush;
    private DrawingLayer drawingLayer;
    /**
     * Final: a step keeps one path for its life, while its layer can be replaced.
     */
    private final DrawingPath drawingPath;

    /**
     * Package-private: steps come from DrawingData, each with an empty path.
     */
    DrawingStep(DrawingLayer drawingLayer) {
        this.drawingLayer = drawingLayer;
        this.drawingPath = new DrawingPath();
    }

    private DrawingStep(Parcel in) {
        // The type travels as its ordinal. Reordering or inserting StepType constants changes what
        // parceled steps read back as.
        stepType = StepType.values()[in.readInt()];
        stepOver = in.readInt() == 1;
        brush = in.readParcelable(Brush.class.getClassLoader());
        drawingLayer = in.readParcelable(DrawingLayer.class.getClassLoader());
        // Reads in the same order writeToParcel writes: type, stepOver, brush, layer, path.
        drawingPath = in.readParcelable(DrawingPath.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stepType.ordinal());
        dest.writeInt(stepOver ? 1 : 0);
        dest.writeParcelable(brush, flags);
        dest.writeParcelable(drawingLayer, flags);
        dest.writeParcelable(drawingPath, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public StepType getStepType() {
        return stepType;
    }

    public DrawingStep setStepType(StepType stepType) {
        this.stepType = stepType;
        return this;
    }

    public boolean isStepOver() {
        return stepOver;
    }

    public DrawingStep setStepOver(boolean stepOver) {
        this.stepOver = stepOver;
        return this;
    }

    public Brush getBrush() {
        return brush;
    }

    public DrawingStep setBrush(Brush brush) {
        this.brush = brush;
        return this;
    }

    public DrawingLayer getDrawingLayer() {
        return drawingLayer;
    }

    public DrawingStep setDrawingLayer(DrawingLayer drawingLayer) {
        this.drawingLayer = drawingLayer;
        return this;
    }

    public DrawingPath getDrawingPath() {
        return drawingPath;
    }

    public static final Creator<DrawingStep> CREATOR = new Creator<DrawingStep>() {
        @Override
        public DrawingStep createFromParcel(Parcel in) {
            return new DrawingStep(in);
        }

        @Override
        public DrawingStep[] newArray(int size) {
            return new DrawingStep[size];
        }
    };
}
