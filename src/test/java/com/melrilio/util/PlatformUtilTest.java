/*
 * Checks PlatformUtil's answers to the native game against Robolectric's shadows. Each test first
 * starts TrHeroMain through GameTest. It then drives one call or broadcast and reads the outcome
 * from the alarm, notification, package, toast or vibrator shadows, or from ShadowTrHeroMain's
 * record of what reached the native side. The two helpers feed the referrer broadcast and set
 * which process the activity manager reports.
 */
package com.melrilio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Vibrator;

import com.altevex.tricksterM.GameTest;
import com.altevex.tricksterM.TrHeroMain;
import com.altevex.tricksterM.shadows.ShadowTrHeroMain;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class PlatformUtilTest extends GameTest {
	/**
	 * Broadcasts Play's install referrer intent, then idles so that any receiver has run before
	 * the test reads the referrer.
	 */
	private void sendReferrer(String referrer) {
		mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		idle();
	}

	/**
	 * Makes the game's package the only running process, with the given importance, for the code
	 * that checks whether the game is in front.
	 */
	private void setGameImportance(int importance) {
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(mApp.getPackageName(), 1, new String[] { mApp.getPackageName() });
		game.importance = importance;
		shadowOf((ActivityManager)mApp.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
	}

	@Test
	public void installReferrerSourceIsReturnedOnce() {
		startGame();
		// The extra is percent-encoded and decodes to utm_source=naver&utm_medium=cpc. Only the
		// utm_source value, naver, comes back.
		sendReferrer("utm_source%3Dnaver%26utm_medium%3Dcpc");
		assertEquals("naver", PlatformUtil.jniGetReferrer());
		// The referrer is handed out once, so a second read gives an empty string.
		assertEquals("", PlatformUtil.jniGetReferrer());
		// A broadcast without a referrer leaves the referrer empty rather than null.
		sendReferrer(null);
		assertEquals("", PlatformUtil.jniGetReferrer());
	}

	@Test
	public void pushMessageSetsAnAlarmThatPostsTheNotification() throws Exception {
		startGame();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)mApp.getSystemService(AlarmManager.class));
		long before = System.currentTimeMillis();
		// The delay is in seconds. 60 puts the trigger 60000 ms after the call, and the bounds
		// allow for the time the call itself took.
		PlatformUtil.pushMessage("Trickster", "Energy is full", 60, "energy");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		// popMessage with the same tag cancels that alarm.
		PlatformUtil.popMessage("energy");
		assertNull(alarms.peekNextScheduledAlarm());

		NotificationManager notifications = (NotificationManager)mApp.getSystemService(NotificationManager.class);
		setGameImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// Sending the kept operation runs what the alarm would run. With the game in front,
		// nothing is posted.
		alarm.operation.send();
		idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// Once the game is only cached, the same operation posts a notification with the title and
		// text, and tapping it opens TrHeroMain.
		setGameImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		alarm.operation.send();
		idle();
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Trickster", shadowOf(notification).getContentTitle());
		assertEquals("Energy is full", shadowOf(notification).getContentText());
		assertEquals(TrHeroMain.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void deviceFacts() throws Exception {
		TrHeroMain activity = startGame();
		ShadowBuild.setModel("SM-G930");
		ShadowBuild.setManufacturer("samsung");
		assertEquals(1, PlatformUtil.jniGetAppVersionCode());
		assertEquals("1.0", PlatformUtil.jniGetAppVersionName());
		assertEquals("SM-G930", PlatformUtil.jniGetDeviceModelName());
		assertEquals("samsung", PlatformUtil.jniGetDeviceManufacturer());
		assertEquals("15", PlatformUtil.jniGetDeviceOSVersion());
		// The UUID is in canonical form, since parsing and printing it gives the same string back.
		// A second call returns the same value.
		String uuid = PlatformUtil.jniGetDeviceUUID();
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertEquals(uuid, PlatformUtil.jniGetDeviceUUID());
		assertSame(activity, PlatformUtil.jniGetApplicationContext());
		// The arguments are 2000 blocks in total, 1500 free and 1000 available. The reported free
		// space uses the available count, so it is 1000 × BLOCK_SIZE.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1500, 1000);
		assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, PlatformUtil.jniGetCurrentDiskFreeSpace());
		// ASCII bytes come back unchanged. Empty input and null input both give an empty array,
		// never null.
		assertArrayEquals("Kakao".getBytes("UTF-8"), PlatformUtil.jniKakaoNameEncode("Kakao".getBytes("UTF-8")));
		assertArrayEquals(new byte[0], PlatformUtil.jniKakaoNameEncode(new byte[0]));
		assertArrayEquals(new byte[0], PlatformUtil.jniKakaoNameEncode(null));
	}

	@Test
	public void urlsOpenInTheBrowserAndLobiInItsAppWhenInstalled() {
		TrHeroMain activity = startGame();
		// A web URL opens as an intent whose data is the URL.
		PlatformUtil.jniOpenWebView("https://localhost/notice");
		assertEquals("https://localhost/notice", shadowOf(activity).getNextStartedActivity().getDataString());
		// With no Lobi app installed, Lobi opens at a web address.
		PlatformUtil.jniOpenLobi();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://web.lobi.co/"));

		ComponentName lobi = new ComponentName("com.kayac.nakamap", "com.kayac.nakamap.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(lobi);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(lobi, launcher);
		PlatformUtil.jniOpenLobi();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("lobi://group/"));
	}

	@Test
	public void toastAndVibration() {
		startGame();
		PlatformUtil.jniShowToast("Saved");
		// The toast goes through the main thread, so idle before reading it.
		idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		PlatformUtil.playVibration();
		// playVibration asks for one second.
		assertEquals(1000, shadowOf((Vibrator)mApp.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void xigncodeCookiesDifferBySeed() {
		startGame();
		String cookie = PlatformUtil.jniGetXigncodeCookie();
		// Without a seed the cookie is the same on every call, while each seed gives its own
		// cookie.
		assertEquals(cookie, PlatformUtil.jniGetXigncodeCookie());
		assertNotEquals(cookie, PlatformUtil.jniGetXigncodeCookieWithSeed("seed-1"));
		assertNotEquals(PlatformUtil.jniGetXigncodeCookieWithSeed("seed-1"), PlatformUtil.jniGetXigncodeCookieWithSeed("seed-2"));
	}

	@Test
	public void tapjoyCurrencyIsReportedToTheGame() {
		startGame();
		// The balance is 50. The update reports get Gold 50. Spending 80 is more than 50 and
		// fails. Spending 30 then leaves 20, reported as spend Gold 20.
		Tapjoy.setCurrency("Gold", 50);
		PlatformUtil.jniUpdateTapjoyCurrency(0);
		PlatformUtil.jniSpendTapjoyCurrency(80);
		PlatformUtil.jniSpendTapjoyCurrency(30);
		assertEquals(Arrays.asList("get Gold 50", "fail", "spend Gold 20"), ShadowTrHeroMain.sCurrencyReports);
	}
}
