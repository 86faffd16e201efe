package com.rentevio.ik.compat;

/**
 * 输入模式状态监听
 */
interface OnInputModeChangedListener {
    /**
     * 输入模式发生变化
     */
    void onInputModeChanged(String device, int keyCode);
}
