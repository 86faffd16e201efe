/*
 * Roster callbacks: onLoadStudents carries the whole list after loads, clears and removals; the
 * others report one student entering, leaving or changing.
 */
package com.rentevio.smartclass.controller.basic;

import java.util.List;

public interface OnStudentChangedListener {

    /**
     * 加载了学生数据
     */
    void onLoadStudents(List<Student> students);

    /**
     * 学生登入
     */
    void onStudentEnter(Student student);

    /**
     * 学生离开
     */
    void onStudentLeave(Student student);

    /**
     * 学生状态改变
     */
    void onStudentStateChanged(Student student);
}
