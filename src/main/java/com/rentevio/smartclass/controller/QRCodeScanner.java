/*
 * Opens the barcode library's capture screen locked to landscape, setting the orientation before
 * super.onCreate so the screen is built in that orientation.
 */
package com.rentevio.smartclass.controller;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 二维码扫描器，固定横屏显示
 */
public class QRCodeScanner extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 固定为横屏，可随传感器在两个横屏方向间切换
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
