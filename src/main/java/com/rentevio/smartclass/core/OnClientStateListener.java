package com.rentevio.smartclass.core;

/**
 * 客户端上线/下线监听器
 */
public interface OnClientStateListener {

    /**
     * 客户端上线了
     *
     * @param rc 新上线的客户端
     */
    void online(IRemoteControl rc);

    /**
     * 客户端离线了
     *
     * @param rc 离线的客户端
     */
    void offline(IRemoteControl rc);
}
