/*
 * Base for one file transfer operation: a subclass opens its stream in start(), moves one buffer
 * per nextStep call, and releases the stream in stop(). It holds its FileSession weakly. It keeps
 * an error code that starts as NONE_ERROR and that subclasses set when a step fails, so callers
 * can check hasError after a false result.
 */
package com.rentevio.smartclass.fss;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * 文件操作抽象类
 */
abstract class AbsFileOperation {
    /**
     * Weak, so getSession returns null once the session is no longer strongly held elsewhere; the
     * subclasses shown then skip their work and their callbacks.
     */
    private final WeakReference<FileSession> wSession;
    private Object tmpData;
    private int errorCode = ErrorCode.NONE_ERROR;

    AbsFileOperation(FileSession session) {
        this.wSession = new WeakReference<>(session);
    }

    /** 获取文件传输会话 */
    final FileSession getSession() {
        return this.wSession.get();
    }

    /** 是否有错误 */
    final boolean hasError() {
        return this.errorCode != ErrorCode.NONE_ERROR;
    }

    /** 获取错误码 */
    final int getError() {
        return this.errorCode;
    }

    /** 设置错误码 */
    final void setError(int errorCode) {
        this.errorCode = errorCode;
    }

    /** 设置临时数据 */
    final void setTempData(Object obj) {
        this.tmpData = obj;
    }

    /** 获取临时数据 */
    final Object getTmpData() {
        return this.tmpData;
    }

    /**
     * 下一步操作<br>
     * 返回true表示操作成功，返回false表示操作失败。
     *
     * @param buffer 用于读、写数据的缓冲区
     */
    boolean nextStep(ByteBuffer buffer) {
        // Subclasses that move data override this; calling it on an operation that does not
        // override it throws.
        throw new RuntimeException("不支持nextStep()操作");
    }

    /** 开始 */
    abstract void start();

    /** 停止 */
    abstract void stop();
}
