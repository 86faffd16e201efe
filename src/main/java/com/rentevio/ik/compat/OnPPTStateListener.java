package com.rentevio.ik.compat;

/**
 * PPT状态监听器
 */
public interface OnPPTStateListener {
    /**
     * PPT被打开了
     * @param ctrl PPT控制实例
     */
    void onPPTOpened(IPPTControl ctrl);

    /**
     * PPT翻页了
     * @param ctrl PPT控制实例
     * @param page 当前为第几页
     */
    void onPPTPageChanged(IPPTControl ctrl, int page);

    /**
     * PPT被关闭了
     * @param ctrl PPT控制实例
     */
    void onPPTClosed(IPPTControl ctrl);
}
