/*
 * Builds a one-button alert whose positive button opens the system location-source settings, so
 * the user can switch a provider on and return to the app.
 */
package de.garnovik.rainforecast2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Tells the user that a location provider is off; its button opens the location settings
 *
 */
public class EnableGpsDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.enable_gps)
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The fragment starts the activity through its host; AlertDialog dismisses
						// itself after the button click by default.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).create();
	}
}
