/*
 * Turns remote-control actions into messages sent over the connection and keeps a locally cached
 * volume in step with the server. onSetup must run before anything touches the volume, because it
 * opens the preferences and loads the last stored value. Going online asks the server for its
 * current volume. The server's MsgVolume reply and local setVolume calls both pass through
 * notifyVolumeChanged, which updates the field, persists it and tells the single registered
 * listener.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentevio.ik.msg.MsgGetVolume;
import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgKeyEventEx;
import com.rentevio.ik.msg.MsgVolume;
import com.rentevio.net.msg.Msg;

final class InputImpl extends EventHandler implements IInput {

    private static final String KEY_VOLUME = "input_volume";

    private SharedPreferences prefs;
    private int volume;

    @Override
    protected void onSetup(Context context) {
        super.onSetup(context);
        prefs = context.getSharedPreferences("yk_input", Context.MODE_PRIVATE);
        // With nothing stored yet, the cached volume starts at 50.
        volume = prefs.getInt(KEY_VOLUME, 50);
    }

    @Override
    public void online(Context context, IConnection connection) {
        super.online(context, connection);
        /* 从服务器获取最新音量 */
        sendMsg(new MsgGetVolume());
    }

    @Override
    public boolean onHandleMessage(Context context, IConnection connection, Msg msg) {
        if (msg instanceof MsgVolume) {
            MsgVolume msgVolume = (MsgVolume) msg;
            // Server replies are handed to the UI thread, so the listener sees server-driven
            // changes there.
            runOnUiThread(() -> notifyVolumeChanged(msgVolume.volume));
            return true;
        }
        return false;
    }

    /* 按键码为 Windows 虚拟键码 */
    private void sendKeyEvent(int keyCode, boolean shift, boolean ctrl, boolean alt) {
        // Each flag requested adds a modifier to the same key press, so Alt+F4 is one message and
        // not three.
        MsgKeyEventEx msg = new MsgKeyEventEx(keyCode);
        if (shift) {
            msg.setShiftFlag();
        }
        if (ctrl) {
            msg.setCtrlFlag();
        }
        if (alt) {
            msg.setAltFlag();
        }
        sendMsg(msg);
    }

    @Override
    public void dpadUp() {
        sendKeyEvent(38, false, false, false);
    }

    @Override
    public void dpadDown() {
        sendKeyEvent(40, false, false, false);
    }

    @Override
    public void dpadLeft() {
        sendKeyEvent(37, false, false, false);
    }

    @Override
    public void dpadRight() {
        sendKeyEvent(39, false, false, false);
    }

    @Override
    public void altF4() {
        // 115 is F4, and the alt flag makes the press Alt+F4.
        sendKeyEvent(115, false, false, true);
    }

    @Override
    public void enter() {
        sendKeyEvent(13, false, false, false);
    }

    @Override
    public void backSpace() {
        sendKeyEvent(8, false, false, false);
    }

    @Override
    public void inputText(String text) {
        sendMsg(new MsgInputText(text));
    }

    @Override
    public int getVolume() {
        // Returns the cached value at once; the request only refreshes the cache later, when the
        // MsgVolume reply arrives, so the result can be stale.
        sendMsg(new MsgGetVolume());
        return volume;
    }

    @Override
    public void setVolume(int volume) {
        MsgVolume msg = new MsgVolume();
        msg.volume = volume;
        sendMsg(msg);
        // Updates cache, preferences and listener without waiting for the server, and on the
        // caller's thread rather than the UI thread.
        notifyVolumeChanged(volume);
    }

    @Override
    public void sendKeyEvent(int keyCode) {
        // Sends a plain MsgKeyEvent with no modifier flags, unlike the private overload that
        // builds MsgKeyEventEx.
        sendMsg(new MsgKeyEvent(keyCode));
    }

    private void notifyVolumeChanged(int vol) {
        volume = vol;
        // apply() schedules the write without blocking the caller.
        prefs.edit().putInt(KEY_VOLUME, vol).apply();
        if (volumeChangedListener != null) {
            volumeChangedListener.onVolumeChanged(vol);
        }
    }

    /**
     * Only one listener is kept; setting another replaces it, and null disables notification.
     */
    private OnVolumeChangedListener volumeChangedListener;

    void setOnVolumeChangedListener(OnVolumeChangedListener listener) {
        volumeChangedListener = listener;
    }
}
