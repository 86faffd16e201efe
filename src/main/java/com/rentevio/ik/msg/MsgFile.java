/*
 * Request or reply about one file keyed by fileId, where action names the step: open, create, data
 * transfer, verify, check the cache then open, or the -1 not-found reply. Name, path, size in
 * bytes and md5 describe the file, and resType says whether it is an image, media or an
 * unsupported document.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 文件访问请求或应答
 */
public class MsgFile extends Msg
{
    public static final int RES_TYPE_DOCUMENT = 0; // 不支持的文档
    public static final int RES_TYPE_IMAGE = 1; // 图片
    public static final int RES_TYPE_MEDIA = 2; // 音视频

    public static final int ACTION_FILE_NOT_FOUND = -1; // 文件没有找到
    public static final int ACTION_FILE_OPEN = 0; // 打开文件
    public static final int ACTION_FILE_CREATE = 1; // 创建新文件
    public static final int ACTION_FILE_DATA = 2; // 文件数据传输
    public static final int ACTION_FILE_VERIFY = 3; // 文件校验
    public static final int ACTION_FILE_CHECK_AND_OPEN = 4; // 先检查本地有没有缓存，有则打开缓存，否则下载并缓存文件

    public int action;
    /** 资源类型 (文档、 图片， 多媒体) */
    public int resType;
    /** 文件ID */
    public long fileId;
    /** 文件名称 */
    public String fileName;
    /** 文件路径 */
    public String filePath;
    /** 文件大小，单位：字节(Bytes) */
    public long fileSize;
    /** 文件校验 */
    public String md5;
    public int anim;

    public MsgFile()
    {
    }

    /**
     * Fills only id and action; every other field keeps its default of 0 or null, so resType reads
     * as RES_TYPE_DOCUMENT until set.
     */
    public MsgFile(long id, int action)
    {
        this.fileId = id;
        this.action = action;
    }
}
