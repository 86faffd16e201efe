package com.rentevio.smartclass.controller.fm;

import android.net.Uri;
import android.util.Log;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FtpBrowserFragment extends AbsBrowserFragment {

    /**
     * Created with the fragment instance and reused; connect and disconnect only change its
     * connection state.
     */
    private FTPClient ftpClient = FtpTask.createFtpClient();
    private String baseUrl;
    private String host;
    private String userName;
    private String password;
    private int port;
    private Uri thumbUri;

    @Override
    protected boolean enableFavorites() {
        return FileViewer.FtpBrowserFavoritesEnabled;
    }

    /**
     * A null or unparsable value clears the thumbnail server, so no thumbnails are attached.
     */
    public void setThumbServer(String uri) {
        try {
            this.thumbUri = uri != null ? Uri.parse(uri) : null;
        } catch (Exception ignored) {
            this.thumbUri = null;
        }
    }

    /**
     * Any null value or a non-positive port resets every setting; otherwise the connection is
     * dropped only when a value differs from the current one, and a reload runs only while the
     * fragment is resumed and added.
     */
    public void configure(String host, int port, String userName, String password) {
        if (host == null || port <= 0 || userName == null || password == null) {
            disconnect();
            this.host = null;
            this.port = 0;
            this.userName = null;
            this.password = null;
            this.baseUrl = null;
        } else {
            if (!host.equals(this.host) || port != this.port || !userName.equals(this.userName) || !password.equals(this.password)) {
                disconnect();
                this.host = host;
                this.port = port;
                this.userName = userName;
                this.password = password;
                this.baseUrl = String.format("ftp://%s:%s@%s:%d", Uri.encode(userName), Uri.encode(password), host, port);
                if (isResumed() && isAdded()) {
                    reload();
                }
            }
        }
    }

    /**
     * If the client is already connected it returns true without logging in again; any failure to
     * connect or log in returns false.
     */
    private boolean connect() {
        if (ftpClient.isConnected()) {
            return true;
        }
        try {
            Log.d("ftp", "connect");
            ftpClient.connect(host, port);
            ftpClient.login(userName, password);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tries disconnect(true) first and falls back to disconnect(false) if that throws, discarding
     * any error from either call.
     */
    private void disconnect() {
        if (ftpClient.isConnected()) {
            Log.d("ftp", "disconnect");
            try {
                ftpClient.disconnect(true);
            } catch (Exception ignored) {
                try {
                    ftpClient.disconnect(false);
                } catch (Exception ignored1) {
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disconnect();
    }

    @Override
    protected List<FileInfo> getFiles(String directory) {
        List<FileInfo> data = null;
        // Two attempts: a listing error disconnects the client, so the second attempt reconnects
        // from scratch, while a failed connect stops at once and leaves data null.
        for (int tryCount = 2; tryCount > 0; --tryCount) {
            if (connect()) {
                try {
                    ftpClient.changeDirectory(directory);
                    FTPFile[] files = ftpClient.list();
                    data = new ArrayList<>(files.length);
                    // Ensures a separator before the entry name, so "/docs" plus "a.txt" becomes
                    // "/docs/a.txt".
                    if (!directory.endsWith("/")) {
                        directory += "/";
                    }
                    // Read once, so every entry in this listing uses the same thumbnail server
                    // even if setThumbServer runs meanwhile.
                    Uri thumbUri = this.thumbUri;
                    for (FTPFile file : files) {
                        if (!file.getName().startsWith(".")) {
                            FileInfo fileInfo = new FileInfo(Uri.parse(baseUrl + directory + file.getName()), file.getType() == FTPFile.TYPE_DIRECTORY);
                            fileInfo.size = file.getSize();
                            if (!fileInfo.isDirectory() && file.getModifiedDate() != null) {
                                fileInfo.dateModified = file.getModifiedDate().getTime();
                            }
                            if (!fileInfo.isDirectory() && thumbUri != null) {
                                // The thumbnail URI is the thumbnail server URI with the entry's
                                // ftp path appended, for example its base followed by
                                // "/docs/a.jpg".
                                fileInfo.setThumbnail(Uri.withAppendedPath(thumbUri, fileInfo.getUri().getPath()));
                            }
                            data.add(fileInfo);
                        }
                    }
                    Collections.sort(data, new FileInfo.FileComparator());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    disconnect();
                }
            } else {
                break;
            }
        }
        if (data != null) {
            Collections.sort(data, new FileInfo.FileComparator());
        }
        // Null when no attempt succeeded, so callers must handle a null list.
        return data;
    }
}
