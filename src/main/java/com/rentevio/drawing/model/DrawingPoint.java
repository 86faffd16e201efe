package com.rentevio.drawing.model;

/**
 * A touch point in view pixels, stamped with SystemClock.uptimeMillis().
 */
public class DrawingPoint {
    public float x;
    public float y;
    /**
     * Public and mutable. Compare moments only within one boot.
     */
    public long moment;

    DrawingPoint(float x, float y, long moment) {
        this.x = x;
        this.y = y;
        this.moment = moment;
    }
}
