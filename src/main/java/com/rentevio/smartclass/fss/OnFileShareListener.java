/*
 * Callback that receives the root FileInfo of a shared file list.
 */
package com.rentevio.smartclass.fss;

public interface OnFileShareListener {
    void onSharedFilesList(FileInfo rootDir);
}
