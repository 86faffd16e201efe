/*
 * Start screen shown before a server connection, with a button that opens server search and a
 * micro-course button shown only when the micro-course app is installed and the recorder is
 * enabled. showServerFinder lets the controller's event hook take over the search before a
 * ServerSearchDialog is shown. Opening a micro course either launches the installed app with the
 * controller's working directory or, if only its APK is present, installs it once the
 * write-storage permission is held.
 */
package com.rentevio.smartclass.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.rentevio.smartclass.BaseFragment;
import com.rentevio.smartclass.controller.utils.MicroCourseFactory;
import com.rentevio.smartclass.controller.utils.ServerSearchDialog;

import java.io.File;

public class DefaultFragment extends BaseFragment {
    private View microCourse;
    private View findServer;

    private final Runnable showSearchButton = () -> {
    };

    private final Runnable hideSearchButton = () -> {
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.controller__fragment_default, container, false);
        microCourse = view.findViewById(R.id.microCourse);
        // Hidden until onResume confirms the app is installed.
        microCourse.setVisibility(View.GONE);
        microCourse.setOnClickListener(v -> openMicroCourse((Activity) v.getContext()));

        findServer = view.findViewById(R.id.connect);
        findServer.setActivated(true);
        // The value 1 is passed to the search interceptor as the origin of the request.
        findServer.setOnClickListener(v -> showServerFinder((Activity) v.getContext(), 1));

        hideSearchButton.run();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The pending delayed runnable is removed, so it cannot run while the fragment is paused.
        getUiHandler().removeCallbacks(showSearchButton);
        hideSearchButton.run();
    }

    @Override
    public void onResume() {
        super.onResume();

        getUiHandler().postDelayed(showSearchButton, 500);

        // The installed check is redone on each resume, so installing or removing the app while
        // away updates the button.
        if (YKController.MicroCourseRecorderEnabled) {
            handleTaskInForeground(() -> {
                if (MicroCourseFactory.isInstalled(microCourse.getContext())) {
                    microCourse.setVisibility(View.VISIBLE);
                } else {
                    microCourse.setVisibility(View.GONE);
                }
            });
        }
    }

    static void showServerFinder(final Activity activity, int from) {
        // 拦截搜索 服务器
        if(!YKController.getEvent().onInterceptSearchServer(activity, from)) {
            ServerSearchDialog dialog = new ServerSearchDialog(activity);
            dialog.show();
        }
    }

    private void openMicroCourse(Activity activity) {
        if (MicroCourseFactory.isInstalled(activity)) {
            File workingDir = YKController.getInstance().getWorkingDirectory();
            // Without a working directory the app is not opened and only an error is logged.
            if (workingDir != null) {
                MicroCourseFactory.openMain(activity, workingDir);
            } else {
                Log.e("DefaultFragment", "Working directory is null");
            }
        } else if (MicroCourseFactory.existsApk(activity)) {
            // 安装微课件工厂
            installMicroCourseFactory(activity);
        }
    }

    private void installMicroCourseFactory(final Context context) {
        // 检查权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, R.string.controller__toast_write_permission_denied, Toast.LENGTH_SHORT).show();
            return;
        }
        MicroCourseFactory.install(context);
    }
}
