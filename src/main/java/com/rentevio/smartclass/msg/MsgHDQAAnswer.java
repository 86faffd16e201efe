/*
 * Quiz answer submission with the quiz id, the chosen key codes and a photo url.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 客户端提交测验答案
 */
public class MsgHDQAAnswer extends Msg {
	public long id;
	public String[] keyCodes;
	public String imageUrl;// 拍照答题

	/**
	 * Marked transient, so standard Java serialization leaves it out.
	 */
	public transient String uploadTaskId;// 图片上传任务ID
}
