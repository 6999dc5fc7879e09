/*
 * Runs window and push-registration requests against a weakly held activity, chosen by the
 * message's what code.
 */
package com.altevex.tricksterM;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class MainActivityHandler extends Handler {
	public static final String TAG = "GeneralHandler";
	public static final int KEEP_SCREEN_ON = 1;
	public static final int REGISTER_PUSH_ACCOUNT_INFO = 2;
	private WeakReference<TrHeroMain> mActivity; 

	public MainActivityHandler(TrHeroMain activity) {
		mActivity = new WeakReference<TrHeroMain>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case KEEP_SCREEN_ON:
			// arg1 carries the flag: any non-zero value keeps the screen on, zero lets it turn
			// off.
			setKeepScreenOn(msg.arg1 != 0);
			break;
		case REGISTER_PUSH_ACCOUNT_INFO:
			registerPushAccountInfo(msg);
			break;
		default:
			break;
		}
	}

	// Turns keeping the screen on on or off.
	public void setKeepScreenOn(boolean keepScreenOn) {
		TrHeroMain theActivity = mActivity.get();
		if (keepScreenOn){
			theActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			theActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void registerPushAccountInfo(Message msg) {
		TrHeroMain theActivity = mActivity.get();
		// The user id from msg.obj is stored on the activity before the registration call that
		// follows.
		theActivity.mGameUserId = (String)msg.obj;
		theActivity.sendRegistrationIdToBackend();
	}
}
