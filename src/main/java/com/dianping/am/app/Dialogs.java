package com.dianping.am.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The dialogs the older screens show (AMFragment and AMMapFragment keep the one shown as their
 * managed dialog).
 */
class Dialogs {

	/** A cancelable progress dialog; cancelling it runs onCancel. */
	static Dialog progress(Context context, String message, final Runnable onCancel) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				onCancel.run();
			}
		});
		return dialog;
	}

	/** A message with up to two buttons; a button with no text is left out. */
	static AlertDialog alert(Context context, String title, String message, String posText,
			DialogInterface.OnClickListener pos, String negText, DialogInterface.OnClickListener neg) {
		AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
		if (posText != null)
			b.setPositiveButton(posText, pos);
		if (negText != null)
			b.setNegativeButton(negText, neg);
		return b.create();
	}

	static void dismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
