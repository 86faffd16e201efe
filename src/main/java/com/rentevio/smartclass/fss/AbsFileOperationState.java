/*
 * Callback base for transfer events; every hook does nothing except onSuccess and onFail, which
 * only log. FileSession binds its id through setSession when it is built, and subclasses read that
 * id with getSession.
 */
package com.rentevio.smartclass.fss;

import android.util.Log;

public abstract class AbsFileOperationState {
    private long session;

    final void setSession(long session) {
        this.session = session;
    }

    protected final long getSession() {
        return session;
    }

    public void onStart() {
    }

    public void onProgress(int progress) {
    }

    public void onSuccess(FileShareEventHander hander, String result) {
        Log.i(getClass().getSimpleName(), "onSuccess(), result=" + result);
    }

    public void onFail(FileShareEventHander hander, int errorCode) {
        Log.e(getClass().getSimpleName(), "onFail(), errorCode=" + errorCode);
    }

    public void onCancelled() {
    }

    public void onStop() {
    }
}
