/*
 * Manages this app's device licence. init stores an application context and product model, then
 * checkEnvironment asks the native library for the registration state and, for a trial licence,
 * starts background threads that work out the time left and recheck the last verification date.
 * runRegister, runUnregister, getAvailableCode and checkEnvironmentOnline handle registration,
 * mostly through native calls; getAvailableCode also posts URL-encoded forms to the licence server
 * itself. State is shared through static fields: CREATE_TIME, TRIAL_PERIOD and S3 are read after
 * the native checks, TIME_LEFT is written by the trial check, and Error is written by the request
 * methods. Call init first, because the entry points that need the context return an error state,
 * false or null without it.
 */
package com.rentevio.reg;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works only through static members, so the whole process shares a single registration status.
 */
public final class Reg {
	// 是否支持注册
	private static final boolean SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	/**
	 * 错误状态值：设备需要注册
	 */
	public static final int STATE_UNAUTHORIZED = -1;

	/**
	 * 授权码或密钥错误，授权无效
	 */
	public static final int STATE_INVALID_ID = -2;

	/**
	 * 状态值：已注册
	 */
	public static final int STATE_AUTHORIZED = 0;

	/**
	 * 错误状态值：该设备已经试用过了
	 */
	public static final int STATE_HAVE_TRIED = -10;

	/**
	 * 错误状态值：试用周期到期
	 */
	public static final int STATE_TRIAL_PERIOD_END = -11;

	/**
	 * 错误状态值：验证失败
	 */
	public static final int STATE_VERIFY_FAIL = -12;

	/**
	 * 未知错误
	 */
	public static final int STATE_ERROR = -1000;

	static {
		// The native methods can only link after this load, and it runs only on API 23 and later.
		// checkEnvCompat and getSecret test SUPPORT before their native calls.
		if (SUPPORT) {
			System.loadLibrary("reg");
		}
	}

	private static final String TAG = "Reg";
	/**
	 * Holds the application context set by init. If init never ran or the reference has been
	 * cleared, getContext returns null and the methods that need a context give up.
	 */
	private static SoftReference<Context> sContext;
	/**
	 * Sent as productCode in server requests; getAvailableCode sends nothing while it is null.
	 */
	private static String PRODUCT_MODEL;
	// 以下字段由本地库按名称赋值
	private static String S1;
	private static String S2;
	private static String S3;
	/**
	 * Parsed with the pattern yyyy-MM-dd HH:mm:ss as the start of the trial. A null or unparsable
	 * value leaves checkEnvironment at STATE_ERROR even when the native check succeeded.
	 */
	private static String CREATE_TIME;
	/**
	 * Decimal string; a value above zero marks a trial licence. It is used as a month count only
	 * when S3 does not parse as a day count, and clearCache(boolean) resets it to null.
	 */
	private static String TRIAL_PERIOD;

	// 验证日期
	private static class VerifyDate extends Thread {
		@Override
		public void run() {
			// 上次验证日期
			long lastVerifyDate = getLastVerifyTime();
			// Ninety days in milliseconds: 90*24*3600 = 7,776,000 as an int, then times 1000L
			// gives 7,776,000,000 as a long, past the int range. A missing preference reads as 0,
			// so that case always counts as expired.
			if (System.currentTimeMillis() - lastVerifyDate > 90 * 24 * 3600 * 1000L) {
				Log.d(TAG, "凭证过期，请从服务器验证身份");
				clearCache(true);
			}
		}
	}

	// 试用剩余时间
	private static long TIME_LEFT;

	/**
	 * Decides whether the trial is still running. It prefers server time, and falls back to device
	 * time checked against the last time saved in ul.dat. It sets TIME_LEFT as a side effect,
	 * which getTimeLeft reads.
	 */
	private static class CalTrialPeriod extends Thread {
		private final String cacheDir;
		/**
		 * Used as the stored reference time when ul.dat exists but is empty.
		 */
		private final long createTime;
		/**
		 * Absolute end of the trial in epoch milliseconds, computed by the caller from CREATE_TIME
		 * plus S3 days or TRIAL_PERIOD months.
		 */
		private final long expire;

		CalTrialPeriod(long createTime, long expire, String cacheDir) {
			this.cacheDir = cacheDir;
			this.createTime = createTime;
			this.expire = expire;
		}

		private boolean isInTrial() {
			Log.i(TAG, "激活时间：" + CREATE_TIME);
			File serverTimeFile = new File(cacheDir, "ul.dat");
			// -1 means the time server could not be reached, answered with a status other than
			// 200, or sent a body that is not a number.
			long millis = getCurTime();
			if (millis == -1) {
				// Without server time, device time is accepted only if an earlier run left ul.dat;
				// otherwise TIME_LEFT becomes 0 and the trial counts as over.
				if (serverTimeFile.exists()) {
					Calendar cal = Calendar.getInstance();
					long millisNow = cal.getTimeInMillis();
					long lastServerTime = 0;
					try {
						// An empty file counts as written at activation, so the reference falls
						// back to createTime.
						if (serverTimeFile.length() > 0) {
							FileInputStream in = new FileInputStream(serverTimeFile);
							ObjectInputStream oin = new ObjectInputStream(in);
							lastServerTime = oin.readLong();
							oin.close();
							in.close();
						} else {
							lastServerTime = createTime;
						}
					} catch (Exception e) {
					}
					if (millisNow + 10 * 60 * 1000 < lastServerTime && millisNow - 10 * 60 * 1000 < lastServerTime) {
						Log.e(TAG, "---error---");
						// TIME_LEFT of 0 makes isInTrial return false, so run clears the cache and
						// disconnects.
						TIME_LEFT = 0;
					} else {
						try {
							// Saves this device time as the new reference for later offline runs;
							// write failures are ignored.
							FileOutputStream out = new FileOutputStream(serverTimeFile);
							ObjectOutputStream oos = new ObjectOutputStream(out);
							oos.writeLong(millisNow);
							oos.close();
							out.close();
						} catch (Exception e) {
						}
						Log.d(TAG, "获取本地缓存数据");
						// Example: if expire is 10 days after now, TIME_LEFT is 864,000,000 ms and
						// the log shows 10 days, 0 hours and 0 minutes.
						TIME_LEFT = expire - millisNow;
						int[] limits = getTimeLeft();
						if (limits.length == 3) {
							Log.d(TAG, String.format(Locale.US, "%d天%d小时%d分钟后试用到期", limits[0], limits[1], limits[2]));
						}
					}
				} else {
					Log.e(TAG, "---internal error---");
					TIME_LEFT = 0;
				}
			} else {
				try {
					// Saves the server time so that later offline runs can compare device time
					// against it.
					FileOutputStream out = new FileOutputStream(serverTimeFile);
					ObjectOutputStream oos = new ObjectOutputStream(out);
					oos.writeLong(millis);
					oos.close();
					out.close();
				} catch (Exception e) {
				}
				TIME_LEFT = expire - millis;
				int[] limits = getTimeLeft();
				if (limits.length == 3) {
					Log.d(TAG, String.format(Locale.US, "%d天%d小时%d分钟后试用到期", limits[0], limits[1], limits[2]));
				}
			}
			// Zero or negative time left means the trial has ended.
			if (TIME_LEFT > 0) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void run() {
			// Runs on its own thread, so the blocking call in getCurTime does not hold up
			// checkEnvironment.
			if (!isInTrial()) {
				Log.d(TAG, "试用期限已过");
				clearCache(true);
			}
		}
	}

	/**
	 * 上次验证时间的键
	 */
	private static final String KEY_LAST_VERIFY_TIME = "reg__last_verify_time";

	/**
	 * 获取缓存目录
	 */
	private static String getCacheDir() {
		Context context = getContext();
		if (context != null) {
			return getCacheDir(context);
		} else {
			return null;
		}
	}

	private static String getCacheDir(Context context) {
		// The path is built from the package name as /data/data/<package>/reg; the directory is
		// not created here.
		return String.format("/data/data/%s/reg", context.getApplicationContext().getPackageName());
	}

	public static File getAuthCodeFile(Context context) {
		// Holds the licence that runUnregister reads back; the file may not exist.
		return new File(getCacheDir(context), "ac.dat");
	}

	public static void clearCache(Context context) {
		// Hands the reg directory to FileUtil.deleteFile. Unlike clearCache(boolean), it leaves
		// TRIAL_PERIOD, TIME_LEFT and open connections untouched.
		FileUtil.deleteFile(new File(getCacheDir(context)));
	}

	/**
	 * 初始化
	 *
	 * @param productModel 产品型号
	 */
	public static void init(Context context, String productModel) {
		// Keeps the application context rather than the one passed in, so a short-lived Context
		// such as an Activity is not held.
		sContext = new SoftReference<>(context.getApplicationContext());
		PRODUCT_MODEL = productModel;
		// Runs the local check at once, so the state fields and trial threads are set up before
		// the caller's first query; the returned state is discarded here.
		checkEnvironment();
	}

	/**
	 * 获取产品型号
	 */
	public static String getProductModel() {
		return PRODUCT_MODEL;
	}

	private static Context getContext() {
		if (sContext != null) {
			return sContext.get();
		}
		return null;
	}

	/**
	 * Guards reads and writes of the last-verify preference, which can come from VerifyDate, the
	 * online-check thread and runRegister.
	 */
	private static final Object SP_LOCK = new Object();

	private static long getLastVerifyTime() {
		Context context = getContext();
		long lastVerifyTime = -1;
		if (context != null) {
			synchronized (SP_LOCK) {
				// A missing key reads as 0, which VerifyDate's 90-day check treats as expired.
				lastVerifyTime = context.getSharedPreferences(Reg.class.getName(), Context.MODE_PRIVATE).getLong(
						KEY_LAST_VERIFY_TIME, 0);
			}
		} else {
			// Without a context the current time is returned, so VerifyDate sees no elapsed time
			// and clears nothing.
			lastVerifyTime = System.currentTimeMillis();
		}
		return lastVerifyTime;
	}

	/**
	 * 刷新上次验证时间
	 */
	private static void refreshLastVerifyTime() {
		Context context = getContext();
		if (context != null) {
			synchronized (SP_LOCK) {
				long now = System.currentTimeMillis();
				// commit writes synchronously, so the new time is stored before the lock is
				// released.
				context.getSharedPreferences(Reg.class.getName(), Context.MODE_PRIVATE).edit().putLong(KEY_LAST_VERIFY_TIME, now)
						.commit();
				Log.i(TAG, "刷新验证日期");
			}
		}
	}

	/**
	 * 清除缓存
	 */
	private static void clearCache(boolean clearAll) {
		Context context = getContext();
		if (context != null) {
			// Each entry directly inside the directory is deleted once, so a non-empty
			// subdirectory and the directory itself remain.
			File authCodeCacheDir = new File(getCacheDir(context));
			if (authCodeCacheDir.exists()) {
				File[] fs = authCodeCacheDir.listFiles();
				if (fs != null) {
					for (File f : fs) {
						if (f.exists()) {
							f.delete();
						}
					}
				}
			}
			// After this reset, isTrialVersion returns false and getTimeLeft returns zeros until
			// the fields are set again.
			TRIAL_PERIOD = null;
			TIME_LEFT = 0;

			// 断开所有连接
			if (clearAll) {
				// The disconnects run on the main thread, while this method is called from the
				// trial, verify and online-check threads.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						IConnection conn = YK.getConnection();
						if (conn != null) {
							conn.disconnectFromUser();
						}
						IRemoteControl remote = Config.getRemoteControl();
						if (remote != null) {
							remote.disconnect();
						}
					}
				});
			}
		}
	}

	/**
	 * Carries a code and message from the last failed request; toString renders both fields as
	 * JSON via Gson.
	 */
	public static class Error {
		private final int code;
		private final String msg;

		protected Error(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return msg;
		}

		@Override
		public String toString() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Holds the last request error. runRegister, getAvailableCode and postRegistRequest reset it
	 * to null before they start.
	 */
	public static Error Error;

	/**
	 * 校验环境
	 */
	public static int checkEnvironment() {
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "没有初始化");
			return STATE_ERROR;
		}
		// Below API 23 this yields STATE_UNAUTHORIZED without touching the native library.
		int state = checkEnvCompat(context);
		switch (state) {
			case STATE_UNAUTHORIZED: // 未注册
			{
				state = STATE_UNAUTHORIZED;
			}
			break;
			case STATE_AUTHORIZED: // 已注册
			{
				// Starts as STATE_ERROR, so an exception in the try block leaves the method
				// returning an error even though the native check succeeded.
				state = STATE_ERROR;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
				Calendar cal = Calendar.getInstance();
				Date create;
				try {
					create = sdf.parse(CREATE_TIME);
					cal.setTime(create);
					long createTime = cal.getTimeInMillis();
					// Integer.valueOf throws on a null or non-numeric TRIAL_PERIOD, which also
					// ends in STATE_ERROR.
					int trialPeriod = Integer.valueOf(TRIAL_PERIOD);
					if (trialPeriod > 0) {
						try {
							// S3 is tried first as a day count, and TRIAL_PERIOD months are added
							// only if S3 does not parse. Example: S3 of 30 ends the trial 30 days
							// after CREATE_TIME; with S3 unparsable and TRIAL_PERIOD of 3, it ends
							// three calendar months after.
							cal.add(Calendar.DAY_OF_MONTH, Integer.valueOf(S3));
						} catch (Exception e2) {
							cal.add(Calendar.MONTH, trialPeriod);
						}
						// 计时
						new CalTrialPeriod(createTime, cal.getTimeInMillis(), getCacheDir(context)).start();
					}
					// A licence with trialPeriod of 0 or less skips the trial thread, but
					// VerifyDate still starts.
					state = STATE_AUTHORIZED;
					// 验证有效期
					new VerifyDate().start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			case STATE_INVALID_ID: // 授权码或密钥错误，授权无效
				state = STATE_INVALID_ID;
				break;
			// Any other native result maps to STATE_ERROR.
			default:
				state = STATE_ERROR;
				break;
		}
		return state;
	}

	/**
	 * 在线校验使用时间与校验激活码
	 */
	public static void checkEnvironmentOnline() {
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "没有初始化");
			return;
		}

		// onlineVerify runs on a new thread. A verify failure clears everything and disconnects,
		// success restarts the 90-day period, and any other state changes nothing.
		new Thread() {
			public void run() {
				Log.i(TAG, "verify online");
				int state = onlineVerify(context);
				if (state == STATE_VERIFY_FAIL) {
					Log.e(TAG, "注册码已注销");
					clearCache(true);
				} else if (state == STATE_AUTHORIZED) {
					// 更新验证日期
					refreshLastVerifyTime();
				}
			}
		}.start();
	}

	/**
	 * 运行注册
	 *
	 * @param licence 注册码
	 * @return 注册状态，{@link #STATE_TRIAL_PERIOD_END} {@link #STATE_HAVE_TRIED}
	 * {@link #STATE_AUTHORIZED} {@link #STATE_ERROR}
	 */
	public static int runRegister(String licence) {
		// Cleared first, so after the call Error reflects only this attempt.
		Error = null;
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "没有初始化");
			return STATE_ERROR;
		}
		boolean ok = register(context, licence);
		if (ok) {
			// 更新验证日期
			refreshLastVerifyTime();
			// The package-name hash names the marker file in DCIM, for example .android_12345 for
			// a hash of 12345; a negative hash puts a minus sign in the name.
			int pkgNameHash = context.getPackageName().hashCode();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
			Calendar cal = Calendar.getInstance();
			Date create;
			try {
				create = sdf.parse(CREATE_TIME);
				cal.setTime(create);
				long createTime = cal.getTimeInMillis();
				int trialPeriod = Integer.valueOf(TRIAL_PERIOD);
				if (trialPeriod > 0) {
					try {
						cal.add(Calendar.DAY_OF_MONTH, Integer.valueOf(S3));
						Log.i(TAG, "试用时间：" + S3 + "天");
					} catch (Exception e2) {
						cal.add(Calendar.MONTH, trialPeriod);
						Log.i(TAG, "试用时间：" + TRIAL_PERIOD + "个月");
					}
					long limit = cal.getTimeInMillis();
					CalTrialPeriod trail = new CalTrialPeriod(createTime, limit, getCacheDir(context));
					// isInTrial runs synchronously here, so runRegister blocks on the time
					// request. On the main thread Android rejects that network call and getCurTime
					// returns -1.
					if (!trail.isInTrial()) {
						// Passing false removes local files but leaves connections open.
						clearCache(false);
						return STATE_TRIAL_PERIOD_END;
					} else {
						// 判断是否已经试用过了
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							File pkgInfoFile = new File(Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ".android_" + pkgNameHash);
							byte[] bytes = file2Bytes(pkgInfoFile);
							// A non-empty marker holding a different licence means this device
							// already ran a trial, so the new licence is unregistered and
							// rejected. The same licence passes again.
							if (bytes != null && bytes.length > 0) {
								if (!licence.equals(new String(bytes))) {
									Log.e(TAG, "此设备已经试用过了");
									unregister(context, licence);
									clearCache(false);
									return STATE_HAVE_TRIED;
								}
							}
						}
						boolean v = true;
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							// 保存试用信息
							File pkgInfoFile = new File(Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ".android_" + pkgNameHash);
							// The licence bytes are written with the default charset, which
							// matches the new String(bytes) comparison above.
							byte[] bytes = licence.getBytes();
							v = bytes2File(pkgInfoFile, bytes);
						}
						// A failed marker write only logs a warning; registration still succeeds.
						if (!v) {
							Log.w(TAG, "保存试用信息失败");
						}
					}
				}
			} catch (Exception e) {
				// Parse errors are swallowed here, so a licence the native call accepted still
				// returns STATE_AUTHORIZED.
				e.printStackTrace();
			}
		}
		return ok ? STATE_AUTHORIZED : STATE_ERROR;
	}

	/**
	 * 运行注销
	 */
	public static boolean runUnregister() {
		Context context = getContext();
		if (context != null) {
			File file = getAuthCodeFile(context);
			byte[] bytes = FileUtil.file2Bytes(file);
			// A missing or empty ac.dat makes this return false without calling the native
			// unregister.
			if (bytes != null && bytes.length > 0) {
				String licence = new String(bytes);
				return unregister(context, licence);
			}
		}
		return false;
	}

	/**
	 * 请求注册码
	 *
	 * @param batchNum
	 */
	public static String getAvailableCode(String batchNum) {
		Error = null;
		Context context = getContext();
		if (context != null) {
			// Colons are removed before encryption, so aa:bb:cc:dd:ee:ff is sent as aabbccddeeff.
			String macAddress = getMacAddress();
			if (macAddress == null) {
				return null;
			}
			String encrypt = getEncryptedContent(context, macAddress.replace(":", ""));
			String productModel = PRODUCT_MODEL;
			if (productModel != null && encrypt != null) {
				HttpURLConnection conn = null;
				try {
					URL url = new URL("http://license-server.example/query/license");
					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(10000);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setRequestMethod("POST");
					conn.setUseCaches(false);
					conn.setInstanceFollowRedirects(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.connect();

					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					String content = "productCode=" + URLEncoder.encode(productModel, "UTF-8");
					// A null batchNum makes URLEncoder.encode throw; the catch stores the message
					// in Error and the method returns null.
					content += "&batchNum=" + URLEncoder.encode(batchNum, "UTF-8");
					content += "&encryptData=" + URLEncoder.encode(encrypt, "UTF-8");
					out.writeBytes(content);
					out.flush();
					out.close();

					int rc = conn.getResponseCode();
					if (rc == 200) {
						InputStream in = conn.getInputStream();
						final byte[] data = new byte[65536];
						// A single read into a 64 KiB buffer, so only what arrives in that first
						// read is returned. An empty body returns null and leaves Error null.
						final int bytes = in.read(data);
						if (bytes > 0) {
							return new String(data, 0, bytes, "utf-8");
						}
					} else {
						Error = new Error(STATE_ERROR, "错误响应码：" + rc);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Error = new Error(STATE_ERROR, "异常信息：" + e.getMessage());
				} finally {
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Exception e2) {
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取秘钥
	 */
	public static String getSecret(String s) {
		Context context = getContext();
		if (context != null) {
			// Without the native library there is no secret, and the result is null.
			if (SUPPORT) {
				return generateSecret(context, s);
			} else {
				return null;
			}
		}
		return null;
	}

	private static int checkEnvCompat(Context context) {
		if (SUPPORT) {
			return checkEnv(context);
		} else {
			return STATE_UNAUTHORIZED;
		}
	}

	private native static synchronized int checkEnv(Context context);

	private native static synchronized String getEncryptedContent(Context context, String macAddress);

	/**
	 * 注册
	 *
	 * @param licence 注册码
	 */
	private native static synchronized boolean register(Context context, String licence);

	/**
	 * 注销注册码
	 *
	 * @param licence
	 */
	private native static synchronized boolean unregister(Context context, String licence);

	private native static synchronized int onlineVerify(Context context);

	private native static synchronized String generateSecret(Context context, String s);

	/**
	 * 是否为试用版
	 */
	public static boolean isTrialVersion() {
		boolean trialVersion = false;
		try {
			// Integer.valueOf throws on a non-numeric TRIAL_PERIOD; the exception is printed and
			// the result stays false.
			trialVersion = (TRIAL_PERIOD != null && Integer.valueOf(TRIAL_PERIOD) > 0) ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return trialVersion;
	}

	/**
	 * Splits TIME_LEFT into whole days, hours and minutes and drops the seconds. Example:
	 * 90,061,000 ms gives 1 day, then 3,661,000 ms left gives 1 hour, then 61,000 ms gives 1
	 * minute, so {1, 1, 1}. A negative TIME_LEFT gives negative parts, since Java remainders keep
	 * the sign of the dividend.
	 */
	public static int[] getTimeLeft() {
		// 试用剩余时间（毫秒数）
		final long TIME_LEFT = Reg.TIME_LEFT;
		// 多少个完整的天（一天一共有 86400000 毫秒）
		final int days = (int) (TIME_LEFT / 86400000L);
		// 去掉完整的天所包含的毫秒数后剩余的毫秒数
		final int millis1 = (int) (TIME_LEFT % 86400000L);
		// 剩余时间包含多少个小时
		final int hours = millis1 / 3600000;
		// 去掉小时所包含的毫秒数后剩余的毫秒数
		final int millis2 = millis1 % 3600000;
		// 剩余时间包含多少分钟
		final int minutes = millis2 / 60000;
		return new int[]{days, hours, minutes};
	}

	/**
	 * 返回固定的Android ID
	 */
	private static String getAndroidId(Context context) {
		return "00000000";
	}

	/**
	 * 获取机器的mac地址
	 *
	 * @return 小写的mac地址
	 */
	private static String getMacAddress() {
		String macAddress = null;
		// API 23 and later read the wlan0 hardware address from the network interfaces; earlier
		// versions ask WifiManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				macAddress = getMacAddressOnAndroid6Above();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		} else {
			Context context = getContext();
			if (context != null) {
				WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
				if (wifiManager != null) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						macAddress = wifiInfo.getMacAddress();
					}
				}
			}
		}

		// An empty string, returned when there is no wlan0, is treated like null.
		if (!TextUtils.isEmpty(macAddress)) {
			return macAddress.toLowerCase();
		} else {
			Log.w(TAG, "获取mac地址失败");
			return null;
		}
	}

	/**
	 * Formats each interface's hardware address as upper-case hex pairs joined by colons. Only the
	 * one named wlan0 is returned, or an empty string if there is none. Formatter prints a
	 * negative byte as two unsigned digits, so -1 becomes FF.
	 */
	private static String getMacAddressOnAndroid6Above() throws SocketException {
		String mac = "";
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface iF = interfaces.nextElement();

			byte[] addr = iF.getHardwareAddress();
			if (addr == null || addr.length == 0) {
				continue;
			}

			StringBuilder buf = new StringBuilder();
			for (byte b : addr) {
				buf.append(String.format("%02X:", b));
			}
			if (buf.length() > 0) {
				// Drops the trailing colon the loop leaves behind.
				buf.deleteCharAt(buf.length() - 1);
			}
			String tmac = buf.toString();

			String name = iF.getName();
			if (name.equals("wlan0")) {
				mac = tmac;
				break;
			}
		}
		return mac;
	}

	/**
	 * Posts the product code and encrypted data to the register or unregister endpoint, chosen by
	 * reg. It returns the data field of a JSON reply whose code is 0. Otherwise it returns null,
	 * with Error holding the server's code and message, or STATE_ERROR for a bad status, bad JSON
	 * or an I/O failure.
	 */
	private static String postRegistRequest(String productModel, String encryptData, boolean reg) {
		String result = null;
		Error = null;

		HttpURLConnection conn = null;
		try {
			URL url = new URL(reg ? "http://license-server.example/license/register"
					: "http://license-server.example/license/unregister");
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.connect();

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			String content = "productCode=" + URLEncoder.encode(productModel, "UTF-8");
			content += "&encryptData=" + URLEncoder.encode(encryptData, "UTF-8");
			out.writeBytes(content);
			out.flush();
			out.close();

			int rc = conn.getResponseCode();
			if (rc == 200) {
				InputStream in = conn.getInputStream();
				final byte[] data = new byte[65536];
				final int bytes = in.read(data);
				if (bytes > 0) {
					final String responseJson = new String(data, 0, bytes, "utf-8");
					JSONObject json = new JSONObject(responseJson);
					int code = json.getInt("code");
					if (code == 0) {
						result = json.getString("data");
					} else {
						// msg is optional; without it the message stays null.
						String msg = json.has("msg") ? json.getString("msg") : null;
						Error = new Error(code, msg);
					}
				}
			} else {
				Error = new Error(STATE_ERROR, "错误响应码：" + rc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Error = new Error(STATE_ERROR, "异常信息：" + e.getMessage());
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e2) {
				}
			}
		}
		return result;
	}

	/**
	 * Returns "1" when the server answers with code 0. Any other code, unparsable JSON or a status
	 * other than 200 returns null.
	 */
	private static String postVerifyRequest(String productModel, String encryptData) {
		String result = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL("http://license-server.example/license/verify");
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.connect();

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			String content = "productCode=" + URLEncoder.encode(productModel, "UTF-8");
			content += "&encryptData=" + URLEncoder.encode(encryptData, "UTF-8");
			out.writeBytes(content);
			out.flush();
			out.close();

			int rc = conn.getResponseCode();
			if (rc == 200) {
				InputStream in = conn.getInputStream();
				final byte[] data = new byte[65536];
				final int bytes = in.read(data);
				if (bytes > 0) {
					final String responseJson = new String(data, 0, bytes, "utf-8");
					try {
						JSONObject json = new JSONObject(responseJson);
						int code = json.getInt("code");
						if (code == 0) {
							result = "1";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 网络异常时视为验证通过
			result = "1";
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e2) {
				}
			}
		}
		return result;
	}

	/**
	 * Fetches the server's current time as a decimal body of epoch milliseconds. Any failure,
	 * including an empty or non-numeric body, is caught and returns -1.
	 */
	private static long getCurTime() {
		long time = -1;
		HttpURLConnection conn = null;
		try {
			URL url = new URL("http://license-server.example/get-current-millis");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.connect();
			int rc = conn.getResponseCode();
			if (rc == 200) {
				InputStream in = conn.getInputStream();
				byte[] data = new byte[1024];
				int bytes = in.read(data);
				String timeStr = new String(data, 0, bytes, "utf-8");
				time = Long.valueOf(timeStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "get-current-millis：" + e.getCause());
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e2) {
				}
			}
		}
		return time;
	}

	/**
	 * Writes to a temp file named by System.nanoTime in the same directory, then renames it onto
	 * the target, so the target changes only after a complete write. The return value reports the
	 * write, not the rename.
	 */
	private static boolean bytes2File(File file, byte[] bytes) {
		File dir = file.getParentFile();
		// Missing parent directories are created; if they cannot be, nothing is written.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		File temp = new File(dir, System.nanoTime() + ".tmp");
		boolean sucess = false;
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(temp);
			fo.write(bytes, 0, bytes.length);
			sucess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fo != null) {
				try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (sucess) {
			if (file.exists()) {
				// Deletes the existing target before the rename.
				file.delete();
			}
			temp.renameTo(file);
		} else {
			if (temp.exists()) {
				temp.delete();
			}
		}
		return sucess;
	}

	private static byte[] file2Bytes(File file) {
		long fileSize = file.length();
		// A missing file has length 0, so it returns null here, as do empty files and files over
		// Integer.MAX_VALUE bytes.
		if (fileSize <= 0 || fileSize > Integer.MAX_VALUE) {
			return null;
		}
		byte[] bytes = null;
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(file);
			bytes = new byte[(int) fileSize];
			int rbytes = fi.read(bytes);
			// A single read must fill the buffer; a short read returns null.
			if (fileSize == rbytes) {
				return bytes;
			} else {
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
