/*
 * Keeps one bound connection to the billing service and one busy flag that every step shares.
 * flagStartAsync sets the flag when a step begins, and flagEndAsync clears it on the main thread
 * when the step reports, so a step started in between throws IabAsyncInProgressException. Calls
 * must come in order: startSetup, then the other steps once setup has reported success, then
 * disposeWhenFinished. Any step called before setup throws IllegalStateException. Every outcome
 * arrives as an IabResult that holds either Google Play's own code or one of the negative codes
 * defined here.
 */
package com.melrilio.android.iabutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.altevex.tricksterM.EasyLog;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing over Google Play's billing service, version 3. Setup binds the service; inventory
 * queries and consumption run on a thread of their own and report on the main thread; a purchase
 * goes through Google Play's screen and comes back through handleActivityResult. Only one
 * asynchronous step runs at a time. Every purchase's signature is checked against the public key.
 */
public class IabHelper {
	public static final String TAG = "IabHelper";

	// Google Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper's own result codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// Keys of the bundles and intents Google Play answers with
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	private static final int API_VERSION = 3;

	/**
	 * Turns logDebug on or off; off by default and set through enableDebugLogging.
	 */
	private boolean mDebugLog = false;
	/**
	 * True only after the service has answered OK for in-app billing; checkSetupDone guards every
	 * step with it, and dispose clears it.
	 */
	private boolean mSetupDone = false;
	/**
	 * Once true, a service connection that arrives late is ignored.
	 */
	private boolean mDisposed = false;
	/**
	 * Set by disposeWhenFinished while a step is running, so that flagEndAsync disposes once the
	 * step reports.
	 */
	private boolean mDisposeAfterAsync = false;
	private boolean mAsyncInProgress = false;
	/**
	 * Name of the running step, used in the exception message; empty when no step is running.
	 */
	private String mAsyncOperation = "";
	/**
	 * Decides whether inventory queries also cover subscriptions.
	 */
	private boolean mSubscriptionsSupported = false;

	private Context mContext;
	private String mPackageName;
	private String mSignatureBase64;
	/**
	 * Handler on the main thread that the worker threads report through, so query and consume
	 * listeners always run on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the service connects, and null again after it disconnects or the helper is
	 * disposed.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// The purchase waiting for its activity result
	private int mRequestCode;
	/**
	 * Set only when a purchase screen has actually been started; dispose clears it.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * The purchase is null unless the result came from a purchase screen that completed and whose
	 * data could be parsed.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Thrown when an asynchronous step is asked for while another one runs.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The helper keeps the application context, so it never holds on to the caller's activity;
		// the key is only stored here and is first used when a purchase is checked.
		mContext = ctx.getApplicationContext();
		mPackageName = mContext.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds Google Play's billing service. The listener hears at once when the device has none,
	 * else once the service is connected and has said whether it supports in-app billing.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup runs only once; calling it again after success throws.
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}

		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Keeps a disposed helper from marking itself set up or calling the listener.
				if (mDisposed) {
					return;
				}
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// In-app billing at API 3 must be supported; any other answer ends setup with
					// Google Play's code, for example 3 for
					// BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
					int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscriptions are optional: a non-OK answer only leaves
					// mSubscriptionsSupported false.
					mSubscriptionsSupported =
							mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					// Set before the listener hears success, so the listener can start a step at
					// once.
					mSetupDone = true;
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		// Naming the package makes the intent explicit, which bindService requires from API 21 on,
		// and limits binding to Google Play's own service.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		// Binding is tried only when a matching service is installed. When bindService returns
		// true, the listener hears later, from onServiceConnected.
		if (services != null && !services.isEmpty()
				&& mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			return;
		}

		// Cleared so that dispose does not try to unbind a connection that was never bound.
		mServiceConn = null;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	/**
	 * Unbinds the service now, or once the running asynchronous step has reported.
	 */
	public synchronized void disposeWhenFinished() {
		// Synchronized together with flagStartAsync and flagEndAsync, so the check of the flag and
		// the choice to dispose cannot interleave with a step starting or ending.
		if (mAsyncInProgress) {
			logDebug("Will dispose after async operation finishes.");
			mDisposeAfterAsync = true;
		} else {
			dispose();
		}
	}

	/**
	 * Not synchronized itself; the synchronized callers serialize it. It also drops a waiting
	 * purchase listener, so a later activity result reaches no listener.
	 */
	private void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Queries the owned purchases of both types and, when asked, the details of the given SKUs
	 * and of the owned ones.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus, final List<String> subsSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// The setup check throws before the busy flag is set, so a failed check leaves the helper
		// idle.
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// Stops at the first non-OK code. The order is in-app purchases, in-app
					// details, then, if supported, subscription purchases and details. For
					// example, purchase lists missing from the reply make queryPurchases return
					// IABHELPER_BAD_RESPONSE, and nothing after it is queried.
					int response = queryPurchases(inv, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, ITEM_TYPE_INAPP, itemSkus);
					}
					if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
						if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
							response = querySkuDetails(inv, ITEM_TYPE_SUBS, subsSkus);
						}
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}

				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						// flagEndAsync runs before the listener, so the listener can start the
						// next step; a pending disposeWhenFinished disposes first. inv is passed
						// even on failure and then holds whatever was read before the error.
						flagEndAsync();
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks Google Play for the purchase screen and starts it for requestCode. The listener hears
	 * at once when Google Play refuses (7: the item is already owned), else through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku);
			// extraData is the developer payload that Google Play later returns in the purchase
			// JSON as developerPayload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Stored before the screen starts, because its result comes back only through
				// handleActivityResult.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The busy flag stays set after this return; only handleActivityResult clears it
				// for a screen that was started.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}

		// Every path that did not start the screen clears the flag and reports at once, with a
		// null purchase.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Claims the result of the purchase screen started with the same request code, and tells the
	 * purchase listener. Returns false for any other request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked first, so results for other request codes pass through untouched, even before
		// setup.
		if (requestCode != mRequestCode) {
			return false;
		}

		checkSetupDone("handleActivityResult");
		// Read before flagEndAsync, which may dispose the helper and set mPurchaseListener to
		// null.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// A cancel maps to IABHELPER_USER_CANCELLED; any other result that is not OK, or a result
		// with no data, maps to IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else {
			// Even with RESULT_OK, Google Play's own code in the extras decides the outcome; a
			// missing code counts as OK.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (purchaseData == null || dataSignature == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
			} else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
					// A purchase that fails the check still goes to the listener, together with
					// IABHELPER_VERIFICATION_FAILED, so the caller can see which SKU failed.
					if (verifyPurchase(purchase)) {
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} else {
						result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
					}
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}

		// Null when the helper was disposed while the screen was open.
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		// True for any matching request code, including when the result is a failure.
		return true;
	}

	/**
	 * Consumes a one-time purchase, so it can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
					// Only the token identifies the purchase to Google Play; a non-OK answer is
					// passed on as a failed result.
					int response = mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ")
							+ purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}

				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						// As with queries, the flag is cleared before the listener runs.
						flagEndAsync();
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		// Google Play returns owned purchases in pages. Each reply can carry a continuation token,
		// and the loop asks again with that token until it is null or empty, adding every page to
		// inv.
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mPackageName, itemType, continueToken);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (purchaseDataList == null || signatureList == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// Entry i of the data list pairs with entry i of the signature list. A malformed
				// JSON entry throws JSONException, which queryInventoryAsync reports as
				// IABHELPER_BAD_RESPONSE.
				Purchase purchase = new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i));
				// One purchase that fails the check fails the whole query.
				if (!verifyPurchase(purchase)) {
					EasyLog.logWarn(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
					return IABHELPER_VERIFICATION_FAILED;
				}
				// Inventory keys purchases by SKU, so a later purchase of the same SKU replaces an
				// earlier one.
				inv.addPurchase(purchase);
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws RemoteException, JSONException {
		// Having no SKUs to ask about counts as success, so purchases can be queried without
		// details.
		if (skus == null || skus.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}

		Bundle querySkus = new Bundle();
		// Copied because the Bundle stores an ArrayList<String>, while the caller may pass any
		// List.
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mPackageName, itemType, querySkus);
		int response = getResponseCode(skuDetails);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}

		ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		if (responseList == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		for (String thisResponse : responseList) {
			// Any entry that is not valid JSON fails the whole inventory query.
			inv.addSkuDetails(new SkuDetails(itemType, thisResponse));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private boolean verifyPurchase(Purchase purchase) {
		// The exact JSON text that Google Play signed is checked, since even a re-serialized form
		// with different bytes would fail.
		return verify(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature());
	}

	/**
	 * Checks an SHA1withRSA signature of the data against a Base64 X.509 public key. A missing or
	 * unreadable key or signature fails the check; nothing is thrown.
	 */
	static boolean verify(String base64PublicKey, String signedData, String signature) {
		// Null or empty inputs fail before any decoding is attempted.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// A key that is not valid Base64 makes decode throw IllegalArgumentException, which
			// the broad catch below turns into false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// Hashed as UTF-8 bytes, the encoding the data is expected to have been signed in.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			EasyLog.logWarn(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	// A missing response code means success, as Google Play leaves it out then.
	private static int getResponseCode(Bundle b) {
		// Any Number type is accepted, so an Integer 0 and a Long 0 both give 0; any other type,
		// such as a String, gives IABHELPER_BAD_RESPONSE.
		Object o = (b == null) ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Number) {
			return ((Number)o).intValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	private void checkSetupDone(String operation) {
		// Throws rather than reporting to a listener, so misuse shows up at the call site.
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		// Synchronized so two threads cannot both see the flag clear and start steps at the same
		// time.
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
		// The disposal deferred by disposeWhenFinished happens here, on the main thread for the
		// threaded steps.
		if (mDisposeAfterAsync) {
			dispose();
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			EasyLog.logDebug(TAG, msg);
		}
	}
}
