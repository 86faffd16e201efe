/*
 * Holds one transfer's id, peer connection, state callbacks and cancel flag, plus the
 * package-visible fields dstDir, dstName, cache and task. The id is given to the state at
 * construction so callbacks can read it, and FileReceiver uses it to name its temp file.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.DataFlow;

/**
 * 文件传输会话
 */
final class FileSession {
    private final long session;
    final AbsFileOperationState state;

    @Override
    public String toString() {
        return String.valueOf(this.session);
    }

    private final DataFlow peer;
    private boolean cancelled;

    String dstDir;
    String dstName;
    String cache;
    AbsFileOperation task;

    FileSession(long session, DataFlow peer, AbsFileOperationState state) {
        this.session = session;
        this.peer = peer;
        this.state = state;
        if (state != null)
            state.setSession(session);
    }

    long getSession() {
        return this.session;
    }

    DataFlow getPeer() {
        return this.peer;
    }

    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only sets the flag and notifies the state; it does not call stop on task.
     */
    void cancel() {
        this.cancelled = true;
        if (this.state != null) {
            this.state.onCancelled();
        }
    }

    static FileSession create(DataFlow peer, AbsFileOperationState state) {
        return new FileSession(System.nanoTime(), peer, state);
    }
}
