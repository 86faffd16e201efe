/*
 * Asks whether to forward the files whose urls arrive in the "urls" extra, using a dialog built
 * with the yes and no strings, and finishes once any of its three callbacks fires. Only c with id
 * 1 sends the urls, as one MsgShareFiles over App.getConnection(); with no connection nothing is
 * sent. A missing "urls" extra ends the activity without showing a dialog.
 */
package com.rentevio.smartclass.teacher;

import android.os.Bundle;

import com.rentevio.ik.BaseActivity;
import com.rentevio.smartclass.msg.MsgShareFiles;

public class FileSendDialog extends BaseActivity implements com.avast.android.dialogs.c.a_2,
        com.avast.android.dialogs.c.c_2, com.avast.android.dialogs.c.d {
    private String[] fileUrls;

    @Override
    public void a(int id) {
        finish();
    }

    @Override
    public void c(int id) {
        if (id == 1) {
            final TeacherConnection connection = App.getConnection();
            if (connection != null) {
                final MsgShareFiles msg = new MsgShareFiles();
                msg.urls = fileUrls;
                connection.send(null, msg);
            }
        }
        finish();
    }

    @Override
    public void d(int id) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileUrls = getIntent().getStringArrayExtra("urls");
        if (fileUrls != null) {
            com.avast.android.dialogs.b.a_2.a(this, getSupportFragmentManager())
                    .a((CharSequence) "是否把文件转发给所有学生？")
                    .e(android.R.string.no)
                    .d(android.R.string.yes)
                    .a(1).c();
        } else {
            finish();
        }
    }
}
