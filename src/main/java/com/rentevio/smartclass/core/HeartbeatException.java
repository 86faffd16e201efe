/*
 * An exception with only a message; Client uses it to report heartbeat timeouts.
 */
package com.rentevio.smartclass.core;

/**
 * 心跳包超时异常，通过{@link OnClientExceptionListener}回调
 */
public class HeartbeatException extends Exception {

    public HeartbeatException(String message) {
        super(message);
    }
}
