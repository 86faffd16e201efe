/*
 * Stand-in for ftp4j's FTPClient (ftp4j is not served by a registry), with only the members the
 * app calls, handing the work on to Apache Commons Net: passive mode, binary transfers, UTF-8.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private volatile boolean abort;

    public FTPClient() {
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(10000);
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public String[] connect(String host, int port) throws IOException {
        ftp.connect(host, port);
        check(ftp.getReplyCode() < 400);
        ftp.enterLocalPassiveMode();
        return ftp.getReplyStrings();
    }

    public void login(String user, String password) throws IOException {
        check(ftp.login(user, password));
        check(ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE));
    }

    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    public void changeDirectory(String path) throws IOException {
        check(ftp.changeWorkingDirectory(path));
    }

    public String currentDirectory() throws IOException {
        return ftp.printWorkingDirectory();
    }

    public FTPFile[] list() throws IOException {
        org.apache.commons.net.ftp.FTPFile[] files = ftp.listFiles();
        check(files != null);
        FTPFile[] result = new FTPFile[files.length];
        for (int i = 0; i < files.length; i++) {
            org.apache.commons.net.ftp.FTPFile f = files[i];
            int type = f.isDirectory() ? FTPFile.TYPE_DIRECTORY : f.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE;
            result[i] = new FTPFile(f.getName(), type, f.getSize(), f.getTimestamp() != null ? f.getTimestamp().getTime() : null);
        }
        return result;
    }

    public long fileSize(String path) throws IOException {
        String size = ftp.getSize(path);
        check(size != null);
        return Long.parseLong(size.trim());
    }

    public void createDirectory(String path) throws IOException {
        check(ftp.makeDirectory(path));
    }

    public void deleteFile(String path) throws IOException {
        check(ftp.deleteFile(path));
    }

    public void deleteDirectory(String path) throws IOException {
        check(ftp.removeDirectory(path));
    }

    public void download(String remoteFileName, File localFile, FTPDataTransferListener listener) throws IOException {
        try (OutputStream out = new FileOutputStream(localFile)) {
            InputStream in = ftp.retrieveFileStream(remoteFileName);
            check(in != null);
            copy(in, out, listener);
            check(ftp.completePendingCommand());
        }
        if (listener != null) {
            listener.completed();
        }
    }

    /**
     * Uploads into the current directory under the file's own name.
     */
    public void upload(File file, FTPDataTransferListener listener) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            OutputStream out = ftp.storeFileStream(file.getName());
            check(out != null);
            copy(in, out, listener);
            check(ftp.completePendingCommand());
        }
        if (listener != null) {
            listener.completed();
        }
    }

    /**
     * Stops the transfer in progress: it ends with aborted() and an IOException.
     */
    public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException {
        // The argument is ignored: the copy loop always sends ABOR at its next read after this
        // flag is set, while ftp4j sends it only when asked.
        abort = true;
    }

    private void copy(InputStream in, OutputStream out, FTPDataTransferListener listener) throws IOException {
        abort = false;
        if (listener != null) {
            listener.started();
        }
        byte[] buffer = new byte[16384];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (abort) {
                    // the data connection closed first ends the server's transfer, so it answers ABOR
                    in.close();
                    out.close();
                    ftp.abort();
                    if (listener != null) {
                        listener.aborted();
                    }
                    throw new IOException("transfer aborted");
                }
                out.write(buffer, 0, read);
                if (listener != null) {
                    listener.transferred(read);
                }
            }
        } catch (IOException e) {
            if (!abort && listener != null) {
                listener.failed();
            }
            throw e;
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Each server refusal becomes a plain IOException with the reply text, where ftp4j throws
     * FTPException carrying the code.
     */
    private void check(boolean ok) throws IOException {
        if (!ok) {
            throw new IOException(ftp.getReplyString());
        }
    }
}
