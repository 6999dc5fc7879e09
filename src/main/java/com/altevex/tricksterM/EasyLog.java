/*
 * Wraps android.util.Log, tagging each message with its level; debug lines print only when native
 * code reports a non-published build, read once when the class loads.
 */
package com.altevex.tricksterM;

import android.util.Log;

public class EasyLog {
	private static boolean sDebugLogMode = !TrHeroMain.nativeIsPub();
	
	public static boolean isDebugLogMode() { 
		String TAG = "EasyLog";
		logInfo(TAG, "isDebugLogMode() called. return="+ sDebugLogMode);
		return sDebugLogMode;
	}

	public static void logDebug(String TAG, String msg) {
		if (sDebugLogMode) Log.d(TAG, "[EL::Dbg] "+msg);
	}
	public static void logInfo(String TAG, String msg) {
		Log.i(TAG, "[EL::Inf] "+msg);
	}
	public static void logWarn(String TAG, String msg) {
		Log.w(TAG, "[EL::Wrn] "+msg);
	}
	public static void logError(String TAG, String msg) {
		Log.e(TAG, "[EL::Err] "+msg);
	}
}
