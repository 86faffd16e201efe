/*
 * Reports recording state from failed (-1) through stopped, started, paused and resumed to restore
 * (4), along with a paused flag and a position.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 媒体录制状态(音视频录制状态)
 */
public class MsgMediaRecordState extends Msg
{
    /**
     * Failure is the only negative state; a message built without arguments reads as stopped (0).
     */
    public static final int STATE_FAILED = -1;
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_RESUME = 3;
    public static final int STATE_RESTORE = 4;

    public int state;
    public boolean paused;
    public long position;

    public MsgMediaRecordState()
    {
    }

    public MsgMediaRecordState(int state)
    {
        this.state = state;
    }
}
