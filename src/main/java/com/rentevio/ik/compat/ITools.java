/*
 * Toggles on-screen tools: drawing board, brush, glass and spot. Also sets brush size and color,
 * clears the brush, switches between dark and light screen, and takes tool and screen listeners.
 */
package com.rentevio.ik.compat;

import android.net.Uri;

public interface ITools {
    enum Tool {
        DrawingBoard,
        Brush,
        Glass,
        Spot
    }

    boolean isDrawingBoardOpened();
    boolean isBrushOpened();
    boolean isGlassOpened();
    boolean isSpotOpened();
    void toggleDrawingBoard();
    void openImageWithDrawingBoard(Uri uri);

    void toggleBrush();
    int getBrushSize();
    void setBrushSize(int size);
    int getBrushColor();
    void setBrushColor(int color);
    void setBrushClear();

    void toggleGlass();

    void toggleSpot();
    void toggleSpotShape();

    /**
     * Accepts any number of Tool values to close in one call.
     */
    void closeTools(Tool... tools);

    boolean isDarkScreen();
    void showDarkScreen();
    void showLightScreen();

    void setScreenStateListener(OnScreenStateListener listener);
    void setStateListener(OnToolStateListener listener);
}
