/*
 * Static helpers for the app's Android screens. Display text is looked up in fixed tables to get
 * drawable ids or codes, with a default drawable when a key is missing. String and boolean
 * preferences all live in one private preferences file. Package-manager queries supply the
 * installed version name, which updateFirstUserFlag and isNewerVersion compare against, and the
 * signing certificate, which sha1Hex turns into a hex digest. The electronic-card entry point runs
 * a fixed chain: checkNfcAvailability first, then the real-name flag in ApiConfig, then an
 * installed-package check that either opens the HCE screen or offers a download through
 * UpdateService.
 */
package com.bs.flt.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.MediaStore;

import com.bs.flt.R;
import com.bs.flt.activity.AuthActivity;
import com.bs.flt.activity.ic.ICHCEActivity;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.util.ToastUtils;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.service.UpdateService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The suppressions cover deprecated platform calls used below, such as Resources.getColor without
 * a theme, PackageManager.GET_SIGNATURES and X509Certificate.getSubjectDN.
 */
@SuppressWarnings("deprecation")
@SuppressLint("Override")
public class AppUtils {

	 /**
	  * Name of the single preferences file shared by every pref helper here and by
	  * updateFirstUserFlag.
	  */
	 private static final String PREFS_NAME = "APP_SHARE";
	 /**
	  * Holds the version name seen on the last run, so a version change can be detected.
	  */
	 private static final String FIRST_USER_KEY = "SHARE_IS_FIRST_USER"; 
	// 应用图标映射表
	private static Map<String, Integer> appIconMap = new HashMap<String, Integer>() {
		{
			put("", R.drawable.icon_app_jiapei);
			put("", R.drawable.icon_app_weixiu);
			put("", R.drawable.icon_app_bus);
			put("", R.drawable.icon_app_ticket);
			put("", R.drawable.icon_app_tra);
			put("", R.drawable.icon_app_school);
			put("", R.drawable.icon_app_phone);
			put("", R.drawable.icon_app_jiuyuan);
			put("", R.drawable.icon_app_car);
			put("", R.drawable.icon_app_shuttle);
			put("", R.drawable.icon_city_traffic);
			put("", R.drawable.icon_freeway_traffic);
			put("", R.drawable.icon_path_planning);
			put("", R.drawable.icon_service_net);
			put("", R.drawable.icon_car_chartered);
			put("", R.drawable.icon_car_rental);
			put("", R.drawable.icon_app_sysp);
			put("福建掌上客运", R.drawable.icon_app_sysp);
			put("", R.drawable.icon_app_all);
		}
	};

	/**
	 * Keys are weather description text; getWeatherIconRes falls back to the clear-weather
	 * drawable when a description is not listed.
	 */
	private static Map<String, Integer> weatherIconMap = new HashMap<String, Integer>() {
		{
			put("", R.drawable.icon_weather_qing);
			put("", R.drawable.icon_weather_duoyun);
			put("", R.drawable.icon_weather_yin);
			put("", R.drawable.icon_weather_zhenyu);
			put("", R.drawable.icon_weather_leizhenyu);
			put("雷阵雨伴有冰雹", R.drawable.icon_weather_bingbao);
			put("", R.drawable.icon_weather_yujiaxue);
			put("", R.drawable.icon_weather_xiaoyu);
			put("", R.drawable.icon_weather_zhongyu);
			put("", R.drawable.icon_weather_dayu);
			put("", R.drawable.icon_weather_baoyu);
			put("", R.drawable.icon_weather_tedabaoyu);
			put("", R.drawable.icon_weather_tedabaoyu);

			put("", R.drawable.icon_weather_zhenxue);
			put("", R.drawable.icon_weather_xiaoxue);
			put("", R.drawable.icon_weather_zhongxue);
			put("", R.drawable.icon_weather_daxue);
			put("", R.drawable.icon_weather_baoxue);
			put("", R.drawable.icon_weather_lei);
		}
	};

	// 天气城市代码
	private static Map<String, String> cityKeyMap = new HashMap<String, String>() {
		{
			put("福州", "101230101");
			put("厦门", "101230201");
			put("宁德", "101230301");
			put("莆田", "101230401");
			put("泉州", "101230501");
			put("漳州", "101230601");
			put("龙岩", "101230701");
			put("三明", "101230801");
			put("南平", "101230901");
			put("平潭", "101230108");
		}
	};

	// 业务码的含义描述
	private static Map<String, String> labelMap = new HashMap<String, String>() {
		{
			put("", "");
			put("", "");
			put("", "");
			put("", "");
			put("", "");
			put("", "");
			put("", "");
			put("", "");
			put("", "");
		}
	};

	// 16进制字符表
	private static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	// 根据图片的Uri获取图片的绝对路径
	public static String getImagePath(Uri uri, ContentResolver contentResolver) {
		// Only the first row of the cursor is read, so a URI matching several rows yields the
		// first row's file path.
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = contentResolver.query(uri, filePathColumn, null, null,
				null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex); // 图片在的路径
		cursor.close();
		return picturePath;
	}

	/**
	 * 根据路径获取Uri，媒体库中没有且文件存在时插入媒体库
	 * 
	 * @param ctx
	 * @param path
	 * @return
	 */
	public static Uri getImageUri(Context ctx, String path) {
		// The result stays null when the path is neither already in the media store nor an
		// existing file.
		Uri uri = null;
		File file = new File(path);
		Cursor cursor = ctx.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "" }, "_data=? ",
				new String[] { path }, null);
		if (cursor != null && cursor.moveToFirst()) {
			// A matching row is turned into a content URI by appending its integer id to the
			// external images collection.
			uri = Uri.withAppendedPath(
					Uri.parse("content://media/external/images/media"), ""
							+ cursor.getInt(cursor.getColumnIndex("")));
		} else if (file.exists()) {
			// Inserting only the DATA column registers the existing file, and the insert returns
			// the URI of the new row.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			uri = ctx.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return uri;
	}

	public static int getColor(Context ctx, int resId) {
		return ctx.getResources().getColor(resId);
	}

	public static String getStringResource(Context ctx, int resId) {
		return ctx.getResources().getString(resId);
	}

	/**
	 * 去掉首字符后将十进制转为大写16进制
	 */
	public static String toHexId(String userNo) {
		// Null or empty input returns an empty string before substring can throw.
		if (FormatUtils.isEmptyOrNull(userNo)) {
			return "";
		}
		// The first character is dropped and the rest is read as a decimal long, so "X255" gives
		// "255" and then "FF"; a non-digit remainder throws NumberFormatException.
		String valueString = userNo.substring(1);
		long value = Long.valueOf(valueString);
		return Long.toHexString(value).toUpperCase();
	}

	/**
	 * 根据分享平台获取名称
	 * 
	 * @param media
	 * @return
	 */
	public static String getPlatformName(com.umeng.socialize.bean.SHARE_MEDIA media) {
		String name = null;
		switch (media) {
		case WEIXIN:
			name = "";
			break;
		case WEIXIN_CIRCLE:
			name = "";
			break;
		case QQ:
			name = "";
			break;
		case QZONE:
			name = "";
			break;
		case SINA:
			name = "";
			break;
		case ALIPAY:
			name = "";
			break;
		default:
			// Platforms without an explicit case fall back to the enum constant's name.
			name = media.toString();
			break;
		}

		return name;
	}

	/**
	 * 根据分享平台key获取名称
	 * 
	 * @param key
	 * @return
	 */
	public static String getPlatformNameByKey(String key) {
		// Enum.valueOf throws IllegalArgumentException for a key that names no SHARE_MEDIA
		// constant, and NullPointerException for a null key.
		return getPlatformName(com.umeng.socialize.bean.SHARE_MEDIA.valueOf(key));
	}

	/**
	 * base64转bitmap
	 * 
	 * @param bitmapBase64
	 * @return
	 */
	public static Bitmap decodeBitmap(String bitmapBase64) {
		Bitmap bitmap=null;
		// Null or empty input skips decoding and returns null.
		if (!FormatUtils.isEmptyOrNull(bitmapBase64)) {
			try {
				byte[] bitmapArray;
				bitmapArray = Base64Util.decode(bitmapBase64);
				for (int i = 0; i < bitmapArray.length; ++i) {
					if (bitmapArray[i] < 0) {// byte加256后值不变
						bitmapArray[i] += 256;
					}
				}
				// decodeByteArray returns null when the bytes are not a recognizable image, and
				// Base64Util.decode returns null for malformed input, which makes
				// bitmapArray.length throw and lands in the logging catch, so each failure ends in
				// a null result.
				bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
			} catch (OutOfMemoryError e) {
				// Running out of memory on a large image is swallowed and reported as a null
				// bitmap instead of crashing.
				bitmap=null;
			} catch (Exception e) {
				LogUtils.logError(e.toString());
			}
		}
		return bitmap;
	}

	/**
	 * 应用图标映射
	 * 
	 * @param itemText
	 * @return
	 */
	public static int getAppIconRes(String itemText) {
		Integer id = appIconMap.get(itemText);
		// Unknown item text gets the generic app icon rather than 0, so callers can always pass
		// the result to an image view.
		return id == null ? R.drawable.icon_app_default : id;
	}

	/**
	 * 天气图标映射
	 * 
	 * @param itemText
	 * @return
	 */
	public static int getWeatherIconRes(String itemText) {
		Integer id = weatherIconMap.get(itemText);
		return id == null ? R.drawable.icon_weather_qing : id;
	}

	public static String getCityKey(String city) {
		// Returns null for any city not in cityKeyMap, so callers must handle a missing code.
		return cityKeyMap.get(city);
	}

	/**
	 * 拨打客服电话
	 */
	public static void callPhone(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:12345")));
	}

	/**
	 * 业务码的含义
	 * 
	 * @param bussCode
	 * @return
	 */
	public static String getLabelFor(String bussCode) {
		String id = labelMap.get(bussCode);
		// A code that is missing or maps to empty text falls back to one fixed default entry of
		// the same map.
		return FormatUtils.isEmptyOrNull(id) ? labelMap
				.get("") : id;
	}

	/**
	 * 判断某应用是否安装
	 * 
	 * @param packagename
	 * @return
	 */
	public static boolean isPackageInstalled(Context ctx, String packagename) {
		PackageInfo packageInfo;
		boolean installed = false;
		try {
			packageInfo = ctx.getPackageManager().getPackageInfo(packagename,
					0);
			// A missing package surfaces as NameNotFoundException, caught below, so the false
			// branch is the normal not-installed path.
			if (packageInfo != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * 开启电子卡功能
	 * 
	 * @param activity
	 */
	@SuppressLint("NewApi")
	public static void openCardFeature(final Activity activity) {
		// NFC problems stop the flow with a toast before any other check runs.
		HttpError error = checkNfcAvailability(activity);
		if (null != error) {
			ToastUtils.showLongToast(activity, error.getMessage());
			return;
		}
		// Unverified users are sent to AuthActivity, and the package check is not reached.
		if (!ApiConfig.realNameVerified) {
			ToastUtils.showLongToast(activity, "");
			activity.startActivity(new Intent(activity, AuthActivity.class));
		} else {
			if (!isPackageInstalled(activity, "")) {
				// When the required package is absent, the user is offered a download through
				// showUpdateDialog instead of opening ICHCEActivity.
				showUpdateDialog(activity, "虚拟卡需要HCE支持，请确认下载！", "");
			} else {
				activity.startActivity(new Intent(activity, ICHCEActivity.class));
			}

		}


	}

	/**
	 * 显示更新对话框
	 * 
	 * @param activity
	 * @param str
	 * @param url
	 */
	private static void showUpdateDialog(final Activity activity,
			String str, final String url) {
		new AlertView("", str, null, null, new String[] { "", "" },
				activity, AlertView.Style.Alert, new AlertItemListener() {
					@Override
					public void onItemClick(Object object, int index) {
						// Only the first button (index 0) starts the download service with the URL
						// as the "url" extra; any other button just closes the dialog.
						switch (index) {

						case 0:
							LogUtils.logDebug("update" + index);
							Intent intent = new Intent(activity,UpdateService.class);// 开启一个新的服务，用来下载
							intent.putExtra("url",url);
							activity.startService(intent);
							break;
						default:
							break;
						}
					}
				}).show();

	}

	public static HttpError checkNfcAvailability(Context ctx) {
		HttpError error = null;
		// API level 19 is Android 4.4. Each failure returns an HttpError with code "999" and a
		// user-facing message, and null means NFC is usable.
		if (Build.VERSION.SDK_INT < 19) {
			error = new HttpError("999", "设备系统版本小于4.4！");
		} else {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(ctx);
			if (adapter == null) {
				error = new HttpError("999", "该设备不支持NFC功能！");
			} else if (!adapter.isEnabled()) {
				error = new HttpError("999", "该启用设置中的NFC功能后重试！");
			}
		}
		return error;
	}

	/**
	 * 将bitmap转成png字节数组
	 */
	public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean isReleaseBitmap) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Compression must happen before recycle, because a recycled bitmap can no longer be drawn
		// or compressed; PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		if (isReleaseBitmap) {
			// After recycling, the caller's bitmap is no longer usable, so callers pass true only
			// when they no longer need it.
			bitmap.recycle();
		}
		byte[] buffer = bos.toByteArray();
		try {
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer;
	}
	
	/**
	 * @param ctx
	 * @param key
	 */
	public static void removePref(Context ctx,String key) {
		// Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so the removal is on disk
		// when the method returns.
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
			editor.remove(key);
			editor.commit();
	}
	
	/**
	 * 设置SharePreference
	 * @param ctx
	 * @param key
	 * @param value
	 */
	public static void putStringPref(Context ctx,String key,String value) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.commit();

	}
	
	/**
	 * 设置SharePreference
	 * @param ctx
	 * @param key
	 * @param value
	 */
	public static void putBooleanPref(Context ctx,String key,boolean value) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.commit();

	}
	
	/**
	 * @param ctx
	 * @param key
	 * @return
	 */
	public static  String  getStringPref(Context ctx,String key) {
		 SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
		 // A missing key reads as an empty string, so "never set" and "set to empty" look the same
		 // to callers.
		 return   settings.getString(key, "");
	}
	
	/**
	 * @param ctx
	 * @param key
	 * @return
	 */
	public static  boolean  getBooleanPref(Context ctx,String key) {
		 SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
		 // A missing key reads as false.
		 return   settings.getBoolean(key, false);
	}
	

	public static boolean updateFirstUserFlag(Context context,
			String apkVersion ) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				0);
		// The "none" default makes the first run after install differ from any real version name,
		// so that run returns true.
		String isFirstVersionUser = settings.getString(FIRST_USER_KEY, "none");
		// 当前版本
		 apkVersion = getVersionName(context);
		if (!isFirstVersionUser
				.equals(apkVersion)) {
			// 首次使用更新标志
			SharedPreferences.Editor prefsDeditor = settings.edit();
			// Storing the current version makes later calls return false until the installed
			// version name changes.
			prefsDeditor.putString(FIRST_USER_KEY,
					apkVersion);
			prefsDeditor.commit();
			return true;
		} else {
			return false;
		}
	}

	public static String getDeviceModel() {
		String m = android.os.Build.MODEL;
		if (m == null)
			m = "";
		else {
			// Models longer than 50 characters are cut to their first 50, and a null model becomes
			// an empty string.
			if (m.length() > 50) {
				m = m.substring(0, 50);
			}
		}
		return m;
	}

	public static String getDeviceId() {
		// Reads ANDROID_ID through the xUtils application context, so it works without a
		// caller-supplied Context.
		return android.provider.Settings.Secure.getString(org.xutils.x.app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * 获取签名证书的SHA1
	 * 
	 * @param context
	 * @return
	 */
	public static String getSignatureHash(Context context) {
		String ret = "";
		try {
			PackageInfo pkg = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature is hashed; its hex character form is passed to sha1Hex, and
			// any failure leaves the result as an empty string.
			ret = sha1Hex(pkg.signatures[0].toCharsString());
		} catch (Exception e) {
			// 未找到默认为空
		}
		return ret;
	}

	/**
	 * 获取版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			// Any lookup failure leaves the version as an empty string.
			version = info.versionName;
		} catch (Exception e) {
			// 未找到默认为空
		}
		return version;

	}

	/**
	 * 服务端版本是否新于本地版本：按各段数值比较（1.10新于1.9），无版本号时视为无新版本
	 */
	public static boolean isNewerVersion(String server, String local) {
		String[] a = server == null ? new String[0] : server.split("\\."), b = local.split("\\.");
		int newer = 0;
		// Segments are compared as integers left to right, and a missing segment counts as 0:
		// "1.10" against "1.9" gives 1 = 1, then 10 > 9, so true; "1.0" against "1" is equal, so
		// false. A non-numeric segment throws NumberFormatException.
		for (int i = 0; newer == 0 && i < Math.max(a.length, b.length); i++)
			newer = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
		return newer > 0;
	}

	/**
	 * 输出签名证书信息
	 * 
	 * @param certData
	 */
	public static void printCertificate(byte[] certData) {
		try {
			CertificateFactory cf = null;
			cf = CertificateFactory.getInstance("");
			X509Certificate cert = null;
			// The bytes must hold a single encoded X.509 certificate; parse errors are caught
			// below and only printed.
			cert = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(certData));
			cert.getPublicKey().toString();
			String signNumber = cert.getSerialNumber().toString();
			System.out.println("signName:" + cert.getSigAlgName());
			System.out.println("" + cert.getPublicKey().getEncoded());
			System.out.println("signNumber:" + signNumber);
			System.out
					.println("subjectDN:" + cert.getSubjectDN().toString());
		} catch (CertificateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 计算SHA-1并转为16进制字符串
	 * 
	 * @param arg
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String sha1Hex(String arg) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// getBytes uses the platform default charset, so non-ASCII input hashes differently on
		// platforms with different defaults.
		md.update(arg.getBytes());
		byte[] b = md.digest();
		int j = b.length;
		// Each digest byte becomes two uppercase hex characters, so SHA-1's 20 bytes give a
		// 40-character string.
		char[] str = new char[j * 2];
		int k = 0;
		for (int i = 0; i < j; i++) {
			byte byte0 = b[i];
			// The byte is sign-extended to int before the shift, and the 0xf mask drops those
			// extra bits: 0xAB (-85) becomes 0xFFFFFFAB, >>> 4 then & 0xf gives 0xA, and the low
			// nibble gives 0xB, so "AB".
			str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
			str[k++] = HEX_DIGITS[byte0 & 0xf];
		}
		return new String(str);
	}

}
