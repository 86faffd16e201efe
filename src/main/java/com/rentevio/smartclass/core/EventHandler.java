/*
 * Base class for message handlers that follow the server connection. online stores a weak
 * reference to the remote control together with the server device ID; offline clears both and
 * closes any page. The sending helpers set a data flow, either to the server or to listed targets,
 * and pass the message on only while the remote control is still reachable and reports itself
 * online. openPage marks the handler as owning a page, and attachPage keeps an arriving activity
 * only in that case. One static main-looper handler is shared by every instance for UI posts.
 */
package com.rentevio.smartclass.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg2;
import com.rentevio.smartclass.BaseActivity;

import java.lang.ref.WeakReference;

public abstract class EventHandler implements IEventHandler {
    // 普通优先级
    protected static final int NORM_PRIORITY = 0;
    // 高优先级
    protected static final int HIGH_PRIORITY = 1;
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    // 已打开Activity
    private boolean activityOpened;
    // Activity的弱引用
    private WeakReference<Activity> wPage;
    // Context
    private WeakReference<Context> wContext;
    // RemoteControl
    private WeakReference<IRemoteControl> wRemoteControl;
    // 服务器ID
    private String sDeviceId;

    /**
     * Only a weak reference is kept, so getContext returns null once the context is collected or
     * after onTeardown.
     */
    protected void onSetup(Context ctx) {
        wContext = new WeakReference<>(ctx);
    }

    protected void onTeardown() {
        wContext = null;
        closePage();
    }

    protected int getPriority() {
        return NORM_PRIORITY;
    }

    public final Context getContext() {
        return wContext != null ? wContext.get() : null;
    }

    @Override
    public void online(Context context, IRemoteControl remoteControl) {
        wRemoteControl = new WeakReference<>(remoteControl);
        sDeviceId = remoteControl.getServerDeviceId();
    }

    @Override
    public void offline(Context context, IRemoteControl remoteControl) {
        wRemoteControl = null;
        sDeviceId = null;
        closePage();
    }

    protected final boolean isOnline() {
        // True while the remote control object is still referenced, even if it reports itself
        // offline; sendMsg2 checks isOnline separately.
        return getRemoteControl() != null;
    }

    protected final IRemoteControl getRemoteControl() {
        return wRemoteControl != null ? wRemoteControl.get() : null;
    }

    protected final DataFlow createDataFlow(String targetId) {
        // targetId must not be null. An ID equal to the server device ID gets a ToServer flow; any
        // other ID gets a ToTarget flow naming only that ID.
        if (targetId.equals(String.valueOf(sDeviceId))) {// 发给服务器
            return new DataFlow(null, DataFlow.Policy.ToServer, null);
        }
        // 发给其他目标
        return new DataFlow(null, DataFlow.Policy.ToTarget, new String[]{targetId});
    }

    protected final DataFlow createDataFlow() {
        // 发给服务器
        return new DataFlow(null, DataFlow.Policy.ToServer, null);
    }

    /**
     * Returns false and drops the message when there is no remote control or it is offline;
     * nothing is queued for later.
     */
    final boolean sendMsg2(final Msg2 msg) {
        IRemoteControl rc = getRemoteControl();
        if (rc != null && rc.isOnline()) {
            rc.sendMsgAsync(msg);
            return true;
        }
        return false;
    }

    protected final boolean sendMsgToServer(final Msg2 msg) {
        // 发给服务器
        msg.setDataFlow(createDataFlow());
        return sendMsg2(msg);
    }

    protected final boolean sendMsgToTarget(final Msg2 msg, String... targetIds) {
        // 发给其他目标
        msg.setDataFlow(new DataFlow(null, DataFlow.Policy.ToTarget, targetIds));
        return sendMsg2(msg);
    }

    private String getServerIp() {
        IRemoteControl rc = getRemoteControl();
        if (rc != null) {
            return rc.getServerIp();
        }
        return null;
    }

    protected final String getRealUrl(String url) {
        String serverIp = getServerIp();
        if (serverIp != null && url != null) {
            return url.replace("%24HOST", serverIp).replace("$HOST", serverIp);
        }
        return url;
    }

    protected final String[] getRealUrls(String... urls) {
        String serverIp = getServerIp();
        if (serverIp != null && urls != null) {
            String[] realUrls = new String[urls.length];
            for (int i = 0; i < urls.length; i++) {
                // Every element must be non-null. The result is a new array, while the input array
                // itself is returned unchanged when no server IP is known.
                realUrls[i] = urls[i].replace("%24HOST", serverIp).replace("$HOST", serverIp);
            }
            return realUrls;
        }
        return urls;
    }

    protected final Handler getUiHandler() {
        return uiHandler;
    }

    public final void runOnUiThread(Runnable action) {
        uiHandler.post(action);
    }

    public final void runOnUiThreadDelayed(Runnable action, long delayMillis) {
        uiHandler.postDelayed(action, delayMillis);
    }

    private void attachPage(Activity page) {
        // An activity that arrives while this handler has not opened a page is finished
        // immediately instead of being tracked.
        if (activityOpened) {
            wPage = new WeakReference<>(page);
            Log.d(getClass().getSimpleName(), "关联页面：" + page.getClass().getName());
        } else {
            page.finish();
        }
    }

    protected final void openPage(Class<? extends BaseActivity> clazz, Uri data, String type, int flags, Bundle extras) {
        Context ctx = getContext();
        if (ctx != null) {
            Intent intent = new Intent(ctx, clazz);
            intent.setDataAndType(data, type);
            intent.setFlags(flags);
            if (extras != null) {
                intent.putExtras(extras);
            }
            // Added after setFlags, so the caller's flags are kept. A new task is required because
            // the stored context need not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extra carries this handler's class to the started activity.
            intent.putExtra("internal_attach_event_handler", getClass());
            ctx.startActivity(intent);
            activityOpened = true;
            Log.d(getClass().getSimpleName(), "打开页面：" + clazz.getName());
            // onPageOpened is posted, so it runs on the main thread after openPage returns. When
            // the context is gone, nothing at all happens.
            runOnUiThread(this::onPageOpened);
        }
    }

    protected final void closePage() {
        if (wPage != null) {
            Activity page = wPage.get();
            if (page != null) {
                page.finish();
                Log.d(getClass().getSimpleName(), "关闭页面：" + page.getClass().getName());
            }
            wPage = null;
        }
        // onPageClosed is posted once per opened page, even if the activity was never attached or
        // has already been collected.
        if (activityOpened) {
            activityOpened = false;
            runOnUiThread(this::onPageClosed);
        }
    }

    protected final boolean isPageOpened() {
        return activityOpened;
    }

    protected void onPageOpened() {

    }

    protected void onPageClosed() {

    }
}
