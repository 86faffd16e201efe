/*
 * One recorded canvas action, with an optional drawing step and the uptime at which the entry was
 * created. Entries can be written to a Parcel so recorders survive state saves. getMoment prefers
 * the first point of the step's path over the creation time.
 */
package com.rentevio.drawing;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;

import java.util.List;

class History implements Parcelable {
    final Action action;
    final DrawingStep step;
    private final long moment;

    History(Action action, DrawingStep step) {
        // uptimeMillis is taken at construction and does not advance during deep sleep.
        this.moment = SystemClock.uptimeMillis();
        this.action = action;
        this.step = step;
    }

    /**
     * A step with points is timed by its first point, so a stroke's entry time is when drawing
     * began; an entry with no step or an empty path falls back to its creation moment.
     */
    long getMoment() {
        if (step != null) {
            List<DrawingPoint> points = step.getDrawingPath().getPoints();
            if (points.size() > 0) {
                return points.get(0).moment;
            }
        }
        return moment;
    }

    private History(Parcel in) {
        moment = in.readLong();
        // The action travels as its ordinal, so reordering or inserting Action constants breaks
        // parcels written earlier.
        action = Action.values()[in.readInt()];
        step = in.readParcelable(DrawingStep.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(moment);
        dest.writeInt(action.ordinal());
        dest.writeParcelable(step, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };

    enum Action {
        Draw,
        Erase,
        Undo,
        Redo,
        Clear,
    }
}
