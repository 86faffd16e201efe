package com.rentevio.drawing.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.rentevio.drawing.brush.ImageBrush;
import com.rentevio.drawing.model.DrawingStep;

import java.util.ArrayList;
import java.util.List;

/**
 * A movable layer above the base layer: its first Draw step is the content (a stroke, or an
 * image in the frame its two points span); later Transform steps move and zoom it.
 */
public class DrawingLayerImageView extends ImageView implements DrawingLayerViewProtocol {
    private final int hierarchy;
    private final List<DrawingStep> steps = new ArrayList<>();
    /**
     * The drawable resource shown when loading fails. It stays 0 until set.
     */
    private int imageOfLoadError;
    private String loadedUri;
    private Drawable image;
    private boolean canHandle;
    private boolean handling;

    public DrawingLayerImageView(Context context, int hierarchy) {
        super(context);
        this.hierarchy = hierarchy;
    }

    public void setImageOfLoadError(int imageOfLoadError) {
        this.imageOfLoadError = imageOfLoadError;
    }

    @Override
    public int getLayerHierarchy() {
        return hierarchy;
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

    /**
     * The first Draw step in list order; later Draw steps never replace it.
     */
    private DrawingStep getContentStep() {
        for (DrawingStep step : steps) {
            if (step.getStepType() == DrawingStep.StepType.Draw) {
                return step;
            }
        }
        return null;
    }

    @Override
    public void appendWithDrawingStep(DrawingStep step) {
        if (!steps.contains(step)) {
            steps.add(step);
        }
        // The frame is recomputed each time the content step is appended again. A step without
        // points gets a null frame, and onDraw then draws nothing.
        if (step == getContentStep()) {
            // the content's frame follows the stroke until it is over
            step.getDrawingLayer().setFrame(DrawingLayerBaseView.boundsOf(step));
        }
        loadImage();
        invalidate();
    }

    @Override
    public void refreshWithDrawnSteps(List<DrawingStep> steps) {
        this.steps.clear();
        this.steps.addAll(steps);
        loadImage();
        invalidate();
    }

    @Override
    public void clearDrawing() {
        steps.clear();
        image = null;
        loadedUri = null;
        invalidate();
    }

    private void loadImage() {
        DrawingStep content = getContentStep();
        String uri = content != null ? content.getDrawingLayer().getImageUri() : null;
        // A null URI means the content is a stroke. An unchanged URI is not loaded again.
        if (uri == null || uri.equals(loadedUri)) {
            return;
        }
        // The URI is recorded before the load finishes, so repeated appends start no second
        // request.
        loadedUri = uri;
        // A CustomTarget with no size asks Glide for the image at its original size.
        Glide.with(getContext()).load(Uri.parse(uri)).error(imageOfLoadError).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                image = resource;
                invalidate();
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                image = errorDrawable;
                invalidate();
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                // Clearing only drops the reference and does not redraw.
                image = null;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DrawingStep content = getContentStep();
        DrawingStep current = getCurrentDrawingStep();
        // A content step means the list is not empty, so current is never null below.
        if (content == null || content.getDrawingLayer().getFrame() == null) {
            return;
        }
        RectF origin = content.getDrawingLayer().getFrame();
        // The last step's frame gives the position, and the content frame is the origin. Example:
        // centres (100,100) and (150,80) move the layer by (50,-20).
        RectF frame = current.getDrawingLayer().getFrame() != null ? current.getDrawingLayer().getFrame() : origin;
        // A scale of 0 or below counts as 1.
        float scale = current.getDrawingLayer().getScale() > 0 ? current.getDrawingLayer().getScale() : 1f;
        canvas.save();
        canvas.translate(frame.centerX() - origin.centerX(), frame.centerY() - origin.centerY());
        // The content is scaled about its own centre, then the translation moves it to the current
        // frame.
        canvas.scale(scale, scale, origin.centerX(), origin.centerY());
        if (content.getBrush() instanceof ImageBrush) {
            if (image != null) {
                // The image is stretched to fill the content frame.
                image.setBounds(Math.round(origin.left), Math.round(origin.top), Math.round(origin.right), Math.round(origin.bottom));
                image.draw(canvas);
            }
        } else if (content.getBrush() != null) {
            canvas.drawPath(content.getDrawingPath().toPath(), DrawingLayerBaseView.paintOf(content.getBrush()));
        }
        canvas.restore();
    }
}
