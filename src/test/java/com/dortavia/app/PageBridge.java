/*
 * Supplies the pieces the app expects from the device and the page: a current WebView package, an
 * empty FileProvider cache at each launch, and plugin calls sent through the androidBridge
 * interface. call serialises a Capacitor message and posts it. It then idles the main looper until
 * a script carrying the same callback id is evaluated, and parses the JSON argument from that
 * script.
 */
package com.dortavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Plays the parts that are not this app's: the device's WebView package, and the web page that
 * posts Capacitor's message to the bridge's androidBridge interface and reads the answer.
 */
final class PageBridge {
	/**
	 * Numbers callback ids across the whole test JVM, so each call's answer can be told apart from
	 * the last script evaluated.
	 */
	private static int callbackSerial = 0;

	private PageBridge() {}

	/** Each test stands for a new process: static caches keyed by the test's data directory start empty. */
	static void freshProcess() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	static ActivityController<MainActivity> launch(Intent intent) {
		freshProcess();
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.google.android.webview";
		// Gives the shadow WebView a current package for the bridge to find when it starts.
		webViewPackage.versionName = "120.0.6099.0";
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		// setup takes the activity through create, start and resume, so the bridge and its WebView
		// exist when this returns.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts a plugin call as the page does and returns the message passed to fromNative. */
	static JSONObject call(MainActivity activity, String pluginId, String methodName, JSONObject options)
		throws Exception {
		WebView webView = activity.getBridge().getWebView();
		// Unique per call (page-3, for example), so an older answer still left as the last
		// evaluated script is never taken for this one.
		String callbackId = "page-" + (++callbackSerial);
		JSONObject message = new JSONObject()
			.put("type", "message")
			.put("callbackId", callbackId)
			.put("pluginId", pluginId)
			.put("methodName", methodName)
			.put("options", options);
		((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
		// Waits up to ten seconds of wall time and idles the main looper each round, so answers
		// posted from worker threads get delivered.
		long deadline = System.currentTimeMillis() + 10_000L;
		while (System.currentTimeMillis() < deadline) {
			idle();
			String script = shadowOf(webView).getLastEvaluatedJavascript();
			// The answer script calls fromNative with the message as its one argument; only the
			// text between the first '(' and the last ')' is parsed.
			if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
				return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
			}
			Thread.sleep(10L);
		}
		// A call with no answer before the deadline fails the test instead of hanging it.
		throw new AssertionError("The bridge gave no answer to " + pluginId + "." + methodName);
	}
}
