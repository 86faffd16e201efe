package com.rentevio.ik.compat;

/**
 * PPT的缩略图列表变化回调
 */
public interface OnPPTThumbnailsChangedListener {
    /**
     * PPT的缩略图列表变化
     * @param urls 缩略图列表
     * @param idx  当前页
     */
    void onPPTThumbnailsChanged(String[] urls, int idx);
}
