package com.wellario.util;

import android.app.AlertDialog;
import android.content.Context;

import com.wellario.seattleclouds.R;

public class DialogUtil {
	public static void showAlert(Context context, int titleRes, String message) {
		// Resolves the title resource, then delegates.
		showAlert(context, context.getString(titleRes), message);
	}

	/**
	 * Shows a message with an OK button; the title may be null.
	 */
	public static void showAlert(Context context, String title, String message) {
		// A null listener means OK just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.OK, null);
		// When the title is null, setTitle is not called, so no title is shown.
		if (title != null) {
			builder.setTitle(title);
		}
		builder.show();
	}
}
