/*
 * Sets up the activity_main layout and drives the app's main flow. onCreate calls App.prepare and
 * runs a storage/audio/camera-then-overlay permission chain like the one in
 * ExternalRequestPermissions. It then reads the auto-login extras and opens Register when
 * Register.isRegistered() is false. The inner StateHandler links the activity to the Controller:
 * resuming posts a polling message until a controller exists. The handler then becomes the
 * controller's ServerListener and swaps between RemoteFragment and TeacherFragment as the
 * controller attaches and detaches. Back must be pressed twice in a row to leave, and leaving
 * stops the controller.
 */
package com.rentevio.smartclass.teacher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentevio.common.widget.InterceptTouchEventRelativeLayout;
import com.rentevio.ik.AppConfig;
import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.Controller;
import com.rentevio.ik.RemoteFragment;
import com.rentevio.ik.ServerListener;
import com.rentevio.ik.SettingsActivity;
import com.rentevio.ik.msg.MsgStudyoAutoLogin;
import com.device.check.DeviceCheck;
import com.sddkt.smartclass.teacher.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements InterceptTouchEventRelativeLayout.OnInterceptTouchEventListener {
	/**
	 * Armed by the first back press and cleared by any touch the root layout intercepts, so only
	 * two back presses with no touch between them exit.
	 */
	private boolean backPressed;
	private StateHandler stateHandler;
	private final List<String> pendingPermissions = new ArrayList<>(4);

	/**
	 * 加载自动登录参数
	 */
	private void loadAutoLoginExtras(Intent intent) {
		// Auto-login is stored only when both "account" and "password" are present; the class and
		// subject ids may be null. Because onNewIntent also calls this, any intent without both
		// values clears an earlier AppConfig.autoLogin.
		final String username = intent.getStringExtra("account");
		final String password = intent.getStringExtra("password");
		final String teamId = intent.getStringExtra("class_id");
		final String subjectId = intent.getStringExtra("subject_id");
		if (username != null && password != null) {
			final MsgStudyoAutoLogin login = new MsgStudyoAutoLogin();
			login.username = username;
			login.password = password;
			login.teamId = teamId;
			login.subjectId = subjectId;
			AppConfig.autoLogin = login;
		} else {
			AppConfig.autoLogin = null;
		}
	}

	/**
	 * 确保悬浮窗权限
	 */
	private void ensureOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 998);
		} else {
			// The monitor starts here only when no settings screen is needed; otherwise
			// onActivityResult starts it after the user returns.
			startMonitorIfEnabled();
		}
	}

	private void startMonitorIfEnabled() {
		if (SettingsActivity.isMonitorEnabled() && DeviceCheck.isSupported(this)) {
			MonitorLauncher.start(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Returning false leaves the touch to its normal target; this call only resets the
		// double-back state.
		backPressed = false;
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches startMonitorIfEnabled, including the return from Register under
		// request 61; a denied overlay permission only adds a toast.
		if (requestCode == 998 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			Toast.makeText(MainActivity.this, R.string.toast_alert_permission_denied, Toast.LENGTH_SHORT).show();
		}
		startMonitorIfEnabled();
	}

	@Override
	public void onBackPressed() {
		if (!backPressed) {
			backPressed = true;
			Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_SHORT).show();
			return;
		}
		super.onBackPressed();
		final Controller controller = AppConfig.getController();
		if (controller != null) {
			controller.stop();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.prepare();
		setContentView(R.layout.activity_main);
		final InterceptTouchEventRelativeLayout rootView = (InterceptTouchEventRelativeLayout) findViewById(R.id.content);
		rootView.setOnInterceptTouchEvent(this);
		stateHandler = new StateHandler(this);
		// The permission request is asynchronous, so the auto-login and registration steps below
		// run before any answer arrives.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			pendingPermissions.add(Manifest.permission.RECORD_AUDIO);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			pendingPermissions.add(Manifest.permission.CAMERA);
		}
		if (pendingPermissions.size() > 0) {
			final String[] permissions = new String[pendingPermissions.size()];
			pendingPermissions.toArray(permissions);
			pendingPermissions.clear();
			ActivityCompat.requestPermissions(this, permissions, 999);
		} else {
			// 因为悬浮窗权限获取会打开系统的设置页面，所以得用startActivityForResult
			ensureOverlayPermission();
		}
		loadAutoLoginExtras(getIntent());
		// An unregistered device stops any running controller before Register opens under request
		// 61.
		if (!Register.isRegistered()) {
			final Controller c = AppConfig.getController();
			if (c != null) {
				c.stop();
			}
			startActivityForResult(new Intent(this, Register.class), 61);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadAutoLoginExtras(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stateHandler.cancelAttach();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		stateHandler.scheduleAttach();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 999) {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					switch (permissions[i]) {
					case Manifest.permission.WRITE_EXTERNAL_STORAGE:
						Toast.makeText(MainActivity.this, R.string.toast_write_permission_denied, Toast.LENGTH_SHORT).show();
						break;
					case Manifest.permission.RECORD_AUDIO:
						Toast.makeText(MainActivity.this, R.string.toast_audio_permission_denied, Toast.LENGTH_SHORT).show();
						break;
					case Manifest.permission.CAMERA:
						Toast.makeText(MainActivity.this, R.string.toast_camera_permission_denied, Toast.LENGTH_SHORT).show();
						break;
					}
					// Unlike ExternalRequestPermissions, any single denial closes this activity
					// with no retry, and the overlay step is skipped.
					finish();
					return;
				}
			}
			// 因为悬浮窗权限获取会打开系统的设置页面，所以得用startActivityForResult
			ensureOverlayPermission();
		}
	}

	/**
	 * Holds the activity only through a SoftReference, and each use checks it for null and
	 * isActive(). Message 1 polls every 100 ms for a controller and then registers this handler as
	 * its ServerListener; message 2 shows TeacherFragment.
	 */
	private static class StateHandler extends Handler implements ServerListener {
		private SoftReference<MainActivity> activityRef;
		/**
		 * connected records whether the last attach saw a connected controller, so a detach
		 * disconnects only in that case. retryPending is set by the first detach and never cleared
		 * here, so every later detach waits 800 ms.
		 */
		private boolean connected, retryPending;

		StateHandler(MainActivity activity) {
			activityRef = new SoftReference<MainActivity>(activity);
		}

		/**
		 * Removing message 2 cancels a pending delayed TeacherFragment switch, so an attach within
		 * 800 ms of a detach keeps the remote view. The fragment is added only if none with its
		 * tag exists, and the screen is kept on while it shows; showTeacherFragment mirrors this
		 * but clears that flag.
		 */
		private void showMainFragment() {
			removeMessages(2);
			final MainActivity activity = activityRef.get();
			if (activity != null && activity.isActive()) {
				final String tag = RemoteFragment.class.getName();
				final FragmentManager fm = activity.getSupportFragmentManager();
				if (fm.findFragmentByTag(tag) == null) {
					final RemoteFragment f = new RemoteFragment();
					fm.beginTransaction().b(R.id.content, f, tag).b();
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}

		private void showTeacherFragment() {
			removeMessages(2);
			final MainActivity activity = activityRef.get();
			if (activity != null && activity.isActive()) {
				final String tag = TeacherFragment.class.getName();
				final FragmentManager fm = activity.getSupportFragmentManager();
				if (fm.findFragmentByTag(tag) == null) {
					final TeacherFragment f = new TeacherFragment();
					fm.beginTransaction().b(R.id.content, f, tag).b();
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}

		private void scheduleTeacherFragment() {
			sendEmptyMessageDelayed(2, 800);
		}

		void scheduleAttach() {
			sendEmptyMessage(1);
		}

		@Override
		public void onControllerAttached(Controller controller) {
			App.getInstance().onAttached();
			// Connects the teacher connection to the controller's server when the controller
			// reports connected, otherwise disconnects it; RemoteFragment is shown in both cases.
			connected = controller.isConnected();
			if (connected) {
				final TeacherConnection client = App.getConnection();
				if (client != null) {
					client.connect(controller.getServerInfo());
				}
			} else {
				final TeacherConnection client = App.getConnection();
				if (client != null) {
					client.disconnect();
				}
			}
			showMainFragment();
		}

		void cancelAttach() {
			removeMessages(1);
		}

		@Override
		public void onControllerDetached(Controller controller) {
			App.getInstance().onDetached();
			if (connected) {
				final TeacherConnection client = App.getConnection();
				if (client != null) {
					client.disconnect();
					client.setCallback((ConnectionCallback) null);
				}
			}
			// Example: the first detach shows TeacherFragment at once. A second detach posts
			// message 2 for 800 ms later, which showMainFragment removes if the controller
			// reattaches first.
			if (retryPending) {
				scheduleTeacherFragment();
			} else {
				showTeacherFragment();
				retryPending = true;
			}
		}

		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			if (1 == what) {
				final Controller controller = AppConfig.getController();
				if (controller != null) {
					controller.setServerListener(this);
				} else {
					// Re-posts the same what value, polling every 100 ms until
					// AppConfig.getController() is non-null or cancelAttach removes the message.
					sendEmptyMessageDelayed(what, 100);
				}
			} else if (2 == what) {
				showTeacherFragment();
			}
		}
	}
}
