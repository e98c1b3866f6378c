package com.alnovel.leapdrive.earthlink.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

/**
 * Receives the phone state broadcast and hands the state (ringing, off hook, idle) to the
 * activity, which pauses or resumes the audio player.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

	private static TeleiphoneMobileActivity globalInstance;

	public static void setIncomingCallReceiverContext(TeleiphoneMobileActivity activity) {
		globalInstance = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (globalInstance != null && state != null) {
			globalInstance.changePhoneState(state);
		}
	}
}
