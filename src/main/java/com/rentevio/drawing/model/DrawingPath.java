package com.rentevio.drawing.model;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of one stroke, in the order they were touched.
 */
public class DrawingPath implements Parcelable {
    private final List<DrawingPoint> points = new ArrayList<>();
    private boolean smooth = true;

    /**
     * Package-private: a path is created empty by DrawingStep.
     */
    DrawingPath() {
    }

    private DrawingPath(Parcel in) {
        // Reads in the same order writeToParcel writes: smooth flag as 1/0, point count, then x,
        // y, moment for each point.
        smooth = in.readInt() == 1;
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            points.add(new DrawingPoint(in.readFloat(), in.readFloat(), in.readLong()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(smooth ? 1 : 0);
        dest.writeInt(points.size());
        for (DrawingPoint point : points) {
            dest.writeFloat(point.x);
            dest.writeFloat(point.y);
            dest.writeLong(point.moment);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void addPoint(float x, float y) {
        points.add(new DrawingPoint(x, y, SystemClock.uptimeMillis()));
    }

    public List<DrawingPoint> getPoints() {
        // The live list, not a copy, so changes to it alter the stroke.
        return points;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    /**
     * The stroke as a path: quadratic curves through the midpoints when smooth, else straight
     * lines. A single point becomes a dot.
     */
    public Path toPath() {
        Path path = new Path();
        if (points.isEmpty()) {
            return path;
        }
        DrawingPoint first = points.get(0);
        path.moveTo(first.x, first.y);
        if (points.size() == 1) {
            // A 0.1 px segment so a single touch still leaves a mark when the path is stroked.
            path.lineTo(first.x + 0.1f, first.y);
            return path;
        }
        DrawingPoint last = first;
        for (int i = 1; i < points.size(); i++) {
            DrawingPoint point = points.get(i);
            if (smooth) {
                // The previous point is the control point and the curve ends halfway to this one.
                // For (0,0), (10,0), (20,10) the curves end at (5,0) and (15,5).
                path.quadTo(last.x, last.y, (last.x + point.x) / 2, (last.y + point.y) / 2);
            } else {
                path.lineTo(point.x, point.y);
            }
            last = point;
        }
        // The smooth curves stop at midpoints, so this closes the gap to the last touch. For
        // straight lines it only repeats the last point.
        path.lineTo(last.x, last.y);
        return path;
    }

    public static final Creator<DrawingPath> CREATOR = new Creator<DrawingPath>() {
        @Override
        public DrawingPath createFromParcel(Parcel in) {
            return new DrawingPath(in);
        }

        @Override
        public DrawingPath[] newArray(int size) {
            return new DrawingPath[size];
        }
    };
}
