/*
 * Forwards static d and e calls to one swappable ILogger; until setGlobalLogger is called, a no-op
 * default discards every message.
 */
package com.rentevio.common.utils;

public final class Logger {

    // 默认不输出任何日志
    private static ILogger logger = new ILogger() {
        /**
         * 调试信息
         */
        @Override
        public void d(String msg) {
        }

        /**
         * 错误信息
         */
        @Override
        public void e(String msg) {
        }
    };

    public static void setGlobalLogger(ILogger l) {
        // Applies to every later call; passing null makes d and e throw NullPointerException.
        logger = l;
    }

    /**
     * 调试信息
     */
    public static void d(String msg) {
        logger.d(msg);
    }

    /**
     * 错误信息
     */
    public static void e(String msg) {
        logger.e(msg);
    }
}
