/*
 * Tracks file-sharing tasks sent to the online students and the progress that comes back for them.
 * sendToStudent takes the student ids from the ClassEventHandler found through Config's remote
 * control and sends a MsgFiles with action 1. If sendMsg accepts it, one FileTask per url goes
 * into fileTasks, newest first, and the task list is shown. Incoming MsgFiles with action 2 are
 * applied inside runOnUiThread: each url is matched to a task by resource id, and that receiver's
 * progress is updated. Cancel, open and refresh send MsgFiles with actions 0, 4 and 3 carrying
 * task resource ids, and getTasks exposes fileTasks itself.
 */
package com.rentevio.smartclass.controller.basic;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.R;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ShareFileImpl extends EventHandlerCompat implements IShareFile {
    private static final String TAG = "ShareFileImpl";

    /**
     * The single task store. getTasks returns this same list, so callers see every add and remove
     * made here. Index 0 holds the most recently added task, and lookups go through findTask by
     * resource id.
     */
    private final List<FileTask> fileTasks = new LinkedList<>();

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, final Msg msg) {
        // Every MsgFiles is reported as handled, even when its action is not 2 or its fields are
        // rejected below. Other message types return false.
        if (msg instanceof MsgFiles) {
            final MsgFiles res = (MsgFiles) msg;
            runOnUiThread(() -> {
                if (res.action == 2) {
                    // urls and progress are parallel arrays: progress[i] belongs to urls[i]. If
                    // either is missing or the lengths differ, the whole message is dropped rather
                    // than applied partly.
                    if (res.urls == null || res.progress == null || res.urls.length != res.progress.length) {
                        Log.e(TAG, "内部错误");
                        return;
                    }
                    // Progress is recorded per receiver, so a report without a student id cannot
                    // be attributed and is ignored.
                    if (res.studentId == null) {
                        Log.e(TAG, "学生ID为null");
                        return;
                    }
                    updateTaskInfo(res.studentId, res.urls, res.progress);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public List<Student> getOnlineStudents() {
        // With no remote control or no ClassEventHandler, a new empty list is returned, so callers
        // can test size() without a null check.
        final IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            final ClassEventHandler classEventHandler = remoteControl.findEventHandler(ClassEventHandler.class);
            if (classEventHandler != null) {
                return classEventHandler.getOnlineStudents();
            }
        }
        return new ArrayList<>();
    }

    @Override
    public void sendToStudent(Context context, File[] files, String[] urls) {
        // files[i] pairs with urls[i]. Mismatched lengths send nothing and show no message.
        if (urls.length != files.length) {
            return;
        }
        final List<Student> students = getOnlineStudents();
        if (students.size() > 0) {
            String[] receivers = new String[students.size()];
            for (int i = 0; i < students.size(); ++i) {
                receivers[i] = students.get(i).getId();
            }
            // The task list opens only when sendMsg accepted the request. An empty class shows the
            // offline toast instead.
            if (requestSendFiles(files, urls, receivers)) {
                // 发送成功，打开任务列表界面
                showTasks(context);
            }
        } else {
            Toast.makeText(context, R.string.controller__toast_students_offline, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示任务列表
     */
    @Override
    public void showTasks(Context context) {
        // 优先以弹出窗口的形式打开
        if (context instanceof AppCompatActivity) {
            // A support fragment manager needs an AppCompatActivity. Any other Context starts
            // FileTaskActivity, and Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from
            // a non-activity context.
            FileTaskFragment.newInstance().show(((AppCompatActivity) context).getSupportFragmentManager(), FileTaskFragment.class.getName());
        } else {
            Intent intent = new Intent(context, FileTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public Collection<FileTask> getTasks() {
        return fileTasks;
    }

    /**
     * Tasks are recorded only after sendMsg returns true, so a failed send leaves fileTasks
     * unchanged. Example: resending urls a and b, where a is at 40% and b at 100%. Task a is kept
     * with its old receivers, while b is removed and re-added at the front with the new receivers.
     */
    private boolean requestSendFiles(File[] files, String[] urls, String[] receivers) {
        MsgFiles msg = new MsgFiles();
        msg.action = 1;
        msg.urls = urls;
        msg.receivers = receivers;
        // 发送请求
        if (sendMsg(msg)) {
            for (int i = 0; i < urls.length; ++i) {
                FileTask task = findTask(urls[i]);
                if (task != null) {
                    if (task.isCancelled() || task.getProgress() == 100) {
                        // 当任务为已经取消或者已经完成，则删除该任务，重新添加
                        fileTasks.remove(task);
                    } else {
                        // 任务正在进行中
                        continue;
                    }
                }
                // Inserting at index 0 means that, within one call, later urls end up ahead of
                // earlier ones.
                fileTasks.add(0, new FileTask(receivers, urls[i], files[i]));
                Log.i(TAG, "发送文件" + urls[i]);
            }
            return true;
        }
        return false;
    }

    @Override
    public void requestCancelTask(FileTask task) {
        MsgFiles msg = new MsgFiles();
        msg.action = 0;
        msg.urls = new String[]{
                task.getResourceId()
        };
        // The task is marked cancelled only when the request was sent. It stays in fileTasks until
        // a new send of the same url replaces it.
        if (sendMsg(msg)) {
            task.setCancelled(true);
        }
    }

    @Override
    public void requestOpenTask(FileTask task) {
        MsgFiles msg = new MsgFiles();
        msg.action = 4;
        msg.urls = new String[]{task.getResourceId()};
        // The sendMsg result is ignored and no local state changes.
        sendMsg(msg);
    }

    @Override
    public void requestUpdateTasks() {
        List<String> urls = new ArrayList<>();
        for (FileTask task : fileTasks) {
            // Every task below 100, cancelled ones included, is queried. With an empty list, or
            // all tasks complete, nothing is sent.
            if (task.getProgress() != 100) {
                urls.add(task.getResourceId());
            }
        }
        if (urls.size() > 0) {
            String[] urlArray = new String[urls.size()];
            urls.toArray(urlArray);
            MsgFiles msg = new MsgFiles();
            msg.action = 3;
            msg.urls = urlArray;
            sendMsg(msg);
        }
    }

    /**
     * Urls with no matching task are skipped. The caller has already checked that progressArray is
     * as long as urls.
     */
    private void updateTaskInfo(String receiverId, String[] urls, int[] progressArray) {
        for (int i = 0; i < urls.length; ++i) {
            FileTask task = findTask(urls[i]);
            if (task != null) {
                task.updateStatistics(receiverId, progressArray[i]);
            }
        }
    }

    /**
     * Linear scan comparing resource ids with equals. It returns the first match, or null when
     * there is none, which callers treat as "no task yet".
     */
    private FileTask findTask(String url) {
        for (FileTask task : fileTasks) {
            if (task.getResourceId().equals(url)) {
                return task;
            }
        }
        return null;
    }
}
