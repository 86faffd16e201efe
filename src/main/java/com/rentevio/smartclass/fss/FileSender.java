/*
 * Sends a file by reading it one buffer at a time: start() opens the stream, each nextStep() fills
 * the buffer with the next chunk and reports percent progress, and stop() closes the stream. The
 * total size is read from the file when the sender is built. Callbacks go to the session's state
 * while the weakly held session is still reachable.
 */
package com.rentevio.smartclass.fss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class FileSender extends AbsFileOperation {
    private final File file;
    private final long totalBytes;
    private FileInputStream source;
    private long readBytes;

    FileSender(FileSession session, File file) {
        super(session);
        this.file = file;
        // Taken once at construction; progress divides by this value.
        this.totalBytes = file.length();
    }

    void start() {
        FileSession session = getSession();
        // Opens only when no stream is open and the session is still reachable.
        if (this.source == null && session != null) {
            try {
                this.source = new FileInputStream(this.file);
                this.readBytes = 0;
                if (session.state != null)
                    session.state.onStart();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                Util.printError("读文件失败：" + this.file.getAbsolutePath());
                setError(ErrorCode.READ_FILE_FAILED);
            }
        }
    }

    boolean nextStep(ByteBuffer buffer) {
        if (this.source != null) {
            // clear() resets position to 0 and limit to capacity so the read can use the whole
            // array; the cast to Buffer binds the call to Buffer's own method, which keeps the
            // call valid on runtimes where ByteBuffer has no clear override of its own.
            try {
                ((Buffer) buffer).clear(); // 重要
                byte[] bytes = buffer.array();
                int offset = buffer.position();
                int length = buffer.remaining();
                // At end of file read returns -1, so nextStep returns false with no error set;
                // callers can tell the end of the file from a read failure with hasError().
                int n = this.source.read(bytes, offset, length);
                if (n != -1) {
                    // Position is 0 after clear, so setting the limit to n leaves exactly the
                    // bytes read for the caller, e.g. 300 bytes from the final chunk in a
                    // 1024-byte buffer.
                    this.readBytes += n;
                    ((Buffer) buffer).limit(n);    // 最后有数据可能不会填满buffer，所以需要设置limit。
                    FileSession session = getSession();
                    if (session != null && session.state != null) {
                        int progress = (int) (this.readBytes * 100 / this.totalBytes);
                        session.state.onProgress(progress);
                    }
                    return true;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                Util.printError("读数据失败：" + this.file.getAbsolutePath());
                setError(ErrorCode.READ_FILE_FAILED);
            }
        }
        return false;
    }

    void stop() {
        // Clearing the stream afterwards makes repeated stop() calls do nothing; onStop fires even
        // if close threw.
        if (this.source != null) {
            try {
                this.source.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                FileSession session = getSession();
                if (session != null && session.state != null) {
                    session.state.onStop();
                }
            }
            this.source = null;
        }
    }
}
