/*
 * Shows the place names passed in the "alternatives" argument as a tappable list and reports the
 * tapped position through the registered callback. The argument must be present when the dialog is
 * created, and setCallback must have been called before an item is tapped, because the click
 * handler reads mCallback only at tap time.
 */
package de.garnovik.rainforecast2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

/**
 * Lets the user pick one of several places found by a search (argument "alternatives")
 *
 */
public class AlternativesSelectorDialog extends DialogFragment {

	public interface AlternativesSelectorDialogCallback {
		/**
		 * which is the zero-based index into the alternatives list, in the same order, so the
		 * caller maps it straight back to its own candidate list.
		 */
		void alternativeClicked(int which);
	}

	private AlternativesSelectorDialogCallback mCallback;

	public void setCallback(AlternativesSelectorDialogCallback callback) {
		mCallback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ArrayList<String> alternatives = getArguments().getStringArrayList("alternatives");
		return new AlertDialog.Builder(getActivity())
				.setItems(alternatives.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCallback.alternativeClicked(which);
					}
				}).create();
	}
}
