/*
 * Tracks the device's local IPv4 address from connectivity and Wi-Fi broadcasts and reports
 * changes to one listener, alongside static helpers for Wi-Fi state, SSID, signal level, MAC
 * address and binding the process to a chosen Wi-Fi network. Each broadcast runs checkLocalIp,
 * which reads Ethernet or Wi-Fi addressing, compares it with the cached localIp and calls
 * notifyLocalIpChanged when needed. The init flag makes the first broadcast after each
 * registration always notify. The network binding keeps its request callback in one static field,
 * and bindProcessToNetwork and unbindProcessNetwork are synchronized on the class, so a new
 * callback is stored only after the old one is unregistered.
 */
package com.rentevio.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 描述：识别网络状况的广播接收器
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * 日志标识
     */
    private static final String TAG = "NetworkState";

    /**
     * 无效的ssid名称
     */
    private static final String INVALID_SSID = "<unknown ssid>";

    /**
     * 进程绑定Wifi网络时使用的网络请求回调
     */
    private static ConnectivityManager.NetworkCallback NetworkCallback;

    /**
     * false 第一次接收广播
     */
    private boolean init;

    /**
     * 当前本地IP
     */
    private String localIp;

    /**
     * 本地IP变化监听
     */
    private OnLocalIpChangedListener listener;

    /**
     * 描述：本地IP变化监听
     */
    public interface OnLocalIpChangedListener {
        /**
         * Receives the new address, or null when no usable address remains; it also fires on the
         * first broadcast after each registration even if the address is unchanged.
         */
        void onLocalIpChanged(String ip);
    }

    /**
     * 设置监听对象
     *
     * @param listener 监听对象
     */
    public void setOnLocalIpChangedListener(OnLocalIpChangedListener listener) {
        // Replaces any previous listener; passing null silences notifications while the cached
        // address keeps updating.
        this.listener = listener;
    }

    /**
     * 描述：onReceive
     *
     * @param context 上下文
     * @param intent  action
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is ignored, so every registered action triggers the same full re-check of the
        // address.
        checkLocalIp(context);
        // Set only after the check, so the first broadcast takes the unconditional notify branch
        // in checkLocalIp.
        init = true;
    }

    /**
     * 描述：注册wifi广播接收器
     *
     * @param context 上下文
     */
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        //网络状态改变action
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //网络连接状态action(Wifi).
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        //Wifi状态action(系统：开启/关闭)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered without a Handler, so onReceive runs on the process's main thread; pair each
        // call with unregisterReceiver on the same context.
        context.registerReceiver(this, filter);
    }

    /**
     * 描述：注销wifi广播接收器
     *
     * @param context 上下文
     */
    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
        // Clearing init makes the next registration's first broadcast notify again, even if the
        // address did not change in between.
        init = false;
    }

    /**
     * 检测IP地址是否可用
     *
     * @param context 上下文
     */
    private void checkLocalIp(Context context) {
        // Ethernet takes priority: when it is connected the address comes from scanning network
        // interfaces, otherwise from the Wi-Fi connection info. A missing system service or
        // network info leaves the matching variable null and falls through to the Wi-Fi path.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = null;
        NetworkInfo wifi = null;
        NetworkInfo ethernet = null;

        // 获取系统服务成功
        if (connectivityManager != null) {
            // 当前正使用的网络类型
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // 网络类别:Wi-Fi
            wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // 网络类别:乙太网
            ethernet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        }

        // type is only used for logging and stays null when there is no active network.
        String ip, type = null;
        if (activeNetworkInfo != null) {
            type = activeNetworkInfo.getTypeName();
        }

        // 如果乙太网已连接
        if (ethernet != null && ethernet.isConnected()) {
            // The scan returns the first non-loopback address without a colon across all
            // interfaces, in enumeration order.
            InetAddress localInetAddress = getLocalInetAddress();
            ip = (localInetAddress != null) ? (localInetAddress.getHostAddress()) : null;
        } else {
            // 如果 WIFI 已经连接
            if (wifi != null && wifi.isConnected()) {
                // wifi
                ip = getIpAddressForWifi(context);
            } else {
                // 其他情况仍尝试获取 Wi-Fi 地址
                ip = getIpAddressForWifi(context);
            }
        }

        if ("0.0.0.0".equals(ip)) {
            ip = null;
        }

        if (init) {
            // 如果 IP 有效
            if (!TextUtils.isEmpty(ip)) {
                // 如果 IP 原来无效
                if (localIp == null) {
                    localIp = ip;
                    notifyLocalIpChanged(type);
                } else {
                    // 如果 IP 原来有效
                    if (!ip.equals(localIp)) {
                        // IP 发生了改变
                        localIp = ip;
                        notifyLocalIpChanged(type);
                    }
                }
            } else {
                // 如果 IP 无效
                if (localIp != null) {
                    localIp = null;
                    notifyLocalIpChanged(type);
                }
            }
        } else {
            // 第一次广播，更新缓存变量
            localIp = ip;
            // First broadcast after registration: store and notify whatever was found, including
            // null.
            notifyLocalIpChanged(type);
        }
    }

    /**
     * 描述：网络地址改变通知
     */
    private void notifyLocalIpChanged(String type) {
        // Logs and passes the cached field, so callers update localIp before calling; the listener
        // receives only the address, not the type.
        Log.i(TAG, "Local IP : " + localIp + "，Network type : " + type);

        if (null != listener) {
            listener.onLocalIpChanged(localIp);
        }
    }

    /**
     * 将整型 IP 转换为字符串
     *
     * @param i 网络地址
     */
    private static String getIpString(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    /**
     * 描述：获取 Wifi IP 地址
     *
     * @param context 上下文
     * @return Ip
     */
    private static String getIpAddressForWifi(Context context) {
        WifiInfo wifiInfo = getWifiConnectionInfo(context);
        return wifiInfo != null ? getIpString(wifiInfo.getIpAddress()) : null;
    }

    /**
     * 描述：获取本地IP
     *
     * @return InetAddress
     */
    private static InetAddress getLocalInetAddress() {
        InetAddress localAddr = null;

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface nif = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    // A colon in the text form marks an IPv6 address, so only IPv4-style addresses
                    // qualify; the inner break and the outer check together stop at the first
                    // match.
                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.getHostAddress().contains(":")) {
                        localAddr = inetAddress;
                        break;
                    }
                }
                if (localAddr != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // Null when no interface qualifies or the enumeration throws a SocketException.
        return localAddr;
    }

    /**
     * 描述：当前活动网络连接是否可用
     *
     * @param context 上下文
     * @return true：可用 / false：不可用
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // isAvailable reports that connectivity is possible, not that it is established; no
            // active network gives false.
            return (networkInfo != null) && (networkInfo.isAvailable());
        }
        return false;
    }

    /**
     * 描述：判断Wifi是否开启
     *
     * @param context 上下文
     * @return true：已开启 / false：未开启
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * 描述：获取当前已连接WiFi的SSID
     *
     * @param context 上下文
     * @return SSID
     */
    public static String getWifiConnectionSsid(Context context) {
        // The SSID is read only while Wi-Fi is enabled; when it comes back as the unknown-SSID
        // marker, the active network's extra info is tried instead.
        String ssid = null;
        String bssid = null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
                bssid = wifiInfo.getBSSID();
            }
        }

        // SSID无效时尝试从活动网络信息中获取
        if (ssid != null && ssid.contains(INVALID_SSID)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    ssid = info.getExtraInfo();
                }
            }
        }

        // bssid is only logged, never returned.
        Log.i(TAG, "ssid=" + ssid);
        Log.i(TAG, "bssid=" + bssid);

        // Null when nothing was found or the marker is still present; otherwise every double-quote
        // character is removed, so an SSID reported with quotes around Home becomes Home.
        return ssid != null && !ssid.contains(INVALID_SSID) ? ssid.replace("\"", "") : null;
    }

    /**
     * 描述：获取当前已连接WiFi连接信息
     *
     * @param context 上下文
     * @return WifiInfo
     */
    public static WifiInfo getWifiConnectionInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            // Returns null whenever Wi-Fi is disabled; getIpAddressForWifi relies on that null to
            // report no address.
            return wifiManager.getConnectionInfo();
        }
        return null;
    }

    /**
     * 描述：根据rssi获取WiFi信号强度
     *
     * @param context  上下文
     * @param rssi     如：-68
     * @param levelMax 等级数，须大于0
     * @return 信号等级
     */
    public static int getWifiLevelByRssi(Context context, int rssi, int levelMax) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        // The levelMax check runs only when a WifiManager exists; otherwise 0 is returned for any
        // input.
        if (wifiManager != null) {
            if (levelMax <= 0) {
                throw new IllegalArgumentException("param levelMax must much more then 0");
            }
            // Maps rssi onto levels 0 to levelMax - 1; with levelMax 5, a very weak signal gives 0
            // and a strong one gives 4.
            return WifiManager.calculateSignalLevel(rssi, levelMax);
        }

        return 0;
    }

    /**
     * 描述：将应用进程与指定Wifi网络相绑定
     *
     * @param context  上下文
     * @param ssid     Wifi名称
     * @param password Wifi密码
     */
    public static synchronized void bindProcessToNetwork(final Context context, String ssid, String password) {

        // unbind first
        unbindProcessNetwork(context);

        // Below Android Q this method only performs the unbind, since WifiNetworkSpecifier
        // requires API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                // Kept in the static field so unbindProcessNetwork can unregister it;
                // onUnavailable does nothing, so a request that finds no network leaves the
                // process unbound.
                NetworkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Once a matching network appears, sockets the process opens without
                        // naming a network go through it.
                        connectivityManager.bindProcessToNetwork(network);
                    }

                    @Override
                    public void onUnavailable() {
                    }
                };

                // Only a WPA2 passphrase is set, so the request matches WPA2 networks with this
                // SSID.
                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase(password)
                        .build();

                // Removing the internet capability lets networks without internet access satisfy
                // the request.
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifier)
                        .build();

                // The request stays registered until unbindProcessNetwork unregisters this
                // callback.
                connectivityManager.requestNetwork(networkRequest, NetworkCallback);
            }
        }
    }

    /**
     * 描述：取消绑定应用进程与网络
     *
     * @param context 上下文
     */
    public static synchronized void unbindProcessNetwork(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                // Binding to null returns the process to the default network before the request is
                // released.
                connectivityManager.bindProcessToNetwork(null);

                // Nulling the field makes repeated unbind calls harmless and leaves room for the
                // next bind.
                if (NetworkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(NetworkCallback);
                    NetworkCallback = null;
                }
            }
        }
    }

    /**
     * 描述：获取wifi的Mac地址
     *
     * @param context 上下文
     * @return MAC地址 String
     */
    public static String getMacAddress(Context context) {
        String mac = null;

        // Android 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // From Android M the MAC is taken from the wlan0 interface; older versions read it
                // from WifiInfo.
                mac = getMacAddressOnAndroid6Above();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        // Android 6.0 Before
        else if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);

            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    mac = wifiInfo.getMacAddress();
                }
            }
        }

        // Both paths can yield null or "", which becomes null with a warning.
        if (TextUtils.isEmpty(mac)) {
            Log.w(TAG, "获取mac地址失败");
            return null;
        }

        // Example: "0A:1B:2C:3D:4E:5F" is returned as "0a:1b:2c:3d:4e:5f".
        return mac.toLowerCase();
    }

    /**
     * 描述：兼容Android 6.0及以上版本获取MAC地址
     *
     * @throws SocketException
     */
    private static String getMacAddressOnAndroid6Above() throws SocketException {
        // Every interface with a hardware address is formatted, but only the one named wlan0 is
        // returned; "" means none matched.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

        while (interfaces.hasMoreElements()) {
            NetworkInterface nif = interfaces.nextElement();
            byte[] address = nif.getHardwareAddress();

            // 跳过无效mac地址
            if (address == null || address.length == 0) {
                continue;
            }

            StringBuilder builder = new StringBuilder();

            // 格式转换 XX:XX:XX
            for (byte b : address) {
                // %02X gives two uppercase hex digits per byte, negative bytes included: bytes
                // 0x0A and 0xFF give "0A:FF:" before the trailing colon is removed.
                builder.append(String.format("%02X:", b));
            }

            // address is non-empty here, so this always removes exactly the trailing colon.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }

            String mac = builder.toString();

            if (nif.getName().equals("wlan0")) {
                return mac;
            }
        }

        return "";
    }
}
