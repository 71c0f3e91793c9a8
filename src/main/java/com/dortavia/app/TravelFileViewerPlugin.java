/*
 * Opens a local file in another app from JavaScript. It takes a plain path or a file: URI,
 * requires an existing regular file, exposes it through the app's FileProvider as a content URI,
 * and sends ACTION_VIEW with a read grant. If no app handles the type, it falls back to a share
 * chooser. The call resolves once an activity is started and rejects with a message when the path
 * is missing, the file is missing or any other exception occurs.
 */
package com.dortavia.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "TravelFileViewer")
public class TravelFileViewerPlugin extends Plugin {
	@PluginMethod
	public void open(PluginCall call)
	{
		String path = call.getString("path", "");
		// The type defaults to PDF and the chooser title has a fixed default when the caller omits
		// them.
		String mimeType = call.getString("mimeType", "application/pdf");
		String title = call.getString("title", "Abrir documento");
		if (path.isEmpty()) { call.reject("La ruta del documento es obligatoria"); return; }
		try {
			Uri sourceUri = Uri.parse(path);
			String filePath = "file".equals(sourceUri.getScheme()) ? sourceUri.getPath() : path;
			File file = new File(filePath != null ? filePath : "");
			if (!file.exists() || !file.isFile()) { call.reject("El documento no se encontró en el dispositivo"); return; }
			// FileProvider throws IllegalArgumentException for a file outside its configured
			// roots; the outer catch turns that into a rejection.
			Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, mimeType);
			// Putting the URI in ClipData as well lets the read grant reach the receiving app.
			view.setClipData(ClipData.newRawUri("documento", contentUri));
			view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				getActivity().startActivity(view);
			} catch (ActivityNotFoundException notFound) {
				Intent share = new Intent(Intent.ACTION_SEND)
					.setType(mimeType)
					.putExtra(Intent.EXTRA_STREAM, contentUri);
				share.setClipData(ClipData.newRawUri("documento", contentUri));
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Intent chooser = Intent.createChooser(share, title)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				getActivity().startActivity(chooser);
			}
			call.resolve();
		} catch (Exception error) {
			call.reject("No se pudo abrir el documento", error);
		}
	}
}
