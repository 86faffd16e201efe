package com.rentevio.drawing.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;

import java.util.ArrayList;
import java.util.List;

/**
 * The base layer (hierarchy 0): finished strokes are painted into a bitmap, the stroke in
 * progress over it; an eraser clears the bitmap as it goes.
 */
public class DrawingLayerBaseView extends View implements DrawingLayerViewProtocol {
    private final List<DrawingStep> steps = new ArrayList<>();
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private DrawingStep stepInProgress;
    private boolean canHandle;
    private boolean handling;

    public DrawingLayerBaseView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Returns a new Paint on each call. An eraser paint ignores the brush colour.
     */
    static Paint paintOf(Brush brush) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(brush.getSize());
        paint.setColor(brush.getColor());
        if (brush.isEraser()) {
            paint.setColor(Color.TRANSPARENT);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return paint;
    }

    /**
     * The points' bounds grown by half the brush size.
     */
    static RectF boundsOf(DrawingStep step) {
        // Returns null for a step without points.
        List<DrawingPoint> points = step.getDrawingPath().getPoints();
        if (points.isEmpty()) {
            return null;
        }
        RectF bounds = new RectF(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
        for (DrawingPoint point : points) {
            bounds.union(point.x, point.y);
        }
        float half = step.getBrush() != null ? step.getBrush().getSize() / 2 : 0;
        // A negative inset grows the box. Example: points from (10,10) to (30,20) with size 8 give
        // (6,6,34,24).
        bounds.inset(-half, -half);
        return bounds;
    }

    private void paint(Canvas canvas, DrawingStep step) {
        // Only Draw steps with a brush leave marks on this layer; other steps are skipped.
        if (step.getStepType() == DrawingStep.StepType.Draw && step.getBrush() != null) {
            canvas.drawPath(step.getDrawingPath().toPath(), paintOf(step.getBrush()));
        }
    }

    @Override
    public int getLayerHierarchy() {
        return 0;
    }

    @Override
    public boolean canHandle() {
        return canHandle;
    }

    @Override
    public void setCanHandle(boolean canHandle) {
        this.canHandle = canHandle;
    }

    @Override
    public boolean isHandling() {
        return handling;
    }

    @Override
    public void setHandling(boolean handling) {
        this.handling = handling;
    }

    @Override
    public DrawingStep getCurrentDrawingStep() {
        return steps.isEmpty() ? null : steps.get(steps.size() - 1);
    }

    @Override
    public void appendWithDrawingStep(DrawingStep step) {
        // A growing stroke is appended again and again, and this check keeps it in the list once.
        if (!steps.contains(step)) {
            steps.add(step);
        }
        boolean eraser = step.getBrush() != null && step.getBrush().isEraser();
        // Finished steps and erasers go straight into the bitmap. An unfinished pen stroke is
        // drawn over the bitmap each frame, because its path can still change.
        if (step.isStepOver() || eraser) {
            // clearing twice is the same as once, so the eraser's whole path is applied each time
            if (bitmapCanvas != null) {
                // Before the first size change there is no bitmap. The step is kept in the list
                // and painted by the repaint in onSizeChanged.
                paint(bitmapCanvas, step);
            }
            stepInProgress = null;
        } else {
            stepInProgress = step;
        }
        invalidate();
    }

    @Override
    public void refreshWithDrawnSteps(List<DrawingStep> steps) {
        this.steps.clear();
        // The list is copied, so later changes to the caller's list don't reach this layer.
        this.steps.addAll(steps);
        stepInProgress = null;
        repaint();
    }

    @Override
    public void clearDrawing() {
        steps.clear();
        stepInProgress = null;
        repaint();
    }

    private void repaint() {
        if (bitmap != null) {
            // Every step is replayed on a cleared bitmap, in order, so erasers clear only what
            // came before them.
            bitmap.eraseColor(Color.TRANSPARENT);
            for (DrawingStep step : steps) {
                paint(bitmapCanvas, step);
            }
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // Each size change makes a new bitmap and rebuilds it from the steps, so nothing drawn
            // is lost.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            repaint();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            // The stroke in progress is drawn after the bitmap, so it lies on top.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        if (stepInProgress != null) {
            paint(canvas, stepInProgress);
        }
    }
}
