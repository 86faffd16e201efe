/*
 * Keeps the core settings for the device, server, client and user as string pairs in one in-memory
 * map. That map is saved as a single JSON string in a private SharedPreferences file. The single
 * instance is created lazily from the application context. The chained setters only change the
 * map, so callers must call save() to persist them, while the AAR flag, customer ID and device ID
 * setters flush at once. Some getters derive defaults: a random device ID, a user name from its
 * hash, and a display name from the user name.
 */
package com.rentevio.smartclass.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.UUID;

/**
 * 配置文件管理
 */
class Prefs {
    /**
     * Created lazily by getInstance and kept for the rest of the process.
     */
    private static Prefs instance;

    private static final String KEY_AAR_VER = "aar_ver"; // 是否是AAR版本

    @Deprecated
    private static final String KEY_CUSTOMER_ID = "customer_id";  // 厂商ID

    private static final String KEY_DEVICE_ID = "device_id"; // 设备ID

    private static final String KEY_CLIENT_TYPE = "client_type"; // 客户端类型
    private static final String KEY_CLIENT_ENABLED = "client_enabled"; // 客户端是否启用
    private static final String KEY_DISPLAY_NAME = "display_name"; // 客户端显示的名称

    private static final String KEY_SERVER_IP = "server_ip"; // 服务端IP
    private static final String KEY_SERVER_PORT = "server_port"; // 服务端端口

    private static final String KEY_GROUP_ID = "group_id"; // 分组ID
    private static final String KEY_USER_ID = "user_id"; // 用户ID
    private static final String KEY_USER_NAME = "user_name"; // 用户名称
    private static final String KEY_USER_PHOTO = "user_photo"; // 用户头像


    /**
     * Double-checked creation under the class lock; it stores the application context, so an
     * activity passed in is not retained.
     */
    public static Prefs getInstance(Context ctx) {
        if (instance == null) {
            synchronized (Prefs.class) {
                if (instance == null) {
                    instance = new Prefs(ctx.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private final SessionHolder session;

    private Prefs(Context ctx) {
        // Every key below lives inside one JSON entry in the private "core" file, not as separate
        // preference keys.
        SharedPreferences preferences = ctx.getSharedPreferences("core", Context.MODE_PRIVATE);
        session = new SessionHolder(preferences);
    }

    /**
     * Empties every stored value and persists that, so the next getDeviceId call generates a new
     * UUID, which also changes the fallback user name.
     */
    public void clear() {
        session.clear();
        session.flush();
    }

    /**
     * Needed after the chained setters, which only update the in-memory map.
     */
    public void save() {
        session.flush();
    }

    void setAarVer(boolean aarVer) {
        session.setValue(KEY_AAR_VER, String.valueOf(aarVer));
        session.flush();
    }

    boolean isSameAarVer(boolean aarVer) {
        String storedValue = session.getValue(KEY_AAR_VER);
        // A missing flag counts as false, so an unset store matches aarVer=false but not true.
        boolean isStoredValueTrue = storedValue != null && Boolean.parseBoolean(storedValue);
        return isStoredValueTrue == aarVer;
    }

    @Deprecated
    void setCustomerId(String customerId) {
        session.setValue(KEY_CUSTOMER_ID, customerId);
        session.flush();
    }

    @Deprecated
    String getCustomerId() {
        return session.getValue(KEY_CUSTOMER_ID);
    }

    void setDeviceId(String deviceId) {
        session.setValue(KEY_DEVICE_ID, deviceId);
        session.flush();
    }

    String getDeviceId() {
        // Creates and persists a random UUID on first use or after clear(), so later calls return
        // the same ID until the next clear.
        String deviceId = session.getValue(KEY_DEVICE_ID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            session.setValue(KEY_DEVICE_ID, deviceId);
            session.flush();
        }
        return deviceId;
    }

    String getDisplayName() {
        String displayName = session.getValue(KEY_DISPLAY_NAME);
        // Falls back when the stored name is null or empty; the fallback never returns null.
        return displayName == null || displayName.isEmpty() ? getUserName() : displayName;
    }

    Prefs setDisplayName(String displayName) {
        session.setValue(KEY_DISPLAY_NAME, displayName);
        return this;
    }

    public String getServerIp() {
        return session.getValue(KEY_SERVER_IP);
    }


    public Prefs setServerIp(String serverIp) {
        session.setValue(KEY_SERVER_IP, serverIp);
        return this;
    }

    public int getServerPort() {
        String value = session.getValue(KEY_SERVER_PORT);
        // Returns 0 when no port is stored; a stored non-numeric string makes Integer.valueOf
        // throw NumberFormatException.
        return value != null ? Integer.valueOf(value) : 0;
    }

    public Prefs setServerPort(int serverPort) {
        session.setValue(KEY_SERVER_PORT, String.valueOf(serverPort));
        return this;
    }

    boolean isClientEnabled() {
        String enabled = session.getValue(KEY_CLIENT_ENABLED);
        return enabled != null && Boolean.parseBoolean(enabled);
    }

    Prefs setClientEnabled(boolean clientEnabled) {
        session.setValue(KEY_CLIENT_ENABLED, String.valueOf(clientEnabled));
        return this;
    }

    String getClientType() {
        return session.getValue(KEY_CLIENT_TYPE);
    }

    Prefs setClientType(String clientType) {
        session.setValue(KEY_CLIENT_TYPE, clientType);
        return this;
    }

    public String getGroupId() {
        return session.getValue(KEY_GROUP_ID);
    }

    public Prefs setGroupId(String groupId) {
        session.setValue(KEY_GROUP_ID, groupId);
        return this;
    }

    public String getUserId() {
        return session.getValue(KEY_USER_ID);
    }

    public Prefs setUserId(String userId) {
        session.setValue(KEY_USER_ID, userId);
        return this;
    }

    public String getUserName() {
        String userName = session.getValue(KEY_USER_NAME);
        // Without a stored name, derives an 8-digit lowercase hex string from the device ID's
        // hashCode, e.g. hashCode 255 gives "000000ff" and -1 gives "ffffffff"; an empty stored
        // name is returned as it is.
        if (userName == null) {
            return numToHex32(getDeviceId().hashCode());
        } else return userName;
    }

    public Prefs setUserName(String userName) {
        session.setValue(KEY_USER_NAME, userName);
        return this;
    }

    public String getUserPhoto() {
        return session.getValue(KEY_USER_PHOTO);
    }

    public Prefs setUserPhoto(String userPhoto) {
        session.setValue(KEY_USER_PHOTO, userPhoto);
        return this;
    }

    /**
     * Holds every value in a string map that is loaded once from JSON when constructed and written
     * back whole on each flush.
     */
    private static class SessionHolder {
        private static final String KEY_SESSION = "session_prefs";
        private final SharedPreferences preferences;
        /**
         * Numbers and booleans are stored with String.valueOf and parsed back by the getters.
         */
        private volatile HashMap<String, String> cache;

        SessionHolder(SharedPreferences preferences) {
            this.preferences = preferences;
            String cacheStr = preferences.getString(KEY_SESSION, null);
            // Null when nothing has been flushed yet, in which case the map starts empty.
            if (cacheStr != null) {
                // The TypeToken keeps the generic HashMap<String, String> type, so Gson builds
                // that exact map type.
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                Gson gson = new Gson();
                this.cache = gson.fromJson(cacheStr, type);
            } else {
                this.cache = new HashMap<>();
            }
        }

        SessionHolder setValue(String key, String value) {
            cache.put(key, value);
            return this;
        }

        String getValue(String key) {
            return cache.get(key);
        }

        void clear() {
            cache.clear();
        }

        void flush() {
            synchronized (this) {
                String cacheStr = new Gson().toJson(cache);
                // Serializes the whole map on every call; apply() writes to disk in the background
                // and reports no failure to the caller.
                preferences.edit().putString(KEY_SESSION, cacheStr).apply();
            }
        }
    }

    private static String numToHex32(int number) {
        // %08x prints the int as unsigned two's-complement hex, zero-padded to 8 digits.
        return String.format("%08x", number);
    }

}
