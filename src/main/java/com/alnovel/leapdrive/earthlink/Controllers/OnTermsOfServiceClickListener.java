/*
 * Click handler that hands the termsOfService string to TeleiphoneMobileActivity.launchBrowser;
 * the context given must be that activity, because onClick casts it.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.view.View;

import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

/** Opens the terms of service page in the browser. */
public class OnTermsOfServiceClickListener implements View.OnClickListener {

	private final Context mContext;

	public OnTermsOfServiceClickListener(Context context) {
		mContext = context;
	}

	@Override
	public void onClick(View v) {
		((TeleiphoneMobileActivity) mContext).launchBrowser(mContext.getString(R.string.termsOfService));
	}
}
