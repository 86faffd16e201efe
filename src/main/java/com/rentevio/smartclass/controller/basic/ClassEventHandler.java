/*
 * Keeps the classroom session and student roster for the controller in step with messages from the
 * remote side. Message handling passes each change to runOnUiThread. There the session fields and
 * the student list are updated and then announced: class info goes to the single
 * OnClassInfoChangedListener, and roster changes go to every registered OnStudentChangedListener.
 * Going online sends this device's id as teacher info and re-announces any session already held.
 * Going offline or tearing down drops the session and empties the roster, and getStudents and
 * getOnlineStudents read whatever state the last applied message left.
 */
package com.rentevio.smartclass.controller.basic;

import android.content.Context;
import android.util.Log;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgClearStudentRoster;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgHDTeacherInfo;
import com.rentevio.smartclass.msg.MsgRemoveStudent;
import com.rentevio.smartclass.msg.MsgStudentRoster;
import com.rentevio.smartclass.msg.MsgUpdateServerInfo;
import com.rentevio.smartclass.msg.MsgUpdateStudentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件处理器
 */
public class ClassEventHandler extends EventHandlerCompat {

    private static final String TAG = "ClassEventHandler";

    /**
     * Last session info received; null until the first session message and again after offline or
     * teardown, which is why every reader checks it first.
     */
    private MsgHDSessionInfo session;
    /**
     * Roster in arrival order; findStudentWithId matches ids with equals.
     */
    private final List<Student> students = new ArrayList<>();
    private OnClassInfoChangedListener classInfoListener;
    /**
     * Kept in registration order without duplicates; each notify loop walks them in that order.
     */
    private final List<OnStudentChangedListener> studentChangedListeners = new ArrayList<>();

    @Override
    public void online(Context context, IRemoteControl rc) {
        super.online(context, rc);
        // Sent after super.online. Then any session already held is re-announced; with none,
        // nothing is notified.
        sendUserInfo();
        notifyClassInfoChanged();
    }

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl rc, final Msg msg) {
        // Only the heartbeat and server-info branches return true; every other branch, and any
        // unknown message type, falls through to the final return false.
        if (msg instanceof MsgHDHeartbeat) { // 心跳消息
            return true; // 这种频繁的消息就不回退消息总线了
        } else if (msg instanceof MsgHDSessionInfo) {
            final MsgHDSessionInfo params = (MsgHDSessionInfo) msg;
            // The session is replaced on the UI thread, and both URLs are rewritten in place
            // through getRealUrl before listeners are told, so readers of session only see the
            // rewritten addresses.
            runOnUiThread(() -> {
                session = params;
                Log.i("session", session.toString());

                // 将地址转换为实际使用的地址
                if (session.ftpUrl != null) {
                    session.ftpUrl = getRealUrl(session.ftpUrl);
                }
                if (session.httpUrl != null) {
                    session.httpUrl = getRealUrl(session.httpUrl);
                }
                notifyClassInfoChanged();
            });
        } else if (msg instanceof MsgUpdateServerInfo) {
            final MsgUpdateServerInfo params = (MsgUpdateServerInfo) msg;
            // Assumes a session message came earlier; if session is still null when this runs, the
            // update is ignored.
            runOnUiThread(() -> {
                if (session == null) {
                    return;
                }
                // Only non-null fields overwrite the session, so a message carrying just a class
                // name leaves the teacher name as it was; listeners are notified either way.
                if (params.teacherName != null) {
                    session.teacherName = params.teacherName;
                    Log.i("更新老师名称", "name=" + session.teacherName);
                }
                if (params.className != null) {
                    session.className = params.className;
                    Log.i("更新班级名称", "name=" + session.className);
                }
                notifyClassInfoChanged();
            });
            return true;
        } else if (msg instanceof MsgStudentRoster) {
            // 设置学生花名册
            final MsgStudentRoster params = (MsgStudentRoster) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Entries are appended to the current roster, and only MsgClearStudentRoster
                    // empties it. A null student array leaves both the list and the listeners
                    // untouched.
                    if (params.students != null) {
                        // 加载用户数据
                        for (MsgStudentRoster.Student stu : params.students) {
                            Student student = new Student(stu.id, stu.name);
                            student.online = stu.online;
                            if (stu.photo != null) {
                                student.setPhoto(stu.photo);
                            }
                            students.add(student);
                        }
                        Log.i(TAG, "加载学生数据");
                        for (OnStudentChangedListener changedListener : studentChangedListeners) {
                            // Listeners receive the live internal list, not a copy, so later
                            // changes to it show through the reference they hold.
                            changedListener.onLoadStudents(students);
                        }
                    }
                }
            });
        } else if (msg instanceof MsgClearStudentRoster) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    students.clear();
                    Log.i(TAG, "清空学生数据");
                    for (OnStudentChangedListener changedListener : studentChangedListeners) {
                        changedListener.onLoadStudents(students);
                    }
                }
            });
        } else if (msg instanceof MsgUpdateStudentInfo) {
            // 学生信息变更通知(里面包括了登入、登出、信息更改这3种动作)
            final MsgUpdateStudentInfo item = (MsgUpdateStudentInfo) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An existing student is updated in place, with name and photo changing only
                    // when the message carries them. If the online flag flips, listeners get
                    // onStudentEnter or onStudentLeave and no state-change call, even when the
                    // name changed too. If the flag stays the same they get onStudentStateChanged.
                    // Example: stored online=false, message online=true with a new name: the name
                    // is set and onStudentEnter fires.
                    Student student = findStudentWithId(item.id);
                    if (student != null) { // 信息变更或者学生上下线
                        if (item.name != null) { // 信息变更
                            student.setName(item.name);
                        }
                        if (item.photo != null) {
                            student.setPhoto(item.photo);
                        }
                        if (student.online != item.online) { // 上下线
                            student.online = item.online;
                            if (student.online) { // 学生上线
                                Log.i(TAG, item.name + "上线");
                                for (OnStudentChangedListener changedListener : studentChangedListeners) {
                                    changedListener.onStudentEnter(student);
                                }
                            } else { // 学生下线
                                Log.i(TAG, item.name + "下线");
                                for (OnStudentChangedListener changedListener : studentChangedListeners) {
                                    changedListener.onStudentLeave(student);
                                }
                            }
                        } else { // 信息更新
                            Log.i(TAG, item.id + "更新信息");
                            for (OnStudentChangedListener changedListener : studentChangedListeners) {
                                changedListener.onStudentStateChanged(student);
                            }
                        }
                    } else { // 这个学生还不在已加载的花名册中
                        // An unknown id creates and appends a student and fires onStudentEnter,
                        // whatever the message's online flag says.
                        student = new Student(item.id, item.name);
                        student.online = item.online;
                        if (item.photo != null) {
                            student.setPhoto(item.photo);
                        }
                        students.add(student);
                        Log.i(TAG, item.name + "上线");
                        for (OnStudentChangedListener changedListener : studentChangedListeners) {
                            changedListener.onStudentEnter(student);
                        }
                    }
                }
            });
        } else if (msg instanceof MsgRemoveStudent) {
            final MsgRemoveStudent item = (MsgRemoveStudent) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Student student = findStudentWithId(item.id);
                    if (student != null) {
                        // Removal is reported as a full reload with the remaining list rather than
                        // as onStudentLeave; an unknown id does nothing.
                        students.remove(student); // 移除学生
                        Log.i(TAG, "删除学生" + student.getName());
                        // 触发学生列表变更事件
                        for (OnStudentChangedListener changedListener : studentChangedListeners) {
                            changedListener.onLoadStudents(students);
                        }
                    }
                }
            });
        }
        return false;
    }

    @Override
    public void offline(Context context, IRemoteControl remoteControl) {
        super.offline(context, remoteControl);
        // Runs directly on the caller's thread, unlike the message branches. Listeners hear only
        // when there was something to clear, so an already empty roster produces no callback.
        session = null;
        if (students.size() > 0) {
            students.clear();
            // 触发学生列表变更事件
            for (OnStudentChangedListener changedListener : studentChangedListeners) {
                changedListener.onLoadStudents(students);
            }
        }
    }

    /**
     * 事件处理器被卸载时，清空学生数据
     */
    @Override
    protected void onTeardown() {
        // Same clearing and notification as offline, done before super.onTeardown.
        session = null;
        if (students.size() > 0) {
            students.clear();
            // 触发学生列表变更事件
            for (OnStudentChangedListener changedListener : studentChangedListeners) {
                changedListener.onLoadStudents(students);
            }
        }
        super.onTeardown();
    }

    /**
     * 发送用户信息
     */
    private void sendUserInfo() {
        // Without a remote control nothing is sent; the teacher id is this client's device id.
        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl != null) {
            final String clientDeviceId = remoteControl.getClientDeviceId();
            MsgHDTeacherInfo msg = new MsgHDTeacherInfo();
            msg.teacherId = clientDeviceId;
            sendMsg(msg);
        }
    }

    private void notifyClassInfoChanged() {
        // Nothing is announced until both a listener and a session exist. Setting a listener later
        // does not replay the current session.
        if (classInfoListener != null && session != null) {
            classInfoListener.onClassInfoChanged(session.classId, session.className, session.teacherName);
        }
    }

    public void setOnClassInfoChangedListener(OnClassInfoChangedListener classInfoChangedListener) {
        classInfoListener = classInfoChangedListener;
    }

    /**
     * Null while no session is held; getTeacherName below behaves the same.
     */
    public String getClassName() {
        if (session != null) {
            return session.className;
        }
        return null;
    }

    public String getTeacherName() {
        if (session != null) {
            return session.teacherName;
        }
        return null;
    }

    /**
     * 根据学生ID，查找学生对象
     */
    private Student findStudentWithId(String id) {
        for (Student student : students) {
            // Linear scan that returns the first match, or null when no student has this id.
            if (student.getId().equals(id)) {
                return student;
            }
        }
        return null;
    }

    /**
     * 获取学生列表
     */
    public List<Student> getStudents() {
        // A fresh list on each call, but its Student objects are the same ones held in the roster.
        return new ArrayList<>(students);
    }

    /**
     * 获取在线学生列表
     */
    public List<Student> getOnlineStudents() {
        // Filters by each student's online flag at the moment of the call.
        List<Student> onlineStudents = new ArrayList<>();
        for (Student student : students) {
            if (student.online) {
                onlineStudents.add(student);
            }
        }
        return onlineStudents;
    }

    /**
     * 注册学生数据变更监听器
     */
    public void registerOnStudentChangedListener(OnStudentChangedListener listener) {
        // Registering the same listener twice is ignored. A new listener first gets onLoadStudents
        // with the current roster, so it starts in step even if it registers after the roster
        // arrived.
        if (studentChangedListeners.contains(listener)) {
            return;
        }
        listener.onLoadStudents(students);
        studentChangedListeners.add(listener);
    }

    /**
     * 取消注册学生数据变更监听器
     */
    public void unregisterOnStudentChangedListener(OnStudentChangedListener listener) {
        studentChangedListeners.remove(listener);
    }

    /**
     * Public route to sendMsg for code outside this handler.
     */
    public void sendMsgCompat(Msg msg) {
        sendMsg(msg);
    }

}
