/*
 * Hosts the Capacitor bridge WebView, registering three native plugins before the bridge is built
 * and turning on cookies, including third-party ones, for that WebView. The system back gesture is
 * first offered to the page through a JavaScript hook, and only an explicit "false" answer falls
 * through to default back handling. A pending flag, a serial counter and a 1.5 s timeout on the
 * main-thread handler are shared between the back callback, the timeout and onDestroy, so a late
 * or stale answer never acts. VIEW intents that pass the link checks are rebuilt and loaded into
 * the WebView. A page with no URL or about:blank is reloaded on resume, and cookies are flushed on
 * pause.
 */
package com.dortavia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	private static final String OFFICIAL_LINK_SCHEME = "https";
	private static final String OFFICIAL_LINK_PATH = "/seguridad";
	/**
	 * Evaluates to true when the page defines __copesaTravelHandleBack and its result is not
	 * false, to false when no such function exists, and to true if calling it throws;
	 * evaluateJavascript hands this back as the JSON text "true" or "false".
	 */
	private static final String TRAVEL_BACK_SCRIPT =
		"(function(){try{return typeof window.__copesaTravelHandleBack==="
			+ "'function'?window.__copesaTravelHandleBack()!==false:false;"
			+ "}catch(error){return true;}})()";
	private final Handler travelBackHandler = new Handler(Looper.getMainLooper());
	/**
	 * While true, further back presses are dropped until the page answers, the timeout fires or
	 * the call throws.
	 */
	private boolean travelBackDispatchPending = false;
	/**
	 * Bumped whenever a dispatch is abandoned, so callbacks holding an older serial know they are
	 * stale.
	 */
	private int travelBackDispatchSerial = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Plugins are registered before super.onCreate, where BridgeActivity creates the bridge
		// that loads them.
		registerPlugin(TravelFileViewerPlugin.class);
		registerPlugin(AppUpdatePlugin.class);
		registerPlugin(TravelScreenOrientationPlugin.class);
		super.onCreate(savedInstanceState);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Needs the bridge WebView, so it must run after super.onCreate.
		cookieManager.setAcceptThirdPartyCookies(getBridge().getWebView(), true);
		configureTravelBackNavigation();
	}

	private void configureTravelBackNavigation() {
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (travelBackDispatchPending || isFinishing() || isDestroyed()) return;
				final WebView webView = getBridge() == null ? null : getBridge().getWebView();
				if (webView == null) {
					// Without a WebView there is no page to ask, so default back runs at once.
					performDefaultTravelBack(this);
					return;
				}

				travelBackDispatchPending = true;
				// Example: this press takes serial 3; if the timeout fires first it moves the
				// serial to 4, so a JS answer that arrives later still holding 3 is ignored and
				// cannot trigger a second back.
				final int serial = ++travelBackDispatchSerial;
				final Runnable timeoutRelease = () -> {
					if (serial != travelBackDispatchSerial) return;
					travelBackDispatchSerial++;
					travelBackDispatchPending = false;
				};
				// After 1.5 s with no answer the lock is released so the user can press back
				// again.
				travelBackHandler.postDelayed(timeoutRelease, 1_500L);
				try {
					webView.evaluateJavascript(TRAVEL_BACK_SCRIPT, result -> {
						if (
							serial != travelBackDispatchSerial
							|| isFinishing()
							|| isDestroyed()
						) {
							return;
						}
						travelBackHandler.removeCallbacks(timeoutRelease);
						travelBackDispatchPending = false;
						// Only the literal "false" falls back; "true", "null" or anything else
						// counts as handled by the page.
						if ("false".equals(result)) performDefaultTravelBack(this);
					});
				} catch (RuntimeException error) {
					// Cancels the timeout and invalidates the serial so that no stale callback
					// acts, then accepts presses again.
					travelBackHandler.removeCallbacks(timeoutRelease);
					travelBackDispatchSerial++;
					travelBackDispatchPending = false;
				}
			}
		});
	}

	private void performDefaultTravelBack(OnBackPressedCallback callback) {
		if (isFinishing() || isDestroyed()) return;
		// Disabling this callback lets the dispatcher skip it and reach the next handler or the
		// default behaviour; the finally block re-enables it unless the activity is now destroyed.
		callback.setEnabled(false);
		try {
			getOnBackPressedDispatcher().onBackPressed();
		} finally {
			if (!isDestroyed()) callback.setEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
		// Makes any pending JS answer stale and drops every queued timeout before teardown.
		travelBackDispatchSerial++;
		travelBackHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openVerifiedTravelLink(intent);
	}

	private boolean isOfficialTravelLink(Uri uri)
	{
		return "com.dortavia.app".equals(getPackageName())
			&& uri != null
			&& OFFICIAL_LINK_SCHEME.equalsIgnoreCase(uri.getScheme())
			&& getBridge() != null
			&& NativeOriginPolicy.sameHttpsOrigin(getBridge().getServerUrl(), uri.toString())
			&& uri.getPort() == -1
			&& uri.getUserInfo() == null
			&& OFFICIAL_LINK_PATH.equals(uri.getPath());
	}

	private void openVerifiedTravelLink(Intent intent)
	{
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
		Uri uri = intent.getData();
		if (!isOfficialTravelLink(uri)) return;
		String tripId = uri.getQueryParameter("trip");
		// The WebView gets a fresh URI built from the checked host and fixed parts, so extra query
		// parameters and any fragment are dropped.
		Uri.Builder safeUri = new Uri.Builder()
			.scheme(OFFICIAL_LINK_SCHEME)
			.authority(uri.getHost())
			.path(OFFICIAL_LINK_PATH);
		// Only a well-formed trip identifier is forwarded to the WebView.
		if (tripId != null && tripId.length() <= 128 && tripId.matches("^[a-zA-Z0-9_-]+$")) {
			// Example: trip=ab-12_C is kept, while trip=a b or a 129-character value is dropped
			// and the page opens without it.
			safeUri.appendQueryParameter("trip", tripId);
		}
		WebView webView = getBridge() == null ? null : getBridge().getWebView();
		if (webView == null) return;
		String targetUrl = safeUri.build().toString();
		// Posting defers the load to the WebView's thread after the current work.
		webView.post(() -> webView.loadUrl(targetUrl));
	}

	@Override
	public void onResume() {
		super.onResume();
		WebView webView = getBridge() == null ? null : getBridge().getWebView();
		// Reloads only when the WebView shows nothing, leaving a loaded page untouched.
		if (webView != null && (webView.getUrl() == null || "about:blank".equals(webView.getUrl()))) webView.reload();
	}

	@Override
	public void onPause() {
		// Writes the cookie store to disk before the app can be stopped.
		CookieManager.getInstance().flush();
		super.onPause();
	}
}
