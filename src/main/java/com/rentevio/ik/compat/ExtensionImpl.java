/*
 * Handles data-path, resource-package and custom-app messages by caching their contents on the
 * main thread and notifying the registered listeners. Going offline restores the default paths and
 * clears both caches. Ebook-open and show-app requests are sent through the inherited sendMsg.
 */
package com.rentevio.ik.compat;

import android.content.Context;

import com.rentevio.ik.msg.MsgCustomApps;
import com.rentevio.ik.msg.MsgDataPath;
import com.rentevio.ik.msg.MsgOpenEbook;
import com.rentevio.ik.msg.MsgResourcePackage;
import com.rentevio.ik.msg.MsgShowCustomApp;
import com.rentevio.net.msg.Msg;

@SuppressWarnings("unused")
public class ExtensionImpl extends EventHandler implements IExtension {
    /**
     * These defaults are used before any MsgDataPath arrives and again after going offline.
     */
    private static final String DefaultRecordPath = "/Record";
    private static final String DefaultSnapshotPath = "/Snapshot";

    private String snapshotPath = DefaultSnapshotPath, recordPath = DefaultRecordPath;
    private String[] resFiles;
    private MsgCustomApps.AppInfo[] customApps;
    private OnResourceChangedListener resourceChangedListener;
    private OnCustomAppStateChangedListener customAppStateChangedListener;

    @Override
    public boolean onHandleMessage(Context context, IConnection connection, Msg msg) {
        if (msg instanceof MsgDataPath) {
            final MsgDataPath pathMsg = (MsgDataPath) msg;
            runOnUiThread(() -> {
                if (pathMsg.snapshot != null) {
                    // Paths are normalised to forward slashes with a leading slash. For example,
                    // "Data\Snap" becomes "/Data/Snap". A null field keeps the current path.
                    this.snapshotPath = pathMsg.snapshot.replace("\\", "/");
                    if (!snapshotPath.startsWith("/")) this.snapshotPath = "/" + snapshotPath;
                }
                if (pathMsg.record != null) {
                    this.recordPath = pathMsg.record.replace("\\", "/");
                    if (!recordPath.startsWith("/")) this.recordPath = "/" + this.recordPath;
                }
            });
            // Returning true marks the message as handled, and unknown types return false so other
            // handlers can take them.
            return true;
        } else if (msg instanceof MsgResourcePackage) {
            final MsgResourcePackage resMsg = (MsgResourcePackage) msg;
            runOnUiThread(() -> notifyResourceChanged(resMsg.files));
            return true;
        } else if (msg instanceof MsgCustomApps) {
            final MsgCustomApps appMsg = (MsgCustomApps) msg;
            runOnUiThread(() -> notifyCustomApps(appMsg.apps));
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context, IConnection connection) {
        // The reset runs directly on the calling thread, and listeners are told with null, meaning
        // no resources and custom apps disabled.
        super.offline(context, connection);
        snapshotPath = DefaultSnapshotPath;
        recordPath = DefaultRecordPath;
        notifyResourceChanged(null);
        notifyCustomApps(null);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void openEbook() {
        sendMsg(new MsgOpenEbook());
    }

    @Override
    public void openEbook(String file) {
        sendMsg(new MsgOpenEbook(file));
    }

    @Override
    public String getRecordPath() {
        return recordPath;
    }

    @Override
    public String getSnapshotPath() {
        return snapshotPath;
    }

    @Override
    public String[] getResourceList() {
        return resFiles;
    }

    private void notifyResourceChanged(String[] files) {
        // The stored list has its placeholders resolved, while the listener receives the array
        // exactly as it was passed in.
        this.resFiles = getRealUrls(files);
        if (resourceChangedListener != null) resourceChangedListener.onResourceChanged(files);
    }

    @Override
    public void setOnResourceChangedListener(OnResourceChangedListener listener) {
        this.resourceChangedListener = listener;
    }

    ///////////////////////////////////////////////////////////////////////////

    private void notifyCustomApps(MsgCustomApps.AppInfo[] customApps) {
        this.customApps = customApps;
        // The listener receives only the enabled state, not the app list.
        if (customAppStateChangedListener != null)
            customAppStateChangedListener.onCustomAppStateChanged(isCustomAppEnabled());
    }

    @Override
    public boolean isCustomAppEnabled() {
        // Any non-null array counts as enabled, including an empty one.
        return this.customApps != null;
    }

    @Override
    public MsgCustomApps.AppInfo[] getCustomApps() {
        return this.customApps;
    }

    @Override
    public void setOnCustomAppStateChangedListener(OnCustomAppStateChangedListener listener) {
        this.customAppStateChangedListener = listener;
    }

    @Override
    public void showApp(MsgCustomApps.AppInfo app) {
        // Only the path and name are copied from the app. The sendMsg result is ignored, so the
        // request is dropped silently when the client is offline.
        MsgShowCustomApp msg = new MsgShowCustomApp();
        msg.path = app.path;
        msg.name = app.name;
        sendMsg(msg);
    }
}
