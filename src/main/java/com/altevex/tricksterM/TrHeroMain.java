/*
 * Hosts the native game and carries its requests into Android. The static jni* methods are called
 * by the game and post one message each to one of two handlers that onCreate builds: one for
 * billing, and one for activity tasks such as keeping the screen on and push registration. Those
 * handlers sit in static fields that start out null, so every jni* call needs onCreate to have run
 * first. Activity results go to the billing handler before the engine sees them. Only the finish
 * dialog and the registration upload are carried out in this class itself.
 */
package com.altevex.tricksterM;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melrilio.util.AWebViewLauncher;

import org.cocos2dx.lib.Cocos2dxActivity;

import it.partytrack.sdk.Track;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The game's launcher activity. The native game reaches billing and the activity-level tasks
 * through the static jni* calls below, each posting one message to its handler.
 */
public class TrHeroMain extends Cocos2dxActivity {
	public static final String TAG = "TrHeroMain";

	/**
	 * Static so the static jni* calls can reach it, and package-private so the test can read it;
	 * each onCreate replaces it with a handler for the newest activity.
	 */
	static BillingHandler sBillingHandler = null;
	private static MainActivityHandler sMainActivityHandler = null;

	/**
	 * Set by MainActivityHandler before sendRegistrationIdToBackend runs.
	 */
	public String mGameUserId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EasyLog.logDebug(TAG, "onCreate() called.");

		sBillingHandler = new BillingHandler(this);
		sMainActivityHandler = new MainActivityHandler(this);

		AWebViewLauncher.setParentActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results the billing helper does not claim go on to the engine's activity.
		if (!sBillingHandler.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		EasyLog.logDebug(TAG, "onDestroy() called.");
		// Billing is shut down before super.onDestroy, while the activity is still alive.
		sBillingHandler.onDestroy();
		super.onDestroy();
	}

	// skuIds: the SKU ids separated by ':'
	public static void jniQueryInventory(String skuIds) {
		// The whole string goes into the message without being split, for example "gem:coin" for
		// two SKUs.
		sBillingHandler.sendMessage(sBillingHandler.obtainMessage(BillingHandler.HANDLER_QUERY_INVENTORY, skuIds));
	}

	public static void jniBuyItem(String skuId, String payload) {
		// A message carries one object, so the SKU and the payload travel together in one
		// ItemInfo.
		sBillingHandler.sendMessage(sBillingHandler.obtainMessage(BillingHandler.HANDLER_BUY_ITEM,
				new BillingHandler.ItemInfo(skuId, payload)));
	}

	// The game's answer to nativeVerifyPurchase, for the purchase with this token
	public static void jniConsumeItem(String purchaseToken, int resultCode) {
		// In the test a resultCode of 0 gets the purchase consumed and tracked, while
		// PurchaseInfo.ERROR_SYSTEM leaves it owned.
		sBillingHandler.sendMessage(sBillingHandler.obtainMessage(BillingHandler.HANDLER_CONSUME_ITEM,
				new BillingHandler.ConsumeParam(purchaseToken, resultCode)));
	}

	public static void jniPendingItems() {
		// The message carries no data, only its what code.
		sBillingHandler.sendEmptyMessage(BillingHandler.HANDLER_PENDING_ITEMS);
	}

	public static void jniUnlock() {
		sBillingHandler.sendEmptyMessage(BillingHandler.HANDLER_UNLOCK);
	}

	public static void jniKeepScreenOn(boolean keepScreenOn) {
		// The flag goes in arg1, as 1 for true and 0 for false; arg2 is always 0.
		sMainActivityHandler.sendMessage(sMainActivityHandler.obtainMessage(MainActivityHandler.KEEP_SCREEN_ON,
				keepScreenOn ? 1 : 0, 0));
	}

	public static void jniRegisterPushAccountInfo(String gameUserId) {
		sMainActivityHandler.sendMessage(sMainActivityHandler.obtainMessage(MainActivityHandler.REGISTER_PUSH_ACCOUNT_INFO,
				gameUserId));
	}

	/**
	 * Asks whether to quit. Yes asks the native game to end itself; No only closes the dialog.
	 */
	public static void openFinishDialog() {
		AlertDialog.Builder builder;
		// Material theme on API 21+, Holo on 11+, the plain default theme below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// getContext() is the engine's static context, and wrapping it themes the dialog
			// without touching the activity's own theme.
			builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Material_Dialog_NoActionBar));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Dialog));
		} else {
			builder = new AlertDialog.Builder(getContext());
		}

		builder.setMessage(R.string.dialog_finish_content)
				.setTitle(R.string.app_name)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// The dialog is dismissed first and then the native side ends the process;
						// nothing on the Java side finishes the activity.
						nativeAppKillProcess();
					}
				})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Registers the device for push messages and sends its registration id, with mGameUserId, to
	 * the game's push backend. Both calls go over the network, so they run on a thread of their own.
	 */
	public void sendRegistrationIdToBackend() {
		final Context context = getApplicationContext();
		// Copied into finals so the thread uses the values at the time of the call, even if
		// mGameUserId changes later.
		final String gameUserId = mGameUserId;
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					// register blocks until the messaging service answers and throws IOException
					// when it fails, which the catch below logs.
					String regId = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
					// Form-encoded; for example regId "a b" and userId "42" give
					// "regId=a+b&userId=42". A null gameUserId throws NullPointerException here,
					// outside the IOException catch, so mGameUserId must be set before this runs.
					String body = "regId=" + URLEncoder.encode(regId, "UTF-8") + "&userId=" + URLEncoder.encode(gameUserId, "UTF-8");

					conn = (HttpURLConnection)new URL(context.getString(R.string.push_backend_url)).openConnection();
					// Required so the connection sends a request body with the POST.
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					// getResponseCode waits for the server's reply; only the status is logged and
					// the reply body is never read.
					EasyLog.logDebug(TAG, "sendRegistrationIdToBackend() response: " + conn.getResponseCode());
				} catch (IOException e) {
					EasyLog.logError(TAG, "sendRegistrationIdToBackend() failed: " + e);
				} finally {
					// Runs on both success and failure; conn is still null only when registration
					// failed before openConnection.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	// Hands a sale to the install-tracking SDK
	public static void jniPTSendECommerce(String sku, String currency, float price, int qty) {
		EasyLog.logDebug(TAG, "jniPTSendECommerce() called. sku: " + sku + ", price: " + price + " " + currency);
		// Track.payment takes the price before the currency, which is the reverse of this method's
		// parameter order.
		Track.payment(sku, price, currency, qty);
	}

	public static native int nativeNCountryVer();
	public static native boolean nativeIsPub();
	public static native void nativeAppKillProcess();
	public static native void nativeGetTapjoyCurrency(String currencyName, int balance);
	public static native void nativeSpendTapjoyCurrency(String currencyName, int balance);
	public static native void nativePostPopupADCurrencyFail();
}
