/*
 * Builds the Settings screen from the preferences layout, fills it from the shared Preferences
 * singleton, and writes checkbox changes straight back to it. Setup first loads the stored values
 * into the widgets and only then attaches listeners, so the initial setChecked calls never write
 * back into Preferences. The speed, compression and cache buttons switch the parent ViewFlipper to
 * another page, and logout posts a notification before calling into the hosting activity. Storage
 * usage is shown first from cached values, then from the server on a worker thread. A
 * "CIUpdateSettingsView" notification refreshes the cache label until removeSelf unregisters it.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.Plist;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

// SettingController is a UI container for showing "Setting" tab.
// It depends on DigiAccess and NotificationCenter class. 
public class SettingsController extends LinearLayout implements Observer {

	public static final String TAG = "SettingsController";

	private CheckBox mRememberMeCheckBox;
	private CheckBox mDataConnectionWith3GSwitch;

	private Button mLogoutButton;
	private Button mSetSpeedButton;
	private Button mSetCompressRateButton;
	private Button mSetCacheSizeButton;

	private TextView mUsername;
	private TextView mPercentage;
	private TextView mCacheSizeLabel;
	private TextView mVersionLabel;

	/**
	 * Held so click handlers can cast it to TeleiphoneMobileActivity; the controller must be
	 * created with that activity as its context, or those casts throw ClassCastException.
	 */
	private Context mContext;


	public SettingsController(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.setupView();
	}

	public SettingsController(Context context) {
		super(context);
		mContext = context;
		this.setupView();
	}

	public void setupView() {
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.preferences, this, true);

		mPercentage = (TextView)findViewById(R.id.Percentage);
		mUsername =  (TextView)findViewById(R.id.UserAccount);
		mLogoutButton = (Button)findViewById(R.id.mLogOutButton);
		mRememberMeCheckBox = (CheckBox)findViewById(R.id.RememberMeCheckBox);
		mDataConnectionWith3GSwitch = (CheckBox)findViewById(R.id.m3gSwitchCheckBox);
		mSetSpeedButton = (Button)findViewById(R.id.BitSpeedButton);
		mSetCompressRateButton = (Button)findViewById(R.id.CompressRateButton);
		mSetCacheSizeButton = (Button)findViewById(R.id.CacheSizeButton);
		mCacheSizeLabel = (TextView)findViewById(R.id.settingsCacheLabel);
		mVersionLabel = (TextView)findViewById(R.id.versionTextView);

		// Placeholder that stays when Preferences reports a total space of zero;
		// calculatePercentage overwrites it otherwise, and again when the server reply arrives.
		mPercentage.setText("? of ?");
		this.updateSettingsView();

		// The 3G checkbox listener is not attached yet, so the speed button's enabled state is set
		// by hand here to match the value just loaded.
		if(! mDataConnectionWith3GSwitch.isChecked())
			mSetSpeedButton.setEnabled(false);
		else
			mSetSpeedButton.setEnabled(true);

		mLogoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("SETTINGS", "LogoutButton Pressed");
				// "LogOut" observers are notified first, and the activity's logOut is queued after
				// them.
				NotificationCenter.postNotification("LogOut", null);
				// Queue the logout on the button's message queue so the click event can finish first.
				mLogoutButton.post(new Thread() {
					public void run() {
						((TeleiphoneMobileActivity)mContext).logOut();
					}
				});
			}
		});
		mRememberMeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Preferences.defaultPreferences().setShouldRememberMe(isChecked);
			}
		});
		mDataConnectionWith3GSwitch.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSetSpeedButton.setEnabled(isChecked);
				Preferences.defaultPreferences().setShouldSyncWith3G(isChecked);
			}
		});

		mSetSpeedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each of the three page buttons switches pages 100 ms later on the UI thread
				// rather than inside the click callback.
				v.postDelayed(new Runnable() {
					public void run() {
						setSpeedButtonPressed();
					}
				}, 100);
			}
		});
		mSetCompressRateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					public void run() {
						setCompressRateButtonPressed();
					}
				}, 100);
			}
		});
		mSetCacheSizeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					public void run() {
						setCacheSizeButtonPressed();
					}
				}, 100);
			}
		});

		// Registration lasts until removeSelf, which is the matching unregister call.
		NotificationCenter.addObserver(this, "CIUpdateSettingsView");
		
		/** Application Skin Name **/
	
		TextView version = (TextView) findViewById(R.id.versionTextView);
		// updateSettingsView has already set this label to the app name plus the plist version, so
		// the check below tests that combined text.
		String skinName = version.getText().toString();
		
		Log.i("SKIN NAME", skinName);
		
		/** 
		 *  If the skin is of Cox,
		 *  then the terms and privacy policy links should appear.
		 */
		if (skinName.contains("Cox")) 
		{
			 // When the label text contains the tested substring, the terms/privacy row is made
			 // visible and each link gets a listener built with the controller's context;
			 // otherwise the row keeps its layout visibility.
			 RelativeLayout termsLayout = (RelativeLayout) findViewById(R.id.termsLayout);
			 termsLayout.setVisibility(LinearLayout.VISIBLE);
			 
			 TextView terms =  (TextView) findViewById(R.id.TextViewTerms);
			 TextView privacy = (TextView) findViewById(R.id.TextViewPrivacyPolicy);
			
			 /** Listener for privacy policy link(href)  **/
			 privacy.setOnClickListener(new OnPrivacyPolicyClickListener(mContext));
			
			 /** Listener for terms and service link (href) **/
			 terms.setOnClickListener(new OnTermsOfServiceClickListener(mContext));
		}
	}

	/**
	 * Copies the username, the remember-me and 3G flags, the cache size, usage and version from
	 * Preferences and the bundled info.plist into the widgets. It is called once from setupView,
	 * before any listener exists.
	 */
	private void updateSettingsView() {
		mUsername.setText(Preferences.defaultPreferences().username());
		mRememberMeCheckBox.setChecked(Preferences.defaultPreferences().shouldRememberMe());
		mDataConnectionWith3GSwitch.setChecked(Preferences.defaultPreferences().shouldSyncWith3G());

		long cacheSize = Preferences.defaultPreferences().totalCacheSize();
		String floatSize = Utils.convertUnsignedLongLongBytesToString(cacheSize); // get the string value of size

		// The converter's string is read as a number followed by a two-letter unit. For "23,45MB"
		// the index is 5, "23,45" becomes 23.45 after the decimal comma is swapped, the unit is
		// "MB", and the label reads "23 MB". A zero value always shows the unit MB.
		int index = floatSize.length() -2;
		float printableUse = Float.valueOf(floatSize.substring(0, index).replace(",", "."));
		String magnitude = floatSize.substring(index, floatSize.length()); // get the letters "MB" or "KB" or "GB"
		if(printableUse == 0)
			magnitude = "MB";
		mCacheSizeLabel.setText(String.format("%.0f %s",printableUse, magnitude)); // format eg: "23 MB" without decimals
		
		calculatePercentage();
		
		// Let's get version info
		Map<String, Object> info = null;
		InputStream is = null;
		String Version = "";
		try {
			is = TeleiphoneMobileActivity.getPrivateFileInputStream("info.plist");
			Object root = Plist.load(is);
			// Only a root whose class is exactly HashMap is used. Any other type, or an
			// IOException, leaves info null and the version empty, so the label is the app name
			// plus a trailing space.
			if( root.getClass().equals(HashMap.class))
			{
				info = (Map<String, Object>)root;
			}
		} catch (IOException ioe) {			
			Log.d(TAG, "Can not load info.plist with exception ", ioe);
		}
		finally {
			Utils.silentClose(is);
		}
		
		if( info != null && info instanceof Map)
         {
			 Version = (String) info.get("InfoVer");
         }

		Resources res = getResources();
		String textVersion = res.getString(R.string.AppName) + " " + Version;
		mVersionLabel.setText(textVersion);		
	}
	/**
	 * Same cache-label formatting as updateSettingsView, without touching the other widgets; the
	 * notification callback runs this.
	 */
	public void updateDisplayCache() {
		long cacheSize = Preferences.defaultPreferences().totalCacheSize();
		String floatSize = Utils.convertUnsignedLongLongBytesToString(cacheSize);
		int index = floatSize.length() -2;

		float printableUse = Float.valueOf(floatSize.substring(0, index).replace(",", "."));

		String magnitude = floatSize.substring(index, floatSize.length());

		if(printableUse == 0)
			magnitude = "MB";
		mCacheSizeLabel.setText(String.format("%.0f %s",printableUse, magnitude)); // format eg: "23 MB" without decimals
	}

	/**
	 * Stores the current username as the previous one; nothing else is changed here.
	 */
	void logoutButtonPressed() {
		Preferences.defaultPreferences().setPrevUsername(Preferences.defaultPreferences().username());
	}

	/**
	 * Assumes the parent is a ViewFlipper and the context is the main activity; SETTING_SPEED is
	 * the child index to show. The two methods below do the same for the compression and cache
	 * pages.
	 */
	void setSpeedButtonPressed() {
		// (ViewFlipper)(find parent)
		((ViewFlipper)this.getParent()).setDisplayedChild(((TeleiphoneMobileActivity)mContext).SETTING_SPEED);
	}

	void setCompressRateButtonPressed() {
		// (ViewFlipper)(find parent)
		((ViewFlipper)this.getParent()).setDisplayedChild(((TeleiphoneMobileActivity)mContext).SETTING_COMPRESS);
	}

	void setCacheSizeButtonPressed() {
		// (ViewFlipper)(find parent)
		((ViewFlipper)this.getParent()).setDisplayedChild(((TeleiphoneMobileActivity)mContext).SETTING_CACHE);
	}

	void rememberMeSwitchChanged() {
		// DO NOTHING
	}

	void dataSyncWith3GSwitchChanged() {
		// DO NOTHING
	}

	/**
	 * Shows usage in two passes: immediately from the cached totals in Preferences, then from a
	 * server query on a new thread. For used 250 and total 1000 the fraction is 0.25, shown as
	 * "25% <usage text> <total>". The int cast truncates, so 0.999 shows 99%.
	 */
	private void calculatePercentage() {
		/* set the percentage now */
		long total = Preferences.defaultPreferences().totalSpace();
		long used = Preferences.defaultPreferences().usedSpace();

		Log.e("SettingsController", "total:"+total+" used:"+used);
		// A zero total skips the first pass, so the label keeps its previous text instead of
		// dividing by zero.
		if(total != 0 ) {
			float percent = 0;
			if(used != 0)
				percent =(float)used / (float)total;
			int intPercent = (int)(percent * 100);

			String printableTotal = Utils.convertUnsignedLongLongBytesToString(total);
			final String spaceText = String.format("%d%% "+mContext.getString(R.string.settingsUsageString)+" %s", intPercent, printableTotal);
			mPercentage.setText(spaceText);
		}

		// Fetch the current space info from the server in the background
		new Thread() {
			public void run() {
				// Each query sends the username and password stored in Preferences; a null reply
				// leaves the label untouched.
				HashMap<String, Object> serverDictionary = new HashMap<String, Object>();
				serverDictionary.put("username", Preferences.defaultPreferences().username());
				serverDictionary.put("password", Preferences.defaultPreferences().password());
				
				DigiAccess digiAccess = new DigiAccess(serverDictionary);
				HashMap<String, Object> spaceinfo = (HashMap<String, Object>)digiAccess.spaceInformation();
				if(spaceinfo != null)
				{
					String totalStr = (String)spaceinfo.get("Total");
					String inUseStr = (String)spaceinfo.get("InUse");

					long longLongTotal = 0;
					long longLongInUse = 0;
					// If either field is missing, both stay 0 and the label then shows 0% of a
					// zero total.
					if(totalStr == null || inUseStr == null)
					{
					}
					else
					{
						longLongTotal = Long.valueOf(totalStr).longValue();
						longLongInUse = Long.valueOf(inUseStr).longValue();
					}

					float percent = 0;
					if(longLongTotal == 0)
						percent = 0;
					else
						percent =(float)longLongInUse / (float)longLongTotal;

					int intPercent = (int)(percent * 100);

					String printableTotal = Utils.convertUnsignedLongLongBytesToString(longLongTotal);
					final String spaceText = String.format("%d%% "+mContext.getString(R.string.settingsUsageString)+" %s", intPercent, printableTotal);
					// The worker thread cannot touch views, so the text is posted to the label's
					// UI-thread queue.
					mPercentage.post(new Runnable(){ //add a Runnable to mPercentage , this update the UI
						public void run() {
							mPercentage.setText(spaceText);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Observer callback for the "CIUpdateSettingsView" notification; it refreshes only the cache
	 * label.
	 */
	public void update(Observable observable, Object data) {
		updateDisplayCache();
	}

	public void removeSelf() {
		Log.d(TAG, "removeSelf");
		NotificationCenter.removeObserver(this, "CIUpdateSettingsView");
	}
}
