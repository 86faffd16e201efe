/*
 * Mirrors the on/off state of classroom switch buttons as reported by the remote side, and sends
 * requests to change it. Open, close and toggle only send a MsgSwitchButton with action 1 or 0 and
 * the button's value() as taskId. The local flags change only when a MsgSwitchButtonState arrives:
 * it overwrites them inside runOnUiThread, notifies the timer listener when the hourglass state
 * changed, notifies every button listener, and passes the test flag to
 * YKController.requestMouseMode. A toggle therefore acts on the last reported state, not on a
 * request still pending. When YKController.BroadcastFollowMiracast is set, online registers a
 * receiver that keeps the desktop-live button in step with Miracast broadcasts and offline
 * unregisters it. offline clears every flag; onTeardown clears all but review and timer.
 */
package com.rentevio.smartclass.controller.basic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.ITools;
import com.rentevio.ik.compat.YK;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.controller.utils.ImageCompressor;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgQA;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;

import java.io.File;

public class SwitchButtonEventHandler extends EventHandlerCompat implements ITimer {
    /**
     * 计时器开启或关闭状态监听器
     */
    private OnTimerStateListener timerStateListener;
    /**
     * 按钮状态变化监听器: the main screen's drawer and the floating tools each set one
     */
    private final java.util.List<OnButtonStateChangedListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * The last state reported by MsgSwitchButtonState, or false after a reset. Each flag is read
     * through isButtonActivated and written only by the state handler, offline and onTeardown.
     */
    private boolean testActivated;
    private boolean randomActivated;
    private boolean raceActivated;
    private boolean lockAllActivated;
    private boolean desktopLiveActivated;
    private boolean timerActivated;
    private boolean reviewActivated;


    @Override
    public void online(Context context, IRemoteControl remoteControl) {
        super.online(context, remoteControl);
        // Registration depends on this flag, and offline unregisters under the same flag. The two
        // calls stay paired only while the flag keeps its value.
        if (YKController.BroadcastFollowMiracast) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.rentevio.ik.compat.Action.MiracastOpened");
            intentFilter.addAction("com.rentevio.ik.compat.Action.MiracastClosed");
            context.registerReceiver(receiver, intentFilter);

            // 读取Miracast当前的状态
            IConnection connection = YK.getConnection();
            // When Miracast is already active on connect but the stored desktop-live flag is
            // false, an open request is sent. A null connection or media live object skips this
            // check.
            if (connection != null) {
                IMediaLive iMediaLive = connection.getMediaLiveStudio();
                if (iMediaLive != null) {
                    // 读取屏幕广播状态
                    boolean screenBroadcastActivated = iMediaLive.isMiracastActivated();
                    // 检查屏幕的状态是否不一致：当前状态为没有打开状态，则打开屏幕广播
                    if (screenBroadcastActivated && !isDesktopLiveActivated()) {
                        openButton(ButtonId.ButtonDesktopLive);
                    }
                }
            }
        }
    }

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg) {
        if (msg instanceof MsgSwitchButton) {
            final MsgSwitchButton msgSwitchButton = (MsgSwitchButton) msg;
            // Only action 2 with a non-null err shows anything: a long toast with the err text.
            // Every other MsgSwitchButton is consumed silently.
            runOnUiThread(() -> {
                // 判断开启或关闭任务是否成功
                if (2 == msgSwitchButton.action && msgSwitchButton.err != null) {
                    // 失败
                    Toast.makeText(context, msgSwitchButton.err, Toast.LENGTH_LONG).show();
                }
            });
            return true;
        } else if (msg instanceof MsgSwitchButtonState) {
            // 当收到切换按钮的状态消息时
            final MsgSwitchButtonState msgSwitchButtonState = (MsgSwitchButtonState) msg;
            // 开启或关闭时保存当前状态，UI变化
            runOnUiThread(() -> {
                // 更新内部状态
                testActivated = msgSwitchButtonState.taskTestActivated;
                raceActivated = msgSwitchButtonState.taskRaceActivated;
                randomActivated = msgSwitchButtonState.taskRandomActivated;
                desktopLiveActivated = msgSwitchButtonState.taskDesktopLiveActivated;
                lockAllActivated = msgSwitchButtonState.taskLockAllActivated;
                reviewActivated = msgSwitchButtonState.reviewActivated;
                // 同步计时器的状态
                boolean newTimerState = msgSwitchButtonState.hourglassActivated;
                // The old timer value is compared before it is overwritten, so the timer listener
                // fires only on a real change. The button listeners below run on every state
                // message, even when nothing differs.
                if (timerActivated != newTimerState) {
                    timerActivated = newTimerState;
                    this.notifyTimerStateChanged();
                }
                this.notifyButtonStateChanged();
                // 如果当前打开了测试，则需要关闭画板
                if (testActivated) {
                    // While test is on, each state message closes the drawing board if it is open.
                    // A null connection or null tools object skips this without error.
                    final IConnection connection = YK.getConnection();
                    if (connection != null) {
                        ITools remoteTools = connection.getRemoteTools();
                        if (remoteTools != null) {
                            if (remoteTools.isDrawingBoardOpened()) {
                                remoteTools.closeTools(ITools.Tool.DrawingBoard);
                            }
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context, IRemoteControl remoteControl) {
        // Every flag is cleared and both notifications fire, so listeners and the mouse mode see
        // all buttons off after leaving.
        super.offline(context, remoteControl);
        // 退出教室，按钮状态清零
        testActivated = false;
        raceActivated = false;
        randomActivated = false;
        desktopLiveActivated = false;
        lockAllActivated = false;
        reviewActivated = false;
        timerActivated = false;
        notifyTimerStateChanged();
        notifyButtonStateChanged();
        if (YKController.BroadcastFollowMiracast) {
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onTeardown() {
        // 退出教室，按钮状态清零
        testActivated = false;
        raceActivated = false;
        randomActivated = false;
        desktopLiveActivated = false;
        lockAllActivated = false;
        notifyButtonStateChanged();
        super.onTeardown();
    }

    /**
     * Reports the current timer flag rather than a transition: onTimerOpened when true,
     * onTimerClosed when false. With no listener set, it does nothing.
     */
    private void notifyTimerStateChanged() {
        if (timerStateListener != null) {
            if (isTimerOpened()) {
                timerStateListener.onTimerOpened();
            } else {
                timerStateListener.onTimerClosed();
            }
        }
    }

    @Override
    public void setTimerStateListener(OnTimerStateListener listener) {
        // The new listener immediately receives the current timer state. It replaces any earlier
        // one, and null stops timer notifications.
        this.timerStateListener = listener;
        notifyTimerStateChanged();
    }

    @Override
    public void openTimer() {
        openButton(ButtonId.ButtonTimer);
    }

    @Override
    public void closeTimer() {
        closeButton(ButtonId.ButtonTimer);
    }

    @Override
    public boolean isTimerOpened() {
        return timerActivated;
    }

    /**
     * 按钮ID
     */
    public enum ButtonId {
        /**
         * 测试
         */
        ButtonTest(1),
        /**
         * 抢答
         */
        ButtonRace(2),
        /**
         * 屏幕广播
         */
        ButtonDesktopLive(5),
        /**
         * 锁屏
         */
        ButtonLock(9),
        /**
         * 随机点名
         */
        ButtonRandom(11),
        /**
         * 教学批注
         */
        ButtonReview(4),
        /**
         * 计时器
         */
        ButtonTimer(13);

        /**
         * The number that openButton and closeButton put into msg.taskId. Declaration order does
         * not follow these values.
         */
        private int value;

        ButtonId(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * 按钮状态变化监听器
     */
    public interface OnButtonStateChangedListener {
        /**
         * 按钮状态变化事件
         */
        void onButtonStateChanged();
    }

    /**
     * 广播接收器，用于接收Miracast打开或关闭广播
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Each broadcast is checked against the last reported desktop-live flag, and only a
        // request is sent. The flag changes later, when a state message arrives, so another
        // broadcast before then sends the request again.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentevio.ik.compat.Action.MiracastOpened".equals(action)) {
                // Miracast开启之后，检查屏幕广播的状态是否不一致：当前状态为没有打开状态，则打开屏幕广播
                if (!isDesktopLiveActivated()) {
                    openButton(ButtonId.ButtonDesktopLive);
                }
            } else if ("com.rentevio.ik.compat.Action.MiracastClosed".equals(action)) {
                // 如果Miracast关闭了，则关闭屏幕广播
                if (isDesktopLiveActivated()) {
                    closeButton(ButtonId.ButtonDesktopLive);
                }
            }
        }
    };

    private void notifyButtonStateChanged() {
        Log.i(SwitchButtonEventHandler.class.getSimpleName(), "屏幕广播=" + desktopLiveActivated + ",锁屏=" + lockAllActivated + ",测试=" + testActivated + ",抢答=" + raceActivated + ",点名=" + randomActivated);
        // Iteration runs over a CopyOnWriteArrayList snapshot, so a listener may register or
        // remove listeners during its callback without disturbing this loop. The mouse mode
        // request follows on every call, changed or not.
        for (OnButtonStateChangedListener listener : listeners) {
            listener.onButtonStateChanged();
        }
        // 通知是否打开测试，用于切换鼠标模式
        YKController.getInstance().requestMouseMode(testActivated);
    }

    /**
     * 设置按钮状态变化监听器: adds it beside the others, replacing an earlier one of the same class; null removes them all
     */
    public void setOnButtonStateChangedListener(OnButtonStateChangedListener listener) {
        // Duplicates are judged by exact runtime class. A second instance of the same class
        // replaces the first, while a subclass is kept alongside it. Removing during the loop is
        // allowed because the iterator works on a snapshot.
        if (listener == null) {
            listeners.clear();
        } else {
            for (OnButtonStateChangedListener old : listeners) {
                if (old.getClass() == listener.getClass()) {
                    listeners.remove(old);
                }
            }
            listeners.add(listener);
        }
    }

    /**
     * 打开任务
     */
    public void openButton(ButtonId buttonId) {
        // Fire and forget: the sendMsg result is ignored, and the flag stays as it is until the
        // remote side reports the new state.
        final MsgSwitchButton msg = new MsgSwitchButton();
        msg.action = 1;
        msg.taskId = buttonId.value();
        sendMsg(msg);
    }

    /**
     * 关闭任务
     */
    public void closeButton(ButtonId buttonId) {
        final MsgSwitchButton msg = new MsgSwitchButton();
        msg.action = 0;
        msg.taskId = buttonId.value();
        sendMsg(msg);
    }

    /**
     * 判断某个任务是否处于打开的状态
     */
    public boolean isButtonActivated(ButtonId buttonId) {
        // Maps each button to its flag. The default branch returns false for any constant not
        // listed.
        switch (buttonId) {
            case ButtonTest:
                return testActivated;
            case ButtonLock:
                return lockAllActivated;
            case ButtonRace:
                return raceActivated;
            case ButtonRandom:
                return randomActivated;
            case ButtonDesktopLive:
                return desktopLiveActivated;
            case ButtonReview:
                return reviewActivated;
            case ButtonTimer:
                return timerActivated;
            default:
                return false;
        }
    }

    /**
     * 设置测试图片
     *
     * @param imageUri 测试图片Uri
     */
    public void setTestContent(Uri imageUri) {
        // Content and file URIs are compressed by ImageCompressor, and the file bytes go as MsgQA
        // data. Other schemes, such as a web URL, are sent as the URI string in imageUrl. With a
        // null context, or when onSuccess is never called, nothing is sent.
        if ("content".equals(imageUri.getScheme()) || "file".equals(imageUri.getScheme())) {
            Context context = getContext();
            if (context != null) {
                new ImageCompressor(context, imageUri)
                        .setListener(new ImageCompressor.OnCompressListener() {
                            @Override
                            public void onSuccess(File file) {
                                // 发送测试请求
                                MsgQA request = new MsgQA();
                                request.action = 2;
                                request.setData(FileUtil.file2Bytes(file));
                                sendMsg(request);
                            }
                        }).start();
            }
        } else {
            // 发送测试请求
            MsgQA request = new MsgQA();
            request.action = 2;
            request.imageUrl = imageUri.toString();
            sendMsg(request);
        }
    }

    /**
     * 当前"开启"或"关闭"屏幕广播功能
     */
    public boolean isDesktopLiveActivated() {
        return isButtonActivated(ButtonId.ButtonDesktopLive);
    }

    /**
     * 切换屏幕广播
     */
    public void toggleDesktopLive() {
        toggleButton(ButtonId.ButtonDesktopLive);
    }

    /**
     * 当前是否处于抢答状态
     */
    public boolean isRaceActivated() {
        return isButtonActivated(ButtonId.ButtonRace);
    }

    /**
     * 切换"抢答"开启状态
     */
    public void toggleRace() {
        toggleButton(ButtonId.ButtonRace);
    }

    /**
     * 当前是否处于锁屏状态
     */
    public boolean isLockScreenActivated() {
        return isButtonActivated(ButtonId.ButtonLock);
    }

    /**
     * 触发"锁屏"开关状态
     */
    public void toggleLockScreen() {
        toggleButton(ButtonId.ButtonLock);
    }

    /**
     * 当前"开启"或"关闭"随机点名
     */
    public boolean isRandomActivated() {
        return isButtonActivated(ButtonId.ButtonRandom);
    }

    /**
     * 切换随机点名开关
     */
    public void toggleRandom() {
        toggleButton(ButtonId.ButtonRandom);
    }

    public boolean isReviewActivated() {
        return isButtonActivated(ButtonId.ButtonReview);
    }

    public void toggleReview() {
        toggleButton(ButtonId.ButtonReview);
    }

    public boolean isReviewPhotoActivated() {
        return false;
    }

    public void toggleReviewPhoto() {

    }

    /**
     * 当前是否处于测试状态
     */
    public boolean isTestActivated() {
        return isButtonActivated(ButtonId.ButtonTest);
    }


    /**
     * 触发"测试"开关状态
     */
    public void toggleTest() {
        toggleButton(ButtonId.ButtonTest);
    }

    /**
     * Decides by the last reported state. Toggling twice before a state message arrives therefore
     * sends the same request twice, because the flag has not changed yet.
     */
    private void toggleButton(ButtonId buttonId) {
        if (isButtonActivated(buttonId)) {
            closeButton(buttonId);
        } else {
            openButton(buttonId);
        }
    }
}
