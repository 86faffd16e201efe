/*
 * Teacher details grouped as school, class, teacher, course with its session, and an avatar.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 教师相关信息
 */
public class MsgHDTeacherInfo extends Msg {
	public String schoolId;
	public String schoolName;

	public String classId;
	public String className;

	public String teacherId;
	public String name;

	public String courseId;
	public String courseName;
	public String courseSession;
	public String avatar;
}
