package com.rentevio.smartclass.core;

import java.io.File;

/**
 * 截图监听器
 */
public interface OnScreenshotListener {

    /**
     * 截图开始
     */
    void onScreenshotStart();

    /**
     * 截图结果
     *
     * @param file 图片文件
     */
    void onScreenshotResult(File file);

}
