/*
 * Process-wide singleton around the Reg licensing library: it checks whether the device is
 * authorized, registers or unregisters with a code, reports trial time left, and reads the stored
 * license code and the device MAC. register and unregister run the library calls on a new thread
 * and post onStart, then onSuccess or onFail, to the main thread through Callback. consumeLicense
 * asks a server for a free code through the nested ALM helper, which then registers with it via
 * internalRegister. A successful registration sends ACTION_AUTHORIZED limited to this app's
 * package, and failures are reported as Error with a state code, message and license code.
 */
package com.rentevio.smartclass;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.net.NetworkStateReceiver;
import com.rentevio.reg.Reg;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 设备注册管理器。
 */
public final class RegisterManager {
    /** 授权成功广播。 */
    public static final String ACTION_AUTHORIZED = "com.rentevio.licenses.AUTHORIZED";

    /** 已授权。 */
    public static final int STATE_AUTHORIZED = 0;
    /** 未打开wifi。 */
    public static final int STATE_WIFI_DISABLED = -999;
    /** 设备未连接网络。 */
    public static final int STATE_NETWORK_UNAVAILABLE = -998;
    /** 无法访问服务器。 */
    public static final int STATE_NETWORK_UNREACHABLE = -997;
    /** 连接服务器超时。 */
    public static final int STATE_NETWORK_TIMEOUT = -996;
    /** 试用结束。 */
    public static final int STATE_TRIAL_PERIOD_END = -11;
    /** 已经试用过了。 */
    @SuppressWarnings("SpellCheckingInspection")
    public static final int STATE_HAVE_TRIED = -10;
    /** 无效的设备ID。 */
    public static final int STATE_INVALID_ID = -2;
    /** 注册验证失败。 */
    public static final int STATE_VERIFY_FAIL = -12;
    /** 其他错误。 */
    public static final int STATE_ERROR = -1000;

    private static final String TAG = "RegisterManager";

    /**
     * Created lazily by getInstance with double-checked locking on the class.
     */
    private static RegisterManager manager;

    /**
     * Holds only the application context, weakly; methods that need a context do nothing or return
     * null or false once it has been cleared.
     */
    private final WeakReference<Context> wContext;
    private final Handler uiHandler;

    private RegisterManager(Context context) {
        wContext = new WeakReference<>(context.getApplicationContext());
        uiHandler = new Handler(Looper.getMainLooper());

        // The library is initialized here with the application context, so it is set up before any
        // Reg call made through this manager.
        Reg.init(context.getApplicationContext(), "Y2xvdnNvZnQ=");
    }

    /**
     * 获取单例。
     *
     * @param context 上下文参数
     * @return 注册管理器
     */
    public static RegisterManager getInstance(Context context) {
        // The context of the first call creates the instance; contexts passed later are ignored.
        if (manager == null) {
            synchronized (RegisterManager.class) {
                if (manager == null) {
                    manager = new RegisterManager(context);
                }
            }
        }
        return manager;
    }

    private Context getContext() {
        return wContext.get();
    }

    /**
     * 获取注册状态。
     *
     * @return true - 已注册，false - 未注册
     */
    public boolean isRegistered() {
        // Authorized only when Reg.checkEnvironment returns 0; the Wi-Fi check just picks which
        // log message explains a negative result.
        boolean registered = Reg.checkEnvironment() == STATE_AUTHORIZED;
        if (registered) {
            Log.i(TAG, "isRegistered()，已注册");
        } else if (!isWifiEnabled()) {
            Log.e(TAG, "未打开wifi");
        } else {
            Log.i(TAG, "isRegistered()，未注册");
        }
        return registered;
    }

    /**
     * 发送注册请求。
     *
     * @param registerCode 注册码
     * @param callback     回调方法
     */
    public void register(final String registerCode, final Callback callback) {
        // Each call starts its own thread; both callbacks are posted to the same main-thread
        // handler, so onStart runs before the result callback.
        new Thread() {
            @Override
            public void run() {
                uiHandler.post(() -> {
                    if (callback != null) {
                        callback.onStart();
                    }
                });

                final Error error = internalRegister(registerCode);

                uiHandler.post(() -> {
                    if (callback != null) {
                        if (error != null) {
                            callback.onFail(error);
                        } else {
                            callback.onSuccess();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Returns null on success or an Error. Without Wi-Fi the library is not called and state stays
     * STATE_WIFI_DISABLED. A library error object takes precedence over the returned state and
     * carries the stored license code instead of the code tried.
     */
    private Error internalRegister(String registerCode) {
        Log.i(TAG, "register()");

        String error;
        int state = STATE_WIFI_DISABLED;

        if (isWifiEnabled()) {
            state = Reg.runRegister(registerCode);

            Reg.Error regError = Reg.Error;
            if (regError != null) {
                Log.e(TAG, regError.toString());
                return new Error(regError.getCode(), regError.getMessage(), getLicenseCode());
            }
        }

        // A null message means state 0, which is the only success case.
        error = getErrorMessage(state);

        if (error == null) {
            Log.i(TAG, "注册成功");
            // Posted to the main thread; setPackage keeps the broadcast inside this app.
            new Handler(Looper.getMainLooper()).post(() -> {
                Context context = getContext();
                if (context != null) {
                    Intent intent = new Intent(ACTION_AUTHORIZED);
                    intent.setPackage(context.getApplicationContext().getPackageName());
                    context.sendBroadcast(intent);
                }
            });
            return null;
        } else {
            Log.e(TAG, error);
            // On a state failure the Error carries the code that was attempted.
            return new Error(state, error, registerCode);
        }
    }

    /**
     * 解除授权。
     *
     * @param callback 回调对象
     */
    public void unregister(final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                uiHandler.post(() -> {
                    if (callback != null) {
                        callback.onStart();
                    }
                });

                final Error error = internalUnregister();

                uiHandler.post(() -> {
                    if (callback != null) {
                        if (error != null) {
                            callback.onFail(error);
                        } else {
                            callback.onSuccess();
                        }
                    }
                });
            }
        }.start();
    }

    private Error internalUnregister() {
        // On success the InteractManager connection is dropped on the main thread; on failure the
        // library's error is used if present, otherwise a generic STATE_ERROR.
        if (Reg.runUnregister()) {
            // 断开连接
            new Handler(Looper.getMainLooper()).post(() -> InteractManager.getInstance().disconnect());

            Log.i(TAG, "注销成功");
            return null;
        } else {
            Reg.Error regError = Reg.Error;
            if (regError != null) {
                Log.e(TAG, regError.toString());
                return new Error(regError.getCode(), regError.getMessage(), getLicenseCode());
            } else {
                Log.e(TAG, "注销失败");
                return new Error(STATE_ERROR, "注销失败", getLicenseCode());
            }
        }
    }

    /**
     * 获取授权到期日期。
     *
     * @return <code><pre>
     * [0]  - 剩余天数
     * [1]  - 剩余小时数
     * [2]  - 剩余分钟数
     * </pre></code>
     */
    public int[] getLicenseDeadline() {
        Log.i(TAG, "getLicenseDeadline()");
        // Only trial licenses have a deadline; a full license returns null, so callers must treat
        // null as a non-trial license.
        if (Reg.isTrialVersion()) {
            int[] timeLeft = Reg.getTimeLeft();
            Log.i(TAG, "试用版，还剩" + timeLeft[0] + "天" + timeLeft[1] + "小时" + timeLeft[2] + "分钟到期");
            return timeLeft;
        } else {
            Log.i(TAG, "正式注册码");
            return null;
        }
    }

    /**
     * 当前授权码。
     *
     * @return 授权码、null
     */
    public String getLicenseCode() {
        Context context = getContext();
        if (context != null) {
            // Reads the code file kept by the library; the bytes are decoded with the platform
            // default charset.
            byte bytes[] = FileUtil.file2Bytes(Reg.getAuthCodeFile(context));
            if (bytes != null) {
                return new String(bytes);
            }
        }
        return null;
    }

    /**
     * 当前设备MAC地址。
     *
     * @return MAC地址、null
     */
    public String getDeviceCode() {
        Context context = getContext();
        if (context != null) {
            String mac = NetworkStateReceiver.getMacAddress(context);
            if (mac != null) {
                // Colons are removed so only the hex digits remain.
                return mac.replace(":", "");
            }
        }
        return null;
    }

    /**
     * wifi是否打开。
     *
     * @return true/false
     */
    private boolean isWifiEnabled() {
        Context context = getContext();
        if (context != null) {
            // A missing service or a cleared context counts as Wi-Fi disabled.
            WifiManager wifi_service = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi_service != null && wifi_service.isWifiEnabled();
        }
        return false;
    }

    /**
     * 向服务器请求授权码。
     *
     * @param callback 回调方法
     */
    public void consumeLicense(Callback callback) {
        Context context = getContext();
        if (context != null) {
            // State 0 means already authorized and is reported as a failure with STATE_AUTHORIZED
            // instead of requesting a code. With a cleared context nothing runs and the callback
            // is never called.
            int env = Reg.checkEnvironment();
            if (env == 0) {
                if (callback != null) {
                    callback.onFail(new Error(STATE_AUTHORIZED, "设备已注册，请勿重复操作", getLicenseCode()));
                } else {
                    Log.e(TAG, "设备已注册，请勿重复操作");
                }
            } else {
                ALM.getInstance(context).requestAuth(callback);
            }
        }
    }

    // 根据状态码返回错误消息
    private String getErrorMessage(int state) {
        String error;
        if (state == STATE_AUTHORIZED) {
            error = null;
        } else if (state == STATE_HAVE_TRIED) {
            error = "已经试用过了，一台设备只能试用一次";
        } else if (state == STATE_TRIAL_PERIOD_END) {
            error = "试用结束";
        } else if (state == STATE_VERIFY_FAIL) {
            error = "注册码已注销";
        } else if (state == STATE_WIFI_DISABLED) {
            error = "未打开wifi";
        } else if (state == STATE_INVALID_ID) {
            error = "无效的设备ID";
        } else {
            error = "注册失败";
        }
        return error;
    }

    /**
     * 注册错误。
     */
    public static class Error extends Reg.Error {
        private final String licenseCode;

        Error(int code, String message, String licenseCode) {
            super(code, message);
            this.licenseCode = licenseCode;
        }

        /**
         * 当前授权码。
         *
         * @return 当前授权码。
         */
        public String getLicenseCode() {
            return licenseCode;
        }
    }

    // 自助注册请求器
    private static class ALM implements Runnable {
        private static final String TAG = "alm";

        private static ALM instance;

        private final WeakReference<Context> wContext;
        private final Handler uiHandler;
        private final Object lock = new Object();

        private Callback callback;
        private Thread thread;

        private ALM(Context context) {
            wContext = new WeakReference<>(context.getApplicationContext());
            uiHandler = new Handler(Looper.getMainLooper());
        }

        private Context getContext() {
            return wContext.get();
        }

        public static ALM getInstance(Context context) {
            if (instance == null) {
                synchronized (ALM.class) {
                    // With a null context and no instance yet, null is returned.
                    if (instance == null && context != null) {
                        instance = new ALM(context.getApplicationContext());
                    }
                }
            }
            return instance;
        }

        /**
         * 请求授权码。
         */
        private void requestAuth(Callback callback) {
            if (getContext() != null) {
                synchronized (lock) {
                    if (thread == null) {
                        thread = new Thread(this);
                        thread.start();
                        this.callback = callback;
                    }
                }
            }
        }

        @Override
        public void run() {
            Context context = getContext();
            if (context != null) {
                uiHandler.post(() -> {
                    if (callback != null) {
                        callback.onStart();
                    }
                });

                // Starts as STATE_ERROR and is set before each throw, so the catch reports the
                // most specific state known; a JSON error keeps STATE_ERROR.
                int errorCode = STATE_ERROR;
                try {
                    // 向服务器请求授权码
                    String reponse = Reg.getAvailableCode(getBatchNum());
                    // A null response is diagnosed in order: Wi-Fi off, no network, then the
                    // library's error text (host resolution, timeout or other), else server
                    // unreachable.
                    if (reponse == null) {
                        // 分析错误情况
                        String devMsg;
                        if (!RegisterManager.getInstance(context).isWifiEnabled()) {
                            devMsg = "未打开wifi";
                            errorCode = STATE_WIFI_DISABLED;
                        } else if (!NetworkStateReceiver.isNetworkAvailable(context)) {
                            devMsg = "设备未连接网络";
                            errorCode = STATE_NETWORK_UNAVAILABLE;
                        } else {
                            Reg.Error regError = Reg.Error;
                            if (regError != null && regError.getMessage() != null) {
                                if (regError.getMessage().contains("Unable to resolve host")) {
                                    devMsg = regError.getMessage();
                                    errorCode = STATE_NETWORK_UNREACHABLE;
                                } else if (regError.getMessage().contains("timeout")) {
                                    devMsg = "请求超时，请稍后再试";
                                    errorCode = STATE_NETWORK_TIMEOUT;
                                } else {
                                    devMsg = "获取注册码失败，" + regError.getMessage();
                                    errorCode = regError.getCode();
                                }
                            } else {
                                devMsg = "无法访问服务器";
                                errorCode = STATE_NETWORK_UNREACHABLE;
                            }
                        }       // 分析错误情况

                        // Thrown only to reach the shared catch, which turns devMsg into the
                        // failure message.
                        throw new RuntimeException(devMsg);
                    }

                    JSONObject res = new JSONObject(reponse);
                    int code = res.getInt("code");
                    // The reply is JSON with code, msg and data; any nonzero code becomes state
                    // -1002 with the server text, e.g. msg followed by ，code=3.
                    if (code != 0) {
                        errorCode = -1002;
                        String msg = res.getString("msg");
                        throw new RuntimeException(msg + "，code=" + code);
                    }

                    final String data = res.getString("data");
                    String registerCode = data + "";
                    // 注册授权
                    final Error error = RegisterManager.getInstance(context).internalRegister(registerCode);

                    uiHandler.post(() -> {
                        if (callback != null) {
                            if (error != null) {
                                callback.onFail(error);
                            } else {
                                callback.onSuccess();
                            }
                        } else {
                            if (error != null) {
                                toast(context, error.getMessage() + "");
                            } else {
                                toast(context, "注册成功");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Appending an empty string turns a null exception message into the text null
                    // rather than failing.
                    String msg = e.getMessage() + "";
                    final int errorState = errorCode;
                    uiHandler.post(() -> {
                        if (callback != null) {
                            callback.onFail(new Error(errorState, msg, null));
                        } else {
                            toast(context, msg);
                        }
                    });
                }
            }

            // Cleared whether or not the request ran, so a later requestAuth can start a new
            // thread.
            synchronized (lock) {
                thread = null;
            }
        }

        private void toast(Context context, String msg) {
            // Posted to the main thread because toasts must be shown from the looper thread.
            uiHandler.post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
        }

        private static String getBatchNum() {
            // The batch number sent to the server is the library's product model as text.
            return Reg.getProductModel() + "";
        }
    }       // 自助注册请求器

    /**
     * 注册后台调用方法。
     */
    public interface Callback {
        /**
         * 开始请求注册码。
         */
        default void onStart() {
        }

        /**
         * 注册成功，设备已授权。
         */
        void onSuccess();

        /**
         * 注册失败。
         *
         * @param error 错误原因
         */
        void onFail(Error error);
    }
}
