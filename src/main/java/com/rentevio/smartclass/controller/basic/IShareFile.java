/*
 * Contract for the file-sharing event handler. FileTaskFragment finds it among the remote
 * control's handlers and uses its task list and its cancel, open and update requests.
 */
package com.rentevio.smartclass.controller.basic;

import android.content.Context;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface IShareFile {
    /**
     * 向学生发送文件
     */
    void sendToStudent(Context context, File[] files, String[] receivers);

    /**
     * 获取在线学生列表
     */
    List<Student> getOnlineStudents();

    /**
     * 显示文件任务列表
     */
    void showTasks(Context context);

    /**
     * 获取文件任务
     */
    Collection<FileTask> getTasks();

    /**
     * 请求取消文件任务
     */
    void requestCancelTask(FileTask task);

    /**
     * 打开文件任务
     */
    void requestOpenTask(FileTask task);

    /**
     * 更新文件任务
     */
    void requestUpdateTasks();
}
