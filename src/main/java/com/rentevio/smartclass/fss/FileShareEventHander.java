/*
 * Handles the file-sharing messages exchanged with a remote peer, both answering incoming ones and
 * starting outgoing requests to list, remove, share, upload and download files. Each operation is
 * tracked by a FileSession held in a shared list and found by its session id; a session carries a
 * cache path, a destination directory and name, an optional transfer task and an optional state
 * callback. An upload runs verify, verify result, file-start, then alternating acks and data
 * chunks, then close. A download receives file-start, then data chunks, each answered with an ack,
 * then close. Received files are written under a Files directory in the working directory.
 */
package com.rentevio.smartclass.fss;

import android.content.Context;

import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.net.msg.Msg2;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class FileShareEventHander extends EventHandler {

    /**
     * Root for every received file: onFileStart joins incoming directories under it and rejects
     * any resolved path outside it, and onVerifyFile searches it for an identical copy.
     */
    private static final File FILES_DIR = new File(Config.getWorkingDirectory(), "Files");

    public static File getCacheDirectory() {
        return FILES_DIR;
    }

    private OnFileShareListener fileShareListener;

    /**
     * Every request method appends here, and so does onFileStart for an id it does not know.
     * Lookups scan the list linearly. Entries are never removed one by one, so finished sessions
     * stay until offline clears the whole list.
     */
    private final List<FileSession> sessions = new ArrayList<>();


    /**
     * Returns the first session whose id matches, or null; if two sessions share an id, the one
     * added earlier wins.
     */
    private FileSession findSession(long session) {
        for (FileSession s : sessions) {
            if (s.getSession() == session) {
                return s;
            }
        }
        return null;
    }

    static {
        // Associates each wire message name with its class through Msg2.register; this runs once,
        // when the class is loaded.
        Msg2.register("file-list", MsgList.class);
        Msg2.register("file-req-sync", MsgRequestSync.class);
        Msg2.register("file-req-append", MsgRequestAppend.class);
        Msg2.register("file-rsp-append", MsgResponseAppend.class);
        Msg2.register("file-req-remove", MsgRequestRemove.class);
        Msg2.register("file-rsp-remove", MsgResponseRemove.class);
        Msg2.register("file-req-open", MsgRequestOpen.class);
        Msg2.register("file-rsp-open", MsgResponseOpen.class);
        Msg2.register("file-req-get", MsgRequestGet.class);
        Msg2.register("file-rsp-get", MsgResponseGet.class);
        Msg2.register("file-verify", MsgVerifyFile.class);
        Msg2.register("file-verify-ack", MsgVerifyResult.class);
        Msg2.register("file-start", MsgFileStart.class);
        Msg2.register("file-data", MsgFileData.class);
        Msg2.register("file-close", MsgFileStop.class);
        Msg2.register("file-ack", MsgFileAck.class);
    }

    @Deprecated
    @SuppressWarnings("RedundantIfStatement")
    public static boolean needEasySchoolCompat(Msg2 msg) {
        // Gives true only for verify-result and file-ack messages, which are the two kinds this
        // handler sends back in reply to a peer's transfer; every other message gives false.
        if (msg instanceof MsgVerifyResult) return true;
        if (msg instanceof MsgFileAck) return true;
        return false;
    }

    /**
     * Each known message type is unpacked into final locals on the calling thread, and its handler
     * is posted through runOnUiThread. Returning true marks the message as handled; false lets an
     * unknown type pass on.
     */
    @Override
    public boolean onHandleMessage(final Context context, final IRemoteControl remote, Msg msg) {

        if (msg instanceof MsgList) {
            final MsgList _msg = (MsgList) msg;
            final FileInfo[] files = _msg.files.getChildren();
            final String httpServer = "http://" + remote.getServerIp() + ":19090";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyUpdateFiles(httpServer, files);
                }
            });
            return true;
        }

        if (msg instanceof MsgResponseAppend) {
            final MsgResponseAppend _msg = (MsgResponseAppend) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAppendResult(_msg.session, _msg.error, _msg.errorMessage);
                }
            });
            return true;
        }

        if (msg instanceof MsgResponseRemove) {
            final MsgResponseRemove _msg = (MsgResponseRemove) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyRemoveResult(_msg.session, _msg.error, _msg.errorMessage);
                }
            });
            return true;
        }

        if (msg instanceof MsgVerifyFile) {
            final MsgVerifyFile _msg = (MsgVerifyFile) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message's source is captured so that the reply is routed back to the
                    // peer that asked.
                    onVerifyFile(_msg.session, _msg.fileSize, _msg.fileName, _msg.quickMd5, _msg.getDataFlow().getSource());
                }
            });
            return true;
        }

        if (msg instanceof MsgResponseGet) {
            final MsgResponseGet _msg = (MsgResponseGet) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyGetFileResult(_msg.session, _msg.filePath, _msg.error, _msg.errorCode, _msg.errorMessage);
                }
            });
            return true;
        }

        if (msg instanceof MsgFileStart) {
            final MsgFileStart _msg = (MsgFileStart) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null dir becomes an empty string so that onFileStart can join paths
                    // without a null check; an empty dir puts the file directly in the Files root.
                    onFileStart(_msg.session, _msg.fileSize, _msg.fileName, _msg.dir != null ? _msg.dir : "", _msg.getDataFlow().getSource());
                }
            });
            return true;
        }

        if (msg instanceof MsgFileData) {
            final MsgFileData _msg = (MsgFileData) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFileData(_msg.session, _msg.data, _msg.getDataFlow().getSource());
                }
            });
            return true;
        }

        if (msg instanceof MsgFileStop) {
            final MsgFileStop _msg = (MsgFileStop) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFileStop(_msg.session);
                }
            });
            return true;
        }

        // The message is still claimed, so nothing else handles it, and no response is sent.
        if (msg instanceof MsgRequestGet) {
            // 客户端不支持这种方式
            Util.printError("客户端不支持的消息：file-req-get");
            return true;
        }

        if (msg instanceof MsgVerifyResult) {
            final MsgVerifyResult _msg = (MsgVerifyResult) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onVerifyResult(_msg.session, _msg.filePath, _msg.error, _msg.errorCode, _msg.errorMessage);
                }
            });
            return true;
        }

        if (msg instanceof MsgFileAck) {
            final MsgFileAck _msg = (MsgFileAck) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFileAck(_msg.session, _msg.filePath, _msg.error, _msg.errorCode, _msg.errorMessage);
                }
            });
            return true;
        }

        if (msg instanceof MsgRequestOpen) {
            final MsgRequestOpen _msg = (MsgRequestOpen) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // String.valueOf turns a null path into the text "null"; onOpenFile does not
                    // use the path in its reply.
                    onOpenFile(_msg.session, String.valueOf(_msg.filePath), _msg.getDataFlow().getSource());
                }
            });
            return true;
        }

        // Any other message type is left to other handlers.
        return false;
    }

    @Override
    public void offline(Context context, IRemoteControl remote) {
        // Every running task is stopped before the list is cleared, so no sender or receiver stays
        // open once its session is gone. State callbacks are not told.
        super.offline(context, remote);
        for (FileSession s : sessions) {
            if (s.task != null) {
                s.task.stop();
                s.task = null;
                Util.printInfo("强制删除任务，session="+ s.getSession());
            }
        }
        sessions.clear();
    }

    public void setOnFileShareListener(OnFileShareListener l) {
        this.fileShareListener = l;
    }

    public void listFilesAsync() {
        requestSyncFiles();
    }

    /**
     * The session exists only so that notifyRemoveResult can find the state callback by id. The
     * request carries the file's relative path and gets its own fresh data flow rather than the
     * session's peer.
     */
    public void removeFile(FileInfo file, AbsFileOperationState state) {
        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;

        FileSession s = FileSession.create(createDataFlow(), state);
        sessions.add(s);

        MsgRequestRemove msg = new MsgRequestRemove();
        msg.setDataFlow(createDataFlow());
        msg.session = s.getSession();
        msg.linkPath = file.getRelativePath();
        remote.sendMsgAsync(msg);
    }

    /**
     * Works only for a session whose cache and dstDir are both set. That is the case after a
     * verify result reported an existing copy on the peer, or after an upload ended with a path
     * returned by the receiver. In any other case the call does nothing.
     */
    public void share(long session) {
        FileSession s = findSession(session);
        if (s == null || s.cache == null || s.dstDir == null) return;

        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;

        MsgRequestAppend msg = new MsgRequestAppend();
        msg.setDataFlow(createDataFlow());
        msg.filePath = s.cache;
        msg.linkPath = s.dstDir;
        msg.session = session;
        remote.sendMsgAsync(msg);
    }

    /**
     * Replies are routed to the given source, and the file keeps its own name at the destination.
     */
    public void uploadFile(File file, String dstDir, AbsFileOperationState state, String source) {
        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;
        requestVerifyFile(remote, createDataFlow(source), file, dstDir, file.getName(), state);
    }

    public void uploadFile(File file, String dstDir, String fileName, AbsFileOperationState state) {
        // A null or empty name falls back to the local file's name.
        if (fileName == null || fileName.length() == 0) fileName = file.getName();
        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;
        requestVerifyFile(remote, createDataFlow(), file, dstDir, fileName, state);
    }

    /**
     * The name is taken after the last separator, trying the platform separator first and then a
     * backslash. For example, "/docs/a.pdf" gives "a.pdf" and "C:\x\b.txt" gives "b.txt"; a path
     * with neither keeps the name "". A null dstDir leaves the local path null.
     */
    public void getFile(String filePath, AbsFileOperationState state, String dstDir) {
        String fileName = "";
        if (filePath.contains(File.separator)) {
            int i = filePath.lastIndexOf(File.separator);
            if (i != -1) fileName = filePath.substring(i + 1);
        } else if (filePath.contains("\\")) {
            int i = filePath.lastIndexOf("\\");
            if (i != -1) fileName = filePath.substring(i + 1);
        }
        getFile(FileInfo.obtainFile(filePath, fileName,
                dstDir != null ? dstDir + File.separator + fileName : null),
                state);
    }

    /**
     * Directories are refused. The request is sent on the session's own peer flow, and dir is
     * explicitly null.
     */
    public void getFile(FileInfo file, AbsFileOperationState state) {
        if (file.isDirectory()) {
            Util.printError("不支持下载目录，请自行实现");
            return;
        }

        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;

        Util.printInfo("从服务器获取文件：" + file.getAbsolutePath());
        FileSession s = FileSession.create(createDataFlow(), state);
        sessions.add(s);

        MsgRequestGet msg = new MsgRequestGet();
        msg.setDataFlow(s.getPeer());
        msg.session = s.getSession();
        msg.filePath = file.getAbsolutePath();
        msg.dir = null;

        // The parent of the relative path is stored before sending, so onFileStart finds it and
        // uses it as the receive directory instead of the dir named in the message.
        // notifyGetFileResult later overwrites it with the path the peer returns.
        s.cache = Util.getParentPath(file.getRelativePath());
        remote.sendMsgAsync(msg);
    }

    /**
     * Only flags the session. The transfer notices the flag at its next data chunk or ack and
     * reports from there; an unknown id is ignored.
     */
    public void cancel(long session) {
        FileSession s = findSession(session);
        if (s != null) s.cancel();
    }

    /**
     * A null quick hash is taken to mean the file is missing. In that case no session is created
     * and the state callback is never called.
     */
    private void requestVerifyFile(IRemoteControl remote, DataFlow dataFlow, File file, String dstDir, String fileName, AbsFileOperationState state) {
        String quickMd5 = Util.getQuickMd5(file);
        if (quickMd5 == null) {
            Util.printError("文件不存在：" + file.getAbsolutePath());
            return;
        }

        // The source path goes in cache, together with dstDir and dstName, so that onVerifyResult
        // can start the sender if the peer has no copy.
        FileSession s = FileSession.create(dataFlow, state);
        s.dstDir = dstDir;
        s.dstName = fileName;
        s.cache = file.getAbsolutePath();
        sessions.add(s);

        MsgVerifyFile msg = new MsgVerifyFile();
        msg.setDataFlow(dataFlow);
        msg.session = s.getSession();
        // The peer is told the file's own name and size rather than dstName, so it can search for
        // an identical copy.
        msg.fileName = file.getName();
        msg.fileSize = file.length();
        msg.quickMd5 = quickMd5;
        remote.sendMsgAsync(msg);
    }

    private void requestSyncFiles() {
        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;
        MsgRequestSync msg = new MsgRequestSync();
        msg.setDataFlow(createDataFlow());
        remote.sendMsgAsync(msg);
    }

    /**
     * Wraps the received list in a synthetic ROOT directory and passes the wrapper and server base
     * to each top-level entry. The listener is called even when files is null.
     */
    private void notifyUpdateFiles(String httpServer, FileInfo[] files) {
        FileInfo wrapper = FileInfo.obtainDirectory(File.separator, "ROOT", files);
        if (files != null) {
            for (FileInfo f : files) {
                f.updateChildrenParent(wrapper, httpServer);
            }
        }

        if (fileShareListener != null) {
            fileShareListener.onSharedFilesList(wrapper);
        }
    }

    /**
     * Append results are only logged: no session is looked up and no callback runs.
     */
    private void notifyAppendResult(long session, boolean error, String errorMessage) {
        if (error) {
            Util.printError("添加文件失败，session=" + session + ", errorMessage=" + errorMessage);
        } else {
            Util.printInfo("添加文件成功，session=" + session);
        }
    }

    /**
     * On failure the state gets code 4, and on success it gets a null result. A session that
     * cannot be found is skipped silently.
     */
    private void notifyRemoveResult(long session, boolean error, String errorMessage) {
        if (error) {
            Util.printError("删除文件失败，session=" + session + ", errorMessage=" + errorMessage);
            FileSession s = findSession(session);
            if (s != null && s.state != null) {
                s.state.onFail(this, 4);
            }
        } else {
            Util.printInfo("删除文件成功，session=" + session);
            FileSession s = findSession(session);
            if (s != null && s.state != null) {
                s.state.onSuccess(this, null);
            }
        }
    }

    /**
     * Answers a peer's verify by searching FILES_DIR for a file matching the name, quick hash and
     * size. Here error=true with code 1 and the local path means a copy was found; error=false
     * means none was found, which lets the peer start sending.
     */
    private void onVerifyFile(long session, long fileSize, String fileName, String quickMd5, String source) {
        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;

        File local = Util.queryFileFrom(FILES_DIR, fileName, quickMd5, fileSize);

        MsgVerifyResult msg = new MsgVerifyResult();
        msg.setDataFlow(createDataFlow(source));
        msg.session = session;
        msg.fileSize = fileSize;
        msg.fileName = fileName;
        msg.quickMd5 = quickMd5;

        if (local != null) {
            msg.filePath = local.getAbsolutePath();
            msg.error = true;
            msg.errorCode = 1;
            Util.printInfo("查找到匹配文件：" + msg.filePath);
            remote.sendMsgAsync(msg);
        } else {
            msg.error = false;
            Util.printInfo("没有查找到文件：" + fileName);
            remote.sendMsgAsync(msg);
        }
    }

    /**
     * A response with no error but a null path is still treated as a failure and reported as
     * -1001. On success the returned path replaces cache before the state is told.
     */
    private void notifyGetFileResult(long session, String fileName, boolean error, int errorCode, String errorMessage) {
        FileSession s = findSession(session);
        if (s == null) {
            Util.printError("无效的会话：notifyGetFileResult(session=" + session + ")");
            return;
        }

        if (error) {
            Util.printError("获取文件出错：errorMessage=" + errorMessage);
            if (s.state != null) {
                s.state.onFail(this, errorCode);
            }
        } else if (fileName == null) {
            Util.printError("服务器内部错误，返回的filePath==null");
            if (s.state != null) {
                s.state.onFail(this, -1001);
            }
        } else {
            Util.printInfo("获取文件成功：file=" + fileName);
            s.cache = fileName;
            if (s.state != null) {
                s.state.onSuccess(this, fileName);
            }
        }
    }

    /**
     * A session that already has a task gets an error ack with code 5, and no new receiver is
     * started. An unknown id is accepted as a transfer started by the peer: a new session with no
     * state callback is created for it.
     */
    private void onFileStart(long session, long fileSize, String fileName, String dstDir, String source) {
        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;

        FileSession s = findSession(session);
        if (s != null && s.task != null) {
            String errorMessage = String.format("内部错误，文件任务已存在[session=%s]", String.valueOf(session));
            MsgFileAck ack = new MsgFileAck();
            ack.setDataFlow(createDataFlow(source));
            ack.session = session;
            ack.error = true;
            ack.errorCode = 5;
            ack.errorMessage = errorMessage;
            remote.sendMsgAsync(ack);
            Util.printError(errorMessage);
            return;
        }

        if (s != null) {
            // A cache path set by getFile overrides the directory sent by the peer.
            if (s.cache != null) {
                dstDir = s.cache;
                Util.printInfo("接收文件的目录：" + dstDir);
            }
        }

        // For example, with base /w/Files, dir "docs" or "/docs/" and name a.pdf, the path is
        // /w/Files/docs/a.pdf; an empty dir gives /w/Files/a.pdf.
        final String baseDir = FILES_DIR.getAbsolutePath();
        String filePath;
        if (dstDir.startsWith(File.separator)) {
            filePath = baseDir + dstDir;
        } else {
            filePath = baseDir + File.separator + dstDir;
        }
        if (filePath.endsWith(File.separator)) {
            filePath = filePath + fileName;
        } else {
            filePath = filePath + File.separator + fileName;
        }

        // Canonical paths resolve "..", so a dir of "../x" gives /w/x/a.pdf, which lies outside
        // the base and is rejected with code 3 before any receiver is created.
        if (!isInsideDirectory(FILES_DIR, new File(filePath))) {
            String errorMessage = String.format("文件路径无效[session=%s]", String.valueOf(session));
            MsgFileAck ack = new MsgFileAck();
            ack.setDataFlow(createDataFlow(source));
            ack.session = session;
            ack.error = true;
            ack.errorCode = 3;
            ack.errorMessage = errorMessage;
            remote.sendMsgAsync(ack);
            Util.printError(errorMessage);
            return;
        }

        if (s != null) {
            Util.printInfo("开始接收文件：session=" + s.getSession() + ", file=" + filePath);
            s.task = new FileReceiver(s, filePath, fileSize);
            s.task.start();
        } else {
            s = new FileSession(session, createDataFlow(source), null);
            sessions.add(s);
            Util.printInfo("开始接收文件：session=" + s.getSession() + ", file=" + filePath);
            s.task = new FileReceiver(s, filePath, fileSize);
            s.task.start();
        }

        MsgFileAck ack = new MsgFileAck();
        ack.setDataFlow(s.getPeer());
        ack.session = s.getSession();

        // If the receiver failed to start, its error code is sent back. Otherwise the ack returns
        // the full local path so the sender can report where the file went.
        if (s.task.hasError()) {
            ack.error = true;
            ack.errorCode = s.task.getError();
            ack.errorMessage = "文件打开失败";
        } else {
            ack.error = false;
            ack.errorCode = 0;
            ack.filePath = filePath;
        }

        remote.sendMsgAsync(ack);
    }

    /**
     * A trailing separator is added so that a sibling such as /w/Files2 does not pass as a prefix
     * of /w/Files. An IOException from canonicalisation counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every chunk gets exactly one ack, which the sending side waits for before it continues or
     * stops. An unknown or stopped session gets -1001, sent to the message's source, because there
     * is no peer flow to use.
     */
    private void onFileData(long session, byte[] data, String source) {
        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;

        FileSession s = findSession(session);
        if (s == null || s.task == null) {
            String msg;
            if (s == null) {
                msg = "无效的会话：session=" + session;
            } else {
                msg = "任务已停止：session=" + session;
            }
            Util.printError(msg);

            MsgFileAck ack = new MsgFileAck();
            ack.setDataFlow(createDataFlow(source));
            ack.session = session;
            ack.error = true;
            ack.errorCode = -1001;
            ack.errorMessage = msg;
            remote.sendMsgAsync(ack);

            return;
        }

        MsgFileAck ack = new MsgFileAck();
        ack.setDataFlow(s.getPeer());
        ack.session = s.getSession();

        // Once the session is cancelled, the chunk is not written and code 101 is returned so the
        // sender can stop.
        if (s.isCancelled()) {
            Util.printInfo("用户主动请求取消任务：session=" + session);
            ack.error = true;
            ack.errorCode = 101;
            ack.errorMessage = "用户主动请求取消任务";
        } else {
            // ByteBuffer.wrap uses the received array without copying it; a false result is
            // reported to the sender as a write failure with code 3.
            if (s.task.nextStep(ByteBuffer.wrap(data))) {
                ack.error = false;
                ack.errorCode = 0;
                ack.errorMessage = null;
            } else {
                ack.error = true;
                ack.errorCode = 3;
                ack.errorMessage = "写入数据失败";
            }
        }

        remote.sendMsgAsync(ack);
    }

    /**
     * Stops and drops the receiver but keeps the session. No ack is sent and no callback runs; an
     * unknown id or an idle session is ignored.
     */
    private void onFileStop(long session) {
        FileSession s = findSession(session);
        if (s == null || s.task == null) return;
        s.task.stop();
        s.task = null;
        Util.printInfo("结束接收文件：session=" + s.getSession());
    }

    /**
     * Reply to this side's verify. error=false means the peer has no copy: the sender starts and
     * file-start is sent with dstName and dstDir. error=true with a path means the peer already
     * holds the file, so success is reported at once and nothing is transferred. A session that
     * already has a task fails with -1001.
     */
    private void onVerifyResult(long session, String filePath, boolean error, int errorCode, String errorMessage) {
        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;

        if (!error) {
            Util.printInfo("客户端设备没有找到文件：session=" + session);

            FileSession s = findSession(session);
            if (s != null && s.task == null) {
                String file = s.cache;
                String dstDir = s.dstDir;
                String dstName = s.dstName;

                // cache is cleared before the checks so that, from here on, it holds only a path
                // returned by the receiver's acks; onFileAck treats a null cache at the end as a
                // failure.
                s.cache = null;

                if (file == null || dstDir == null || dstName == null) {
                    Util.printError("内部错误，解析数据出错，session=" + s.getSession());
                    if (s.state != null) {
                        s.state.onFail(this, -1001);
                    }
                    return;
                }

                Util.printInfo("开始发送文件：session=" + s.getSession() + ", file=" + file + ", dstDir=" + dstDir);

                File src = new File(file);
                s.task = new FileSender(s, src);
                s.task.start();

                // If the sender fails to start, it is stopped and discarded and the failure is
                // only logged; the state callback is not told.
                if (s.task.hasError()) {
                    s.task.stop();
                    s.task = null;
                    Util.printError("启动任务失败：session=" + s.getSession());
                    return;
                }

                MsgFileStart ack = new MsgFileStart();
                ack.setDataFlow(s.getPeer());
                ack.session = s.getSession();
                ack.fileSize = src.length();
                ack.fileName = dstName;
                ack.dir = dstDir;
                remote.sendMsgAsync(ack);
            } else {
                if (s != null) {
                    Util.printError("内部状态错误，发送任务已存在：session=" + session);
                    if (s.state != null) {
                        s.state.onFail(this, -1001);
                    }
                } else {
                    Util.printError("无效的会话：session=" + session);
                }
            }
        } else {
            if (filePath != null) {
                Util.printInfo("从客户端设备查找到文件：errorMessage=" + errorMessage);
                Util.printInfo("文件位置：" + filePath);

                FileSession s = findSession(session);
                if (s != null) {
                    s.cache = filePath;
                    if (s.state != null) {
                        s.state.onSuccess(this, filePath);
                    }
                } else {
                    Util.printError("无效的会话：session=" + session);
                }
            } else {
                Util.printInfo("从客户端设备查找到文件：errorMessage=" + errorMessage);
                Util.printError("内部错误，客户端没有返回文件路径：errorCode=" + errorCode);
            }
        }
    }

    /**
     * Drives an upload. Each ack, starting with the reply to file-start, makes the sender fill the
     * next chunk, which is sent as file-data. The transfer ends when the receiver reports an
     * error, the user cancels, or nextStep returns false; then the sender stops, file-close is
     * sent, and the state gets the outcome.
     */
    private void onFileAck(long session, String filePath, boolean error, int errorCode, String errorMessage) {
        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;

        FileSession s = findSession(session);
        if (s == null) {
            Util.printError("无效的会话：session=" + session);
            return;
        }

        if (s.task == null) {
            Util.printError("内部状态错误，发送任务不存在：session=" + session);
            return;
        }

        // A path carried by the ack becomes the upload's reported result; onFileStart puts the
        // written path in its success ack.
        if (filePath != null) {
            s.cache = filePath;
        }

        ByteBuffer tmp;

        // One 128 KiB buffer (131072 bytes) is kept on the task and reused for every chunk. clear
        // resets the position to 0 and the limit to the capacity before nextStep fills it. Calling
        // clear through Buffer binds to the Buffer method, which avoids a missing-method error on
        // older runtimes.
        Object tmpData = s.task.getTmpData();
        if (tmpData != null) {
            tmp = (ByteBuffer) tmpData;
            ((Buffer) tmp).clear();
        } else {
            tmp = ByteBuffer.allocate(131072);
            ((Buffer) tmp).clear();
            s.task.setTempData(tmp);
        }

        if (error || s.isCancelled() || !s.task.nextStep(tmp)) {
            if (error) {
                Util.printError("文件接收端出错：errorCode=" + errorCode + "， errorMessage=" + errorMessage);
            } else if (s.isCancelled()) {
                Util.printInfo("用户主动请求取消任务：session=" + session);
            }

            s.task.stop();

            MsgFileStop stop = new MsgFileStop();
            stop.setDataFlow(s.getPeer());
            stop.session = s.getSession();
            remote.sendMsgAsync(stop);

            // A task error or a cancellation reports the task's error code. Otherwise success
            // needs a path from the receiver; without one the upload fails with -1001.
            if (s.task.hasError() || s.isCancelled()) {
                Util.printInfo("发送文件失败：session=" + s.getSession());
                if (s.state != null) {
                    s.state.onFail(this, s.task.getError());
                }
            } else {
                if (s.cache == null) {
                    Util.printError("发送文件失败：session=" + s.getSession() + ", 接收端没有返回文件路径");
                    if (s.state != null) {
                        s.state.onFail(this, -1001);
                    }
                } else {
                    Util.printInfo("发送文件成功：session=" + s.getSession());
                    if (s.state != null) {
                        s.state.onSuccess(this, s.cache);
                    }
                }
            }

            // The task is dropped after reporting, so any later ack for this session is logged as
            // having no task.
            s.task = null;
        } else {
            MsgFileData data = new MsgFileData();
            data.setDataFlow(s.getPeer());
            data.session = s.getSession();
            // Only the bytes from the position up to the limit left by nextStep are sent.
            data.setBuffer(tmp.array(), tmp.position(), tmp.remaining());
            remote.sendMsgAsync(data);
        }
    }

    /**
     * Every open request gets an error reply; the path is not used.
     */
    private void onOpenFile(long session, String filePath, String source) {
        IRemoteControl remote = getRemoteControl();
        if (remote == null) return;

        MsgResponseOpen rsp = new MsgResponseOpen();
        rsp.setDataFlow(createDataFlow(source));
        rsp.session = session;
        rsp.error = true;
        rsp.errorMessage = "客户端不支持的命令";
        remote.sendMsgAsync(rsp);
    }
}
