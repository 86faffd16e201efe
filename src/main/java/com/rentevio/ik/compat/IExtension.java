/*
 * Extra connection features: e-books, the resource list and its listener, record and snapshot
 * paths, and listing, showing and watching custom apps.
 */
package com.rentevio.ik.compat;

import com.rentevio.ik.msg.MsgCustomApps;

public interface IExtension {
    void openEbook();
    void openEbook(String folder);
    String[] getResourceList();
    String getRecordPath();
    String getSnapshotPath();
    void setOnResourceChangedListener(OnResourceChangedListener listener);
    MsgCustomApps.AppInfo[] getCustomApps();
    void setOnCustomAppStateChangedListener(OnCustomAppStateChangedListener listener);
    boolean isCustomAppEnabled();
    void showApp(MsgCustomApps.AppInfo app);
}
