/*
 * Two-method sink for debug and error messages, installed through Logger.setGlobalLogger.
 */
package com.rentevio.common.utils;

public interface ILogger {
    void d(String msg);

    void e(String msg);
}
