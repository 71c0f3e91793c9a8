/*
 * Sets up the operational notification channel when the process starts.
 */
package com.dortavia.app;

import android.app.Application;

public class TravelApplication extends Application {
	@Override
	public void onCreate()
	{
		super.onCreate();
		TravelNotificationChannels.ensureOperationalChannel(this);
	}
}
