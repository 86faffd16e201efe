package com.rentevio.net;

/**
 * 描述：客户端链接成功，失败与断开回调
 */
interface OnSocketStatuListener {
    /**
     * 描述：Client端链接服务器成功回调
     *
     * @param serverIp 服务器地址
     */
    void onClientConnected(String serverIp);

    /**
     * 描述：Client端链接服务器成功后，断开回调
     *
     * @param serverIp 服务器地址
     * @param reason   断开原因
     */
    void onClientDisconnected(String serverIp, int reason);

    /**
     * 描述：Client端链接服务器失败回调
     *
     * @param serverIp  服务器地址
     * @param throwable Throwable
     */
    void onClientConnectFail(String serverIp, Throwable throwable);

    /**
     * 描述：Client错误回调
     *
     * @param throwable Throwable
     */
    void onClientError(Throwable throwable);
}
