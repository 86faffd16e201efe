/*
 * Sends local files and media to the remote side of a connection in two ways. An image or document
 * file URI is first announced with an MD5 check message (MsgFile action 4), and its path is
 * recorded. When an incoming MsgFile with action -1 names a recorded path, a RemoteFile thread
 * streams that file in chunks. A video or audio file URI instead opens a MediaFileSrv, which the
 * remote side reads from with MsgMediaPlayer read (1) and seek (4) requests carrying the session
 * id. Any non-file URI is sent as a MsgOpenURL.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.net.Uri;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.msg.MsgFile;
import com.rentevio.ik.msg.MsgForceStopAllMedia;
import com.rentevio.ik.msg.MsgMediaPlayer;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.net.msg.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class FilePushImpl extends EventHandler implements IFilePush {
    /**
     * A thread that streams one file over the connection. close sets canceled from the caller's
     * thread, and run sets expired on the way out, so openFileToRemote can both cancel a transfer
     * and remove finished ones.
     */
    private static class RemoteFile extends Thread {
        private static final String EMPTY_STRING = "";
        /**
         * getResType compares these against a lowercased suffix, so every entry must be lowercase.
         */
        private static final String[] SUPPORT_IMAGE_TYPE_ARRAY = {"jpg", "png", "bmp", "gif"};
        private static final String[] SUPPORT_AUDIO_TYPE_ARRAY = {"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};
        private static final String[] SUPPORT_VIDEO_TYPE_ARRAY = {"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};
        private static final String[] SUPPORT_DOCUMENT_TYPE_ARRAY = {"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

        private IConnectionExt connection;
        private File file;
        private long fileId;
        private volatile boolean canceled;
        /**
         * run sets this at each exit, including the early return when there is no connection.
         * close waits for it, so close returns only for a thread that was started.
         */
        private volatile boolean expired;
        private boolean anim;

        RemoteFile(IConnectionExt connection, File file, boolean withAnimation) {
            this.connection = connection;
            this.file = file;
            // java.io.File derives hashCode from its path, so two pushes of the same path get the
            // same id. openFileToRemote uses that to cancel the earlier transfer.
            this.fileId = file.hashCode();
            this.anim = withAnimation;
        }

        long getFileId() {
            return fileId;
        }

        boolean isExpired() {
            return expired;
        }

        void open() {
            start();
        }

        /**
         * Blocks the caller, polling every 5 ms until run has exited. The send loop checks
         * canceled only once per chunk, so the wait can last one chunk plus a 100 ms backoff. An
         * interrupt is printed and the wait goes on.
         */
        public void close() {
            canceled = true;
            while (!expired) {
                try {
                    //noinspection BusyWait
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            // With no live connection, nothing is sent, not even the end message.
            if (connection == null || !connection.isConnected()) {
                expired = true;
                return;
            }
            String name = file.getName();
            long size = file.length();
            long remain = size;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // The action 1 header gives the name and size before any data chunk.
                MsgFile msg = new MsgFile(fileId, 1);
                msg.fileName = name;
                msg.fileSize = size;
                connection.sendMsgAsync(msg);
                int maxLen = 0x4000;
                byte[] buf = new byte[maxLen];
                while (remain > 0 && !canceled) {
                    long len = fis.read(buf);
                    if (len > 0) {
                        remain -= len;
                        // A full 16384-byte read is sent as it is, and a short read is copied into
                        // an array of exact size. For example, a 40000-byte file goes out as
                        // 16384, 16384 and a 7232-byte copy.
                        byte[] data = buf;
                        if (len != maxLen) {
                            data = new byte[(int) len];
                            System.arraycopy(buf, 0, data, 0, data.length);
                        }
                        msg = new MsgFile(fileId, 2);
                        msg.setData(data);
                        connection.sendMsgAsync(msg);
                    }
                    // Backpressure: while more than 10 messages are queued, the thread waits 100
                    // ms before reading the next chunk.
                    if(connection.getMsgQueueSize() > 10) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
                // The action 3 end message is sent whether the transfer finished, was canceled or
                // failed.
                MsgFile msg = new MsgFile(fileId, 3);
                msg.fileName = name;
                msg.fileSize = size;
                connection.sendMsgAsync(msg);
                // Action 0 completes the push only when every byte was counted and the transfer
                // was not canceled. A transfer canceled halfway sends only the action 3 message.
                if (!canceled && remain == 0) {
                    msg = new MsgFile(fileId, 0);
                    msg.resType = getResType(file);
                    msg.anim = anim ? 1 : 0;
                    connection.sendMsgAsync(msg);
                }
            }
            expired = true;
        }

        /**
         * Returns the lowercased text after the last dot. For example, "a.tar.GZ" gives "gz". A
         * null name or one with no dot gives the empty string, which matches no list.
         */
        private static String getFileSuffix(String name) {
            if (name != null) {
                int pos = name.lastIndexOf('.');
                if (pos != -1) {
                    return name.substring(pos + 1).toLowerCase();
                }
            }
            return EMPTY_STRING;
        }

        private static boolean contains(String[] arr, String s) {
            for (String s1 : arr) {
                if (s1.equals(s))
                    return true;
            }
            return false;
        }

        /**
         * Returns 2 for audio or video, 1 for an image, and 0 for anything else, documents
         * included. For example, "clip.MP4" gives the suffix "mp4" and so 2.
         */
        private static int getResType(File file) {
            String suffix = getFileSuffix(file.getName());
            if (contains(SUPPORT_AUDIO_TYPE_ARRAY, suffix) || contains(SUPPORT_VIDEO_TYPE_ARRAY, suffix)) {
                return 2;
            }
            if (contains(SUPPORT_IMAGE_TYPE_ARRAY, suffix)) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * onHandleMessage maps whence 2 to END, 1 to CURRENT, and any other value to SET.
     */
    private enum SeekFlag {
        SET, CURRENT, END
    }

    /**
     * Serves one file for reads and seeks requested from the remote side. Its methods are
     * synchronized on the instance. The nanoTime session id set in open lets the outer class drop
     * requests aimed at a session that has since been replaced.
     */
    private class MediaFileSrv {
        private IConnectionExt connection;
        private RandomAccessFile source;
        private File file;
        private long sessionId;
        private byte[] buffer;

        MediaFileSrv(IConnectionExt connection, File f) {
            this.connection = connection;
            this.file = f;
        }

        long getSessionId() {
            return sessionId;
        }

        /**
         * Does nothing while already open. If the file cannot be opened, source stays null and
         * sessionId stays 0, so sendData and seekTo do nothing.
         */
        synchronized void open() {
            if (source == null) {
                try {
                    source = new RandomAccessFile(file, "r");
                    sessionId = System.nanoTime();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        synchronized void close() {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                source = null;
            }
        }

        /**
         * Reads up to the requested number of bytes from the current position and replies with
         * action 2. At end of file it sends action 2 with length -1, then action 3.
         */
        synchronized void sendData(int bytes) {
            if (source == null || connection == null) return;
            // The buffer only ever grows and is reused. A request for 8192 bytes followed by one
            // for 4096 keeps the 8192-byte array.
            if (buffer == null || buffer.length < bytes) {
                buffer = new byte[bytes];
            }
            try {
                MsgMediaPlayer response = new MsgMediaPlayer();
                response.action = 2;
                response.session = sessionId;
                int count = source.read(buffer, 0, bytes);
                if (count == -1) {
                    response.offset = 0;
                    response.length = -1;
                    connection.sendMsgAsync(response);

                    response = new MsgMediaPlayer();
                    response.action = 3;
                    response.session = sessionId;
                    connection.sendMsgAsync(response);
                } else {
                    response.setBuffer(buffer, 0, count);

                    response.offset = 0;
                    response.length = count;
                    connection.sendMsgAsync(response);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * END adds the offset to the file length, so a 1000-byte file seeked to END with -100
         * lands at 900. CURRENT adds the offset to the pointer, and SET is absolute. The action 5
         * reply carries the resulting pointer. RandomAccessFile.seek throws on a negative
         * position, and then no reply is sent.
         */
        synchronized void seekTo(long offset, SeekFlag flag) {
            if (source == null || connection == null) return;
            try {
                if (SeekFlag.END == flag) {
                    long off = source.length();
                    off += offset;
                    source.seek(off);
                } else if (SeekFlag.CURRENT == flag) {
                    offset = source.getFilePointer() + offset;
                    source.seek(offset);
                } else {
                    source.seek(offset);
                }
                MsgMediaPlayer response = new MsgMediaPlayer();
                response.action = 5;
                response.offset = source.getFilePointer();
                response.session = sessionId;
                connection.sendMsgAsync(response);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Transfers started by openFileToRemote. Expired ones are pruned each time a new push starts.
     * tempRemoteFiles is a scratch list that is empty between calls.
     */
    private List<RemoteFile> remoteFiles = new ArrayList<>();
    private List<RemoteFile> tempRemoteFiles = new ArrayList<>();
    /**
     * Absolute paths announced through checkAndOpen. Entries are only ever added here.
     */
    private final Set<String> offeredFilePaths = new HashSet<>();
    private MediaFileSrv mediaFileSrv;
    /**
     * The animation flag of the latest accepted offer. It applies to whichever offered file is
     * requested next.
     */
    private boolean withAnim;

    @Override
    public boolean onHandleMessage(Context context, IConnection connection, Msg msg) {
        if (msg instanceof MsgFile) {
            MsgFile msgFile = (MsgFile) msg;
            // A request is honoured only for a previously offered path that still exists as a
            // regular file. Every MsgFile is reported as handled, even one that is ignored.
            if (msgFile.action == -1 && msgFile.filePath != null) {
                File file = new File(msgFile.filePath);
                if (isOfferedFile(file) && file.exists() && file.isFile()) {
                    openFileToRemote(file, withAnim);
                }
            }
            return true;
        } else if (msg instanceof MsgMediaPlayer) {
            final MsgMediaPlayer mmp = (MsgMediaPlayer) msg;
            // Media requests run on the UI thread. Action 1 sends data, action 4 seeks, and other
            // actions are ignored.
            runOnUiThread(() -> {
                switch (mmp.action) {
                    case 1: {
                        sendMediaData(mmp.session, mmp.bytes);
                    }
                    break;

                    case 4: {
                        if (2 == mmp.whence) {
                            seekMediaFile(mmp.session, mmp.offset, SeekFlag.END);
                        } else if (1 == mmp.whence) {
                            seekMediaFile(mmp.session, mmp.offset, SeekFlag.CURRENT);
                        } else {
                            seekMediaFile(mmp.session, mmp.offset, SeekFlag.SET);
                        }
                    }
                    break;
                }
            });
            return true;
        } else if (msg instanceof MsgForceStopAllMedia) {
            // The media session is closed, but the method still returns false for this message.
            runOnUiThread(this::closeMediaFile);
        }
        return false;
    }

    @Override
    public void offline(Context context, IConnection connection) {
        // Any open media session is closed after the base offline handling.
        super.offline(context, connection);
        closeMediaFile();
    }

    @Override
    protected void onTeardown() {
        closeMediaFile();
        super.onTeardown();
    }

    /**
     * Closes any earlier server first, so at most one media session exists. The action 0 message
     * gives the session id that later requests must carry. If the file could not be opened, that
     * id is 0.
     */
    private void openMediaFile(File file) {
        closeMediaFile();
        mediaFileSrv = new MediaFileSrv(getConnection(), file);
        mediaFileSrv.open();
        MsgMediaPlayer start = new MsgMediaPlayer();
        start.action = 0;
        start.fileName = file.getName();
        start.fileSize = file.length();
        start.session = mediaFileSrv.getSessionId();
        sendMsg(start);
    }

    private void seekMediaFile(long session, long offset, SeekFlag flag) {
        // A request whose session does not match the current server is dropped.
        if (mediaFileSrv != null && mediaFileSrv.getSessionId() == session) {
            mediaFileSrv.seekTo(offset, flag);
        }
    }

    private void sendMediaData(long session, int bytes) {
        if (mediaFileSrv != null && mediaFileSrv.getSessionId() == session) {
            mediaFileSrv.sendData(bytes);
        }
    }

    private void closeMediaFile() {
        if (mediaFileSrv != null) {
            mediaFileSrv.close();
            mediaFileSrv = null;
        }
    }

    private String uri2url(Uri uri) {
        return uri.toString();
    }

    @Override
    public void openVideo(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            openMediaFile(new File(uri.getPath()));
        } else {
            // Video and audio URLs both go out as type 2, images as type 1 and documents as type
            // 0.
            sendMsg(new MsgOpenURL(uri2url(uri), 2));
        }
    }

    @Override
    public void openAudio(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            openMediaFile(new File(uri.getPath()));
        } else {
            sendMsg(new MsgOpenURL(uri2url(uri), 2));
        }
    }

    @Override
    public void openImage(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            checkAndOpen(new File(uri.getPath()), false);
        } else {
            sendMsg(new MsgOpenURL(uri2url(uri), 1));
        }
    }

    @Override
    public void openImageWhitAnimation(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            checkAndOpen(new File(uri.getPath()), true);
        } else {
            MsgOpenURL msgOpenURL = new MsgOpenURL(uri2url(uri), 1);
            msgOpenURL.anim = 1;
            sendMsg(msgOpenURL);
        }
    }

    @Override
    public void openDocument(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            checkAndOpen(new File(uri.getPath()), false);
        } else {
            sendMsg(new MsgOpenURL(uri2url(uri), 0));
        }
    }

    /**
     * One pass collects expired transfers and any running transfer with the same fileId. The
     * running one is closed, which blocks until its thread ends, so the same file never streams
     * twice at once.
     */
    private synchronized void openFileToRemote(File file, boolean withAnimation) {
        if (!file.exists()) return;
        RemoteFile remoteFile = new RemoteFile(getConnection(), file, withAnimation);
        for (RemoteFile f : remoteFiles) {
            if (f.isExpired()) {
                tempRemoteFiles.add(f);
            } else if (f.getFileId() == remoteFile.getFileId()) {
                f.close();
                tempRemoteFiles.add(f);
            }
        }
        // Removal happens after the loop, because changing the list while iterating would throw
        // ConcurrentModificationException.
        if (tempRemoteFiles.size() > 0) {
            remoteFiles.removeAll(tempRemoteFiles);
            tempRemoteFiles.clear();
        }
        remoteFiles.add(remoteFile);
        remoteFile.open();
    }

    /**
     * If the MD5 is null, nothing is sent. The offer reuses file.hashCode() as its id, the same id
     * RemoteFile will use. The path and animation flag are recorded only when sendMsg returns
     * true.
     */
    private synchronized void checkAndOpen(File file, boolean withAnimation) {
        // check file md5
        String md5 = FileUtil.getFileMD5(file);
        if (md5 != null) {
            MsgFile check = new MsgFile(file.hashCode(), 4);
            check.filePath = file.getAbsolutePath();
            check.fileName = file.getName();
            check.fileSize = file.length();
            check.resType = RemoteFile.getResType(file);
            check.md5 = md5;
            check.anim = withAnimation ? 1 : 0;
            if (sendMsg(check)) {
                this.withAnim = withAnimation;
                offeredFilePaths.add(check.filePath);
            }
        }
    }

    /**
     * Compares absolute paths, so a relative path in a request is resolved before lookup.
     */
    private synchronized boolean isOfferedFile(File file) {
        return offeredFilePaths.contains(file.getAbsolutePath());
    }
}
