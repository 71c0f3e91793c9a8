/*
 * Creates the operational notification channel once per device on Android 8 and later, and changes
 * nothing if it already exists. When the legacy channel exists, its importance, sound, audio
 * attributes, vibration, lights, badge, lockscreen visibility and group are carried over. A sound
 * equal to the package's raw/default resource is swapped for the system default when
 * TravelNotificationChannelPolicy says so. Without a legacy channel it uses high importance, the
 * default sound, vibration, a badge and private lockscreen visibility. Runtime failures are logged
 * and swallowed.
 */
package com.dortavia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public final class TravelNotificationChannels
{
	private TravelNotificationChannels() {}

	public static void ensureOperationalChannel(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		try {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager == null) return;

		// Channels are immutable once created, so the legacy channel's settings are
		// copied to a new channel.
		NotificationChannel operational = manager.getNotificationChannel(
			TravelNotificationChannelPolicy.CHANNEL_ID
		);
		// An existing operational channel keeps whatever the user configured; it is never rebuilt.
		if (operational != null) return;

		NotificationChannel legacy = manager.getNotificationChannel(
			TravelNotificationChannelPolicy.LEGACY_CHANNEL_ID
		);
		// Importance is fixed here at creation, taken from the legacy channel when one exists.
		operational = new NotificationChannel(
			TravelNotificationChannelPolicy.CHANNEL_ID,
			"Avisos de viajes y seguridad",
			legacy == null
				? NotificationManager.IMPORTANCE_HIGH
				: legacy.getImportance()
		);
		operational.setDescription("Solicitudes, aprobaciones y avisos operativos de Exe Energía Seguridad");

		AudioAttributes audioAttributes = new AudioAttributes.Builder()
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.setUsage(AudioAttributes.USAGE_NOTIFICATION)
			.build();
		Uri sound = Settings.System.DEFAULT_NOTIFICATION_URI;
		if (legacy != null) {
			sound = legacy.getSound();
			// hasUserSetSound exists only from API 30, so older devices pass false.
			boolean userSetSound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& legacy.hasUserSetSound();
			String soundValue = sound == null ? null : sound.toString();
			if (
				TravelNotificationChannelPolicy.shouldRepairLegacySound(
					Build.VERSION.SDK_INT,
					context.getPackageName(),
					soundValue,
					userSetSound
				)
			) {
				// A repaired sound keeps the default notification audio attributes built above.
				sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			} else if (legacy.getAudioAttributes() != null) {
				// Otherwise the legacy sound is kept as is; it may be null, which leaves the new
				// channel silent.
				audioAttributes = legacy.getAudioAttributes();
			}
			if (legacy.getVibrationPattern() != null) {
				operational.setVibrationPattern(legacy.getVibrationPattern());
			}
			operational.enableVibration(legacy.shouldVibrate());
			operational.enableLights(legacy.shouldShowLights());
			operational.setLightColor(legacy.getLightColor());
			operational.setShowBadge(legacy.canShowBadge());
			operational.setLockscreenVisibility(legacy.getLockscreenVisibility());
			if (legacy.getGroup() != null) operational.setGroup(legacy.getGroup());
		} else {
			operational.enableVibration(true);
			operational.setShowBadge(true);
			operational.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		}
		// Sound and attributes are applied only after both are settled for the legacy and new
		// cases.
		operational.setSound(sound, audioAttributes);
		manager.createNotificationChannel(operational);
		} catch (RuntimeException error) {
			// The failure is only logged, so application startup goes on without the channel.
			Log.w("CopesaTravelPush", "No se pudo preparar el canal de avisos");
		}
	}
}
