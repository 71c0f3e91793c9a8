/*
 * Calls the TravelFileViewer and TravelScreenOrientation plugins through PageBridge. Each test
 * launches MainActivity and writes an empty itinerario.pdf under files/docs. The viewer must
 * expose that document only as a FileProvider content URI with read permission granted. The viewer
 * tests read the started intent back from the activity's shadow, and the orientation test reads
 * the orientation the plugin requested.
 */
package com.dortavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** TravelFileViewer and TravelScreenOrientation, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class TravelPluginsTest {
	private MainActivity activity;
	private File document;

	@Before
	public void start() throws Exception {
		activity = PageBridge.launch(new Intent(Intent.ACTION_MAIN)).get();
		// The FileProvider exposes this file as the content path files/docs/itinerario.pdf.
		document = new File(activity.getFilesDir(), "docs/itinerario.pdf");
		document.getParentFile().mkdirs();
		// An empty file is enough, because the viewer only needs the file to exist in a shared
		// location.
		new FileOutputStream(document).close();
	}

	private JSONObject open(JSONObject options) throws Exception {
		return PageBridge.call(activity, "TravelFileViewer", "open", options);
	}

	@Test
	public void openShowsAPrivateDocumentThroughTheFileProvider() throws Exception {
		// An absolute path becomes a content URI, and with no mimeType given, the type comes out
		// as application/pdf.
		assertTrue(open(new JSONObject().put("path", document.getAbsolutePath())).getBoolean("success"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("content://com.dortavia.app.fileprovider/files/docs/itinerario.pdf"), view.getData());
		assertEquals("application/pdf", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		open(new JSONObject().put("path", Uri.fromFile(document).toString()).put("mimeType", "image/png"));
		view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("content://com.dortavia.app.fileprovider/files/docs/itinerario.pdf"), view.getData());
		assertEquals("image/png", view.getType());
	}

	@Test
	public void openFallsBackToAShareChooserWithoutAViewer() throws Exception {
		// The device has its system chooser, and no app that views the document.
		shadowOf(activity.getApplication()).checkActivities(true);
		// Only the system chooser is registered, so the plugin's share chooser fallback is the one
		// intent that can start.
		ComponentName systemChooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		IntentFilter chooserFilter = new IntentFilter(Intent.ACTION_CHOOSER);
		chooserFilter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(systemChooser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(systemChooser, chooserFilter);
		assertTrue(open(new JSONObject().put("path", document.getAbsolutePath())).getBoolean("success"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a SEND intent that carries the document as EXTRA_STREAM.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.parse("content://com.dortavia.app.fileprovider/files/docs/itinerario.pdf"),
			share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
		// Both the inner share and the outer chooser carry the read grant, so whichever app is
		// chosen can read the URI.
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void openRejectsEmptyMissingAndUnsharedPaths() throws Exception {
		// A file in a private app directory that the FileProvider does not share.
		File outside = new File(activity.getDir("otros", 0), "itinerario.pdf");
		new FileOutputStream(outside).close();
		// A missing path, a file that does not exist, and a file outside the shared folders each
		// fail with their own message.
		assertRejected("La ruta del documento es obligatoria", new JSONObject());
		assertRejected("El documento no se encontró en el dispositivo",
			new JSONObject().put("path", document.getAbsolutePath() + ".old"));
		assertRejected("No se pudo abrir el documento", new JSONObject().put("path", outside.getAbsolutePath()));
		// None of the rejected calls starts an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private void assertRejected(String message, JSONObject options) throws Exception {
		JSONObject answer = open(options);
		assertFalse(answer.getBoolean("success"));
		assertEquals(message, answer.getJSONObject("error").getString("message"));
	}

	@Test
	public void lockSetsSensorPortraitOrLandscapeAndUnlockReleases() throws Exception {
		JSONObject answer = PageBridge.call(activity, "TravelScreenOrientation", "lock",
			new JSONObject().put("orientation", "portrait"));
		// The answer echoes the requested orientation.
		assertEquals("portrait", answer.getJSONObject("data").getString("orientation"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

		// The value vertical locks the screen to SENSOR_LANDSCAPE.
		answer = PageBridge.call(activity, "TravelScreenOrientation", "lock", new JSONObject().put("orientation", "vertical"));
		assertEquals("vertical", answer.getJSONObject("data").getString("orientation"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

		// unlock returns to SCREEN_ORIENTATION_UNSPECIFIED, so the system chooses the orientation
		// again.
		PageBridge.call(activity, "TravelScreenOrientation", "unlock", new JSONObject());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}
}
