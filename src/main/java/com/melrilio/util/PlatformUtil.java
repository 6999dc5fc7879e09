/*
 * Static methods, most named with a jni prefix, that reach Android services through the shared
 * context returned by TrHeroMain.getContext(). They read device, package and storage facts, open
 * browser, video and community screens, show toasts, vibrate, and end the process. pushMessage and
 * popMessage schedule and cancel wall-clock alarms delivered to TimeAlarm, keyed by a caller
 * string. Default shared preferences hold a one-shot referrer value and a persisted device UUID.
 * Tapjoy balance queries and spends report back later through native callbacks on TrHeroMain.
 */
package com.melrilio.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.altevex.tricksterM.EasyLog;
import com.altevex.tricksterM.TrHeroMain;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;
import com.wellbia.xigncode.XigncodeClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class PlatformUtil{
	/**
	 * Returns the bytes free for apps on the data partition as available blocks times block size,
	 * both held as long so the product is done in long; for example, 1000 blocks of 4096 bytes
	 * gives 4096000.
	 */
	public static long jniGetCurrentDiskFreeSpace() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		return availableBlocks*blockSize;
	}

	public static int jniGetAppVersionCode() {
		EasyLog.logDebug(TAG, "jniGetAppVersionCode() called.");
		return getAppVersionCode(TrHeroMain.getContext());
	}
	/**
	 * Decodes the bytes into a String with the platform default charset, then returns that text
	 * encoded as UTF-8. Null or empty input yields an empty array, and null is returned only if
	 * the UTF8 charset name is rejected.
	 */
	public static byte[] jniKakaoNameEncode(final byte[] namebuff) {
		EasyLog.logDebug(TAG, "Android Test jniKakaoNameEncode() called.");
		if ( namebuff != null && namebuff.length != 0){
			String name = new String(namebuff);
			try {
				return name.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			// A null array is taken as empty, so it gives an empty result too.
			String name = (namebuff == null) ? "" : new String(namebuff);
			try {
				return name.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
			}
		}

		return null;
	}

	public static String jniGetAppVersionName() {
		EasyLog.logDebug(TAG, "jniGetAppVersionName() called.");
		return getAppVersionName(TrHeroMain.getContext());
	}

	public static void jniOpenLobi() {
		Uri uri;
		// A non-null launch intent means the community app is installed, so its deep link is used;
		// otherwise the web landing page built from LOBI_GAMEPAGE_ID is opened.
		boolean isInstalledLobi = TrHeroMain.getContext().getPackageManager().getLaunchIntentForPackage("com.kayac.nakamap") != null;
	    if (!isInstalledLobi) {
	        uri = Uri.parse(String.format("https://web.lobi.co/special/community-lp/%s?backScheme=%s:", LOBI_GAMEPAGE_ID, "trickster"));
	    } else {
	        uri = Uri.parse("lobi://group/78014b35b247091f620b0bbd26929c59aba85ad8?bachScheme=trickster:");
	    }
	    TrHeroMain.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public static String jniGetDeviceModelName(){
		EasyLog.logDebug(TAG, "jniGetDeviceModelName() called.");
	    return Build.MODEL;
	}

	public static String jniGetDeviceManufacturer(){
		EasyLog.logDebug(TAG, "jniGetDeviceManufacturer() called.");
	    return Build.MANUFACTURER;
	}

	public static String jniGetDeviceOSVersion(){
		EasyLog.logDebug(TAG, "jniGetDeviceOSVersion() called.");
	    return Build.VERSION.RELEASE;
	}

	public static void jniOpenWebView(final String url){
		EasyLog.logDebug(TAG, "jniOpenWebView() called. url: " + url);
		openWebView(url);
	}

	public static void jniOpenDialog(){
		EasyLog.logDebug(TAG, "jniOpenDialog() called.");
		EasyLog.logDebug(TAG, "Android Test jniOpenDialog - 1");
		openDialog();
	}

	public static void jniKillOSProcess(){
		EasyLog.logDebug(TAG, "jniKillOSProcess() called.");
	    killOSProcess();
	}

	public static void jniKillUrgentOS(){
		EasyLog.logDebug(TAG, "jniKillUrgentOS() called.");
		// Kills this process at once by its own pid, without going through TrHeroMain the way
		// jniKillOSProcess does.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void jniShowToast(final String msg){
		EasyLog.logDebug(TAG, "jniShowToast() called. msg: " + msg);
		// The shared context must be the TrHeroMain activity, or this cast throws
		// ClassCastException.
		Activity activity = (TrHeroMain)TrHeroMain.getContext();
		// Posting to the UI thread lets callers on any thread show a toast, which needs the main
		// looper.
		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				Toast.makeText(TrHeroMain.getContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Schedules a single alarm that broadcasts Title and Msg to TimeAlarm after timevalue seconds.
	 * uniq becomes the intent's MIME type, which takes part in intent matching, so a second call
	 * with the same uniq replaces the pending alarm and its extras instead of adding another.
	 */
	public static void pushMessage(String Title, String Msg, int timevalue, String uniq)
	{
		//Alarm Call
		Context context = TrHeroMain.getContext();
		Intent alarmIntent = new Intent(context, TimeAlarm.class);
		alarmIntent.putExtra("Title", Title);
		alarmIntent.putExtra("Msg", Msg);
		alarmIntent.setType(uniq);
		PendingIntent alarmSender = PendingIntent.getBroadcast(context,
				0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP is a wall-clock time that wakes the device. For example, 60 seconds
		// becomes 60000 ms. The product is computed in int, so it is exact only up to 2147483
		// seconds.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (timevalue * 1000), alarmSender); //time value is second
		
	}
	
	/**
	 * Rebuilds the intent pushMessage uses, with the same target class and type uniq, so the
	 * PendingIntent matches and that alarm is cancelled. Extras are left out because they play no
	 * part in matching. A uniq with nothing scheduled cancels nothing.
	 */
	public static void popMessage(String uniq)
	{
		//Alarm Call
		Context context = TrHeroMain.getContext();
		Intent alarmIntent = new Intent(context, TimeAlarm.class);
		alarmIntent.setType(uniq);
		PendingIntent alarmSender = PendingIntent.getBroadcast(context,
				0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmSender);
		
	}
	
	public static void playVideo(String strUrl, float fScaleX, float fScaleY)
	{
		Intent i = new Intent();   
        // AVideoActivity has to read the extras under exactly these key names.
        i.setClass(TrHeroMain.getContext(), AVideoActivity.class);   
        i.putExtra("strUrl", strUrl);   
        i.putExtra("fScaleX", fScaleX);   
        i.putExtra("fScaleY", fScaleY);   
        TrHeroMain.getContext().startActivity(i); 
	}
	
	public static void playVibration()
	{
		Vibrator vib=(Vibrator)TrHeroMain.getContext().getSystemService(Context.VIBRATOR_SERVICE);
	    vib.vibrate(VIBRATION_PLAY_TIME);
	}
	/**
	 * Reads the stored referrer and clears it right away, so only the first call after it is saved
	 * returns it; later calls get an empty string until a new value is stored. commit() writes
	 * synchronously before returning.
	 */
	public static String jniGetReferrer()
	{
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrHeroMain.getContext());
	    String strReferrerValue = prefs.getString("referrer_user", "");
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("referrer_user", "");
	    editor.commit();
	    
	    return strReferrerValue;
	}
	
	public static String jniGetXigncodeCookie(){
		// The seeded variant below asks the same singleton through getCookie2 with a caller
		// string.
		return XigncodeClient.getInstance().getCookie();
	}
	
	public static String jniGetXigncodeCookieWithSeed(String strSeed){
		return XigncodeClient.getInstance().getCookie2(strSeed);
	}
	
	private final static String TAG = "PlatformUtil";
	/**
	 * Preference key under which jniGetDeviceUUID keeps its UUID string.
	 */
	static final String PROPERTY_DEVICE_ID = "DeviceUUID";
	private static NotificationManager mNM;

	private static final String LOBI_GAMEPAGE_ID = "trickster";
    
    /**
     * Vibration length in milliseconds, the unit Vibrator.vibrate(long) expects.
     */
    private static final int VIBRATION_PLAY_TIME = 1000;
	
	/**
	 * Returns a stable device ID: the stored UUID if there is one, else one derived from
	 * ANDROID_ID, else a random one. The result is stored on every call, so later calls return the
	 * same value.
	 */
	public static String jniGetDeviceUUID()
	{
		EasyLog.logDebug(TAG, "jniGetDeviceUUID() called.");
		
	    Context context = TrHeroMain.getContext();
	    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    
	    String uuid = sharedPref.getString(PROPERTY_DEVICE_ID, "");
	    UUID deviceUUID;
	    
	    // 공유환경설정에 UUID가 있다면.
	    if (uuid != "")
	    {
	    	// string을 UUID화 한다.
	    	deviceUUID = UUID.fromString(uuid);
	    }
	    else
	    {
		    final String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		    try
		    {
		    	if (androidID != null)
		    	{
		    		// nameUUIDFromBytes makes a name-based (MD5) UUID, so the same ANDROID_ID
		    		// always maps to the same UUID, even after the preference is cleared.
		    		deviceUUID = UUID.nameUUIDFromBytes(androidID.getBytes("utf-8"));
		    	}
		    	else
		    	{
			    	// nullpointerexception 체크
		    		deviceUUID = UUID.randomUUID();
		    	}
		    }
		    catch (UnsupportedEncodingException e)
		    {
		    	throw new RuntimeException("android getDeviceUUID fail: " + e);
		    }
	    }
	    
	    // apply() saves asynchronously; the value is returned without waiting for the write.
	    sharedPref.edit().putString(PROPERTY_DEVICE_ID, deviceUUID.toString()).apply();
	    
	    return deviceUUID.toString();
	}
	
	public static Context jniGetApplicationContext(){
		return TrHeroMain.getContext();
	}
	
	/**
	 * Looks up this app's own package. A NameNotFoundException is rethrown unchecked, so callers
	 * handle no checked exception.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	public static String getAppVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static void openWebView(final String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		TrHeroMain.getContext().startActivity(browserIntent);
	}

	public static void openDialog(){
		TrHeroMain.openFinishDialog();
	}

	public static void killOSProcess(){
		TrHeroMain.nativeAppKillProcess();
	}
	
	/**
	 * Returns at once; the balance or the failure reaches native code later through the TrHeroMain
	 * callbacks below.
	 */
	public static void jniUpdateTapjoyCurrency(int iType) {
		EasyLog.logDebug(TAG, "[EL::JAVA] PlatformUtil jniUpdateTapjoyCurrency");
		Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
			public void onGetCurrencyBalanceResponse(String strCurrencyName, int iCurrencyBalance){
				 EasyLog.logDebug(TAG, "[EL::JAVA] tapjoy callback onGetCurrencyBalanceResponse() currencyName:" + strCurrencyName + ", balance:" + iCurrencyBalance);
				 TrHeroMain.nativeGetTapjoyCurrency(strCurrencyName, iCurrencyBalance);
			 }
			 public void onGetCurrencyBalanceResponseFailure(String error){
				 EasyLog.logDebug(TAG, "[EL::JAVA] tapjoy callback onGetCurrencyBalanceResponseFailure() error:" + error);
				 TrHeroMain.nativePostPopupADCurrencyFail();
			 }
	     });
	}
	
	/**
	 * Asks Tapjoy to deduct iCurrency. The new balance goes to nativeSpendTapjoyCurrency, and a
	 * failure makes the same nativePostPopupADCurrencyFail call as a failed balance query.
	 */
	public static void jniSpendTapjoyCurrency(int iCurrency){
		EasyLog.logDebug(TAG, "[EL::JAVA] jniSpendTapjoyCurrency Tapjoy.spendCurrency iCurrency:" + iCurrency );
		Tapjoy.spendCurrency(iCurrency,	new TJSpendCurrencyListener(){
			public void onSpendCurrencyResponse(String strCurrencyName, int iCurrencyBalance)
			{
				EasyLog.logDebug(TAG, "[EL::JAVA] spendCurrency onSpendCurrencyResponse() currencyName:" + strCurrencyName + ", balance:" + iCurrencyBalance);
				TrHeroMain.nativeSpendTapjoyCurrency(strCurrencyName, iCurrencyBalance);
			}
			
			public void onSpendCurrencyResponseFailure(String error){
				EasyLog.logDebug(TAG, "[EL::JAVA] getCurrencyBalance onSpendCurrencyResponseFailure() error:" + error);
				TrHeroMain.nativePostPopupADCurrencyFail();
			}
		});
	}
}
