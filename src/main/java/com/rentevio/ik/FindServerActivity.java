/*
 * Hosts the ServerFinder dialog: it opens it on creation with auto_connect (default false),
 * returns RESULT_OK when the dialog is dismissed and RESULT_CANCELED when d is called, finishing
 * either way.
 */
package com.rentevio.ik;

import android.content.DialogInterface;
import android.os.Bundle;

public class FindServerActivity extends android.support.v7.app.c_2 implements DialogInterface.OnDismissListener,
        com.avast.android.dialogs.c.d {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServerFinder.create(this, f()).setAutoConnect(getIntent().getBooleanExtra("auto_connect", false)).show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void d(int i) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
