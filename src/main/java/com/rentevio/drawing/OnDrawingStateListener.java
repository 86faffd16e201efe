/*
 * Callbacks reporting touch start and end, each drawing step's creation, change, cancellation and
 * completion, matrix transforms, left and right edge fades, and clicks.
 */
package com.rentevio.drawing;

import android.graphics.Matrix;

import com.rentevio.drawing.model.DrawingStep;

public interface OnDrawingStateListener {
    void onTouchBegin();
    void onTouchEnd();
    void onStepCreated(DrawingStep step);
    /**
     * 步骤组件改变
     */
    void onStepChanged(DrawingStep step);
    /**
     * 取消步骤组件
     */
    void onStepCancelled(DrawingStep step);
    /**
     * 步骤组件生成
     */
    void onStepOver(DrawingStep step);
    void onTransform(Matrix matrix);
    void onFadeRightEdge(int absoluteOffset);
    void onFadeLeftEdge(int absoluteOffset);
    void onClick();
}
