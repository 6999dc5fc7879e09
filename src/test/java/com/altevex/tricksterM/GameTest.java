/*
 * Base for the Robolectric tests of the game. Before every test it clears the static records that
 * the two shadows keep. A test may then register the billing service with the shadow package
 * manager and start TrHeroMain through its full set-up. Register billing before calling startGame,
 * because the start test finds one bound connection right after start-up. idle runs the work
 * posted to the main looper, and idleUntil repeats it for results that come back from other
 * threads.
 */
package com.altevex.tricksterM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.altevex.tricksterM.shadows.ShadowBillingHandler;
import com.altevex.tricksterM.shadows.ShadowTrHeroMain;
import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/**
 * Starts TrHeroMain as Robolectric runs it, optionally with Google Play's billing stand-in
 * installed as com.android.vending's service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	/**
	 * Robolectric gives each test its own Application instance.
	 */
	protected Application mApp = RuntimeEnvironment.getApplication();
	protected ActivityController<TrHeroMain> mController;

	@Before
	public void resetNativeGame() {
		// The shadows keep counts and lists in static fields, and these outlive a test. Without
		// this step, sKillRequests or sCurrencyReports would still hold entries from an earlier
		// test.
		ShadowTrHeroMain.reset();
		ShadowBillingHandler.reset();
	}

	protected InAppBillingService installPlayBilling() throws Exception {
		InAppBillingService play = new InAppBillingService(mApp);
		// Amounts are in micros: $0.99 is 990000 and $1.99 is 1990000.
		play.addSku("gem", "$0.99", 990000, "USD", "Gem", "A gem");
		play.addSku("coin", "$1.99", 1990000, "USD", "Coins", "A bag of coins");
		ComponentName cn = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ShadowPackageManager spm = shadowOf(mApp.getPackageManager());
		spm.addServiceIfNotPresent(cn);
		// The filter on the BIND action lets an implicit bind intent resolve to this component,
		// and the next call makes such a bind connect to play.
		spm.addIntentFilterForService(cn, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		shadowOf(mApp).setComponentNameAndServiceForBindService(cn, play);
		return play;
	}

	protected TrHeroMain startGame() {
		mController = Robolectric.buildActivity(TrHeroMain.class).setup();
		idle();
		return mController.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// For work that runs on a thread of its own and reports on the main thread
	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of a 10 ms sleep plus an idle, about five seconds in all, before
		// giving up.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// Checked again because the last idle in the loop may have finished the work.
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
