/*
 * Turns raw touches on a TextureView into higher-level gestures: taps, long presses, double taps,
 * flings mapped to page up/down, single-finger mouse-style drags, panning, pinch zoom and a
 * three-or-more-finger eraser mode. onTouchEvent first updates its own flags from each event, then
 * passes the same event to a GestureDetector, a ScaleGestureDetector and a RotateGestureDetector,
 * whose callbacks come back into this class. The view keeps a private copy of its transform matrix
 * in step with the TextureView transform through the setTransform override. Every callback reports
 * both the view point and that point mapped back through the inverse matrix into untransformed
 * surface coordinates.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.ViewConfiguration;

public class GestureTextureView extends TextureView implements ScaleGestureDetector.OnScaleGestureListener,
        RotateGestureDetector.OnRotateGestureListener {

    /**
     * Local copy of the view transform that every coordinate mapping uses; it is reloaded with
     * getTransform at each ACTION_DOWN and overwritten by every setTransform call.
     */
    private final Matrix matrix = new Matrix();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private RotateGestureDetector rotateGestureDetector;
    private OnGestureListener gestureListener;
    private OnEraserListener eraserListener;

    /**
     * Built-in pinch zoom runs only when this is true and no external scale listener is active for
     * the gesture.
     */
    private boolean scaleEnabled;
    /**
     * When true, a single finger that moves past the scaled touch slop becomes a mouse-style drag;
     * when false, a single finger pans instead.
     */
    private boolean mouseEventEnabled;

    /**
     * Per-gesture flags: scrollEventBegin, mouseEventBegin and multipointMode are cleared at
     * ACTION_DOWN, while eraserMode and stylusMode are cleared at ACTION_UP or ACTION_CANCEL.
     */
    private boolean scrollEventBegin;
    private boolean mouseEventBegin;
    private boolean multipointMode;
    private boolean eraserMode;
    private boolean stylusMode;

    /**
     * Slop in pixels from ViewConfiguration; each threshold multiplies it by the current scale, so
     * at scale 2 a slop of 16 needs a 32 px move.
     */
    private float touchSlop;
    /**
     * Last known position of the tracked pointer; until a drag starts it holds the down point,
     * which onMouseDown then reports.
     */
    private float pointerX;
    private float pointerY;
    private int pointerId;
    /**
     * Zoom pivot in surface coordinates, captured in onScaleBegin and reused by every onScale step
     * of the same pinch.
     */
    private float pivotX;
    private float pivotY;

    /**
     * Listeners passed to the setters wait here and are copied into the active fields only at
     * ACTION_DOWN, so a gesture already in progress keeps the listener it started with.
     */
    private ScaleGestureDetector.OnScaleGestureListener tempScaleGestureListener;
    private ScaleGestureDetector.OnScaleGestureListener scaleGestureListener;
    private RotateGestureDetector.OnRotateGestureListener tempRotateGestureListener;
    private RotateGestureDetector.OnRotateGestureListener rotateGestureListener;

    /**
     * Bounds for the built-in pinch zoom: content can be enlarged up to twice its size but never
     * shrunk below its original size.
     */
    private static final float MAX_SCALE = 2.0f;
    private static final float MIN_SCALE = 1.0f;

    /**
     * Scratch buffers shared by every instance; getSurfaceOriginalPoint returns dstPoint itself,
     * so its values must be read before the next mapping call overwrites them.
     */
    private static final float[] srcPoint = new float[2];
    private static final float[] dstPoint = new float[2];
    private static final float[] values = new float[9];
    private static final Matrix invertMatrix = new Matrix();

    /**
     * Adapter that routes GestureDetector callbacks to this view's private handlers, which add the
     * mapped surface coordinates.
     */
    private GestureDetector.SimpleOnGestureListener gestureListenr = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public void onLongPress(MotionEvent e) {
            GestureTextureView.this.onLongPress(e.getX(), e.getY());
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            GestureTextureView.this.onDoubleTap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            GestureTextureView.this.onSingleTap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            final int pointerCount = e2.getPointerCount();
            // Pans when two fingers are down, or with any pointer count when mouse mode is off; in
            // that second case a single finger also sends onMouseMove on each scroll step.
            if ((2 == pointerCount) || !mouseEventEnabled) {
                if (1 == pointerCount) {
                    onMouseMove(e2.getX(), e2.getY());
                }
                // Panning starts only after the finger moves from the first down point e1 by more
                // than the scaled slop on either axis; once set, the flag stays on until the next
                // ACTION_DOWN.
                if (!scrollEventBegin) {
                    final float deltaX = Math.abs(e1.getX() - e2.getX());
                    final float deltaY = Math.abs(e1.getY() - e2.getY());
                    final float THRESHOLD = touchSlop * getSurfaceScale();
                    if (deltaX > THRESHOLD || deltaY > THRESHOLD) {
                        scrollEventBegin = true;
                    }
                }
                if (scrollEventBegin) {
                    // GestureDetector distances are previous position minus current, so they are
                    // negated to move the content in the same direction as the finger.
                    GestureTextureView.this.onScroll(-distanceX, -distanceY);
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The axis with the larger displacement decides the direction: a left or upward fling
            // (negative velocity) pages down, and anything else pages up.
            final float dx = e1.getX() - e2.getX();
            final float dy = e1.getY() - e2.getY();
            if (Math.abs(dx) > Math.abs(dy)) {
                if (velocityX < 0) {
                    Log.i("手势", "左滑");
                    onPageDown();
                } else {
                    Log.i("手势", "右滑");
                    onPageUp();
                }
            } else {
                if (velocityY < 0) {
                    Log.i("手势", "上滑");
                    onPageDown();
                } else {
                    Log.i("手势", "下滑");
                    onPageUp();
                }
            }
            return true;
        }
    };

    public GestureTextureView(Context context) {
        super(context);
        init(context);
    }

    public GestureTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnGestureListener(OnGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        tempScaleGestureListener = listener;
    }

    public void setOnRotateGestureListener(RotateGestureDetector.OnRotateGestureListener listener) {
        tempRotateGestureListener = listener;
    }

    public void setMouseEventEnabled(boolean mouseEventEnabled) {
        this.mouseEventEnabled = mouseEventEnabled;
    }

    public boolean isMouseEventEnabled() {
        return mouseEventEnabled;
    }

    /**
     * Quick scale is turned off so a double tap followed by a drag is not taken as a zoom.
     */
    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, gestureListenr);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
        scaleGestureDetector.setQuickScaleEnabled(false);
        rotateGestureDetector = new RotateGestureDetector(context, this);
    }

    /**
     * Set when a mouse-style drag starts and cleared only at the next ACTION_DOWN, so after the
     * finger lifts it still tells whether the finished gesture was a drag.
     */
    private boolean mouseEventTriggered = false;

    public boolean isMouseEventTriggered() {
        return mouseEventTriggered;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int pointerCount = event.getPointerCount();
        // Any stylus pointer turns on stylusMode until the gesture ends, which blocks scale,
        // rotate and performClick.
        for (int pointerIndex = 0; pointerIndex < pointerCount; ++pointerIndex) {
            final int toolType = event.getToolType(pointerIndex);
            if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
                stylusMode = true;
                break;
            }
        }

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                pointerX = event.getX();
                pointerY = event.getY();
                pointerId = event.getPointerId(0);
                multipointMode = false;
                mouseEventBegin = false;
                scrollEventBegin = false;
                mouseEventTriggered = false;
                scaleGestureListener = tempScaleGestureListener;
                rotateGestureListener = tempRotateGestureListener;
                // Pulls the current view transform into the local matrix so every mapping during
                // this gesture starts from what is on screen.
                getTransform(matrix);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // Any extra finger marks the gesture as multipoint, which ends a running drag on
                // the next move and stops a new one from starting. A third finger starts eraser
                // mode: a running drag is closed with onMouseUp and onMouseEventCancel, and the
                // eraser begins at the centroid of all pointers with a size taken from their
                // bounding box.
                multipointMode = true;
                if (!eraserMode && event.getPointerCount() > 2) {
                    eraserMode = true;
                    if (mouseEventBegin) {
                        onMouseUp(pointerX, pointerY);
                        onMouseEventCancel();
                        mouseEventBegin = false;
                    }
                    final RectF rect = new RectF();
                    getEraserRect(event, rect);
                    onEraserModeBegin(getEraserFocusX(event), getEraserFocusY(event),
                            rect.width(), rect.height());
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // In eraser mode only the centroid of all pointers matters, and no mouse or slop
                // logic runs.
                if (eraserMode) {
                    onEraserMove(getEraserFocusX(event), getEraserFocusY(event));
                    break;
                }
                final int pointerIndex = event.findPointerIndex(pointerId);
                // The first finger may already have lifted while others stay down, in which case
                // the move is ignored.
                if (pointerIndex == -1) {
                    break;
                }
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);
                if (mouseEventBegin) {
                    // A second finger during a drag ends it at the last position reached, followed
                    // by a cancel.
                    if (multipointMode) {
                        onMouseUp(pointerX, pointerY);
                        onMouseEventCancel();
                        mouseEventBegin = false;
                    } else {
                        pointerX = x;
                        pointerY = y;
                        onMouseMove(x, y);
                    }
                } else {
                    if (!multipointMode && mouseEventEnabled) {
                        // A drag starts once the tracked pointer moves beyond the scaled slop from
                        // the down point; with slop 16 at scale 1.5 the threshold is 24, so a 25
                        // px move triggers it. onMouseDown reports the down point, not the current
                        // position.
                        final float deltaX = Math.abs(pointerX - x);
                        final float deltaY = Math.abs(pointerY - y);
                        float THRESHOLD = touchSlop * getSurfaceScale();
                        if (deltaX > THRESHOLD || deltaY > THRESHOLD) {
                            mouseEventBegin = true;
                            onMouseDown(pointerX, pointerY);
                            pointerX = x;
                            pointerY = y;
                            mouseEventTriggered = true;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // ACTION_CANCEL is handled the same way as ACTION_UP: a running drag ends with
                // onMouseUp at the pointer's final position if it is still present, or else at its
                // last known position.
                if (mouseEventBegin) {
                    final int pointerIndex = event.findPointerIndex(pointerId);
                    if (pointerIndex != -1) {
                        pointerX = event.getX(pointerIndex);
                        pointerY = event.getY(pointerIndex);
                    }
                    onMouseUp(pointerX, pointerY);
                }
                if (eraserMode) {
                    eraserMode = false;
                    onEraserModeEnd(getEraserFocusX(event), getEraserFocusY(event));
                }
                stylusMode = false;
                break;
            }

        }

        // The detectors see each event after the flags above are updated, so their callbacks
        // already observe the current eraserMode and stylusMode.
        gestureDetector.onTouchEvent(event);
        scaleGestureDetector.onTouchEvent(event);
        rotateGestureDetector.onTouchEvent(event);
        return true;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void resetTransform() {
        matrix.reset();
        setTransform(matrix);
    }

    @Override
    public void setTransform(Matrix transform) {
        // Keeps the local matrix equal to what the view draws with, so mappings stay correct after
        // outside callers change the transform.
        super.setTransform(transform);
        matrix.set(transform);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Each invalidate reapplies the local matrix to the view.
        setTransform(matrix);
    }

    private float[] getSurfaceOriginalPoint(float x, float y) {
        srcPoint[0] = x;
        srcPoint[1] = y;
        // Maps a view point back to surface coordinates through the inverse matrix; for example,
        // with scale 2 and translation (-100, -50), the view point (300, 250) maps to (200, 150).
        matrix.invert(invertMatrix);
        invertMatrix.mapPoints(dstPoint, srcPoint);
        return dstPoint;
    }

    public void performClick(float x, float y) {
        if (!stylusMode) {
            onSingleTap(x, y);
        }
    }

    public float getSurfaceScale() {
        // Reads only the X scale entry; the built-in zoom always sets equal X and Y scales, so it
        // stands for both.
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private float getSurfacTranslateX() {
        matrix.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    private float getSurfacTranslateY() {
        matrix.getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    private void postTranslate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        // Clamps the translation so the content always covers the view. If the view origin maps to
        // a negative surface point, the content edge has moved inside the view and is pushed back.
        // For example, at scale 2 a translation of +30 maps the origin to -15, and the code shifts
        // by -30. The bottom-right check does the same on the far side: with width 1000, scale 2
        // and translation -1100, the corner maps to 1050, so the code shifts by +100 to -1000. At
        // scale 1 the translation is always forced to 0.
        float[] origin = getSurfaceOriginalPoint(0, 0);
        if (origin[0] < 0) {
            matrix.postTranslate(origin[0] * getSurfaceScale(), 0);
        }
        if (origin[1] < 0) {
            matrix.postTranslate(0, origin[1] * getSurfaceScale());
        }
        float maxX = getWidth();
        float maxY = getHeight();
        float[] canvasXY = getSurfaceOriginalPoint(maxX, maxY);
        if (canvasXY[0] > maxX) {
            matrix.postTranslate((canvasXY[0] - maxX) * getSurfaceScale(), 0);
        }
        if (canvasXY[1] > maxY) {
            matrix.postTranslate(0, (canvasXY[1] - maxY) * getSurfaceScale());
        }
    }

    private void onLongPress(float x, float y) {
        // This handler and the ones below forward the raw view point together with its surface
        // mapping, and do nothing when no listener is set.
        if (gestureListener != null) {
            float[] xy = getSurfaceOriginalPoint(x, y);
            gestureListener.onLongPress(x, y, xy[0], xy[1]);
        }
    }

    private void onDoubleTap(float x, float y) {
        if (gestureListener != null) {
            float[] xy = getSurfaceOriginalPoint(x, y);
            gestureListener.onDoubleClick(x, y, xy[0], xy[1]);
        }
    }

    private void onSingleTap(float x, float y) {
        if (gestureListener != null) {
            float[] xy = getSurfaceOriginalPoint(x, y);
            gestureListener.onClick(x, y, xy[0], xy[1]);
        }
    }

    private void onMouseDown(float x, float y) {
        if (gestureListener != null) {
            float[] xy = getSurfaceOriginalPoint(x, y);
            gestureListener.onMouseDown(x, y, xy[0], xy[1]);
        }
    }

    private void onMouseMove(float x, float y) {
        if (gestureListener != null) {
            float[] xy = getSurfaceOriginalPoint(x, y);
            gestureListener.onMouseMove(x, y, xy[0], xy[1]);
        }
    }

    private void onMouseUp(float x, float y) {
        if (gestureListener != null) {
            float[] xy = getSurfaceOriginalPoint(x, y);
            gestureListener.onMouseUp(x, y, xy[0], xy[1]);
        }
    }

    private void onMouseEventCancel() {
        if (gestureListener != null) {
            gestureListener.onMouseEventCancel();
        }
    }

    private void onScroll(float dx, float dy) {
        // Pans the view and reports to the listener only the part it could not absorb, in surface
        // units. If the clamp kept the translation on an axis from changing by 1 px or more, that
        // axis reports dx / scale; otherwise it reports 0. At scale 1 the view never moves, so a
        // 30 px drag reports 30, while at scale 2 with room to move, the view pans and reports 0.
        if (eraserMode) {
            return;
        }
        float tx = getSurfacTranslateX();
        float ty = getSurfacTranslateY();
        postTranslate(dx, dy);
        setTransform(matrix);
        if (gestureListener != null) {
            float mx = getSurfaceScale();
            float mdx = getSurfacTranslateX() - tx;
            float mdy = getSurfacTranslateY() - ty;
            dx = Math.abs(mdx) < 1 ? dx / mx : 0;
            dy = Math.abs(mdy) < 1 ? dy / mx : 0;
            gestureListener.onScroll(dx, dy);
        }
    }

    private void onPageDown() {
        if (gestureListener != null) {
            gestureListener.onPageDown();
        }
    }

    private void onPageUp() {
        if (gestureListener != null) {
            gestureListener.onPageUp();
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (scaleGestureListener != null) {
            scaleGestureListener.onScaleBegin(detector);
        } else {
            float[] xy = getSurfaceOriginalPoint(detector.getFocusX(), detector.getFocusY());
            pivotX = xy[0];
            pivotY = xy[1];
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false tells ScaleGestureDetector not to consume the step, so the scale factor
        // keeps building up while the eraser or stylus is active.
        if (eraserMode) {
            return false;
        }
        if (stylusMode) {
            return false;
        }
        if (scaleGestureListener != null) {
            scaleGestureListener.onScale(detector);
        } else if (scaleEnabled) {
            // New absolute scale is the current scale times the incremental factor, clamped to the
            // range 1 to 2; for example, 1.8 × 1.25 = 2.25 becomes 2.0.
            float scaleFactor = getSurfaceScale() * detector.getScaleFactor();
            if (scaleFactor < MIN_SCALE) {
                scaleFactor = MIN_SCALE;
            } else if (scaleFactor > MAX_SCALE) {
                scaleFactor = MAX_SCALE;
            }
            // setScale replaces the whole matrix so that the pivot's surface point lands at the
            // view position with the same coordinates. The translation then moves that point to
            // the current focus, so the content under the fingers at the start stays under them,
            // and postTranslate reapplies the edge clamp.
            matrix.setScale(scaleFactor, scaleFactor, pivotX, pivotY);
            postTranslate(detector.getFocusX() - pivotX, detector.getFocusY() - pivotY);
            setTransform(matrix);
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (scaleGestureListener != null) {
            scaleGestureListener.onScaleEnd(detector);
        } else if (scaleEnabled) {
            // A zero translation only re-runs the edge clamp on the final matrix.
            postTranslate(0, 0);
            setTransform(matrix);
        }
    }

    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        // Rotation is fully delegated; without a listener the view itself never rotates.
        if (rotateGestureListener != null) {
            return rotateGestureListener.onRotateBegin(detector);
        }
        return false;
    }

    @Override
    public boolean onRotate(RotateGestureDetector detector) {
        if (eraserMode) {
            return false;
        }
        if (stylusMode) {
            return false;
        }
        if (rotateGestureListener != null) {
            return rotateGestureListener.onRotate(detector);
        }
        return false;
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
        if (rotateGestureListener != null) {
            rotateGestureListener.onRotateEnd(detector);
        }
    }

    private void getEraserRect(MotionEvent event, RectF rect) {
        // Bounding box of all pointers in view coordinates, used only for the initial eraser size.
        final int pointerCount = event.getPointerCount();
        // Start the bounds at the first pointer so the rect is not anchored at (0, 0)
        if (pointerCount > 0) {
            rect.set(event.getX(0), event.getY(0), event.getX(0), event.getY(0));
        }
        for (int i = 0; i < pointerCount; ++i) {
            rect.left = Math.min(event.getX(i), rect.left);
            rect.top = Math.min(event.getY(i), rect.top);
            rect.right = Math.max(event.getX(i), rect.right);
            rect.bottom = Math.max(event.getY(i), rect.bottom);
        }
    }

    private float getEraserFocusX(MotionEvent event) {
        // Mean X of all pointers in the event; for pointers at 100, 200 and 300 it returns 200.
        final int pointerCount = event.getPointerCount();
        float sumX = 0;
        for (int i = 0; i < pointerCount; ++i) {
            sumX += event.getX(i);
        }
        return sumX / pointerCount;
    }

    private float getEraserFocusY(MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        float sumY = 0;
        for (int i = 0; i < pointerCount; ++i) {
            sumY += event.getY(i);
        }
        return sumY / pointerCount;
    }

    private void onEraserModeBegin(float x, float y, float w, float h) {
        if (eraserListener != null) {
            // Each box side is clamped between 48 dp and 96 dp, and the smaller side becomes r.
            // For example, at density 2 the range is 96 to 192 px, so a 250×80 box gives w 192, h
            // 96 and r 96.
            float density = getResources().getDisplayMetrics().density;
            float MIN_SIZE = 48 * density;
            float MAX_SIZE = 2 * MIN_SIZE;
            w = Math.max(w, MIN_SIZE);
            h = Math.max(h, MIN_SIZE);
            w = Math.min(w, MAX_SIZE);
            h = Math.min(h, MAX_SIZE);
            float r = Math.min(w, h);
            float[] xy = getSurfaceOriginalPoint(x, y);
            eraserListener.onEraserModeBegin(x, y, xy[0], xy[1], r);
        }
    }

    private void onEraserMove(float x, float y) {
        if (eraserListener != null) {
            float[] xy = getSurfaceOriginalPoint(x, y);
            eraserListener.onEraserMove(x, y, xy[0], xy[1]);
        }
    }

    private void onEraserModeEnd(float x, float y) {
        if (eraserListener != null) {
            float[] xy = getSurfaceOriginalPoint(x, y);
            eraserListener.onEraserModeEnd(x, y, xy[0], xy[1]);
        }
    }

    public void setOnEraserListener(OnEraserListener eraserListener) {
        this.eraserListener = eraserListener;
    }

    /**
     * Eraser callbacks, each with view and surface coordinates: begin when a third finger lands,
     * move on each ACTION_MOVE while the eraser is active, and end on ACTION_UP or ACTION_CANCEL.
     */
    public interface OnEraserListener {
        void onEraserModeBegin(float x, float y, float surfaceX, float surfaceY, float r);

        void onEraserMove(float x, float y, float surfaceX, float surfaceY);

        void onEraserModeEnd(float x, float y, float surfaceX, float surfaceY);
    }

    public interface OnGestureListener {

        /**
         * 长按
         *
         * @param x        落点屏幕 X 坐标
         * @param y        落点屏幕 Y 坐标
         * @param canvasX  落点画布 X 坐标
         * @param canvasY  落点画布 Y 坐标
         */
        void onLongPress(float x, float y, float canvasX, float canvasY);

        /**
         * 双击
         *
         * @param x        落点屏幕 X 坐标
         * @param y        落点屏幕 Y 坐标
         * @param canvasX  落点画布 X 坐标
         * @param canvasY  落点画布 Y 坐标
         */
        void onDoubleClick(float x, float y, float canvasX, float canvasY);

        /**
         * 单击
         *
         * @param x        落点屏幕 X 坐标
         * @param y        落点屏幕 Y 坐标
         * @param canvasX  落点画布 X 坐标
         * @param canvasY  落点画布 Y 坐标
         */
        void onClick(float x, float y, float canvasX, float canvasY);

        /**
         * Mouse-style drag callbacks: onMouseDown carries the original down point, and onMouseMove
         * also fires from single-finger scrolling when mouse mode is off.
         */
        void onMouseDown(float x, float y, float canvasX, float canvasY);

        void onMouseMove(float x, float y, float canvasX, float canvasY);

        void onMouseUp(float x, float y, float canvasX, float canvasY);

        /**
         * Follows an onMouseUp when a second finger or eraser mode interrupts a running drag.
         */
        void onMouseEventCancel();

        /**
         * 滑动画布
         *
         * @param dx  X 轴方向移动距离
         * @param dy  Y 轴方向移动距离
         */
        void onScroll(float dx, float dy);

        /**
         * 向下翻页
         */
        void onPageDown();

        /**
         * 向上翻页
         */
        void onPageUp();
    }
}
