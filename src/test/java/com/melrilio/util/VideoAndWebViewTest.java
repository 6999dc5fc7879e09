/*
 * Checks PlatformUtil.playVideo and AWebViewLauncher. It takes the intents they start from
 * TrHeroMain, builds AVideoActivity or AWebViewActivity from them, and walks the views these
 * activities place under the content frame. Web pages are checked in two forms. As their own
 * activity, the default country posts the key-value pairs, while country 2 sends them as a query.
 * As views embedded in the game's own layout, they are tracked by integer handles and can be
 * closed, hidden and restored.
 */
package com.melrilio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.altevex.tricksterM.GameTest;
import com.altevex.tricksterM.R;
import com.altevex.tricksterM.TrHeroMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

public class VideoAndWebViewTest extends GameTest {
	/**
	 * Paired by index as uid=7 and token=abc, then joined with & into the query or form body.
	 */
	private static final String[] KEYS = { "uid", "token" };
	private static final String[] VALUES = { "7", "abc" };

	private static ViewGroup content(android.app.Activity activity) {
		return (ViewGroup)activity.findViewById(android.R.id.content);
	}

	/**
	 * Takes the intent that playVideo starts and builds AVideoActivity from it. It lets 500 ms of
	 * main-looper time pass for delayed work, then returns the VideoView, which is the first child
	 * of the first child of the content frame.
	 */
	private VideoView playVideo(TrHeroMain activity, String strUrl, float scale) {
		PlatformUtil.playVideo(strUrl, scale, scale);
		Intent started = shadowOf(activity).getNextStartedActivity();
		AVideoActivity video = Robolectric.buildActivity(AVideoActivity.class, started).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return (VideoView)((ViewGroup)content(video).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void openingVideoPlaysScaledAndBackAsksToStop() {
		TrHeroMain activity = startGame();
		VideoView view = playVideo(activity, "OpeningVideo", 1.25f);
		AVideoActivity video = (AVideoActivity)view.getContext();
		// Both scale factors are 1.25 here, giving a layout size of 1280 by 720.
		assertEquals(1280, view.getLayoutParams().width);
		assertEquals(720, view.getLayoutParams().height);
		// The name OpeningVideo picks the raw resource frist, read through an android.resource URI
		// of the package.
		assertEquals("android.resource://com.altevex.tricksterM/" + R.raw.frist, shadowOf(view).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

		// Back does not finish at once. It opens a dialog, and only that dialog's positive button
		// ends the activity.
		video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(video.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(video.isFinishing());

		VideoView kakao = playVideo(activity, "kakao", 1f);
		assertEquals("android.resource://com.altevex.tricksterM/" + R.raw.intro_memory_kakao, shadowOf(kakao).getVideoURIString());
		// When playback completes, the activity finishes without asking.
		shadowOf(kakao).getOnCompletionListener().onCompletion(null);
		assertTrue(((AVideoActivity)kakao.getContext()).isFinishing());
	}

	/**
	 * Opens a page as its own activity, which is built here from the intent that TrHeroMain
	 * started.
	 */
	private AWebViewActivity openWebPage(TrHeroMain activity) {
		AWebViewLauncher.execute(true, 0, 0, 0, 0, "http://localhost/entrance", "http://localhost/exit", KEYS, VALUES);
		return Robolectric.buildActivity(AWebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	// Keeps what the Korean page posts, which Robolectric's WebView does not
	@Implements(WebView.class)
	public static class ShadowPostingWebView extends ShadowWebView {
		/**
		 * Null until the page calls postUrl.
		 */
		String mPostUrl;
		byte[] mPostData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			mPostUrl = url;
			mPostData = postData;
		}
	}

	@Test
	@Config(shadows = ShadowPostingWebView.class)
	public void webPageActivityPostsInKoreaGetsInJapanAndClosesOnTheExitUrl() {
		TrHeroMain activity = startGame();
		AWebViewActivity korea = openWebPage(activity);
		WebView koreaView = (WebView)content(korea).getChildAt(0);
		ShadowPostingWebView posted = Shadow.extract(koreaView);
		// With the default country 1, the page posts the pairs as the body to the entrance URL.
		assertEquals("http://localhost/entrance", posted.mPostUrl);
		assertEquals("uid=7&token=abc", new String(posted.mPostData));
		// The exit URL is matched without regard to case, so EXIT still closes the page.
		shadowOf(koreaView).getWebViewClient().shouldOverrideUrlLoading(koreaView, "http://localhost/EXIT");
		assertTrue(korea.isFinishing());

		// ShadowTrHeroMain reads this property as the country, here 2.
		System.setProperty("trickster.country", "2");
		try {
			AWebViewActivity japan = openWebPage(activity);
			// In this layout the first child is the close button and the second is the WebView,
			// which loads the entrance URL with the pairs as a query.
			LinearLayout layout = (LinearLayout)content(japan).getChildAt(0);
			WebView japanView = (WebView)layout.getChildAt(1);
			assertEquals("http://localhost/entrance?uid=7&token=abc", shadowOf(japanView).getLastLoadedUrl());
			shadowOf(japanView).setCanGoBack(true);
			// While the WebView has history, back goes back within it and is reported as handled
			// instead of closing the page.
			assertTrue(japan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(1, shadowOf(japanView).getGoBackInvocations());
			layout.getChildAt(0).performClick();
			assertTrue(japan.isFinishing());
		} finally {
			// Cleared so that later tests get the default country again.
			System.clearProperty("trickster.country");
		}
	}

	@Test
	public void embeddedWebViewsCloseAndRestoreByHandle() throws Exception {
		TrHeroMain activity = startGame();
		// With a first argument of false, a WebView is placed at x 10, y 20 with a size of 300 by
		// 200 inside the game's content frame, and a handle comes back.
		int first = AWebViewLauncher.execute(false, 10, 20, 300, 200, "http://localhost/board", "", KEYS, VALUES);
		int second = AWebViewLauncher.execute(false, 10, 20, 300, 200, "http://localhost/news", "", new String[0], new String[0]);
		idle();
		// Handles start at 2 or above and rise by one for each view.
		assertTrue(first >= 2);
		assertEquals(first + 1, second);
		assertEquals(2, content(activity).getChildCount());
		// With pairs, the URL gets a query. The second view had none, so its URL stays bare.
		assertEquals("http://localhost/board?uid=7&token=abc", shadowOf((WebView)content(activity).getChildAt(0)).getLastLoadedUrl());

		// closeView drops the first view for good. closeAllViews(true) hides the rest but keeps
		// them for restore.
		AWebViewLauncher.closeView(first);
		AWebViewLauncher.closeAllViews(true);
		idle();
		assertEquals(0, content(activity).getChildCount());
		// Only the second view comes back, because the first was closed by its handle.
		AWebViewLauncher.restoreAllViews();
		idle();
		assertEquals("http://localhost/news", shadowOf((WebView)content(activity).getChildAt(0)).getLastLoadedUrl());
		AWebViewLauncher.closeView(second);
		idle();
		assertEquals(0, content(activity).getChildCount());

		AWebViewLauncher.execute(false, 0, 0, 100, 100, "http://localhost/board", "", KEYS, VALUES);
		idle();
		// The native game calls from its own thread, while the close is still waiting for the UI thread.
		Thread gameThread = new Thread(() -> {
			AWebViewLauncher.closeAllViews(true);
			AWebViewLauncher.restoreAllViews();
		});
		gameThread.start();
		gameThread.join();
		// After join both calls have returned. idle then runs what they queued for the UI thread,
		// and in call order the restore undoes the close, so one view stays.
		idle();
		assertEquals(1, content(activity).getChildCount());

		AWebViewLauncher.execute(false, 0, 0, 100, 100, "http://localhost/board", "", KEYS, VALUES);
		// There is no idle after execute, so its view is still queued. closeAllViews(false) keeps
		// nothing for restore, so that view does not reappear either.
		AWebViewLauncher.closeAllViews(false);
		AWebViewLauncher.restoreAllViews();
		idle();
		assertEquals(0, content(activity).getChildCount());
	}
}
