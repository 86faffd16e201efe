/*
 * Snapshot of which tasks are active, one boolean per task: test, random, race, both reviews,
 * lock-all, hourglass and desktop live.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/*
 * 启用/关闭任务
 */
public class MsgSwitchButtonState extends Msg {

    public boolean taskTestActivated;
    public boolean taskRandomActivated;
    public boolean taskRaceActivated;
    public boolean reviewActivated;
    public boolean review2Activated;
    public boolean taskLockAllActivated;
    public boolean hourglassActivated;
    public boolean taskDesktopLiveActivated;
}
