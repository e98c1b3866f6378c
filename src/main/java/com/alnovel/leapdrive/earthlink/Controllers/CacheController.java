/*
 * A settings panel of radio buttons for total cache size (none, 100 MB, 200 MB, 500 MB or 1 GB),
 * stored in Preferences. During setup, setCacheSize disables each size larger than the free space
 * from Utils.getFreeMemorySize and greys its label. It then checks the stored size, or the next
 * smaller enabled one, and writes that choice back. After that it asks a SettingsController parent
 * to refresh and posts "CIUpdateSettingsView". Once setup is done, the checked-change listener
 * turns each button id into a byte count, saves it and posts the same notification.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.utils.Utils;

public class CacheController extends LinearLayout {
	private RadioGroup mRadioButtons;
	@SuppressWarnings("unused")
    private Context mContext;
	private View mParent;
	
	/**
	 * Sizes are in bytes, in powers of 1024: 100 * 1024 * 1024 = 104857600. The 1 GB value,
	 * 1073741824, still fits in an int.
	 */
	public static final int CACHE_100MB = 104857600;
	public static final int CACHE_200MB = 209715200;
	public static final int CACHE_500MB = 524288000;
	public static final int CACHE_1GB = 1073741824;
	public static final int NO_CACHE = 0;
	private static final float MAIN_CACHE_PERCENTAGE = 0.8f;
	
	/**
	 * Used from XML. mParent stays null, so setCacheSize skips the parent refresh.
	 */
	public CacheController(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setupView();
	}
	
	/**
	 * parentView is refreshed only when its class is exactly SettingsController.
	 */
	public CacheController(Context context, View parentView) {
		super(context);
		mContext = context;
		mParent = parentView;
		setupView();
	}

	private void setupView() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cachesize_settings, this, true);

		mRadioButtons = (RadioGroup) findViewById(R.id.radioGroup1);
		// This runs before the listener is attached, so the initial setChecked does not reach the
		// listener. setCacheSize writes the preference itself.
		setCacheSize(Preferences.defaultPreferences().totalCacheSize());
		// button handler
		RadioGroup.OnCheckedChangeListener myOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Any id not listed, including -1 when the group has nothing checked, stores
				// NO_CACHE.
				switch(checkedId){
					case R.id.radio0MB:
							Log.i("TST", "0mb");
							Preferences.defaultPreferences().setTotalCacheSize(NO_CACHE);
							break;
					case R.id.radio100MB:
							Log.i("TST", "100");
							Preferences.defaultPreferences().setTotalCacheSize(CACHE_100MB);
							break;
					case R.id.radio200MB:
							Log.i("TST", "200");
							Preferences.defaultPreferences().setTotalCacheSize(CACHE_200MB);
							break;	
					case R.id.radio500MB:
							Log.i("TST", "500");
							Preferences.defaultPreferences().setTotalCacheSize(CACHE_500MB);
							break;
					case R.id.radio1GB:
							Log.i("TST", "1 G");
							Preferences.defaultPreferences().setTotalCacheSize(CACHE_1GB);
							
							break;
					default:
						Preferences.defaultPreferences().setTotalCacheSize(NO_CACHE);
						break;
				}
				NotificationCenter.postNotification("CIUpdateSettingsView", null);
			}
		};
		mRadioButtons.setOnCheckedChangeListener(myOnCheckedChangeListener);
	}

	private void setCacheSize(int cacheSize) {
		// 1. check free space
		long availableMemory = Utils.getFreeMemorySize();
		// 2. disable unacceptable choices
		if (CACHE_1GB > availableMemory) {
			findViewById(R.id.radio1GB).setEnabled(false);
			TextView tv = (TextView) findViewById(R.id.text1gb);
			// ARGB black at alpha 0x66, so disabled labels show as translucent grey. The else
			// branch restores the normal style.
			tv.setTextColor(0x66000000);
			
		}else{
			findViewById(R.id.radio1GB).setEnabled(true);
			TextView tv = (TextView) findViewById(R.id.text1gb);
			tv.setTextAppearance(mContext, R.style.LeapDrive_PreferencesMainText);
		}
		if (CACHE_500MB > availableMemory) {
			findViewById(R.id.radio500MB).setEnabled(false);
			TextView tv = (TextView) findViewById(R.id.text500mb);
			tv.setTextColor(0x66000000);
		}else{
			findViewById(R.id.radio500MB).setEnabled(true);
			TextView tv = (TextView) findViewById(R.id.text500mb);
			tv.setTextAppearance(mContext, R.style.LeapDrive_PreferencesMainText);
		}
		if (CACHE_200MB > availableMemory) {
			findViewById(R.id.radio200MB).setEnabled(false);
			TextView tv = (TextView) findViewById(R.id.text200mb);
			tv.setTextColor(0x66000000);
		}else{
			findViewById(R.id.radio200MB).setEnabled(true);
			TextView tv = (TextView) findViewById(R.id.text200mb);
			tv.setTextAppearance(mContext,  R.style.LeapDrive_PreferencesMainText);
		}
		if (CACHE_100MB > availableMemory) {
			findViewById(R.id.radio100MB).setEnabled(false);
			TextView tv = (TextView) findViewById(R.id.text100mb);
			tv.setTextColor(0x66000000);
		}else{
			findViewById(R.id.radio100MB).setEnabled(true);
			TextView tv = (TextView) findViewById(R.id.text100mb);
			tv.setTextAppearance(mContext, R.style.LeapDrive_PreferencesMainText);
		}
		
		// 3. set the selection; a disabled size falls through to the next smaller one
		switch (cacheSize) {
		// Cases without break fall through: a disabled size drops to the next smaller one. With 1
		// GB stored and 300 MB free, 1 GB and 500 MB are skipped, so 200 MB is saved and checked.
		// A stored value that matches no case goes straight to default.
		case CACHE_1GB:
			RadioButton rad = (RadioButton) findViewById(R.id.radio1GB);
			if (rad.isEnabled()) {
				Preferences.defaultPreferences().setTotalCacheSize(CACHE_1GB);
				rad.setChecked(true);
				break;
			}	
		case CACHE_500MB:
			rad = (RadioButton) findViewById(R.id.radio500MB);
			if (rad.isEnabled()) {
				Preferences.defaultPreferences().setTotalCacheSize(CACHE_500MB);
				rad.setChecked(true);
				break;
			}	
		case CACHE_200MB:
			rad = (RadioButton) findViewById(R.id.radio200MB);
			if (rad.isEnabled()) {
				Preferences.defaultPreferences().setTotalCacheSize(CACHE_200MB);
				rad.setChecked(true);
				break;
			}	
		case CACHE_100MB:
			rad = (RadioButton) findViewById(R.id.radio100MB);
			if (rad.isEnabled()) {
				Preferences.defaultPreferences().setTotalCacheSize(CACHE_100MB);
				rad.setChecked(true);
				break;
			}
		default:
			// The 0 MB button is never disabled, so it is the final fallback. NO_CACHE is written
			// even if it was already stored.
			rad = (RadioButton) findViewById(R.id.radio0MB);
			Preferences.defaultPreferences().setTotalCacheSize(NO_CACHE);
			rad.setChecked(true);
			break;
		}
		if(mParent != null && mParent.getClass() == SettingsController.class){
			Log.d("Cache controller", "change parent view cache");
			((SettingsController)mParent).updateDisplayCache();
		}
		NotificationCenter.postNotification("CIUpdateSettingsView", null);
	}
	
	
}
