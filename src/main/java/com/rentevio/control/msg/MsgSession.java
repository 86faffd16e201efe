/*
 * Session message naming the device that opened the connection and the control server's version
 * and HTTP port. ServerInfo moves through Android Parcels: writeToParcel and the private Parcel
 * constructor must handle fields in the same order, and CREATOR connects the two. toString prints
 * each field and uses "null" for any that is missing.
 */
package com.rentevio.control.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.net.msg.Msg2;

public class MsgSession extends Msg2 {
    /**
     * 发起连接中控设备的系统ID
     */
    public String devId;
    /**
     * 发起连接中控设备的名称
     */
    public String devName;
    /**
     * 中控服务器信息
     */
    public ServerInfo serverInfo;

    public static class ServerInfo implements Parcelable {
        /**
         * Parcel readers call createFromParcel and newArray; both simply delegate to the two
         * helper methods below.
         */
        public static final Creator<ServerInfo> CREATOR = new Creator() {

            @Override
            public ServerInfo createFromParcel(Parcel source) {
                return readFromParcel(source);
            }

            @Override
            public ServerInfo[] newArray(int size) {
                return newArrayOf(size);
            }

            public ServerInfo readFromParcel(Parcel source) {
                return new ServerInfo(source);
            }

            public ServerInfo[] newArrayOf(int size) {
                return new ServerInfo[size];
            }
        };
        /**
         * 中控服务器版本
         */
        public String serverVersion;
        /**
         * 中控服务器的http端口
         */
        public int httpPort;

        public ServerInfo() {
        }

        /**
         * Reads serverVersion then httpPort, the exact order writeToParcel writes them; changing
         * the order on one side alone would misread the fields.
         */
        private ServerInfo(Parcel source) {
            this.serverVersion = source.readString();
            this.httpPort = source.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.serverVersion);
            dest.writeInt(this.httpPort);
        }
    }

    @Override
    public String toString() {
        // With serverInfo null, both server lines print "null", e.g. devId = abc, devName = null,
        // serverVersion = null, httpPort = null.
        return String.format("devId = %s\n" +
                        "devName = %s\n" +
                        "serverVersion = %s\n" +
                        "httpPort = %s",
                String.valueOf(devId),
                String.valueOf(devName),
                serverInfo != null ? String.valueOf(serverInfo.serverVersion) : "null",
                serverInfo != null ? String.valueOf(serverInfo.httpPort) : "null");
    }
}
