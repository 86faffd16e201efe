/*
 * Answers an external app that starts this activity. If the intent carries a "reply_to" action, a
 * broadcast is sent with that action, the "message" extra and this package as data; the activity
 * finishes either way. onNewIntent repeats the reply when an existing instance receives the
 * request.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rentevio.ik.BaseActivity;

/**
 * 这个Activity用于外部程序启动监测并用于返回结果。
 */
public class ExternalStartActivity extends BaseActivity {
    private void sendReplyBroadcast(String action) {
        if (action != null) {
            Context context = getApplicationContext();
            Intent reply = new Intent(action);
            reply.putExtra("message", "App running");
            reply.setData(Uri.parse("package:" + context.getPackageName()));
            context.sendBroadcast(reply);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        sendReplyBroadcast(request.getStringExtra("reply_to"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sendReplyBroadcast(intent.getStringExtra("reply_to"));
    }
}
