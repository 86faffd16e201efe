/*
 * Callbacks for opening a local file or a URL of a given type, and for a change of current
 * directory; opening a file returns true once handled.
 */
package com.rentevio.smartclass.fss.ui;

import android.content.Context;

import com.rentevio.smartclass.fss.FileInfo;

import java.io.File;

public interface OnFileActionListener {
    /**
     * 打开一个文件事件
     *
     * @return 返回true表示事件已处理，不再进行后续处理。
     */
    boolean onOpenFile(Context context, File file);

    /**
     * 打开一个网址
     */
    boolean onOpenUrl(Context context, String url, FileInfo.Type suffix);

    /**
     * 当前目录改变时
     */
    void onCurrentDirectoryChanged(FileInfo path);
}
