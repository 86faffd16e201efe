package com.rentevio.control.msg;

/**
 * 请求缩略图
 */
public class MsgThumbnail extends Msg2 {

}
