/*
 * Rotation and scale gesture callbacks, each in begin, update and end steps; begin and update pass
 * the focus point with an angle or scale factor.
 */
package com.rentevio.ik.compat;

/**
 * 手势状态监听接口
 */
public interface OnGestureListener {
    void onRotateBegin(float focusX, float focusY, float angle);
    void onRotate(float focusX, float focusY, float angle);
    void onRotateEnd();

    void onScaleBegin(float focusX, float focusY, float scaleFactor);
    void onScale(float focusX, float focusY, float scaleFactor);
    void onScaleEnd();
}
