package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 请求缩略图
 */
public class MsgThumbnail extends Msg2 {

}
