/*
 * Stores the client's settings as strings in a single in-memory map. That map is saved as JSON
 * under one key of the "yk" SharedPreferences file. Setters only change the map and return this
 * for chaining; clear, save and the first call to getDeviceId write the map back through flush.
 * Boolean settings are stored as the strings "true" or "false".
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.UUID;

class Prefs {
    private static final String KEY_SERVER_IP = "server_ip";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CLIENT_ENABLED = "client_enabled";
    private static final String KEY_DISPLAY_MOUSE_MODE = "display_mouse_mode";
    private static Prefs instance;

    private final SessionHolder session;

    private Prefs(Context context) {
        SharedPreferences sp = context.getSharedPreferences("yk", Context.MODE_PRIVATE);
        session = new SessionHolder(sp);
    }

    public static Prefs getInstance(Context context) {
        if (instance == null) {
            synchronized (Prefs.class) {
                if (instance == null) {
                    // The application context is kept so that the singleton does not hold on to
                    // the caller's context.
                    instance = new Prefs(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void clear() {
        session.clear();
        // The empty map is written back, which removes every key, the device id included.
        session.flush();
    }

    public void save() {
        session.flush();
    }

    public String getDeviceId() {
        String id = session.getValue(KEY_DEVICE_ID);
        // The first call generates a random UUID and writes it at once, so later calls return the
        // same id even if save is never called.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            session.setValue(KEY_DEVICE_ID, id);
            session.flush();
        }
        return id;
    }

    public String getServerIp() {
        return session.getValue(KEY_SERVER_IP);
    }

    /**
     * This changes memory only; persisting needs save(), for example
     * getInstance(ctx).setServerIp(ip).setClientEnabled(true).save().
     */
    public Prefs setServerIp(String serverIp) {
        session.setValue(KEY_SERVER_IP, serverIp);
        return this;
    }

    public boolean isClientEnabled() {
        String s = session.getValue(KEY_CLIENT_ENABLED);
        // A missing key reads as false; Boolean.valueOf returns true only for "true", ignoring
        // case.
        return s != null ? Boolean.valueOf(s) : false;
    }

    public Prefs setClientEnabled(boolean enable) {
        session.setValue(KEY_CLIENT_ENABLED, String.valueOf(enable));
        return this;
    }

    public boolean isDisplayMouseMode() {
        String s = session.getValue(KEY_DISPLAY_MOUSE_MODE);
        return s != null ? Boolean.valueOf(s) : false;
    }

    public Prefs setDisplayMouseMode(boolean enable) {
        session.setValue(KEY_DISPLAY_MOUSE_MODE, String.valueOf(enable));
        return this;
    }

    /**
     * 会话持有者
     */
    private static class SessionHolder {
        private static final String KEY_SESSION = "session_prefs";

        private final SharedPreferences preferences;
        /**
         * This map is the only source for reads; SharedPreferences is read just once, in the
         * constructor.
         */
        private volatile HashMap<String, String> cache;

        SessionHolder(SharedPreferences preferences) {
            this.preferences = preferences;
            // With no stored JSON, the holder starts from an empty map.
            String json = preferences.getString(KEY_SESSION, null);
            if (json != null) {
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                cache = new Gson().fromJson(json, type);
            } else {
                cache = new HashMap<>();
            }
        }

        SessionHolder setValue(String pref, String value) {
            cache.put(pref, value);
            return this;
        }

        String getValue(String pref) {
            return cache.get(pref);
        }

        void clear() {
            cache.clear();
        }

        void flush() {
            synchronized (this) {
                // apply() writes asynchronously; the lock only keeps flush calls on this holder
                // from running at the same time.
                preferences.edit().putString(KEY_SESSION, new Gson().toJson(cache)).apply();
            }
        }
    }
}
