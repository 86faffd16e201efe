package com.rentevio.drawing;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.rentevio.drawing.util.Helper;

class DrawingLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * A scale floor of 1 means the surface can never be zoomed out below its unscaled size, so the
     * boundary clamping can always keep it covering the view.
     */
    private static final float MIN_SCALE = 1;
    private static final float MAX_SCALE = 2.0f;

    /**
     * Scratch buffers are static, so every instance shares them, and the point helpers return
     * dstPoint itself. A caller must read both coordinates before the next helper call overwrites
     * them.
     */
    private static final float[] srcPoint = new float[2], dstPoint = new float[2];
    private static final float[] values = new float[9];
    private static final Matrix invertMatrix = new Matrix();

    /**
     * 保存缩放，平移的变换矩阵
     */
    private final Matrix matrix = new Matrix();
    /**
     * Only double taps are taken from this detector; pan and zoom are worked out by hand in
     * onTouchEvent and onScale.
     */
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * 和手势相关的字段
     */
    private boolean scrolling, requestCancelDraw, touching, erasing, drawCancelled;
    /**
     * 允许变换
     */
    private boolean transformEnabled;
    /**
     * 允许绘图
     */
    private boolean drawingEnabled;
    /**
     * 在手指释放时允许绘图
     */
    private Boolean drawingEnabledAfterTouchEnd;
    /**
     * 允许矩阵操作
     */
    private boolean matrixEnabled;
    /**
     * 保存当前触摸的手指数量
     */
    private int previousPointCount;
    /**
     * 保存当前的手指的位置
     */
    private int pointID;
    /**
     * Last known screen position of the drawing pointer; it is reused when that pointer is missing
     * from a later event.
     */
    private float pointX, pointY;
    /**
     * Surface-space point under the pinch focus, captured in onScaleBegin and used as the pivot
     * for each scale step.
     */
    private float pivotX, pivotY;
    /**
     * Screen-space focus (mean of all pointers) from the previous event, subtracted from the
     * current focus to get each pan delta.
     */
    private float focusX, focusY;
    /**
     * 边缘阴影的宽度
     */
    private float edgeLength;
    /**
     * 指定边缘重力方向
     */
    private int edgeGravity;
    /**
     * 滑出边缘渐隐的动画效果
     */
    private ValueAnimator edgeAnimator;
    /**
     * 开启橡皮擦模式时，手指的最小尺寸
     */
    private float eraserTouchSize;
    /**
     * 单指超出边框时，会渐渐显示出一个阴影表示边缘，边缘的宽度最大不能超过此值
     */
    private static final float MAX_EDGE_LENGTH = Helper.convertDpToPixels(72);
    /**
     * 触摸面积超过 eraserTouchSize 时自动进入橡皮擦模式
     */
    protected boolean eraserAuto = false;

    /**
     * 边界检测
     */
    protected boolean boundaryDetection = true;

    /**
     * Reused buffer for getLocationOnScreen so that layout passes allocate nothing.
     */
    private final int[] location = new int[2];

    /**
     * 操作模式
     */
    private OperationMode operationMode = OperationMode.AUTO;

    public DrawingLayout(Context context) {
        this(context, null);
    }

    public DrawingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Drawing starts enabled. Quick scale (double-tap-and-drag) is turned off, so a double tap
     * reaches only the gesture detector's onDoubleTap.
     */
    public DrawingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDrawingEnabled(true);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
        scaleGestureDetector.setQuickScaleEnabled(false);

        eraserTouchSize = Helper.convertDpToPixels(48);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap resets zoom and pan only when transforms are allowed and drawing is
                // off; in every other case it goes to unhandledDoubleTap.
                if (transformEnabled) {
                    if (!drawingEnabled) {
                        resetTransform();
                    } else {
                        unhandledDoubleTap();
                    }
                } else {
                    unhandledDoubleTap();
                }
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any real size change drops the current zoom and pan, because the old translation was
        // clamped against the old bounds.
        if (w > 0 && h > 0) {
            resetTransform();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            getLocationOnScreen(location);
            matrixEnabled = location[0] == 0 && location[1] == 0;
        }
        matrixEnabled = true;
    }

    void setTransformEnabled(boolean transformEnabled) {
        this.transformEnabled = transformEnabled;
    }

    /**
     * While a finger is down the new value is only queued, so a stroke in progress is not cut off;
     * onTouchEnd applies the queued value. A null pending value means no change is waiting.
     */
    public void setDrawingEnabled(boolean enabled) {
        drawingEnabledAfterTouchEnd = enabled;
        if (!touching) {
            drawingEnabled = enabled;
            drawingEnabledAfterTouchEnd = null;
        }
    }

    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    void setOperationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    boolean isTouching() {
        return touching;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * The canvas matrix changes, so the view is invalidated so that dispatchDraw repaints the
     * children.
     */
    public void resetTransform() {
        matrix.reset();
        super.invalidate();
    }

    protected void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
        super.invalidate();
    }

    /**
     * Maps a surface point forward through the matrix to screen coordinates. Example: with scale 2
     * and translate (10, 0), surface (5, 5) gives screen (20, 10).
     */
    protected float[] getSurfaceOriginalPoint(float x, float y) {
        srcPoint[0] = x;
        srcPoint[1] = y;
        matrix.mapPoints(dstPoint, srcPoint);
        return dstPoint;
    }

    /**
     * Maps a screen point back to surface coordinates through the inverted matrix; for the example
     * above, screen (20, 10) gives (5, 5).
     */
    protected float[] getSurfaceMappedPoint(float x, float y) {
        srcPoint[0] = x;
        srcPoint[1] = y;
        matrix.invert(invertMatrix);
        invertMatrix.mapPoints(dstPoint, srcPoint);
        return dstPoint;
    }

    /**
     * Reads MSCALE_X. This is the zoom only because this class builds the matrix from uniform
     * scales and translations alone.
     */
    private float getSurfaceScale() {
        matrix.getValues(values);
        return values[0];
    }

    /**
     * Applies a pan, then pulls the surface back so that no area outside it shows. While drawing
     * is off and one finger drags past the left or right bound, it also grows or shrinks an edge
     * shadow.
     */
    private void postTranslate(float dx, float dy) {
        if (matrixEnabled) {
            matrix.postTranslate(dx, dy);

            // 边界检测
            if (boundaryDetection) {
                float[] mapped;

                // 左上角边界
                {
                    // Surface point under the view's top-left corner. A negative value means empty
                    // space left of or above the surface is showing.
                    mapped = getSurfaceMappedPoint(0, 0);
                    if (mapped[0] < 0) {
                        // Converts the surface overshoot back into screen pixels. Example: scale
                        // 2, mapped x = -10 (translate 20) gives postTranslate(-20), which leaves
                        // the translate at 0.
                        matrix.postTranslate(mapped[0] * getSurfaceScale(), 0);

                        // The edge shadow is armed only in view mode, with a single pointer, when
                        // no shadow is showing yet, and for a drag of more than 5 px toward the
                        // bound.
                        if (!drawingEnabled && previousPointCount == 1//
                                && edgeLength == 0 && dx > 5) {
                            edgeGravity = Gravity.START;
                        }
                    }
                    if (mapped[1] < 0) {
                        matrix.postTranslate(0, mapped[1] * getSurfaceScale());
                    }
                }

                // 右下角边界
                {
                    float w = getWidth(), h = getHeight();
                    // Surface point under the bottom-right corner. A value beyond the view size
                    // means space past the surface's right or bottom edge is showing.
                    mapped = getSurfaceMappedPoint(w, h);
                    if (mapped[0] > w) {
                        matrix.postTranslate((mapped[0] - w) * getSurfaceScale(), 0);

                        if (!drawingEnabled && previousPointCount == 1//
                                && edgeLength == 0 && dx < -5) {
                            edgeGravity = Gravity.END;
                        }
                    }
                    if (mapped[1] > h) {
                        matrix.postTranslate(0, (mapped[1] - h) * getSurfaceScale());
                    }
                }

                // The shadow grows at a third of the drag distance and is capped at
                // MAX_EDGE_LENGTH. Example: dx = 30 adds 10 px. Dragging back the other way
                // shrinks it toward 0 at the same rate.
                if (edgeGravity == Gravity.START) {
                    if (dx > 0) {
                        if (edgeLength < MAX_EDGE_LENGTH) {
                            edgeLength = Math.min(MAX_EDGE_LENGTH, edgeLength + dx / 3);
                            onFadeLeftEdge(Math.round(edgeLength));
                        }
                    } else {
                        if (edgeLength > 0) {
                            edgeLength = Math.max(0, edgeLength + dx / 3);
                            onFadeLeftEdge(Math.round(edgeLength));
                        }
                    }
                } else if (edgeGravity == Gravity.END) {
                    // Mirror of the left case: a leftward drag (negative dx) widens the right
                    // shadow, and a rightward drag narrows it.
                    if (dx > 0) {
                        if (edgeLength > 0) {
                            edgeLength = Math.max(0, edgeLength - dx / 3);
                            onFadeRightEdge(Math.round(edgeLength));
                        }
                    } else {
                        if (edgeLength < MAX_EDGE_LENGTH) {
                            edgeLength = Math.min(MAX_EDGE_LENGTH, edgeLength - dx / 3);
                            onFadeRightEdge(Math.round(edgeLength));
                        }
                    }
                }
            }

            // Subclasses are told of the new matrix only after clamping, so they never see an
            // out-of-bounds transform.
            onTransform(matrix);
        }
    }

    /**
     * Multiplies the current zoom by the step and clamps the result to [MIN_SCALE, MAX_SCALE].
     * Example: 1.8 × 1.25 = 2.25, which becomes 2. setScale rebuilds the matrix as a pure scale
     * about (px, py), so the previous translation is replaced.
     */
    private void postScale(float scale, float px, float py) {
        if (matrixEnabled) {
            float s = getSurfaceScale() * scale;
            if (s < MIN_SCALE) s = MIN_SCALE;
            else if (s > MAX_SCALE) s = MAX_SCALE;
            matrix.setScale(s, s, px, py);
        }
    }

    protected void onScroll(float dx, float dy) {
        postTranslate(dx, dy);
        super.invalidate();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The pivot is stored in surface space so that the same content point stays the anchor for
        // the whole pinch.
        float[] pos = getSurfaceMappedPoint(detector.getFocusX(), detector.getFocusY());
        pivotX = pos[0];
        pivotY = pos[1];
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Pinch is ignored while erasing, so a multi-finger erase does not also zoom the canvas.
        if (transformEnabled && !erasing) {
            float scaleFactor = detector.getScaleFactor();
            postScale(scaleFactor, pivotX, pivotY);

            // After rescaling about the pivot, the surface is shifted by the focus-to-pivot
            // offset, and postTranslate clamps it back within bounds.
            float dx = detector.getFocusX() - pivotX;
            float dy = detector.getFocusY() - pivotY;
            postTranslate(dx, dy);

            super.invalidate();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Children are drawn under the transform only when matrixEnabled is set. save/restore keep the
     * matrix from leaking into later drawing on the same canvas.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (matrixEnabled) {
            canvas.save();
            canvas.setMatrix(matrix);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    protected void onTouchBegin(float x, float y) {
    }

    /**
     * Applies a drawing-enabled change that was queued by setDrawingEnabled during the touch.
     */
    protected void onTouchEnd(float x, float y) {
        if (drawingEnabledAfterTouchEnd != null) {
            drawingEnabled = drawingEnabledAfterTouchEnd;
            drawingEnabledAfterTouchEnd = null;
        }
    }

    /**
     * Mean screen position of all pointers; pan deltas come from changes in this value.
     */
    private float[] getFocusPoint(MotionEvent e) {
        int count = e.getPointerCount();
        float dx = 0, dy = 0;
        for (int i = 0; i < count; i++) {
            dx += e.getX(i);
            dy += e.getY(i);
        }
        dstPoint[0] = dx / count;
        dstPoint[1] = dy / count;
        return dstPoint;
    }

    /**
     * Mean of each pointer mapped into surface space. This centres the eraser between the fingers
     * on the surface.
     */
    private float[] getFocusPointOfMapped(MotionEvent e) {
        int count = e.getPointerCount();
        float dx = 0, dy = 0;
        for (int i = 0; i < count; i++) {
            float[] mapped = getSurfaceMappedPoint(e.getX(i), e.getY(i));
            dx += mapped[0];
            dy += mapped[1];
        }
        dstPoint[0] = dx / count;
        dstPoint[1] = dy / count;
        return dstPoint;
    }

    private void notifyEraseBegin(MotionEvent e, float width, float height) {
        float[] point = getFocusPointOfMapped(e);
        onEraseBegin(point[0], point[1], width, height);
    }

    private void notifyEraseMove(MotionEvent e) {
        float[] point = getFocusPointOfMapped(e);
        onEraseMove(point[0], point[1]);
    }

    private void notifyEraseEnd(MotionEvent e) {
        float[] point = getFocusPointOfMapped(e);
        onEraseEnd(point[0], point[1]);
    }

    /**
     * Remembers the first pointer's ID so later moves follow that same finger even when other
     * pointers change index.
     */
    private void notifyDrawBegin(MotionEvent e) {
        pointID = e.getPointerId(0);
        pointX = e.getX(0);
        pointY = e.getY(0);
        float[] mapped = getSurfaceMappedPoint(pointX, pointY);
        onDrawBegin(mapped[0], mapped[1]);
    }

    private void notifyDrawMove(MotionEvent e) {
        // If the tracked finger is absent (index -1), the stroke continues from its last known
        // position.
        int index = e.findPointerIndex(pointID);
        if (index != -1) {
            pointX = e.getX(index);
            pointY = e.getY(index);
        }
        float[] mapped = getSurfaceMappedPoint(pointX, pointY);
        onDrawMove(mapped[0], mapped[1]);
    }

    private void notifyDrawEnd(MotionEvent e, Reason reason) {
        int index = e.findPointerIndex(pointID);
        if (index != -1) {
            pointX = e.getX(index);
            pointY = e.getY(index);
        }
        float[] mapped = getSurfaceMappedPoint(pointX, pointY);
        onDrawEnd(mapped[0], mapped[1], reason);
    }

    /**
     * Only sets a flag; the current stroke is ended with Reason.Cancel during the next touch event
     * that arrives while drawing is enabled.
     */
    protected void requestCancelDraw() {
        requestCancelDraw = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // 用户如果禁止了当前视图，拒绝处理触摸事件
        if (!isEnabled()) return false;
        boolean penTouch = false;// 是否有笔的事件
        final int count = e.getPointerCount();
        final int action = e.getActionMasked();

        // onTouchBegin always receives surface coordinates for ACTION_DOWN, whatever the drawing
        // state.
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            float[] mapped = getSurfaceMappedPoint(e.getX(), e.getY());
            onTouchBegin(mapped[0], mapped[1]);
        }

        for (int i = 0; i < count; i++) {
            int toolType = e.getToolType(i);
            // Any stylus pointer turns transforms off through setTransformEnabled(false);
            // onTouchEvent has no step that turns them back on.
            if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
                penTouch = true;
                setTransformEnabled(false);
                break;
            }
        }

        // 允许绘图时处理画笔和橡皮擦
        if (drawingEnabled) {
            // 尝试开始橡皮擦
            if (!erasing) {
                // Erasing can start on a down or on any move, so a touch that begins as drawing
                // can turn into an erase mid-gesture.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    float eraserWidth = eraserTouchSize, eraserHeight = eraserTouchSize;
                    if (operationMode == OperationMode.ERASE) {
                        erasing = true;
                    } else if (operationMode == OperationMode.AUTO) {
                        // Auto eraser: a contact whose major or minor axis exceeds eraserTouchSize
                        // starts erasing, with the eraser sized at twice the contact. Example:
                        // major 120, minor 80 against a limit of 96 gives a 240×160 eraser.
                        if (eraserAuto) {
                            for (int i = 0; i < count; i++) {
                                float eraserX = e.getTouchMajor(i);
                                float eraserY = e.getTouchMinor(i);
                                if (eraserX > eraserTouchSize || eraserY > eraserTouchSize) {
                                    eraserWidth = eraserX * 2;
                                    eraserHeight = eraserY * 2;
                                    erasing = true;
                                    break;
                                }
                            }
                        }
                        // Three or more fingers always erase in AUTO mode, with an eraser of three
                        // times the base touch size.
                        if (count > 2) {
                            erasing = true;
                            eraserHeight = eraserWidth = eraserTouchSize * 3;
                        }
                        // A stylus in the event overrides both auto-erase triggers.
                        if (penTouch) {// 有笔的动作不操作橡皮擦
                            erasing = false;
                        }
                    }
                    // When erasing starts after ACTION_DOWN, the stroke that is already under way
                    // is ended with Reason.Erase before the erase begins, so the two never
                    // overlap.
                    if (erasing) {
                        //如果已经绘制，就要结束当前操作
                        if (!drawCancelled && //
                                (action != MotionEvent.ACTION_DOWN)) {
                            drawCancelled = true;
                            notifyDrawEnd(e, Reason.Erase);
                        }
                        notifyEraseBegin(e, eraserWidth, eraserHeight);
                    }
                }
            }
            switch (action) {
                // A second finger ends the current stroke with Reason.Transform and hands the
                // gesture over to pan/zoom.
                case MotionEvent.ACTION_POINTER_DOWN:
                    // 多指按下时结束本次绘制
                    if (!drawCancelled) {
                        drawCancelled = true;
                        notifyDrawEnd(e, Reason.Transform);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Marking the draw as cancelled on an erase-down keeps the later MOVE and UP
                    // cases from also reporting stroke events.
                    if (erasing) {
                        drawCancelled = true;
                    } else {
                        drawCancelled = false;
                        // 发出画笔开始事件
                        notifyDrawBegin(e);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (erasing) {
                        erasing = false;
                        // 橡皮擦模式结束
                        notifyEraseEnd(e);
                    } else if (!drawCancelled) {
                        drawCancelled = true;
                        // 发出画笔结束事件
                        notifyDrawEnd(e, Reason.Draw);
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (erasing) {
                        // 橡皮擦模式
                        notifyEraseMove(e);
                    } else if (!drawCancelled) {
                        // 普通绘制
                        notifyDrawMove(e);
                    }
                    break;
                }
            }
            // Handles a requestCancelDraw made since the last event, ending the stroke only if it
            // is still live.
            if (requestCancelDraw) {
                requestCancelDraw = false;
                if (!drawCancelled) {
                    drawCancelled = true;
                    notifyDrawEnd(e, Reason.Cancel);
                }
            }
        }

        // Both detectors see every event, including ones already used for drawing, so double taps
        // and pinches are still detected.
        gestureDetector.onTouchEvent(e);
        scaleGestureDetector.onTouchEvent(e);

        // When the finger count changes, the focus point jumps, so scrolling restarts. The next
        // event only records a new focus instead of panning by the jump, and any edge shadow
        // fades.
        if (previousPointCount != count) {
            previousPointCount = count;
            scrolling = false;

            cancelFadeEdge();
        }
        //橡皮擦模式或者变换禁止模式，不做缩放和拖动操作
        if (erasing || !transformEnabled //
                || (drawingEnabled && !drawCancelled && count != 2)) {
            previousPointCount = 0;
            scrolling = false;

            cancelFadeEdge();
        } else {
            float[] point = getFocusPoint(e);
            float x = point[0], y = point[1];
            // The first event of a scroll only records the focus. Later events pan by the focus
            // delta; for example (100,100) to (110,95) gives onScroll(10, -5).
            if (scrolling) {
                onScroll(x - focusX, y - focusY);
            } else {
                // startScroll
                scrolling = true;
            }
            focusX = x;
            focusY = y;
        }

        // End of gesture: pan state and touching are cleared before onTouchEnd runs, so a queued
        // setDrawingEnabled value is applied there.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            previousPointCount = 0;
            scrolling = false;
            touching = false;
            float[] mapped = getSurfaceMappedPoint(e.getX(), e.getY());
            onTouchEnd(mapped[0], mapped[1]);

            cancelFadeEdge();
        }
        return true;
    }

    /**
     * The shadow state is reset right away, and the on-screen shadow is animated from its rounded
     * width down to 0.
     */
    private void cancelFadeEdge() {
        if (edgeLength > 0) {
            startFadeOutAnimator(edgeGravity, Math.round(edgeLength), 0);
            edgeGravity = Gravity.NO_GRAVITY;
            edgeLength = 0;
        }
    }

    /**
     * Any running fade is cancelled first, so that two animators never call the edge hooks at the
     * same time.
     */
    private void startFadeOutAnimator(final int gravity, int start, int end) {
        stopFadeOutAnimator();
        edgeAnimator = ValueAnimator.ofInt(start, end);
        edgeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        edgeAnimator.setDuration(100);
        edgeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The gravity captured at start picks which hook gets each animated width, even
                // though edgeGravity is reset as soon as the fade starts.
                int value = (int) animation.getAnimatedValue();
                if (gravity == Gravity.START) {
                    onFadeLeftEdge(value);
                } else if (gravity == Gravity.END) {
                    onFadeRightEdge(value);
                }
            }
        });
        edgeAnimator.start();
    }

    private void stopFadeOutAnimator() {
        if (edgeAnimator != null) {
            edgeAnimator.cancel();
            edgeAnimator = null;
        }
    }

    protected void onDrawBegin(float x, float y) {
    }

    protected void onDrawMove(float x, float y) {
    }

    protected void onDrawEnd(float x, float y, Reason reason) {
    }

    protected void onEraseBegin(float x, float y, float width, float height) {
    }

    protected void onEraseMove(float x, float y) {
    }

    protected void onEraseEnd(float x, float y) {
    }

    /**
     * 当边缘状态时，允许被继承重写，制作 UI 效果
     */
    protected void onFadeLeftEdge(int width) {
    }

    /**
     * 当边缘状态时，允许被继承重写，制作 UI 效果
     */
    protected void onFadeRightEdge(int width) {
    }

    /**
     * 允许被继承重写，处理未被处理的双击
     */
    protected void unhandledDoubleTap() {
    }

    /**
     * 允许被继承重写，处理变换矩阵
     */
    protected void onTransform(Matrix matrix) {
    }

    /**
     * ERASE forces erasing on every touch; AUTO decides from contact size, finger count and
     * stylus; DRAW is not tested by onTouchEvent, so no erase trigger is checked in that mode.
     */
    enum OperationMode {
        AUTO, DRAW, ERASE
    }

    /**
     * 画笔结束的原因
     */
    protected enum Reason {
        /**
         * Passed to onDrawEnd: Draw for a normal lift, Transform for a second finger, Erase for a
         * switch to the eraser, Cancel for requestCancelDraw.
         */
        Draw, Transform, Erase, Cancel
    }
}
