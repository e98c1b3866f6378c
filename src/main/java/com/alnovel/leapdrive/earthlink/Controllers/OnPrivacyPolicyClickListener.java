/*
 * Click handler that hands the privacyPolicy string to TeleiphoneMobileActivity.launchBrowser; the
 * context given must be that activity, because onClick casts it.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.view.View;

import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

/** Opens the privacy policy page in the browser. */
public class OnPrivacyPolicyClickListener implements View.OnClickListener {

	private final Context mContext;

	public OnPrivacyPolicyClickListener(Context context) {
		mContext = context;
	}

	@Override
	public void onClick(View v) {
		((TeleiphoneMobileActivity) mContext).launchBrowser(mContext.getString(R.string.privacyPolicy));
	}
}
