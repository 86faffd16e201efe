/*
 * Base for message handlers. It provides empty online/offline hooks, a weak context set in onSetup
 * and cleared in onTeardown, sending through the current connection, and main-thread posting. It
 * also substitutes the connection's server IP into URL placeholders.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.net.msg.Msg;

import java.lang.ref.WeakReference;

public abstract class EventHandler implements IEventHandler {
    /**
     * This is static, so every handler instance posts to the same main-looper handler.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The context is held weakly, so getContext can return null after teardown or after the
     * context has been collected.
     */
    private WeakReference<Context> wContext;

    @Override
    public void online(Context context, IConnection connection) {}

    @Override
    public void offline(Context context, IConnection connection) {}

    ///////////////////////////////////////////////////////////////////////////


    protected void onSetup(Context context) {
        this.wContext = new WeakReference<>(context);
    }

    protected void onTeardown() {
        this.wContext = null;
    }

    /**
     * 获取服务实例所在的上下文对象
     *
     * @return 上下文对象，已在{@link #onSetup(Context)}中初始化
     */
    public final Context getContext() {
        return wContext != null ? wContext.get() : null;
    }

    /**
     * 获取当前的连接实例
     *
     * @return 正在使用的连接
     */
    final IConnectionExt getConnection() {
        // The connection is looked up on every call and not stored, so callers always see the
        // current one.
        return YK.getConnectionExt();
    }

    /**
     * 发送一条消息到服务端
     *
     * @param msg 消息数据
     * @return 连接可用并成功发送消息时返回true, 连接不可用返回false
     */
    protected final boolean sendMsg(Msg msg) {
        IConnectionExt connection = getConnection();
        // A message is dropped, with false returned, when there is no connected connection. A true
        // result only means it was queued for async sending.
        if (connection != null && connection.isConnected()) {
            connection.sendMsgAsync(msg);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取主线程Handler
     *
     * @return 主线程Handler
     */
    protected final Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * 在主线程运行任务
     *
     * @param r 任务
     */
    public final void runOnUiThread(Runnable r) {
        uiHandler.post(r);
    }

    /**
     * 延迟在主线程运行任务
     *
     * @param r      任务
     * @param millis 延迟毫秒数
     */
    public final void runOnUiThreadDelayed(Runnable r, long millis) {
        uiHandler.postDelayed(r, millis);
    }

    ///////////////////////////////////////////////////////////////////////////

    private String getServerIp() {
        IConnection connection = getConnection();
        return connection != null ? connection.getServerIp() : null;
    }

    /**
     * 替换url地址
     *
     * @param url 原url
     * @return 替换完成的url
     */
    final String getRealUrl(String url) {
        String hostIp = getServerIp();
        // "%24HOST" is the percent-encoded form of "$HOST", so both the encoded and the plain
        // placeholder are replaced.
        return hostIp != null && url != null ? url.replace("%24HOST", hostIp).replace("$HOST", hostIp) : url;
    }

    /**
     * 替换多个url地址
     *
     * @param urls 原url
     * @return 替换完成的url
     */
    final String[] getRealUrls(String... urls) {
        String hostIp = getServerIp();
        if (hostIp != null && urls != null) {
            String[] reals = new String[urls.length];
            for (int i = 0; i < reals.length; i++) {
                // Each element gets the same two replacements as getRealUrl, written into a new
                // array.
                reals[i] = urls[i].replace("%24HOST", hostIp).replace("$HOST", hostIp);
            }
            return reals;
        } else {
            return urls;
        }
    }
}
