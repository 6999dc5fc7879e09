/*
 * Checks what TrHeroMain does at start-up and when the native game calls into Java. Each test
 * starts the activity through GameTest, makes the same static calls the game would make, and lets
 * posted work run with idle. It then reads the effects from Robolectric's shadows of the app and
 * the window, from a local HTTP server standing on the push URL, and from the counts that
 * ShadowTrHeroMain and ShadowBillingHandler keep.
 */
package com.altevex.tricksterM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.altevex.tricksterM.shadows.ShadowBillingHandler;
import com.altevex.tricksterM.shadows.ShadowTrHeroMain;
import com.melrilio.util.AWebViewActivity;
import com.melrilio.util.AWebViewLauncher;
import com.melrilio.util.PlatformUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class TrHeroMainTest extends GameTest {
	// The README's start command runs this test
	@Test
	public void start() throws Exception {
		installPlayBilling();
		TrHeroMain activity = startGame();

		// The static context the game hands out must be this very activity, not another instance.
		assertSame(activity, TrHeroMain.getContext());
		assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
		// sWait is null after reset, so FALSE shows that start-up passed false to nativeSetWait.
		assertEquals(Boolean.FALSE, ShadowBillingHandler.sWait);
		// With its first argument true, the launcher opens the page as a separate AWebViewActivity
		// rather than inside the game's own views.
		AWebViewLauncher.execute(true, 0, 0, 0, 0, "http://localhost/in", "http://localhost/out", new String[0], new String[0]);
		assertEquals(AWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keepScreenOnFollowsTheGame() {
		TrHeroMain activity = startGame();
		TrHeroMain.jniKeepScreenOn(true);
		idle();
		// Keep-screen-on is one bit of the window's flags, so it is tested with a mask. The idle
		// before lets any posted change run.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		TrHeroMain.jniKeepScreenOn(false);
		idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// The push backend is a game server; this test listens on its URL itself
	@Test
	public void registerPushAccountSendsRegistrationIdAndUserId() throws Exception {
		// Capacity one: the test expects a single registration request.
		final BlockingQueue<String> bodies = new ArrayBlockingQueue<String>(1);
		HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
		backend.createContext("/push/register", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// A length of -1 sends the 200 with no body, which lets the game's request finish.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		backend.start();
		try {
			startGame();
			TrHeroMain.jniRegisterPushAccountInfo("user 42");
			idle();
			// The handler runs on the server's thread, so the test waits up to ten seconds for the
			// body. The body is form-encoded, hence the decode.
			String body = URLDecoder.decode(bodies.poll(10, TimeUnit.SECONDS), "UTF-8");
			// regId must have the 36-character form of a UUID, which the GoogleCloudMessaging stub
			// gives. The user id keeps its space after decoding.
			assertTrue(body, body.matches("regId=[0-9a-f-]{36}&userId=user 42"));
		} finally {
			backend.stop(0);
		}
	}

	@Test
	public void quitDialogAsksTheGameToEndOnlyOnYes() {
		startGame();
		PlatformUtil.jniOpenDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.dialog_finish_content), shadowOf(dialog).getMessage().toString());
		// No on the dialog only closes it, and no kill request reaches the native side.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(0, ShadowTrHeroMain.sKillRequests);

		PlatformUtil.jniOpenDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Yes asks the game to end through nativeAppKillProcess, which is counted once.
		assertEquals(1, ShadowTrHeroMain.sKillRequests);
		PlatformUtil.jniKillOSProcess();
		// jniKillOSProcess takes the same path, bringing the count to two.
		assertEquals(2, ShadowTrHeroMain.sKillRequests);
		PlatformUtil.jniKillUrgentOS();
		// jniKillUrgentOS kills the app's own process. ShadowProcess records this instead of
		// ending the test run.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
