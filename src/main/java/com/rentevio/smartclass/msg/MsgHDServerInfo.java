/*
 * Server and class details: class, teacher, version name and code, and a web url.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 服务器相关信息
 */
public class MsgHDServerInfo extends Msg {
	public String classId;
	public String className;
	public String teacherId;
	public String teacherName;
	public String version;
	public int versionCode;
	public String webUrl;

	/**
	 * Prints one name = value pair per line, teacher fields first rather than in field order; a
	 * null field prints as null.
	 */
	@Override
	public String toString() {
		return String
				.format("teacherId = %s\nteacherName = %s\nclassId = %s\nclassName = %s\nversion = %s\nversionCode = %d\nwebUrl = %s",
						teacherId, teacherName, classId, className, version, versionCode, webUrl);
	}
}
