package com.rentevio.drawing;

public interface OnUndoRedoStateListener {
    /**
     * Reports whether undo and redo are currently possible for drawingView.
     */
    void onUndoRedoStateChange(DrawingView drawingView, boolean canUndo, boolean canRedo);
}
