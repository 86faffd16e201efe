/*
 * Receives the class id, class name and teacher name whenever class info changes.
 */
package com.rentevio.smartclass.controller.basic;

public interface OnClassInfoChangedListener {
    void onClassInfoChanged(String classId, String className, String teacherName);
}
