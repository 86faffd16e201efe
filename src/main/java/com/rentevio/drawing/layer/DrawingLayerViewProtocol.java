package com.rentevio.drawing.layer;

import com.rentevio.drawing.model.DrawingStep;

import java.util.List;

/**
 * A view that shows the steps of one layer.
 */
public interface DrawingLayerViewProtocol {
    /**
     * The hierarchy of the layer whose steps this view shows. 0 is the base layer, as in
     * DrawingLayer.
     */
    int getLayerHierarchy();

    boolean canHandle();

    void setCanHandle(boolean canHandle);

    boolean isHandling();

    void setHandling(boolean handling);

    /**
     * The newest step shown, or null.
     */
    DrawingStep getCurrentDrawingStep();

    /**
     * Shows a new step, or the new state of the step in progress.
     */
    void appendWithDrawingStep(DrawingStep step);

    /**
     * Shows exactly these steps.
     */
    void refreshWithDrawnSteps(List<DrawingStep> steps);

    /**
     * Removes every shown step, so afterwards this view shows nothing.
     */
    void clearDrawing();
}
