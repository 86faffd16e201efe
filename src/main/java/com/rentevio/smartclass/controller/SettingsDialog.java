/*
 * Shows a settings dialog built from its layout with a fixed title. Static readers expose three
 * boolean options kept in the app's default shared preferences; this class only reads them.
 */
package com.rentevio.smartclass.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * 设置窗
 */
class SettingsDialog extends AlertDialog {
    private final static String KEY_MOUSE_MODE = "mouse_mode";// 是否鼠标模式
    private final static String KEY_KEEP_DISPLAY_RATIO = "keep_display_ratio";// 是否保持显示比例
    private final static String KEY_QUICK_PAGE_UP_DOWN = "quick_page_up_down";// 是否启用快速翻页

    static boolean isMouseMode(Context context) {
        // Uses the application context, so callers may pass any context. Returns false when the
        // key was never stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean(KEY_MOUSE_MODE, false);
    }

    static boolean keepDisplayRatio(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean(KEY_KEEP_DISPLAY_RATIO, false);
    }

    static boolean isQuickPageUpDownMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Unlike the other two options, quick paging defaults to true when unset.
        return prefs.getBoolean(KEY_QUICK_PAGE_UP_DOWN, true);
    }

    SettingsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set after super.onCreate and before findViewById; otherwise the
        // title view is not found.
        setContentView(R.layout.controller__dialog_settings);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.controller__settings);
    }
}
