/*
 * Host activity that opens the file-task list as a dialog on creation; the fragment finishes this
 * activity when its view is destroyed.
 */
package com.rentevio.smartclass.controller.basic;

import android.os.Bundle;

import com.rentevio.smartclass.BaseActivity;

public class FileTaskActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileTaskFragment.newInstance().show(getSupportFragmentManager(), FileTaskFragment.class.getName());
    }

}
