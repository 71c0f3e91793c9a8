/*
 * Checks MainActivity's own behaviour around its WebView: back handling through a page function,
 * which VIEW links it loads, and cookie setup and flushing. A Robolectric shadow makes
 * CookieManager.getInstance return a RecordingCookieManager created fresh before each launch, so
 * the activity's cookie calls land on an object the tests can read. Every test starts from
 * PageBridge.launch and drives the activity through its ActivityController.
 */
package com.dortavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingCookieManagerShadow.class)
public class MainActivityTest {
	/** The device's cookie store, recording what the WebView's own store would keep. */
	static final class RecordingCookieManager extends RoboCookieManager {
		/**
		 * Holds the WebView that was last allowed third-party cookies, and null once a WebView is
		 * refused them.
		 */
		WebView thirdPartyWebView;
		int flushes;

		@Override
		public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
			thirdPartyWebView = accept ? webView : null;
		}

		@Override
		public void flush() {
			// Counts flushes instead of writing anything, so the test can check that pause flushes
			// once.
			flushes++;
		}
	}

	@Implements(CookieManager.class)
	public static class RecordingCookieManagerShadow {
		/**
		 * Set in start before each launch; without it getInstance would hand the activity null.
		 */
		static RecordingCookieManager cookies;

		@Implementation
		protected static CookieManager getInstance() {
			return cookies;
		}
	}

	private ActivityController<MainActivity> controller;
	private WebView webView;

	@Before
	public void start() {
		// Must come before launch, because the activity sets up cookies during setup.
		RecordingCookieManagerShadow.cookies = new RecordingCookieManager();
		controller = PageBridge.launch(new Intent(Intent.ACTION_MAIN));
		webView = controller.get().getBridge().getWebView();
	}

	@Test
	public void backPressAsksThePageAndFallsBackOnlyOnFalse() {
		MainActivity activity = controller.get();
		// The first back press asks the page through window.__copesaTravelHandleBack and waits for
		// its answer.
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.__copesaTravelHandleBack"));
		ValueCallback<String> first = shadowOf(webView).getLastEvaluatedJavascriptCallback();
		activity.getOnBackPressedDispatcher().onBackPressed();
		// A press made while the page has not answered evaluates nothing new; the same callback is
		// still pending.
		assertSame(first, shadowOf(webView).getLastEvaluatedJavascriptCallback());
		// An answer of true means the page handled back, so the activity stays open.
		first.onReceiveValue("true");
		assertFalse(activity.isFinishing());

		activity.getOnBackPressedDispatcher().onBackPressed();
		ValueCallback<String> unanswered = shadowOf(webView).getLastEvaluatedJavascriptCallback();
		// After 1.5 s with no answer the pending ask is released, so the next press evaluates a
		// new script with a new callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500L));
		activity.getOnBackPressedDispatcher().onBackPressed();
		ValueCallback<String> released = shadowOf(webView).getLastEvaluatedJavascriptCallback();
		assertNotSame(unanswered, released);
		// A late answer to the released ask is ignored: false here does not finish the activity.
		unanswered.onReceiveValue("false");
		assertFalse(activity.isFinishing());

		// Only false from the current ask falls back to the default handling and finishes the
		// activity.
		released.onReceiveValue("false");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlyOfficialLinksAreLoaded() {
		// A trip value of 129 characters, which is dropped as too long.
		String longTrip = "a".repeat(129);
		// A valid trip value is kept and other query parameters are dropped; a trip value with
		// encoded markup, or one that is too long, loses the parameter, but the page still opens.
		assertEquals("https://localhost/seguridad?trip=abc_1-2", open("https://localhost/seguridad?trip=abc_1-2&x=1"));
		assertEquals("https://localhost/seguridad", open("https://localhost/seguridad?trip=abc%3Cscript"));
		assertEquals("https://localhost/seguridad", open("https://localhost/seguridad?trip=" + longTrip));
		for (String refused : new String[] {
			"https://example.com/seguridad?trip=1",
			"https://localhost:8443/seguridad?trip=1",
			"https://user@localhost/seguridad?trip=1",
			"http://localhost/seguridad?trip=1",
			"https://localhost/seguridad/otra?trip=1",
		}) {
			assertEquals(refused, "https://localhost", open(refused));
		}
	}

	private String open(String link) {
		webView.loadUrl("https://localhost");
		// Delivers the link as a new intent to the running activity.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		PageBridge.idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void cookiesAreAcceptedAndFlushedAndABlankPageReloadsOnResume() {
		RecordingCookieManager cookies = RecordingCookieManagerShadow.cookies;
		// Setup turns cookies on and allows third-party cookies for the bridge's own WebView.
		assertTrue(cookies.acceptCookie());
		assertSame(webView, cookies.thirdPartyWebView);

		controller.pause();
		// Pausing flushes the cookie store once.
		assertEquals(1, cookies.flushes);
		controller.resume();
		// Resuming over a loaded page does not reload it.
		assertEquals(0, shadowOf(webView).getReloadInvocations());

		// A blank page when the activity resumes triggers one reload.
		webView.loadUrl("about:blank");
		controller.pause().resume();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}
}
