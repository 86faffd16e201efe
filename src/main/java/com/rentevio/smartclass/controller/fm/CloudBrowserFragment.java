/*
 * Shows the resource list from the current connection's extension as a flat grid of non-directory
 * entries instead of a filesystem listing. It registers a change listener in onResume that reloads
 * on each change, removes it in onPause, and also reloads on every resume. Selected items have the
 * connection's HTTP server prefix swapped for its FTP server prefix.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IExtension;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.controller.R;

import java.util.ArrayList;
import java.util.List;

public class CloudBrowserFragment extends AbsBrowserFragment {
    private final List<FileInfo> currentFiles = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        final IConnection conn = YK.getConnection();
        if (conn != null) {
            final IExtension extension = conn.getExtension();
            if (extension != null) {
                // Registered only while resumed, so change callbacks cannot reach a paused
                // fragment.
                extension.setOnResourceChangedListener(uris -> {
                    Log.d("更新备课资源", uris != null ? String.valueOf(uris.length) : "null");
                    reload();
                });
            }
        }
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        final IConnection conn = YK.getConnection();
        if (conn != null) {
            final IExtension extension = conn.getExtension();
            if (extension != null) {
                extension.setOnResourceChangedListener(null);
            }
        }
    }

    @Override
    protected List<FileInfo> getFiles(String path) {
        // The path is ignored and the same list object is cleared and refilled on each call, so
        // every returned list is that shared instance.
        currentFiles.clear();
        final String[] resourceList = getResourceList();
        if (resourceList != null) {
            for (String uri : resourceList) {
                // Every resource becomes a non-directory entry; size and count are left unset.
                FileInfo file = new FileInfo(Uri.parse(uri), false);
                currentFiles.add(file);
            }
        }
        return currentFiles;
    }

    @Override
    protected int getNumColumns() {
        final Resources resources = getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Columns equal the screen width minus the menu width, divided by a 144 dp card. At
        // density 2, a 1920 px width and a 400 px menu give (1920 − 400) / 288 = 5; a result of 0
        // makes init use list mode.
        final int cardWidth = Math.round(displayMetrics.density * 144);
        final int menuWidth = resources.getDimensionPixelSize(R.dimen.controller__menu_min_width);
        return (displayMetrics.widthPixels - menuWidth) / cardWidth;
    }

    @Override
    public ArrayList<XFile> getSelectedItems() {
        final ArrayList<XFile> xFiles = super.getSelectedItems();
        if (xFiles.size() > 0) {
            final IConnection conn = YK.getConnection();
            // Rewriting happens only when connected and both server strings are known; otherwise
            // URIs are returned unchanged.
            if (conn != null && conn.isConnected()) {
                final String ftpServer = conn.getFtpServer();
                final String httpServer = conn.getHttpServer();
                if (ftpServer != null && httpServer != null) {
                    for (XFile file : xFiles) {
                        // Every occurrence of the HTTP server string in the URI text is replaced.
                        file.setUri(Uri.parse(file.getUri().toString().replace(httpServer, ftpServer)));
                    }
                }
            }
        }
        return xFiles;
    }

    static String[] getResourceList() {
        final IConnection conn = YK.getConnection();
        if (conn != null) {
            final IExtension extension = conn.getExtension();
            if (extension != null) {
                return extension.getResourceList();
            }
        }
        // Null when there is no connection or extension; getFiles then returns an empty list.
        return null;
    }
}
