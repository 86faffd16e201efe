/*
 * Runs screen recording as a bound Android service, exposing start, pause, resume, stop and status
 * calls through an IScreenRecorder binder that drives one ScreenRecorder at a time. A caller must
 * first hand over a MediaProjection through the static setupMediaProjection, which is held only
 * weakly, and may set a save path, crop rectangle and crop-ignore flag before calling startRecord.
 * startRecord works out the output size and bit rate, scales the crop into output coordinates,
 * starts the recorder, broadcasts a started action and goes foreground. stopRecord quits the
 * recorder, resets the per-recording settings, broadcasts the file path, drops the foreground
 * state and, if the file exists, posts a notification that opens the video, registers it with the
 * media scanner and stores its path as the latest recording.
 */
package com.rentevio.screenrecorder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.Device;
import com.rentevio.smartclass.CFileProvider;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class ScreenRecorderService extends Service {
    private static final String TAG = "屏幕录制服务";
    /**
     * One id serves the foreground notification, the finished-recording notification that replaces
     * it, and the cancel in onDestroy.
     */
    private static final int NOTIFICATION_ID = (int) System.nanoTime();
    public static final String ACTION = "com.rentevio.screenrecorder.ScreenRecorderService";
    public static final String KEY_FILE_PATH = "file_path";
    public static final String ACTION_SCREEN_RECORDER_STARTED = ACTION + ".Started";
    public static final String ACTION_SCREEN_RECORDER_STOPED = ACTION + ".Stoped";
    private ScreenRecorderBinder binder;
    /**
     * Decoded once in onCreate and passed to the thumbnail helper in stopRecord, so it must stay
     * unrecycled until recording has stopped.
     */
    private Bitmap playBitmap;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "录屏服务启动！");
        binder = new ScreenRecorderBinder();
        playBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.sr__movie_preview);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping runs before playBitmap is recycled because stopRecord passes that bitmap on
        // when it builds the thumbnail.
        binder.stopRecord();
        playBitmap.recycle();
        Log.i(TAG, "录屏服务停止！");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID);
        }
    }

    private MediaProjection getMediaProjection() {
        return wMediaProjection != null ? wMediaProjection.get() : null;
    }

    /**
     * 视频缩略图缓存，被移除的缩略图会被回收
     */
    private static LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(2) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return super.sizeOf(key, value);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            if (oldValue != null && !oldValue.isRecycled()) {
                oldValue.recycle();
            }
        }
    };

    /**
     * Weak, so the projection can be collected once its owner drops it, in which case startRecord
     * logs and returns without recording.
     */
    private static WeakReference<MediaProjection> wMediaProjection;

    /**
     * 保存录屏使用的MediaProjection（弱引用）
     */
    public static void setupMediaProjection(MediaProjection mediaProjection) {
        wMediaProjection = new WeakReference<>(mediaProjection);
    }

    private class ScreenRecorderBinder extends IScreenRecorder.Stub {
        /**
         * 最近录制文件
         */
        private static final String PREFERENCE_KEY_LATEST_RECORDING = "latest_recording";
        private final SharedPreferences preferences;
        // 通知渠道的id
        private final String notificationChannelId;
        /**
         * Given in display pixels and read only when startRecord runs, so changing it during a
         * recording has no effect until the next start.
         */
        private Rect cropRect;
        private ScreenRecorder recorder;
        /**
         * A null value makes startRecord pick a time-stamped file in the default media directory.
         */
        private File dstFile;
        /**
         * Unlike cropRect, this is also pushed to a running recorder; both are reset by
         * stopRecord.
         */
        private boolean ignoreCrop;

        private ScreenRecorderBinder() {
            Context context = getApplicationContext();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // android 8.0以上的系统，新建消息通道
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id is the package name, and it stays null below Android O or when no
            // NotificationManager is available; builders only set a channel on O and later.
            if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ApplicationInfo appInfo = context.getApplicationInfo();
                //用户可以看到的通知渠道的名字.
                CharSequence appName = appInfo.loadLabel(context.getPackageManager());
                int importance = NotificationManager.IMPORTANCE_LOW;
                //实例化通知渠道
                NotificationChannel notificationChannel = new NotificationChannel(appInfo.packageName, appName, importance);
                // 是否呼吸灯闪烁
                notificationChannel.enableLights(false);
                // 是否在久按桌面图标时显示此渠道的通知
                notificationChannel.setShowBadge(true);
                // 锁屏时显示通知
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // 是否震动
                notificationChannel.enableVibration(false);
                nm.createNotificationChannel(notificationChannel);
                notificationChannelId = notificationChannel.getId();
            } else {
                notificationChannelId = null;
            }
        }

        /**
         * 计算实际输出分辨率的大小
         *
         * @param limitWidth  宽度限制，为0时不限制
         * @param limitHeight 高度限制，为0时不限制
         * @return Point，宽度参数为x，高度参数为y
         */
        private Point getMaxOutputSize(int limitWidth, int limitHeight) {
            // Keeps the display aspect ratio while fitting inside the limits. Worked example with
            // limits 1280x720: a 1920x1080 display gives width 1280 and height 1080*1280/1920 =
            // 720, which passes the check and returns 1280x720; a 1080x1920 portrait display gives
            // 1080x1920, fails the check, so height becomes 720 and width 1080*720/1920 = 405.
            // With both limits 0 the full display size comes back.
            Point realSize = Device.getDisplayRealSize(getApplicationContext());
            int expectW = realSize.x, expectH = realSize.y;
            if (limitWidth > 0) {
                expectW = Math.min(limitWidth, expectW);
                expectH = realSize.y * expectW / realSize.x;
            }
            // A zero limitWidth always makes this check true, so the size is then derived from the
            // height alone.
            if (expectW > limitWidth || expectH > limitHeight) {
                expectH = realSize.y;
                if (limitHeight > 0) {
                    expectH = Math.min(limitHeight, expectH);
                }
                expectW = realSize.x * expectH / realSize.y;
            }
            return new Point(expectW, expectH);
        }

        @Override
        public void setIgnoreCrop(boolean ignore) {
            ignoreCrop = ignore;
            if (recorder != null) {
                recorder.setIgnoreCrop(ignore);
            }
        }

        @Override
        public void setCropRect(Rect rect) {
            cropRect = rect;
        }

        @Override
        public void setSavePath(String path) {
            // Null clears the path so the next recording falls back to the default directory.
            if (path == null) {
                dstFile = null;
                return;
            }
            File file = new File(path);
            File dir = file.getParentFile();
            // If the parent directory cannot be created, the previous dstFile is kept unchanged.
            if (dir.exists() || dir.mkdirs()) {
                dstFile = file;
            }
        }

        @Override
        public void keepStaticFrame() {
            // Only affects a running recorder; the setting is not remembered for the next
            // startRecord.
            if (recorder != null) {
                recorder.setKeepStaticFrame(true);
            }
        }

        @Override
        public void clearStaticFrame() {
            if (recorder != null) {
                recorder.setKeepStaticFrame(false);
            }
        }

        @Override
        public void startRecord() {
            // Each early return below leaves no recorder, sends no broadcast and does not go
            // foreground, so callers can only see failure through isRecording or the log.
            if (isRecording()) {
                return; // ignore!
            }
            Context context = getApplicationContext();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "请打开“android.permission.WRITE_EXTERNAL_STORAGE”权限");
                return;
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "请打开“android.permission.RECORD_AUDIO”权限");
                return;
            }
            MediaProjection mediaProjection = getMediaProjection();
            if (mediaProjection == null) {
                Log.e(TAG, "启动失败，mediaProjection==null");
                return;
            }
            Point point = getMaxOutputSize(1280, 720);
            int width = point.x;
            int height = point.y;
            // Bit rate is the longer side times 2048, rounded down to a multiple of 64000: for
            // 1280x720, 1280*2048 = 2621440, and 2621440/64000 = 40 gives 2560000.
            int bitRate = Math.max(width, height) * 1024 * 2;
            int bitRateStep = 64000;
            int bitRatePerSecond = bitRate / bitRateStep * bitRateStep;
            int fps = 30;
            // 创建存储视频文件
            File dstDir, dstFile;
            if (this.dstFile != null) {
                dstDir = this.dstFile.getParentFile();
                dstFile = this.dstFile;
            } else {
                // The default name uses nanoTime, so repeated recordings do not overwrite each
                // other.
                dstDir = Config.getMediaDir(getApplicationContext(), "ScreenRecords");
                dstFile = new File(dstDir, "SVID_" + System.nanoTime() + ".mp4");
            }
            if (!dstDir.exists() && !dstDir.mkdirs()) {
                return;
            }
            Point realSize = Device.getDisplayRealSize(getApplicationContext());
            // The ratios map display pixels to output pixels, e.g. 1920x1080 recorded at 1280x720
            // scales by 2/3, so a crop left edge of 300 becomes 200.
            float ratioW = width / (float) realSize.x;
            float ratioH = height / (float) realSize.y;
            Rect realCropRect = null;
            if (cropRect != null) {
                realCropRect = new Rect();
                realCropRect.left = Math.round(cropRect.left * ratioW);
                realCropRect.top = Math.round(cropRect.top * ratioH);
                realCropRect.right = Math.round(cropRect.right * ratioW);
                realCropRect.bottom = Math.round(cropRect.bottom * ratioH);
                // Shrinks the scaled rectangle by one pixel on every side, so right minus left
                // drops by 2.
                realCropRect.inset(1, 1);
            }
            recorder = new ScreenRecorder(getApplicationContext(),
                    mediaProjection, width, height, fps, bitRatePerSecond, dstFile.getAbsolutePath());
            recorder.configureVoice(44100, 2);
            recorder.setCropRect(realCropRect);
            recorder.setIgnoreCrop(ignoreCrop);
            recorder.start();
            Log.i(TAG, "开始录制...");
            Intent startedIntent = new Intent(ACTION_SCREEN_RECORDER_STARTED);
            sendBroadcast(startedIntent);
            String content = getString(R.string.sr__notification_recording);
            // 开启前台服务
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setContentText(content)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(notificationChannelId);
            }
            Notification notification = builder.build();
            // Keeps later posts under the same id from sounding again.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            // The ongoing notification keeps the service in the foreground while the recorder
            // runs.
            startForeground(NOTIFICATION_ID, notification);
        }

        @Override
        public void pause() {
            if (recorder != null) {
                recorder.setPause(true);
            }
        }

        @Override
        public void resume() {
            if (recorder != null) {
                recorder.setPause(false);
            }
        }

        @Override
        public void stopRecord() {
            if (recorder == null) {
                return;
            }
            // The file is read before quit, because recorder is nulled right after and stopRecord
            // needs the path for the broadcast and the notification.
            File file = recorder.getMediaFile();
            recorder.quit();
            // Nulling recorder is what makes isRecording false and lets a later startRecord run;
            // the crop, path and ignore settings are cleared so they do not carry over.
            recorder = null;
            dstFile = null;
            cropRect = null;
            ignoreCrop = false;
            Log.i(TAG, "停止录制...");
            Intent stopedIntent = new Intent(ACTION_SCREEN_RECORDER_STOPED);
            stopedIntent.putExtra(KEY_FILE_PATH, file.getAbsolutePath());
            sendBroadcast(stopedIntent);
            // 停止前台
            stopForeground(true);
            // 弹出通知，点击后打开播放录像的页面
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // From Android N, exposing a file URI to another app throws, so a FileProvider
                // content URI is used with a read grant.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    String authority = CFileProvider.getAuthority(getApplicationContext());
                    Uri uri = CFileProvider.getUriForFile(getApplicationContext(), authority, file);
                    intent.setDataAndType(uri, "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 读取权限
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "video/mp4");
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder = new Notification.Builder(getApplicationContext())
                        .setContentTitle(getText(R.string.sr__notification_title))
                        .setContentText(getText(R.string.sr__notification_content))
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis());
                // A null thumbnail just leaves the notification without a picture or large icon.
                Bitmap thumbnail = BitmapUtil.getVideoThumbnail(file.getAbsolutePath(), playBitmap);
                if (thumbnail != null) {
                    Notification.BigPictureStyle style = new Notification.BigPictureStyle();
                    style.setSummaryText(getText(R.string.sr__notification_content)).bigPicture(thumbnail);
                    builder.setLargeIcon(thumbnail).setStyle(style);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(notificationChannelId);
                }
                Notification notification = builder.build();
                // Auto-cancel removes the notification once the user taps it to open the video.
                notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(NOTIFICATION_ID, notification);
                }
                // 将中间结果缓存起来
                if (thumbnail != null) {
                    // Once two newer thumbnails push this entry out, the cache recycles the
                    // bitmap.
                    thumbnailCache.put(file.getAbsolutePath(), thumbnail);
                }
                // 通知系统添加该多媒体
                Uri uri = Uri.fromFile(file);
                Intent addToMd = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                sendBroadcast(addToMd);
                // The stored value is the file's path, read back by getLatestRecording.
                preferences.edit().putString(PREFERENCE_KEY_LATEST_RECORDING, uri.getPath()).apply();
            }
        }

        @Override
        public boolean isRecording() {
            return recorder != null;
        }

        @Override
        public boolean isPaused() {
            // False when not recording, whatever pause state was set last.
            return recorder != null && recorder.isPaused();
        }

        @Override
        public long getCurrentPosition() {
            if (recorder != null) {
                // Non-positive values give 0; otherwise the value is divided by 1000, e.g. 2500000
                // becomes 2500.
                long pts = recorder.getPts();
                if (pts > 0) {
                    return pts / 1000;
                }
            }
            return 0;
        }

        @Override
        public String getLatestRecording() {
            // Null until some recording has stopped with an existing file.
            return preferences.getString(PREFERENCE_KEY_LATEST_RECORDING, null);
        }
    }
}
