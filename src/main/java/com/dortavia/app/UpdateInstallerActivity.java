package com.dortavia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Installs a downloaded APK. On Android 8 and later, without install permission, it opens this
 * app's unknown-sources settings and waits. The two flags make onResume act only after the user
 * has really left for settings and come back. It then launches the package installer on the URI
 * from AppUpdatePlugin.downloadedUri, or shows a toast, and finishes after each outcome.
 */
public class UpdateInstallerActivity extends Activity {
	private static final int UNKNOWN_SOURCES_REQUEST = 47011;
	private boolean waitingForSettings = false;
	private boolean leftForSettings = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		continueInstallation();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// A pause while waiting means the settings screen came to the front.
		if (waitingForSettings) leftForSettings = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Example: onCreate sets waitingForSettings, but the first onResume sees leftForSettings
		// false and returns; only after a pause and a return are both true.
		if (!waitingForSettings || !leftForSettings) return;
		waitingForSettings = false;
		leftForSettings = false;
		if (canInstallPackages()) launchPackageInstaller();
		else {
			Toast.makeText(this, "Habilitá la instalación de Exe Energía para continuar.", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void continueInstallation()
	{
		// Below API 26 there is no per-app install permission, so the installer is launched
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstallPackages()) {
			Intent settings = new Intent(
				Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + getPackageName())
			);
			waitingForSettings = true;
			try {
				startActivityForResult(settings, UNKNOWN_SOURCES_REQUEST);
			} catch (ActivityNotFoundException error) {
				// Cleared so that onResume does not treat this as a return from settings.
				waitingForSettings = false;
				Toast.makeText(this, "Android no pudo abrir el permiso de instalación.", Toast.LENGTH_LONG).show();
				finish();
			}
			return;
		}
		launchPackageInstaller();
	}

	private boolean canInstallPackages()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
			|| getPackageManager().canRequestPackageInstalls();
	}

	private void launchPackageInstaller()
	{
		Uri source = null;
		// Any failure to resolve the download is treated as the update being gone.
		try { source = AppUpdatePlugin.downloadedUri(this); }
		catch (Exception ignored) {}
		if (source == null) {
			Toast.makeText(this, "La actualización ya no está disponible. Descargala nuevamente.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Intent installer = new Intent(Intent.ACTION_VIEW);
		installer.setDataAndType(source, "application/vnd.android.package-archive");
		// ClipData plus the read flag give the installer access to the content URI.
		installer.setClipData(ClipData.newRawUri("Actualización Exe Energía", source));
		installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try { startActivity(installer); }
		catch (ActivityNotFoundException error) {
			Toast.makeText(this, "Android no encontró un instalador de aplicaciones.", Toast.LENGTH_LONG).show();
		}
		// Finishes whether or not an installer was found.
		finish();
	}
}
