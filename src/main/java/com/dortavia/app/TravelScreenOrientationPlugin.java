/*
 * Locks the host activity to sensor portrait or sensor landscape, and unlocks it again, from
 * JavaScript. Each change runs on the UI thread, and the call resolves after it is applied.
 */
package com.dortavia.app;

import android.content.pm.ActivityInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TravelScreenOrientation")
public class TravelScreenOrientationPlugin extends Plugin {
	@PluginMethod
	public void lock(PluginCall call)
	{
		String requested = call.getString("orientation", "landscape");
		// Only the exact string "portrait" picks portrait. "Portrait", "landscape" or any unknown
		// value locks landscape, and the result still echoes the string as given.
		final int orientation = "portrait".equals(requested)
			? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
			: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		getActivity().runOnUiThread(() -> {
			getActivity().setRequestedOrientation(orientation);
			JSObject result = new JSObject();
			result.put("orientation", requested);
			call.resolve(result);
		});
	}

	@PluginMethod
	public void unlock(PluginCall call)
	{
		getActivity().runOnUiThread(() -> {
			// UNSPECIFIED hands the choice back to the system.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			call.resolve();
		});
	}
}
