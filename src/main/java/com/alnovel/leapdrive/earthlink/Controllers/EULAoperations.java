/*
 * Shows a modal agreement dialog built from string resources; the context passed in must be an
 * Activity, since declining finishes it.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alnovel.leapdrive.earthlink.R;

/**
 * The licence agreement asked for by the partner skin. Accepting closes the dialog; declining
 * closes the app.
 */
public class EULAoperations {

	private final Context mContext;

	public EULAoperations(Context context) {
		mContext = context;
	}

	public void showCoxEULAAgreement() {
		// The dialog is not cancelable, so the back key cannot close it without a choice; OK has
		// no listener and only dismisses.
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.app_name)
				.setMessage(mContext.getString(R.string.termsOfService))
				.setCancelable(false)
				.setPositiveButton(R.string.Ok, null)
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) mContext).finish();
					}
				})
				.show();
	}
}
