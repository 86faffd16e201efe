/*
 * Callbacks for the screen dimming and returning to normal brightness; both do nothing by default.
 */
package com.rentevio.ik.compat;

public interface OnScreenStateListener {
    /**
     * 屏幕变暗
     */
    default void onDarkScreen(ITools ctrl) {

    }

    /**
     * 屏幕恢复正常亮度
     */
    default void onLightScreen(ITools ctrl) {

    }
}
