package com.rentevio.drawing.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a drawing with an undo position: steps after it are the redo tail, which a new
 * step cuts off. The first step (the Clear every board starts with) can't be undone.
 */
public class DrawingData implements Parcelable {
    private final long createMoment;
    private final List<DrawingStep> steps = new ArrayList<>();
    /**
     * Index of the last step in effect; -1 before the first step.
     */
    private int position = -1;

    public DrawingData() {
        // Milliseconds since boot from uptimeMillis, so this is not a wall-clock time.
        createMoment = SystemClock.uptimeMillis();
    }

    /**
     * Reads in the same order writeToParcel writes: createMoment, position, steps.
     */
    private DrawingData(Parcel in) {
        createMoment = in.readLong();
        position = in.readInt();
        in.readTypedList(steps, DrawingStep.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(createMoment);
        dest.writeInt(position);
        dest.writeTypedList(steps);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getCreateMoment() {
        return createMoment;
    }

    public DrawingStep newDrawingStepOnBaseLayer() {
        return newDrawingStepOnLayer(0);
    }

    /**
     * A step on a new layer, one above the highest layer in use.
     */
    public DrawingStep newDrawingStepOnNextLayer() {
        // The redo tail is cut before the scan so its layers don't raise the maximum. With only
        // base-layer steps, max stays 0 and the new step goes on layer 1.
        cutRedoTail();
        int max = 0;
        for (DrawingStep step : steps) {
            max = Math.max(max, step.getDrawingLayer().getHierarchy());
        }
        return newDrawingStepOnLayer(max + 1);
    }

    public DrawingStep newDrawingStepOnLayer(int hierarchy) {
        cutRedoTail();
        DrawingStep step = new DrawingStep(new DrawingLayer(hierarchy));
        steps.add(step);
        position = steps.size() - 1;
        return step;
    }

    private void cutRedoTail() {
        // Keeps steps 0..position. With position -1 every step is removed.
        while (steps.size() > position + 1) {
            steps.remove(steps.size() - 1);
        }
    }

    /**
     * Drops the newest step (one that turned out too short to keep).
     */
    public void cancelDrawingStep() {
        // Acts only when the newest step is in effect and there is no redo tail. After an undo
        // this does nothing, so a step still in effect is never dropped.
        if (position >= 0 && position == steps.size() - 1) {
            steps.remove(position);
            position--;
        }
    }

    /**
     * The newest step in effect, or null.
     */
    public DrawingStep getDrawingStep() {
        return position >= 0 ? steps.get(position) : null;
    }

    /**
     * The steps in effect from the last Clear on, that Clear included.
     */
    public List<DrawingStep> getStepsToDraw() {
        int start = 0;
        // Searches back from position. With no Clear, start stays 0. With position -1 the result
        // is empty.
        for (int i = position; i >= 0; i--) {
            if (steps.get(i).getStepType() == DrawingStep.StepType.Clear) {
                start = i;
                break;
            }
        }
        // A copy, so changes to the returned list don't touch steps.
        return new ArrayList<>(steps.subList(start, position + 1));
    }

    public boolean canUndo() {
        // Stops at 0 so the first step, the Clear, stays in effect.
        return position > 0;
    }

    public boolean canRedo() {
        return position < steps.size() - 1;
    }

    public void undo() {
        if (canUndo()) {
            position--;
        }
    }

    public void redo() {
        if (canRedo()) {
            position++;
        }
    }

    /**
     * Makes step the newest one: later steps, the redo tail included, are dropped.
     */
    public void clearAfter(DrawingStep step) {
        // DrawingStep doesn't override equals, so this matches by identity. A step not in the list
        // leaves everything unchanged.
        int index = steps.indexOf(step);
        if (index >= 0) {
            position = index;
            cutRedoTail();
        }
    }

    public static final Creator<DrawingData> CREATOR = new Creator<DrawingData>() {
        @Override
        public DrawingData createFromParcel(Parcel in) {
            return new DrawingData(in);
        }

        @Override
        public DrawingData[] newArray(int size) {
            return new DrawingData[size];
        }
    };
}
