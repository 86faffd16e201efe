package com.rentevio.smartclass.core;

import com.rentevio.net.msg.Msg;

/**
 * Lets the integrator register with its own messages: the client sends what onEncodeClientInfo
 * gives on every attach and handshake, and goes online once onDecodeServerInfo recognises a
 * received message as the server's answer.
 */
public interface OnClientRegisterListener {

    /**
     * @return the registration message to send
     */
    Msg onEncodeClientInfo();

    /**
     * @return the server described by msg, or null when msg is something else
     */
    ServerInfo onDecodeServerInfo(Msg msg);

    /**
     * Called by the client; the shown code says nothing of when.
     */
    void onClientInfoSentCompleted();

    /**
     * The id and name from the server's answer, fixed once built.
     */
    class ServerInfo {
        private final String serverId;
        private final String serverName;

        public ServerInfo(String serverId, String serverName) {
            this.serverId = serverId;
            this.serverName = serverName;
        }

        public String getServerId() {
            return serverId;
        }

        public String getServerName() {
            return serverName;
        }
    }
}
