/*
 * Runs in-app billing for the game activity: messages choose between querying owned items,
 * starting a purchase, consuming, resuming pending work and clearing the busy flag. Owned and
 * newly bought purchases go into a map keyed by purchase token, and launchVerifyConsumeFlow takes
 * one entry at a time, passing unverified ones to native code and consuming the rest. A
 * HANDLER_CONSUME_ITEM message with a ConsumeParam stores the game's result code on an entry; each
 * successful consumption removes that entry and moves on to the next, until the map is empty. A
 * busy flag, mirrored to native code on the GL thread, keeps new queries and purchases out
 * meanwhile.
 */
package com.altevex.tricksterM;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import com.melrilio.android.iabutil.IabHelper;
import com.melrilio.android.iabutil.IabResult;
import com.melrilio.android.iabutil.Inventory;
import com.melrilio.android.iabutil.Purchase;
import com.melrilio.android.iabutil.SkuDetails;
import com.tapjoy.Tapjoy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingHandler extends Handler {
	public static final String TAG = "BillingHandler";

	/**
	 * Shared by every instance; the constructor resets it to an empty list, so buyItem rejects
	 * every SKU until queryInventory has filled it.
	 */
	private static List<String> mSkuIds;

	public static final int HANDLER_QUERY_INVENTORY = 1;
	public static final int HANDLER_BUY_ITEM = 2;
	public static final int HANDLER_CONSUME_ITEM = 3;
	public static final int HANDLER_PENDING_ITEMS = 4;
	public static final int HANDLER_UNLOCK = 5;

	private IabHelper mHelper = null;

	private Inventory mInventory = null;

	/**
	 * True while setup, a query, a purchase or a consume chain is running; queryInventory and
	 * buyItem return at once while it is set, and setWait keeps native code in step with it.
	 */
	private boolean mAsyncInProgress = false;

	// Pending purchases, keyed by purchase token
	private Map<String, PurchaseInfo> mPendingConsumeMap = new HashMap<String, PurchaseInfo>();

	/**
	 * Held weakly so the handler does not keep a destroyed activity alive; each use calls get()
	 * again.
	 */
	private WeakReference<TrHeroMain> mActivity; 

	/**
	 * Passed to launchPurchaseFlow so the helper can match the result that later comes through
	 * onActivityResult.
	 */
	public static final int RC_REQUEST = 10001; // request code for the purchase flow

	// 게임리소스에 보내야 할 값을 저장
	public static class PurchaseInfo {
		/**
		 * The purchase to verify and consume; errorCode stays ERROR_NOTSET until
		 * consumeItem(Message) stores the game's result code on it.
		 */
		public Purchase purchase;
		public int errorCode = ERROR_NOTSET;
		public static final int ERROR_NOTSET = -1;	//Default value
		public static final int ERROR_SYSTEM = -2;	//Dropped from the pending list without consuming or tracking
				//0 ~ : result code of the game
		public PurchaseInfo(Purchase purchase, int errorCode) {
			this.purchase = purchase;
			this.errorCode = errorCode;
		}
	}
	/**
	 * Message payload for HANDLER_CONSUME_ITEM: picks a pending purchase by token and gives the
	 * result code to store on it.
	 */
	public static class ConsumeParam {
		public String purchaseToken;
		public int errorCode;
		public ConsumeParam(String purchaseToken, int errorCode) {
			this.purchaseToken = purchaseToken;
			this.errorCode = errorCode;
		}
	}
	/**
	 * Message payload for HANDLER_BUY_ITEM; payload is passed on as the developer payload of the
	 * purchase flow.
	 */
	public static class ItemInfo {
		public String skuId;
		public String payload;
		public ItemInfo(String skuId, String payload) {
			this.skuId = skuId;
			this.payload = payload;
		}
	}

	public BillingHandler(TrHeroMain activity) {
		mActivity = new WeakReference<TrHeroMain>(activity);
		// Marks the handler busy before setup starts, so no query or purchase runs until the setup
		// listener clears the flag.
		setWait(true);

		TrHeroMain theActivity = mActivity.get();

		mSkuIds = new ArrayList<String>();

		String base64EncodedPublicKey = "";
		// Country values 1 and 2 each choose their own signing key for the helper.
		int nCounty = TrHeroMain.nativeNCountryVer();
		if(nCounty == 1)
			base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY_1";
		else if(nCounty == 2)
			base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY_2";

		EasyLog.logDebug(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(theActivity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(EasyLog.isDebugLogMode());

		EasyLog.logDebug(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				EasyLog.logDebug(TAG, "Setup finished.");
				BillingHandler.this.setWait(false);
				// Kept for alertForGoogleBillingException, which appends the setup response code
				// to its message when setup did not return OK.
				BillingHandler.this.mResult = result;

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				EasyLog.logDebug(TAG, "Setup successful.");
			}
		});
	}

	/**
	 * Replaces the shared list; for example "gem_a:gem_b" gives [gem_a, gem_b]. Arrays.asList
	 * returns a fixed-size list, so entries must not be added or removed later.
	 */
	private static void setSkuIds(String colonSeparatedSkuIds) {
		mSkuIds = Arrays.asList(colonSeparatedSkuIds.split(":"));
		EasyLog.logDebug(TAG, "setSkuIds() > "+ mSkuIds.toString());
	}


	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case HANDLER_QUERY_INVENTORY:
			queryInventory(msg);
			break;
		case HANDLER_BUY_ITEM:
			buyItem(msg);
			break;
		case HANDLER_CONSUME_ITEM:
			consumeItem(msg);
			break;
		case HANDLER_PENDING_ITEMS:
			// Restarts the verify/consume loop over entries still in the map without querying the
			// inventory again.
			setWait(true);
			launchVerifyConsumeFlow(null);
			break;
		case HANDLER_UNLOCK:
			// Clears the flag without telling native code, unlike setWait(false).
			mAsyncInProgress = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Only purchases of type "inapp" are consumed; a null purchase counts as not consumable.
	 */
	private boolean isConsumable(Purchase purchase) {
		return (purchase != null) && purchase.getItemType().equals("inapp");
	}

	// msg.obj holds the SKU ids separated by ':'
	public void queryInventory(Message msg) {
		EasyLog.logDebug(TAG, "BillingHandler.queryInventory() called.");

		if (mHelper == null || mAsyncInProgress) {
			return;
		}

		// Set before the async call; each exception path below clears it again.
		setWait(true);
		setSkuIds((String)msg.obj);
		// The listener rebuilds the map from the purchases the inventory reports as owned.
		mPendingConsumeMap.clear();

		try {
			// The first argument asks for SKU details too; verifyPurchase and the consume listener
			// read prices from them through mInventory.
			mHelper.queryInventoryAsync(true, mSkuIds, null, mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			EasyLog.logDebug(TAG, "Android Test mHelper queryInventoryAsync IabAsyncInProgressException called.");
			setWait(false);
			alertForGoogleBillingException();
		} catch (IllegalStateException e) {
			EasyLog.logDebug(TAG, "Android Test mHelper queryInventoryAsync IllegalStateException called.");
			setWait(false);
			alertForGoogleBillingException();
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			EasyLog.logDebug(TAG, "mGotInventoryListener.onQueryInventoryFinished() called.");

			if (mHelper == null) {
				EasyLog.logError(TAG, "mHelper == null");
				BillingHandler.this.setWait(false);
			}
			else if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				BillingHandler.this.setWait(false);
			}
			else {
				EasyLog.logDebug(TAG, "Query inventory was successful.");
				// Kept for later price lookups in verifyPurchase and the consume listener.
				mInventory = inventory;
				if (mInventory == null) {
					EasyLog.logError(TAG, "onQueryInventoryFinished() called. mInventory == null");
				}

				// Only SKUs from the last setSkuIds call are checked; each owned purchase becomes
				// a pending entry with no result code yet.
				for (int itr =0; itr < mSkuIds.size(); itr++) {
					Purchase purchase = mInventory.getPurchase(mSkuIds.get(itr));
					if (purchase != null)
						mPendingConsumeMap.put(purchase.getToken(), new PurchaseInfo(purchase, PurchaseInfo.ERROR_NOTSET));
				}

				if (mPendingConsumeMap.size() > 0) {
					EasyLog.logDebug(TAG, "------------------------------------------------------------------------------->");
					for (String key: mPendingConsumeMap.keySet()) 
						EasyLog.logDebug(TAG, "onQueryInventoryFinished() > " + mPendingConsumeMap.get(key).purchase.toString());
					EasyLog.logDebug(TAG, "-------------------------------------------------------------------------------<");
				}

				// Starts the loop with a pending entry, or clears the busy flag when nothing is
				// owned.
				launchVerifyConsumeFlow(null);
			}
		}
	};

	// Starts the purchase flow for the SKU in msg.obj
	private void buyItem(Message msg) {
		EasyLog.logDebug(TAG, "BillingHandler.buyItem() called.");

		if (mHelper == null) {
			return;
		}
		else if (mAsyncInProgress) {
			return;
		}

		TrHeroMain theActivity = mActivity.get();
		ItemInfo itemInfo = (ItemInfo)msg.obj;
		// Only SKUs given to the last queryInventory are accepted; the busy flag is not set on
		// this early return.
		if (!mSkuIds.contains(itemInfo.skuId)) {
			EasyLog.logDebug(TAG, "Unknown SKU ID");
			return;
		}

		EasyLog.logDebug(TAG, "Launching purchase flow for <" + itemInfo.skuId + ">");
		setWait(true);

		try {
			// The result reaches mPurchaseFinishedListener once the helper receives it through
			// onActivityResult.
			mHelper.launchPurchaseFlow(theActivity, itemInfo.skuId, RC_REQUEST, mPurchaseFinishedListener, itemInfo.payload);
		} catch (IabHelper.IabAsyncInProgressException e) {
			EasyLog.logDebug(TAG, "Android Test mHelper buyItem launchPurchaseFlow IabAsyncInProgressException called.");
			setWait(false);
			alertForGoogleBillingException();
		} catch (IllegalStateException e) {
			EasyLog.logDebug(TAG, "Android Test mHelper buyItem launchPurchaseFlow IllegalStateException called.");
			setWait(false);
			alertForGoogleBillingException();
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			EasyLog.logDebug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				EasyLog.logError(TAG, "mHelper == null");
				BillingHandler.this.setWait(false);
			} else if (result.isFailure()) {
				complain("Error purchasing: " + result);
				if(result.getResponse() == 7)	// item already owned
				{
					alertForPurchaseFail();
				}
				BillingHandler.this.setWait(false);
			} else {
				// Adds the new purchase to the map so the consume message and the consume listener
				// can find it by token.
				mPendingConsumeMap.put(purchase.getToken(), new PurchaseInfo(purchase, PurchaseInfo.ERROR_NOTSET));

				//Consume Flow 실행
				launchVerifyConsumeFlow(purchase);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			EasyLog.logDebug(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) { 
				EasyLog.logError(TAG, "mHelper == null");
				BillingHandler.this.setWait(false);
				return;
			}

			if (result.isSuccess()) {
				EasyLog.logDebug(TAG, "Consumption successful. Provisioning.");
				// Looked up before removal so the game's stored result code can decide whether the
				// purchase is tracked.
				PurchaseInfo purchaseInfo = mPendingConsumeMap.get(purchase.getToken());
				if (purchaseInfo != null) {
					// only result codes 0 and 2 from the game are tracked as purchases
					if (purchaseInfo.errorCode == 0 || purchaseInfo.errorCode == 2) {
						// Price data comes from the inventory queried earlier; when it is missing,
						// the method returns here with the purchase still in the map.
						SkuDetails sd = mInventory.getSkuDetails(purchase.getSku()); 
						if (sd == null) {
							EasyLog.logError(TAG, "skuDetail == null");
							BillingHandler.this.setWait(false);
							return;
						}

						// Micros to units: "1990000" parses to 1990000.0 and divides to 1.99.
						double price = Double.parseDouble(sd.getPriceAmountMicros())/1000000;

						Tapjoy.trackPurchase(sd.getSku(), sd.getPriceCurrencyCode(), price, null);

						// Same price, narrowed to float for this call.
						TrHeroMain.jniPTSendECommerce(sd.getSku(), sd.getPriceCurrencyCode(), (float)price, 1);

						nativeTrackPurchase(
								purchaseInfo.purchase.getOrderId(), sd.getSku(), sd.getPriceAmountMicros(),
								sd.getPriceCurrencyCode(), sd.getTitle(), "Category-Harcon", 1);
					}
					// Removed whether or not it was tracked, so the loop below moves past it.
					mPendingConsumeMap.remove(purchase.getToken());
				}
			}
			else {
				// On failure the entry is not removed from the map.
				complain("Error while consuming: " + result);
				BillingHandler.this.setWait(false);
			}

			EasyLog.logDebug(TAG, "End consumption flow.");

			// continue with the next pending purchase, if any
			launchVerifyConsumeFlow(null);
		}
	};

	// Applies the game's result code to a pending purchase and consumes it
	void consumeItem(Message msg) {
		EasyLog.logDebug(TAG, "BillingHandler.consumeItem(Message msg) called.");

		// The token must match an entry added by the inventory or purchase listener; otherwise the
		// busy flag is cleared and nothing else happens.
		ConsumeParam consumeInfo = (ConsumeParam)msg.obj;
		PurchaseInfo purchaseInfo = mPendingConsumeMap.get(consumeInfo.purchaseToken);
		if (purchaseInfo != null) {
			purchaseInfo.errorCode = consumeInfo.errorCode;

			// ERROR_SYSTEM drops the purchase without consuming it and moves on to the next entry.
			if (purchaseInfo.errorCode == PurchaseInfo.ERROR_SYSTEM) {
				mPendingConsumeMap.remove(consumeInfo.purchaseToken);

				//Consume Flow 실행
				launchVerifyConsumeFlow(null);
			}
			else {
				// Any other code is stored and the purchase consumed; the consume listener then
				// reads the stored code.
				if (isConsumable(purchaseInfo.purchase)) {
					consumeItem(purchaseInfo.purchase);
				}
			}
		} else {
			EasyLog.logError(TAG, "purchaseInfo == null");
			setWait(false);
		}

	}

	void consumeItem(Purchase purchase) {
		EasyLog.logDebug(TAG, "BillingHandler.consumeItem(Purchase purchase) called.");

		if (!mAsyncInProgress) {	// only logged, consumption goes on
			EasyLog.logError(TAG, "mAsyncInProgress must be true at this moment.");
		}
		if (mHelper == null) {
			EasyLog.logError(TAG, "mHelper == null");
		}
		else if (purchase != null) {
			EasyLog.logDebug(TAG, "Purchase is <" + purchase.getSku() + ">. Starting consumption.");
			try {
				// Completion goes to mConsumeFinishedListener, which continues the loop.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				EasyLog.logDebug(TAG, "Android Test mHelper buyItem consumeItem IabAsyncInProgressException called.");
				setWait(false);
				alertForGoogleBillingException();
			} catch (IllegalStateException e) {
				EasyLog.logDebug(TAG, "Android Test mHelper buyItem consumeItem IllegalStateException called.");
				setWait(false);
				alertForGoogleBillingException();
			}
		}
		else {
			EasyLog.logError(TAG, "purchaseInfo == null");
			setWait(false);
		}
	}


	/**
	 * Given a purchase, handles that one; given null, takes the first map entry, chosen by HashMap
	 * iteration order rather than insertion order.
	 */
	void launchVerifyConsumeFlow(Purchase purchase) {
		EasyLog.logDebug(TAG, "BillingHandler.launchVerifyConsumeFlow() called.");
		if (purchase == null && mPendingConsumeMap.size() > 0) {
			Iterator<Map.Entry<String, PurchaseInfo>> it = mPendingConsumeMap.entrySet().iterator();
			PurchaseInfo purchaseInfo = it.next().getValue();
			purchase = purchaseInfo.purchase;			
		} 

		if(purchase == null){
			EasyLog.logDebug(TAG, "BillingHandler.launchVerifyConsumeFlow() : finally.. purchase == null");
			setWait(false);
		} else {
			EasyLog.logDebug(TAG, "BillingHandler.launchVerifyConsumeFlow() : purchase.getPurchaseState()="+purchase.getPurchaseState());
			// State 0 goes to native verification; any other state is consumed at once, without
			// calling verifyPurchase.
			if (purchase.getPurchaseState() != 0) {
				consumeItem(purchase);
			} else {
				verifyPurchase(purchase);
			}
		}
	}

	/**
	 * Stores the flag and copies it into a final local, so the Runnable sees this call's value
	 * even if the field changes before the GL thread runs it.
	 */
	void setWait(boolean set) {
		EasyLog.logDebug(TAG, "BillingHandler.setWait( " + set + " ) called.");
		mAsyncInProgress = set;

		TrHeroMain theActivity = mActivity.get();
		final boolean setCpy = mAsyncInProgress;
		theActivity.runOnGLThread(new Runnable() {
			public void run() {
				nativeSetWait(setCpy);
			}
		});
	}

	void complain(String message) {
		EasyLog.logError(TAG, "**** Billing Error: " + message);
	}

	IabResult mResult = null;

	void alertForPurchaseFail() {
		TrHeroMain theActivity = mActivity.get();
		String strMessage = theActivity.getResources().getString(R.string.dialog_purchasefail_content);

		alertForGoogleBillingMessage(strMessage);
	}

	void alertForGoogleBillingException() {
		TrHeroMain theActivity = mActivity.get();
		String strMessage = theActivity.getResources().getString(R.string.dialog_googlebillingexception_content);

		String strErrorCode = "";
		// Appends the setup response only when setup finished with a non-OK code; before setup
		// finishes mResult is null and nothing is appended.
		if (mResult != null && mResult.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_OK) {
			strErrorCode = "(Error Code:" + mResult.getResponse() + ")";
		}

		alertForGoogleBillingMessage(strMessage + strErrorCode);
	}

	void alertForGoogleBillingMessage(String strMessage) {
		TrHeroMain theActivity = mActivity.get();
		AlertDialog.Builder ad;
		// Picks a dialog theme by API level: Material from Lollipop up, Holo from Honeycomb up,
		// the default below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			ad = new AlertDialog.Builder(new ContextThemeWrapper(TrHeroMain.getContext(), android.R.style.Theme_Material_Dialog_NoActionBar));
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			ad = new AlertDialog.Builder(new ContextThemeWrapper(theActivity, android.R.style.Theme_Holo_Dialog));
		else
			ad = new AlertDialog.Builder(theActivity);

		// Not cancelable, so only the OK button closes it; the button's empty listener relies on
		// the dialog dismissing itself.
		ad.setMessage(strMessage)
			.setTitle(R.string.app_name)
			.setCancelable(false)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		ad.show();
	}


	static private native void nativeSetWait(boolean wait);

	static private native void nativeVerifyPurchase(
			String itemType, String orderId, String packageName, String sku, long purchaseTime, int purchaseState,
			String developerPayload, String token, String originalJson, String signature,
			String detailSku, String detailType, String detailPrice, String detailPriceAmountMicros, String detailPriceCurrencyCode, String detailTitle, String detailDescription);

	static private native void nativeTrackPurchase(
			String orderId, String skuId, String priceAmountMicros, 
			String currencyCode, String productName, String category, int qty);


	// Passes the purchase and its SKU details to native code on the GL thread
	void verifyPurchase(final Purchase purchase) {
		if (mInventory == null) {
			EasyLog.logError(TAG, "mInventory == null");
		}
		final SkuDetails skuDetail = mInventory.getSkuDetails(purchase.getSku());
		if (skuDetail == null) {
			EasyLog.logError(TAG, "skuDetail == null");
		}
		TrHeroMain theActivity = mActivity.get();
		// Purchase and SKU fields are captured as finals and read on the GL thread, where native
		// code gets them all in one call.
		theActivity.runOnGLThread(new Runnable() {
			public void run() {
				nativeVerifyPurchase(
						purchase.getItemType(), purchase.getOrderId(), purchase.getPackageName(), 
						purchase.getSku(), purchase.getPurchaseTime(), purchase.getPurchaseState(),
						purchase.getDeveloperPayload(), purchase.getToken(), purchase.getOriginalJson(), purchase.getSignature(),
						skuDetail.getSku(), skuDetail.getType(), skuDetail.getPrice(), skuDetail.getPriceAmountMicros(), 
						skuDetail.getPriceCurrencyCode(), skuDetail.getTitle(), skuDetail.getDescription());
			}
		});
	}

	// We're being destroyed. It's important to dispose of the helper here!
	public void onDestroy() {
		EasyLog.logDebug(TAG, "BillingHandler.onDestroy() called. Destroying IabHelper.");
		if (mHelper != null) {
			// Lets any running operation finish before disposal; nulling the field makes pending
			// listeners take their mHelper == null branch and clear the busy flag.
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	/**
	 * Returns false only when the helper exists and does not recognize the result; with no helper
	 * it still returns true.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		EasyLog.logDebug(TAG, "BillingHandler.onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ") called.");
		if (mHelper == null) {
			EasyLog.logDebug(TAG, "mHelper == null");
		}
		else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			EasyLog.logDebug(TAG, "BillingHandler::onActivityResult. NOT handled by IABUtil.");
			return false;
		}
		else {
			EasyLog.logDebug(TAG, "BillingHandler::onActivityResult. handled by IABUtil.");
		}
		return true;
	}
}
