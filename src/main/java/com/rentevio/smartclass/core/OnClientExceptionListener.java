package com.rentevio.smartclass.core;

/**
 * 客户端异常监听
 */
public interface OnClientExceptionListener {
    /**
     * 客户端发生了异常
     *
     * @param e 异常对象
     */
    void onClientException(Throwable e);
}
