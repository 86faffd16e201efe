package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 学生端屏幕锁定/解锁
 */
public class MsgHDLock extends Msg {
	/**
	 * A single flag drives both locking and unlocking.
	 */
	public boolean lock;// true = 锁定，false = 解锁
}
