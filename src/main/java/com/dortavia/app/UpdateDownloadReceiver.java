/*
 * Turns a DownloadManager completion broadcast into a notification that opens the installer.
 * onReceive acts only when the completed id is positive and matches the id and "complete" state
 * reported by AppUpdatePlugin.queryDownload. showReadyNotification makes sure the updates channel
 * exists. On Android 13 and later it stops silently if notification permission is missing.
 * Otherwise it posts a high-priority, auto-cancelling notification whose tap opens
 * UpdateInstallerActivity for that download.
 */
package com.dortavia.app;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class UpdateDownloadReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "dortavia_updates";
	/**
	 * A fixed id means a newer ready notification replaces the previous one; it also serves as the
	 * PendingIntent request code.
	 */
	private static final int NOTIFICATION_ID = 42011;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
		// A missing extra yields -1, which the check below rejects.
		long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		AppUpdatePlugin.DownloadSnapshot snapshot = AppUpdatePlugin.queryDownload(context);
		// Broadcasts for other downloads, or for a download not yet complete, are ignored.
		if (completedId < 1 || completedId != snapshot.downloadId || !"complete".equals(snapshot.state)) return;
		showReadyNotification(context, snapshot);
	}

	static void showReadyNotification(Context context, AppUpdatePlugin.DownloadSnapshot snapshot)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				CHANNEL_ID,
				"Actualizaciones de Exe Energía",
				NotificationManager.IMPORTANCE_HIGH
			);
			channel.setDescription("Avisa cuando una actualización descargada está lista para instalar.");
			// Creating a channel whose id already exists keeps that channel instead of adding a
			// second one, so this runs on every call.
			manager.createNotificationChannel(channel);
		}
		if (
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED
		) return;

		Intent installIntent = new Intent(context, UpdateInstallerActivity.class);
		// The download id travels in the data URI; FLAG_IMMUTABLE stops other apps from filling in
		// or changing the intent.
		installIntent.setData(Uri.parse("dortavia://updates/install/" + snapshot.downloadId));
		PendingIntent content = PendingIntent.getActivity(
			context,
			NOTIFICATION_ID,
			installIntent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
		// versionName must be non-null. Example: "2.3.1" becomes " 2.3.1" so the text ends "...
		// 2.3.1.", while an empty name ends the sentence right after the app name.
		String version = snapshot.versionName.isEmpty() ? "" : ' ' + snapshot.versionName;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_stat_copesa)
			.setContentTitle("Actualización de Exe Energía lista")
			.setContentText("Tocá para instalar Exe Energía" + version + '.')
			.setStyle(new NotificationCompat.BigTextStyle().bigText(
				"La descarga terminó. Tocá esta notificación para abrir el instalador de Exe Energía" + version + '.'
			))
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setCategory(NotificationCompat.CATEGORY_STATUS)
			.setAutoCancel(true)
			.setOnlyAlertOnce(true)
			.setContentIntent(content);
		NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
	}
}
