/*
 * Single callback raised when a media stream is released.
 */
package com.rentevio.smartclass.media;

interface OnMediaDestoryListener {
    /**
     * 流释放时回调
     */
    void onMediaDestory();
}
