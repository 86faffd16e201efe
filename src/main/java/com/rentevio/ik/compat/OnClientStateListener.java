package com.rentevio.ik.compat;

/**
 * 客户端设备状态监听器
 */
public interface OnClientStateListener {
    /**
     * 设备上线
     *
     * @param con 设备连接
     */
    void onClientConnected(IConnection con);

    /**
     * 设备离线
     *
     * @param con 设备连接
     */
    void onClientDisconnected(IConnection con);
}
