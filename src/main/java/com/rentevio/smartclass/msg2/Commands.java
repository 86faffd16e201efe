package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cmd name of each message of this package, in the one place that the classroom link
 * registers them from (registerAll, once) and the stand-in classroom server reads them from.
 */
public final class Commands {

    public static final Map<String, Class<? extends Msg2>> CMDS;

    static {
        // LinkedHashMap keeps insertion order, so iteration and registration follow the list
        // below.
        Map<String, Class<? extends Msg2>> cmds = new LinkedHashMap<>();
        cmds.put("handshake", MsgHandshake.class);
        cmds.put("heartbeat", MsgHeartbeat.class);
        cmds.put("register", MsgRegister.class);
        cmds.put("server-info", MsgServerInfo.class);
        cmds.put("notify-connect", MsgNotifyConnect.class);
        cmds.put("notify-disconnect", MsgNotifyDisconnect.class);
        cmds.put("media-start", MsgMediaStart.class);
        cmds.put("media-stop", MsgMediaStop.class);
        cmds.put("media-data-v", MsgMediaDataV.class);
        cmds.put("media-data-a", MsgMediaDataA.class);
        cmds.put("media-player-closed", MsgMediaPlayerClosed.class);
        cmds.put("request-miracast", MsgRequestMiracast.class);
        cmds.put("response-miracast", MsgResponseMiracast.class);
        cmds.put("request-thumbnail", MsgRequestThumbnail.class);
        cmds.put("thumbnail", MsgThumbnail.class);
        cmds.put("request-snapshot", MsgRequestSnapshot.class);
        cmds.put("response-snapshot", MsgResponseSnapshot.class);
        cmds.put("request-start-pull-live", MsgRequestStartPullLive.class);
        cmds.put("request-stop-pull-live", MsgRequestStopPullLive.class);
        // Only this read-only view escapes, so the table can't change after class init.
        CMDS = Collections.unmodifiableMap(cmds);
    }

    private static boolean registered;

    private Commands() {
    }

    /**
     * synchronized with the flag means concurrent callers register the table exactly once.
     */
    public static synchronized void registerAll() {
        if (!registered) {
            for (Map.Entry<String, Class<? extends Msg2>> entry : CMDS.entrySet()) {
                Msg2.register(entry.getKey(), entry.getValue());
            }
            // Set only after every entry is registered. If register throws, the flag stays false
            // and a later call registers everything again.
            registered = true;
        }
    }
}
