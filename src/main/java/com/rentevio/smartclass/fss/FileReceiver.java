/*
 * Receives a file by writing incoming buffers to a temporary file and moving that file onto the
 * target path once the expected byte count has arrived. start() creates the target's parent
 * directory and opens "<session id>.tmp" beside the target. nextStep() appends each buffer and
 * reports percent progress. stop() closes the stream, then either renames the temporary file onto
 * the target or deletes it and records WRITE_FILE_FAILED. Each of these reports to the session's
 * state callbacks while the session is still reachable.
 */
package com.rentevio.smartclass.fss;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 文件接收器
 */
final class FileReceiver extends AbsFileOperation {
    private final File file;
    private final long totalBytes;
    private File tmpFile;
    private BufferedOutputStream output;
    /**
     * Bytes written so far; stop() compares this with totalBytes to choose between rename and
     * delete.
     */
    private long writenBytes;

    FileReceiver(FileSession session, String filePath, long totalBytes) {
        super(session);
        this.file = new File(filePath);
        this.totalBytes = totalBytes;
    }

    void start() {
        FileSession session = getSession();
        // Opens only when no stream is open and the weakly held session is still reachable;
        // otherwise nothing happens and no error is set.
        if (this.output == null && session != null) {
            File parentDir = this.file.getParentFile();
            boolean isDirCreated = parentDir.isDirectory() || parentDir.mkdirs();
            if (!isDirCreated) {
                Util.printError("创建目录失败：" + parentDir.getAbsolutePath());
                setError(ErrorCode.CREATE_FILE_FAILED);
            }
            else {
                // The temp name comes from the session id, so each session id gets its own file
                // name in the directory.
                this.tmpFile = new File(parentDir, session.getSession() + ".tmp");
                this.writenBytes = 0;
                try {
                    FileOutputStream output = new FileOutputStream(this.tmpFile);
                    this.output = new BufferedOutputStream(output);
                    // onStart fires only after the stream has opened.
                    if (session.state != null)
                        session.state.onStart();
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Util.printError("创建文件失败：" + this.tmpFile.getAbsolutePath());
                    setError(ErrorCode.CREATE_FILE_FAILED);
                }
            }
        }
    }

    /**
     * Writes the bytes between the buffer's position and limit without moving its position. The
     * buffer must be array-backed with array offset 0, since position is used directly as the
     * array index. Returns false without setting an error when start() opened no stream.
     */
    boolean nextStep(ByteBuffer buffer) {
        if (this.output != null) {
            try {
                byte[] bytes = buffer.array();
                int offset = buffer.position();
                int length = buffer.remaining();
                this.output.write(bytes, offset, length);
                this.writenBytes += length;
                FileSession session = getSession();
                if (session != null && session.state != null) {
                    // Multiplying before dividing keeps precision: 512 of 2048 bytes gives 51200 /
                    // 2048 = 25.
                    int progress = (int) (this.writenBytes * 100 / this.totalBytes);
                    session.state.onProgress(progress);
                }
                return true;
            }
            catch (IOException e) {
                e.printStackTrace();
                Util.printError("写入数据失败：" + this.file.getAbsolutePath());
                setError(ErrorCode.WRITE_FILE_FAILED);
            }
        }
        return false;
    }

    void stop() {
        if (this.output != null) {
            try {
                this.output.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // The finishing branch runs when the count does not match, when no target exists,
                // or once an existing target has been deleted so the rename can take its place.
                if (this.writenBytes != this.totalBytes || !this.file.exists() || this.file.delete()) {
                    if (this.writenBytes != this.totalBytes) {
                        // A count that differs from totalBytes, whether short or over, discards
                        // the temp file.
                        if (tmpFile.delete()) {
                            Util.printInfo("删除缓存文件");
                        }
                        setError(ErrorCode.WRITE_FILE_FAILED);
                    }
                    else {
                        // 重命名文件
                        if (!tmpFile.renameTo(file)) {
                            Util.printError(String.format("重命名失败[%s -> %s]", tmpFile.getName(), file.getName()));
                            setError(ErrorCode.WRITE_FILE_FAILED);
                        }
                    }
                }
                // onStop fires on both success and failure, after close, even if close threw.
                FileSession session = getSession();
                if (session != null && session.state != null) {
                    session.state.onStop();
                }
            }
            // Clearing the stream makes a second stop() call, and any later nextStep() call, do
            // nothing.
            this.output = null;
        }
    }
}
