/*
 * Checks the notification channel that TravelApplication sets up on start. A new install gets the
 * high-importance operational channel, a restart leaves a channel the user changed alone, and a
 * device that has the legacy channel gets its settings carried over. UpgradedApplication creates
 * that legacy channel before calling the real onCreate, and shouldRepairLegacySound is tested
 * directly with an API level, a package, a sound and a flag.
 */
package com.dortavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TravelApplicationTest {
	/**
	 * The raw default sound of the legacy channel; when settings carry over, it is replaced by the
	 * system default notification sound.
	 */
	private static final String LEGACY_SOUND = "android.resource://com.dortavia.app/raw/default";

	/** A device that still has the channel of an earlier version when the app starts. */
	public static class UpgradedApplication extends TravelApplication {
		@Override
		public void onCreate() {
			// Each setting gets a distinct value, so seeing it on the operational channel shows it
			// was carried over.
			NotificationChannel legacy = new NotificationChannel(
				TravelNotificationChannelPolicy.LEGACY_CHANNEL_ID, "Avisos", NotificationManager.IMPORTANCE_LOW);
			legacy.setVibrationPattern(new long[] {0L, 300L, 100L});
			legacy.enableLights(true);
			legacy.setLightColor(0xFF00FF00);
			legacy.setShowBadge(false);
			legacy.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			legacy.setGroup("viajes");
			legacy.setSound(Uri.parse(LEGACY_SOUND), Notification.AUDIO_ATTRIBUTES_DEFAULT);
			getSystemService(NotificationManager.class).createNotificationChannel(legacy);
			// The legacy channel must exist before super.onCreate, where the operational channel
			// takes over its settings.
			super.onCreate();
		}
	}

	private static NotificationChannel operationalChannel() {
		return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
			.getNotificationChannel(TravelNotificationChannelPolicy.CHANNEL_ID);
	}

	@Test
	public void startCreatesTheOperationalChannelAndLeavesAnExistingOne() {
		NotificationChannel created = operationalChannel();
		assertEquals("Avisos de viajes y seguridad", created.getName());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, created.getImportance());
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, created.getSound());

		// The user lowers the channel; the next process start keeps that.
		RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).createNotificationChannel(
			new NotificationChannel(TravelNotificationChannelPolicy.CHANNEL_ID, "Propio", NotificationManager.IMPORTANCE_LOW));
		// A second onCreate, as on the next start, must not overwrite the channel the user
		// changed.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("Propio", operationalChannel().getName());
		assertEquals(NotificationManager.IMPORTANCE_LOW, operationalChannel().getImportance());
	}

	@Test
	@Config(application = UpgradedApplication.class)
	public void legacyChannelSettingsCarryOverWithTheRawSoundRepaired() {
		NotificationChannel operational = operationalChannel();
		// LOW comes from the legacy channel, not the HIGH that a fresh install gets.
		assertEquals(NotificationManager.IMPORTANCE_LOW, operational.getImportance());
		assertArrayEquals(new long[] {0L, 300L, 100L}, operational.getVibrationPattern());
		assertTrue(operational.shouldVibrate());
		assertTrue(operational.shouldShowLights());
		assertEquals(0xFF00FF00, operational.getLightColor());
		assertFalse(operational.canShowBadge());
		assertEquals(Notification.VISIBILITY_SECRET, operational.getLockscreenVisibility());
		assertEquals("viajes", operational.getGroup());
		// The raw sound is not copied; the system default takes its place.
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, operational.getSound());
	}

	@Test
	public void legacySoundIsRepairedOnlyWhenItIsTheInheritedRawDefault() {
		// At level 29 the sound is repaired even when the last flag is true, while at 30 a true
		// flag prevents the repair.
		assertTrue(TravelNotificationChannelPolicy.shouldRepairLegacySound(29, "com.dortavia.app", LEGACY_SOUND, true));
		assertTrue(TravelNotificationChannelPolicy.shouldRepairLegacySound(30, "com.dortavia.app", LEGACY_SOUND, false));
		assertFalse(TravelNotificationChannelPolicy.shouldRepairLegacySound(30, "com.dortavia.app", LEGACY_SOUND, true));
		// A sound that differs by one trailing character, a level of 25, or no sound at all is
		// never repaired.
		assertFalse(TravelNotificationChannelPolicy.shouldRepairLegacySound(30, "com.dortavia.app", LEGACY_SOUND + "2", false));
		assertFalse(TravelNotificationChannelPolicy.shouldRepairLegacySound(25, "com.dortavia.app", LEGACY_SOUND, false));
		assertFalse(TravelNotificationChannelPolicy.shouldRepairLegacySound(30, "com.dortavia.app", null, false));
	}
}
