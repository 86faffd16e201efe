package com.rentevio.ik.compat;

/**
 * 教学资源变化监听器
 */
public interface OnResourceChangedListener {
    /**
     * 教学资源变化了
     *
     * @param names 教学资源文件名列表
     */
    void onResourceChanged(String[] names);
}
