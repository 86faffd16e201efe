/*
 * Stand-in for Luban's listener (Luban is not served by a registry), written from ImageCompressor.
 */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
