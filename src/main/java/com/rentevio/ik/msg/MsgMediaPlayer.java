/*
 * Carries one step of a chunked media read tied together by session: request and response codes
 * cover start, data, end of file and seek, with offset and length giving the range asked for.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

public class MsgMediaPlayer extends Msg
{
    public static final int SEEK_SET = 0;
    public static final int SEEK_CUR = 1;
    /**
     * These whence values follow the C lseek order: 0 counts from the start, 1 from the current
     * position, 2 from the end.
     */
    public static final int SEEK_END = 2;

    public static final int PLAYER_REQUEST_START = 0;
    public static final int PLAYER_REQUEST_DATA = 1;
    public static final int PLAYER_RESPONSE_DATA = 2;
    public static final int PLAYER_RESPONSE_EOF = 3;
    public static final int PLAYER_REQUEST_SEEK = 4;
    public static final int PLAYER_RESPONSE_SEEK = 5;

    public int action;
    public long session;
    public String fileName;
    public long fileSize;
    // 请求播放的数据范围
    public long offset;
    /**
     * length is the amount requested, while bytes holds the count actually read or written.
     */
    public long length;
    // 实际的读写字节数量
    public int bytes;
    // 偏移的起点 (SEEK_SET/SEEK_CUR/SEEK_END)
    public int whence;

}
