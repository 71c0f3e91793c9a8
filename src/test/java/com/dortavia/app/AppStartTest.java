package com.dortavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does: the manifest's application, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void mainActivityStartsBridgeWithThePlugins() {
		// Robolectric builds the application class named in the manifest before the test body
		// runs, so this check holds before any activity exists.
		assertTrue(RuntimeEnvironment.getApplication() instanceof TravelApplication);
		MainActivity activity = PageBridge.launch(new Intent(Intent.ACTION_MAIN)).get();
		Bridge bridge = activity.getBridge();
		assertEquals("https://localhost", bridge.getServerUrl());
		assertNotNull(bridge.getPlugin("AppUpdate"));
		assertNotNull(bridge.getPlugin("TravelFileViewer"));
		assertNotNull(bridge.getPlugin("TravelScreenOrientation"));
	}
}
