/*
 * Checks a remote JSON list for a newer build of the teacher app, offers the upgrade in a dialog,
 * and downloads the package with a progress dialog before opening it. The static checkUpdate
 * attaches a view-less instance, and onActivityCreated then fires an async request whose result is
 * routed through handleTaskInForeground to showUpdateDialog. Accepting the dialog starts one
 * worker thread that runs a blocking OkHttp call, streams the body to a ".cache" file, renames it,
 * and opens it through CFileProvider. Cancelling the progress dialog or destroying the view calls
 * stopDownload, which uses requestLock and downloadCancelled to stop the worker and waits for it
 * to end.
 */
package com.rentevio.smartclass.teaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.IOUtil;
import com.rentevio.smartclass.BaseFragment;
import com.rentevio.smartclass.CFileProvider;
import com.rentevio.smartclass.controller.YKController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检查更新
 */

public class UpgradeFragment extends BaseFragment {
    private static String TAG = "UpgradeFragment";
    private AlertDialog dialog;
    private Uri uri;
    private OkHttpClient okHttpClient;
    private Call downloadCall;
    private Thread downloadTask;
    /**
     * Guards downloadCancelled and the creation or cancelling of downloadCall. If stopDownload
     * wins the lock first, the worker never creates the call; if it comes second, it finds the
     * call and cancels it.
     */
    private final Object requestLock = new Object();
    private boolean downloadCancelled = false;

    /**
     * Any instance already added under this tag is removed in the same transaction, so at most one
     * check is attached per activity.
     */
    public static void checkUpdate(FragmentActivity fa) {
        String tag = UpgradeFragment.class.getName();
        FragmentManager fm = fa.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            ft.remove(fragment);
        }
        ft.add(new UpgradeFragment(), tag);
        ft.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkUpdate();
    }


    /**
     * Stops the download before dismissing the dialog, so the worker thread has ended before the
     * fragment loses its view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        stopDownload();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showUpdateDialog(UpgradeInfo info) {
        Activity activity = getActivity();
        // The update response arrives asynchronously and may come after the fragment has been
        // detached, in which case no dialog is shown.
        if (activity == null || !isAdded()) {
            return;
        }
        // Stored in a field because the positive button reads it later, when the user taps it.
        uri = Uri.parse(info.url);
        String message = String.format(activity.getString(R.string.tsone__upgrade_message), String.valueOf(info.versionName));
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.tsone__action_upgrade, (dialog, which) -> {
                    toBrowser(activity, uri);
                })
                .setNegativeButton(R.string.tsone__action_not_upgrade, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private interface OnProgressListener {
        void onProgressChanged(int progress);
    }

    private void toBrowser(Context ctx, Uri uri) {
        String scheme = uri.getScheme();
        // Only schemes starting with "http" (http and https) are downloaded; any other URL is
        // silently ignored.
        if (scheme == null || !scheme.startsWith("http")) {
            return;
        }

        File dir = YKController.getInstance().getWorkingDirectory();
        File saveFile = new File(dir, "" + uri.getLastPathSegment());

        startDownload(ctx, uri.toString(), saveFile);
    }

    private void startDownload(Context ctx, final String url, final File saveFile) {
        // While a worker thread is recorded, further taps do nothing; the field is cleared only by
        // stopDownload.
        if (downloadTask != null) {
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setTitle(R.string.tsone__file_download);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        // Back-press cancel goes through stopDownload, which joins the worker on the calling
        // thread.
        dialog.setOnCancelListener(dialog1 -> {
            stopDownload();
        });
        dialog.show();

        downloadTask = new Thread() {
            @Override
            public void run() {
                Request req = new Request.Builder().url(url).get().build();
                try {
                    synchronized (requestLock) {
                        if (downloadCancelled) {
                            Log.i(TAG, "已取消下载");
                        } else {
                            OkHttpClient client = getHttpClient();
                            downloadCall = client.newCall(req);
                        }
                    }

                    // downloadCall stays null when cancellation won the race, so the request is
                    // skipped and the flow falls straight to dismissing the dialog.
                    if (downloadCall != null && !downloadCall.isCanceled()) {
                        // A cancel from stopDownload makes this blocking call, or the reads in
                        // saveToFile, throw, which the catch below absorbs.
                        Response resp = downloadCall.execute();
                        int code = resp.code();
                        if (code == 200) {
                            ResponseBody body = resp.body();
                            if (body != null) {
                                // Progress callbacks come from this worker thread, so each dialog
                                // update is wrapped in handleTaskInForeground instead of touching
                                // the dialog directly.
                                boolean success = saveToFile(body, saveFile, new OnProgressListener() {
                                    @Override
                                    public void onProgressChanged(final int progress) {
                                        handleTaskInForeground(() -> dialog.setProgress(progress));
                                    }
                                });
                                if (success) {
                                    handleTaskInForeground(() -> {
                                        CFileProvider.openFile(ctx, saveFile);
                                    });
                                } else if (downloadCancelled) {
                                    Log.e(TAG, "已取消下载");
                                } else {
                                    Log.e(TAG, "获取网络资源：" + uri + "\n出错");
                                }
                            } else {
                                Log.e(TAG, "获取网络资源：" + uri + "\n返回body为null");
                            }
                        } else {
                            Log.e(TAG, "获取网络资源：" + uri + "\n返回错误响应码：" + code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after every outcome, including exceptions and cancellation, so the progress
                // dialog is always dismissed.
                handleTaskInForeground(dialog::dismiss);
            }
        };
        downloadTask.start();
    }

    private void stopDownload() {
        if (downloadTask != null) {
            synchronized (requestLock) {
                downloadCancelled = true;
                if (downloadCall != null) {
                    try {
                        downloadCall.cancel();
                    } catch (Exception e) {
                    }
                }
            }

            try {
                // Blocks the caller until the worker has finished its final steps, so a following
                // start sees no running thread.
                downloadTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            downloadTask = null;
        }
    }

    /**
     * Returns true only when the whole body reached the cache file and the rename to outputFile
     * succeeded; on any other outcome both files are deleted so no partial package is left behind.
     */
    private static boolean saveToFile(ResponseBody body, File outputFile, OnProgressListener listener) {
        File parentFile = outputFile.getParentFile();
        if (parentFile == null || !(parentFile.isDirectory() || parentFile.mkdirs())) {
            return false;
        }

        File cacheFile = new File(parentFile, outputFile.getName() + ".cache");
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheFile);
            is = body.byteStream();
            long total = body.contentLength();
            long current = 0;
            byte[] buff = new byte[2048];
            int len;
            while ((len = is.read(buff)) != -1) {
                fos.write(buff, 0, len);
                current += len;

                // Percent of bytes received so far; with total 4096 and current 1024 this is 1024
                // * 1f / 4096 * 100 = 25.
                final int progress = (int) (current * 1f / total * 100);
                if (listener != null) {
                    listener.onProgressChanged(progress);
                }
            }
            fos.flush();

            // Streams are closed before the rename so the cache file is complete when it gets its
            // final name.
            IOUtil.close(is);
            IOUtil.close(fos);

            if (cacheFile.renameTo(outputFile)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            IOUtil.close(is);
            IOUtil.close(fos);
        }

        FileUtil.deleteFile(cacheFile);
        FileUtil.deleteFile(outputFile);
        return false;
    }

    private void checkUpdate() {
        String url = getString(R.string.upgrade_url);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Network failures are ignored, so no dialog appears when the check cannot reach the
        // server.
        Request req = new Request.Builder().url(url).build();
        getHttpClient().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                final ResponseBody body = response.body();
                if (body != null) {
                    try {
                        String result = body.string();
                        Log.d(TAG, result);
                        JSONArray infoList = new JSONArray(result);

                        // Only the first entry with the matching appId is used; the return ends
                        // the loop whether or not that entry is newer.
                        for (int i = 0; i < infoList.length(); i++) {
                            JSONObject jo = infoList.getJSONObject(i);
                            String appId = jo.getString("appId");
                            if (!"com.sddkt.smartclass.teacher".equals(appId)) {
                                continue;
                            }

                            final UpgradeInfo info = new UpgradeInfo();
                            info.versionName = jo.getString("versionName");
                            info.versionCode = jo.getInt("versionCode");
                            info.url = jo.getString("url");

                            // The dialog appears only when the listed versionCode is greater than
                            // 309; equal or lower values end the check with no UI.
                            if (info.versionCode > 309) {
                                handleTaskInForeground(() -> showUpdateDialog(info));
                            }
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Synchronized because both the update callback and the download worker may call it; the first
     * caller builds one client with 30-second connect and read timeouts, and later calls reuse it.
     */
    private synchronized OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    private static class UpgradeInfo {
        String versionName;
        int versionCode;
        String url;
    }
}
