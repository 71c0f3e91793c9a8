package com.dortavia.app;

import android.os.Build;

public final class TravelNotificationChannelPolicy
{
	public static final String CHANNEL_ID = "dortavia_operational";
	public static final String LEGACY_CHANNEL_ID = "dortavia_operational_legacy";

	public static boolean shouldRepairLegacySound(
		int apiLevel,
		String packageName,
		String soundUri,
		boolean userSetSound
	)
	{
		if (apiLevel < Build.VERSION_CODES.O || packageName == null || soundUri == null) {
			return false;
		}
		String inheritedDefault = "android.resource://" + packageName + "/raw/default";
		if (!inheritedDefault.equals(soundUri)) {
			return false;
		}
		// From API 30 on, a sound the user chose is preserved; otherwise an exact
		// inherited raw default is replaced with the system notification sound.
		return apiLevel < Build.VERSION_CODES.R || !userSetSound;
	}

	private TravelNotificationChannelPolicy() {}
}
