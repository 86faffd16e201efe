package com.rentevio.ik.compat;

/**
 * 工具箱状态监听器
 */
public interface OnToolStateListener extends OnScreenStateListener {
    /**
     * 电子板刷被打开了
     */
    void onBrushOpened(ITools tools);

    /**
     * 电子板刷被关闭了
     */
    void onBrushClosed(ITools tools);


    /**
     * 电子白板被打开了
     */
    void onDrawingBoardOpened(ITools tools);

    /**
     * 电子白板被关闭了
     */
    void onDrawingBoardClosed(ITools tools);

    /**
     * 电子光栅被打开了
     */
    void onGlassOpened(ITools tools);

    /**
     * 电子光栅被关闭了
     */
    void onGlassClosed(ITools tools);

    /**
     * 电子聚光灯被打开了
     */
    void onSpotOpened(ITools tools);

    /**
     * 电子聚光灯被关闭了
     */
    void onSpotClosed(ITools tools);
}
