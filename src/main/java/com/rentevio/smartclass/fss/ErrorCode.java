/*
 * Error codes that an AbsFileOperation records with setError; hasError treats any value other than
 * NONE_ERROR as a failure, and the codes are not contiguous.
 */
package com.rentevio.smartclass.fss;

final class ErrorCode {
    /** 无错误 */
    public static final int NONE_ERROR = 0;
    /** 文件已经存在 */
    public static final int FILE_EXISTED = 1;
    /** 创建文件失败 */
    public static final int CREATE_FILE_FAILED = 2;
    /** 写文件失败 */
    public static final int WRITE_FILE_FAILED = 3;
    /** 不允许操作 */
    public static final int NOT_ALLOWED = 4;
    /** 未知错误 */
    public static final int UNKNOWN_ERROR = 5;
    /** 读取文件失败 */
    public static final int READ_FILE_FAILED = 31;

    /** 用户取消传输 */
    public static final int USER_CANCELLED = 101;

    /** 内部错误 */
    public static final int INTERNAL_ERROR = -1001;
}
