/*
 * Tracks the state of a remote PPT from incoming MsgPPT messages and sends PPT commands back over
 * the connection. Open, page and close actions are applied on the UI thread: they update the
 * cached thumbnail urls and current page, then notify the state listener and the thumbnail
 * listener. Going offline and teardown are both reported as a close. showFullscreen and showPage
 * send actions 0 and 1, and openPPT hands a document to the connection's file push.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.net.Uri;

import com.rentevio.ik.msg.MsgPPT;
import com.rentevio.net.msg.Msg;

final class PPTControl extends EventHandler implements IPPTControl {
    private OnPPTStateListener pptStateListener;
    private OnPPTThumbnailsChangedListener pptThumbnailsChangedListener;
    private String[] pptThumbnails;
    private int pptCurrentPage;

    public PPTControl() {

    }

    @Override
    public boolean onHandleMessage(Context context, IConnection conn, Msg msg) {
        // Only MsgPPT is consumed here; any other message returns false to mark it as not handled.
        if (msg instanceof MsgPPT) {
            final MsgPPT ppt = (MsgPPT) msg;
            // The fields and listener callbacks change later, on the UI thread, so this method
            // returns true before the state is updated.
            runOnUiThread(() -> {
                // 2: 打开, 3: 关闭, 4: 翻页
                switch (ppt.action) {
                    case 2: {
                        notifyPPTOpened(ppt.urls);
                        break;
                    }
                    case 4: {
                        // Incoming slideIndex is zero-based and listeners get one-based pages, so
                        // slideIndex 0 becomes page 1.
                        notifyPPTChanged(ppt.slideIndex + 1);
                        break;
                    }
                    case 3: {
                        notifyPPTClosed();
                        break;
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context, IConnection conn) {
        super.offline(context, conn);
        // A lost connection is reported to listeners as a close, which clears the thumbnails and
        // resets the page to 0.
        notifyPPTClosed();
    }

    @Override
    protected void onTeardown() {
        // Listeners hear the close before the superclass teardown runs.
        notifyPPTClosed();
        super.onTeardown();
    }

    @Override
    public void setStateListener(OnPPTStateListener l) {
        pptStateListener = l;
    }

    @Override
    public void setThumbnailsChangedListener(OnPPTThumbnailsChangedListener l) {
        pptThumbnailsChangedListener = l;
    }

    @Override
    public boolean isOpened() {
        // The open state comes only from the thumbnails, so a PPT opened with no urls reads as
        // closed.
        return pptThumbnails != null;
    }

    @Override
    public String[] getThumbnails() {
        return pptThumbnails;
    }

    @Override
    public int getCurrentPage() {
        return pptCurrentPage;
    }

    @Override
    public void showFullscreen() {
        MsgPPT ppt = new MsgPPT();
        ppt.action = 0;
        sendMsg(ppt);
    }

    @Override
    public void showPage(int page) {
        MsgPPT ppt = new MsgPPT();
        ppt.action = 1;
        // This is the reverse of the incoming conversion: page 1 is sent as slideIndex 0. The
        // listener is told right away, but pptCurrentPage is not changed here.
        ppt.slideIndex = page - 1;
        sendMsg(ppt);
        if (pptStateListener != null) {
            pptStateListener.onPPTPageChanged(this, page);
        }
    }

    @Override
    public void openPPT(Uri uri) {
        IConnectionExt connExt = getConnection();
        if (connExt != null) {
            IFilePush filePush = connExt.getFilePush();
            if (filePush != null) {
                // If there is no connection or no file push, the call does nothing.
                filePush.openDocument(uri);
            }
        }
    }

    private void notifyPPTOpened(String[] tempUrls) {
        if (tempUrls != null && tempUrls.length > 0) {
            IConnectionExt connExt = getConnection();
            // Temporary urls are mapped to real ones through the connection; with no connection
            // the thumbnails become null.
            pptThumbnails = connExt != null ? connExt.getRealUrls(tempUrls) : null;
        } else {
            pptThumbnails = null;
        }
        if (pptStateListener != null) {
            pptStateListener.onPPTOpened(this);
        }
        if (pptThumbnailsChangedListener != null) {
            // The page is not reset on open, so this passes the previous value, which is 0 after a
            // close.
            pptThumbnailsChangedListener.onPPTThumbnailsChanged(pptThumbnails, pptCurrentPage);
        }
    }

    private void notifyPPTChanged(int page) {
        pptCurrentPage = page;
        if (pptStateListener != null) {
            pptStateListener.onPPTPageChanged(this, page);
        }
        if (pptThumbnailsChangedListener != null) {
            pptThumbnailsChangedListener.onPPTThumbnailsChanged(pptThumbnails, pptCurrentPage);
        }
    }

    private void notifyPPTClosed() {
        // The thumbnail listener gets (null, 0) before the state listener receives onPPTClosed.
        pptThumbnails = null;
        pptCurrentPage = 0;
        if (pptThumbnailsChangedListener != null) {
            pptThumbnailsChangedListener.onPPTThumbnailsChanged(null, 0);
        }
        if (pptStateListener != null) {
            pptStateListener.onPPTClosed(this);
        }
    }
}
