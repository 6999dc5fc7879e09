/*
 * Drives billing through TrHeroMain's static entry points, as the game does, against a billing
 * service that installPlayBilling provides. It checks the dialogs, what the service still owns,
 * the tracking calls, and the records that ShadowBillingHandler keeps: sWait, the verify requests
 * and the track requests. Each test starts the game and then lets the message queue run before it
 * asserts.
 */
package com.altevex.tricksterM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.altevex.tricksterM.shadows.ShadowBillingHandler;
import com.android.vending.billing.InAppBillingService;
import com.melrilio.android.iabutil.IabResult;
import com.melrilio.android.iabutil.Purchase;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import it.partytrack.sdk.Track;

/**
 * Billing through TrHeroMain's calls from the game. Purchases are refused by the signature check
 * (the keys in BillingHandler are placeholders), so a finished purchase is handed to the purchase
 * listener as the helper would hand it after that check.
 */
public class BillingTest extends GameTest {
	private InAppBillingService mPlay;

	/**
	 * Queries "gem" and "coin" right after start so that later purchases find their details, then
	 * waits until sWait reads FALSE.
	 */
	private TrHeroMain startWithPlayBilling() throws Exception {
		mPlay = installPlayBilling();
		TrHeroMain activity = startGame();
		TrHeroMain.jniQueryInventory("gem:coin");
		idle();
		// The query reports from a worker thread, so a single idle() may not be enough.
		idleUntil(() -> Boolean.FALSE.equals(ShadowBillingHandler.sWait));
		return activity;
	}

	// A purchase the user made at the stand-in, as it comes back from Google Play
	private Purchase finishPurchase(String sku) throws Exception {
		String token = mPlay.addOwnedPurchase(sku, "payload");
		// The JSON leaves out developerPayload and purchaseTime, which Purchase then reads as an
		// empty string and zero.
		Purchase purchase = new Purchase("inapp", "{\"orderId\":\"GPA.7\",\"productId\":\"" + sku
				+ "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "signature");
		// Calls the handler's purchase listener directly with a success result, skipping
		// handleActivityResult and its signature check.
		TrHeroMain.sBillingHandler.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		return purchase;
	}

	private static String lastDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void withoutPlayBillingSetupFailsAndAQueryShowsTheErrorCode() {
		startGame();
		// Setup has already failed by the time startGame returns, and nothing is left busy.
		assertEquals(Boolean.FALSE, ShadowBillingHandler.sWait);
		TrHeroMain.jniQueryInventory("gem:coin");
		idle();
		// 3 is BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, which startSetup reports when no
		// billing service resolves.
		assertTrue(lastDialogMessage(), lastDialogMessage().endsWith("(Error Code:3)"));
		assertEquals(Boolean.FALSE, ShadowBillingHandler.sWait);
	}

	// The details of both queried SKUs reach the game with each purchase
	@Test
	public void queryInventoryClearsTheBusyFlagWithDetailsOfBothSkus() throws Exception {
		startWithPlayBilling();
		finishPurchase("gem");
		finishPurchase("coin");
		assertEquals(2, ShadowBillingHandler.sVerifyRequests.size());
		// Both recorded requests, one per finished purchase, carry SKU details that the inventory
		// query had loaded.
		assertEquals("$0.99", ShadowBillingHandler.sVerifyRequests.get(0)[12]);
		assertEquals("1990000", ShadowBillingHandler.sVerifyRequests.get(1)[13]);
	}

	@Test
	public void buyItemStartsThePurchaseFlowOnlyForQueriedSkus() throws Exception {
		TrHeroMain activity = startWithPlayBilling();
		// "sword" was never queried, so no purchase screen starts and nothing stays busy.
		TrHeroMain.jniBuyItem("sword", "payload");
		idle();
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(Boolean.FALSE, ShadowBillingHandler.sWait);

		TrHeroMain.jniBuyItem("gem", "payload");
		idle();
		// A queried SKU starts the screen with BillingHandler.RC_REQUEST and keeps sWait TRUE
		// until the result comes back.
		assertEquals(BillingHandler.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertEquals(Boolean.TRUE, ShadowBillingHandler.sWait);
		// The cancel passes through the activity's onActivityResult to the billing handler, which
		// clears sWait.
		activity.onActivityResult(BillingHandler.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals(Boolean.FALSE, ShadowBillingHandler.sWait);

		// coin is already owned, so the purchase is refused and the purchase-failure dialog
		// appears.
		mPlay.addOwnedPurchase("coin", "payload");
		TrHeroMain.jniBuyItem("coin", "payload");
		idle();
		assertEquals(mApp.getString(R.string.dialog_purchasefail_content), lastDialogMessage());
		assertEquals(Boolean.FALSE, ShadowBillingHandler.sWait);
	}

	@Test
	public void verifiedPurchaseIsConsumedAndTrackedAndASystemErrorDropsIt() throws Exception {
		startWithPlayBilling();
		Purchase gem = finishPurchase("gem");
		// Index 7 of the recorded request holds the purchase token that the game passes back to
		// jniConsumeItem.
		assertEquals(gem.getToken(), ShadowBillingHandler.sVerifyRequests.get(0)[7]);
		TrHeroMain.jniConsumeItem(gem.getToken(), 0);
		idle();
		// Consumption reports from a worker thread, so the test waits until a track request
		// appears.
		idleUntil(() -> !ShadowBillingHandler.sTrackRequests.isEmpty());
		assertFalse(mPlay.isOwned("gem"));
		assertEquals("GPA.7", ShadowBillingHandler.sTrackRequests.get(0)[0]);
		assertEquals("gem 0.99 USD", Tapjoy.getTrackedPurchases().get(Tapjoy.getTrackedPurchases().size() - 1));
		assertEquals("gem 0.99 USD x1", Track.getPayments().get(Track.getPayments().size() - 1));
		assertEquals(Boolean.FALSE, ShadowBillingHandler.sWait);

		Purchase coin = finishPurchase("coin");
		// ERROR_SYSTEM from the game leaves coin owned and adds no second track request.
		TrHeroMain.jniConsumeItem(coin.getToken(), BillingHandler.PurchaseInfo.ERROR_SYSTEM);
		idle();
		assertTrue(mPlay.isOwned("coin"));
		assertEquals(1, ShadowBillingHandler.sTrackRequests.size());
		assertEquals(Boolean.FALSE, ShadowBillingHandler.sWait);
	}

	@Test
	public void otherResultsAreNotClaimedAndDestroyUnbindsBilling() throws Exception {
		startWithPlayBilling();
		assertFalse(TrHeroMain.sBillingHandler.onActivityResult(1, Activity.RESULT_OK, null));
		mController.destroy();
		// Destroying the activity must unbind exactly one service connection.
		assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
	}
}
