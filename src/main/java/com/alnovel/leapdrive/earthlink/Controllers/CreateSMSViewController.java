/*
 * Implements a compose screen that sends a share message by SMS to a single number, typed in or
 * set through addTelNumber. Send rejects an empty number; otherwise it goes back and calls
 * sendSMS. sendSMS registers a receiver for the "SMS_SENT" action and sends the message in parts
 * on a background thread. The receiver shows a status dialog and unregisters itself. A
 * ShareManager given through setShareManager is cancelled on cancel and dropped on send.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.ShareManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class CreateSMSViewController extends LinearLayout {

	private Context mContext;
	private Button mCancelButton;
	private Button mSendButton;
	private Button mAddNumberButton;
	private ArrayList<Object> mTelNumbers;

	private TextView mToEditText;
	private TextView mMailBodyText;

	private HashSet mEmailsFromAddressBooks;

	private boolean mShareAlbum;
	private String mPath;
	/**
	 * Initial body text, put into the message field by setupView.
	 */
	private String mMessage;

	private ShareManager mShareManager;

	public CreateSMSViewController(Context context, String forPath, boolean shareAlbum,
			String message) {
		super(context);
		mContext = context;
		mShareAlbum = shareAlbum;
		mPath = forPath;
		mTelNumbers = new ArrayList<Object>();
		mEmailsFromAddressBooks = new HashSet();
		mMessage = message;
		setupView();
	}

	public void setupView() {
		Log.d("Create email", "setupView");
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.create_sms_controller, this, true);

		mCancelButton = (Button) findViewById(R.id.smsCancelButton);
		mCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel disables itself before acting, so a second queued run sees it disabled
				// and does nothing.
				v.post(new Runnable() {
					public void run() {
						if (mCancelButton.isEnabled()) {
							mCancelButton.setEnabled(false);
							cancelButtonPress();
						}
					}
				});
			}
		});

		mSendButton = (Button) findViewById(R.id.smsSendButton);
		mSendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send is disabled at tap time, so later taps are ignored; only the empty-number
				// path below turns it back on.
				if (mSendButton.isEnabled()) {
					mSendButton.setEnabled(false);
					v.post(new Runnable() {
						public void run() {
							sendButtonPress();
						}
					});
				}
			}
		});

		mAddNumberButton = (Button) findViewById(R.id.plusButton);
		mAddNumberButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addTelNumberButtonPress();
			}
		});

		mToEditText = (TextView) findViewById(R.id.toEditText);
		mMailBodyText = (TextView) findViewById(R.id.mesEditText);
		mMailBodyText.setText(mMessage);

	}

	void cancelButtonPress() {
		cancelShare();

		((TeleiphoneMobileActivity) mContext).onBackPressed();
	}

	public void cancelShare() {
		// Cancels at most once: the manager is cleared after cancelling, so later calls do
		// nothing.
		if (mShareManager != null) {
			mShareManager.cancelShare();
			mShareManager = null;
		}
	}

	void sendButtonPress() {
		String phoneNumber = mToEditText.getText().toString();

		// Only an exactly empty field is rejected; a number of spaces reaches sendSMS.
		if (phoneNumber.equals("")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			alert.setTitle(R.string.ShareFaild);
			alert.setMessage(R.string.NumberIsEmpty);
			alert.setPositiveButton(R.string.Ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			AlertDialog dialog = alert.create();
			dialog.show();
			// Re-enable the 'Send' button shortly after showing the alert
			mSendButton.postDelayed(new Runnable() {
				public void run() {
					// The successful path never re-enables Send, since the screen goes back.
					mSendButton.setEnabled(true);
				}
			}, 100);

		} else {
			// The manager is dropped without cancelShare. onBackPressed runs before sendSMS, and
			// sendSMS still uses mContext to register its receiver.
			mShareManager = null;
			((TeleiphoneMobileActivity) mContext).onBackPressed();
			sendSMS(phoneNumber, mMailBodyText.getText().toString());
		}

	}

	void addTelNumberButtonPress() {
		// Read before adding, so it is the new child's index and setDisplayedChild shows the
		// number picker.
		int countOfViews = ((ViewFlipper) (this.getParent())).getChildCount();
		((ViewFlipper) (this.getParent()))
				.addView(new AddTelNumberViewController(mContext, this));
		((ViewFlipper) (this.getParent()))
				.setDisplayedChild(countOfViews);

		InputMethodManager mgr = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for this view's window when the picker is shown.
		mgr.hideSoftInputFromWindow(getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void addTelNumber(String telNumber) {
		// Replaces the field's text rather than appending, so there is only ever one recipient.
		mToEditText.setText(telNumber);
	}

	private void sendSMS(String phoneNumber, String message) {
		// The same action string ties the PendingIntent to the receiver's IntentFilter.
		final String SENT = "SMS_SENT";

		// Request code 0 and no flags, so every send uses the same broadcast PendingIntent.
		PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0,
				new Intent(SENT), 0);
		final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Log.v("CreateSMS", "onReceive !!!!!!!!!!!!!!!!!!!!!");
				// RESULT_OK shows the sent status, and the four listed errors show the no-service
				// status. Any other code shows nothing and leaves the receiver registered.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					// Passes this receiver so that showSMSSentStatus can unregister it.
					showSMSSentStatus(R.string.SMSSentStatus, this);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					showSMSSentStatus(R.string.SMSNoServiceStatus, this);

					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					showSMSSentStatus(R.string.SMSNoServiceStatus, this);

					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					showSMSSentStatus(R.string.SMSNoServiceStatus, this);

					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					showSMSSentStatus(R.string.SMSNoServiceStatus, this);

					break;
				}
			}
		};

		// ---when the SMS has been sent---
		mContext.registerReceiver(sentReceiver, new IntentFilter(SENT));

		// Sending runs off the UI thread; a thrown exception is only printed, with no dialog, and
		// the receiver stays registered.
		new Thread() {
			public void run() {
				SmsManager sms = SmsManager.getDefault();

				try {
					// A message longer than one SMS goes out in parts, each reporting to sentPI.
					ArrayList<String> parts = sms.divideMessage(message);
					ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
					for (int i = 0; i < parts.size(); i++)
						sentIntents.add(sentPI);
					// Null delivery intents mean only sent results are reported, not delivery.
					sms.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Shows the SMS-sent status and unregisters the receiver.
	 */
	private void showSMSSentStatus(int stringID, BroadcastReceiver sentReceiver) {
		// Unregisters first; calling unregisterReceiver again for the same receiver throws
		// IllegalArgumentException.
		mContext.unregisterReceiver(sentReceiver);

		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(R.string.SMSStatusTitle);
		alert.setMessage(stringID);
		alert.setPositiveButton(R.string.Ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	public void setShareManager(ShareManager sm) {
		// Stored only for cancelShare; sendButtonPress clears it without cancelling.
		mShareManager = sm;
	}

}
