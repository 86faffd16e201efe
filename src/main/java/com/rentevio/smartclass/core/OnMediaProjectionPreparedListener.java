package com.rentevio.smartclass.core;

import android.media.projection.MediaProjection;

/**
 * {@link MediaProjection}准备回调
 */
public interface OnMediaProjectionPreparedListener {

    /**
     * MediaProjection对象准备好了
     *
     * @param rc              远程控制对象
     * @param mediaProjection MediaProjection
     */
    void onMediaProjectionPrepared(IRemoteControl rc, MediaProjection mediaProjection);

    /**
     * MediaProjection取消了授权
     *
     * @param rc 远程控制对象
     */
    default void onMediaProjectionCancelled(IRemoteControl rc) {
        // ignore
    }

}
