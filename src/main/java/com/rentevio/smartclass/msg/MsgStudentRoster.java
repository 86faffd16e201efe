package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 学生花名册
 */
public class MsgStudentRoster extends Msg {

    /**
     * Shares its simple name with controller.basic.Student, so code using both must qualify one of
     * them.
     */
    public static class Student {
        public String id;// 学号
        public String name;// 姓名
        public String photo;// 头像
        public boolean online; // 是否在线
    }

    public Student[] students;
}
