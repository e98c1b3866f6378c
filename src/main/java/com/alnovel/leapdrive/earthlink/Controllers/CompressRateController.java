/*
 * A settings panel that ties an auto-adjust checkbox and separate image and video seek bars to the
 * compression rates in Preferences. updateCompressRateView loads the stored state before any
 * listener is attached. Checking the box resets both rates to 0.5 and disables the bars, and
 * unchecking re-enables them. The image bar maps progress p to rate (p + 1) / 100, while the video
 * bar maps p to p / 100.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.R;

public class CompressRateController extends LinearLayout {
	
	private CheckBox mAutoAdjustCheckBox;
	private SeekBar mImageBar;
	private SeekBar mVideoBar;

	public CompressRateController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView();
	}
	
	public CompressRateController(Context context) {
		super(context);
		setupView();
	}

	private void setupView() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.quality_settings, this, true);
		
		mAutoAdjustCheckBox = (CheckBox) findViewById(R.id.mQualityAutoAdjust);
		mImageBar = (SeekBar) findViewById(R.id.mImageQualityBar);
		mVideoBar = (SeekBar) findViewById(R.id.mVideoQualityBar);
		
		// Runs before the listeners are attached, so loading the stored values does not write
		// anything back to Preferences.
		updateCompressRateView();
		mAutoAdjustCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Preferences.defaultPreferences().setShouldAutoAdjustCompressRate(isChecked);
				mImageBar.setEnabled(!isChecked);
				mVideoBar.setEnabled(!isChecked);
				if (isChecked) {
					// A rate of 0.5 puts the image bar at progress 49 and the video bar at 50,
					// through the lines below.
					Preferences.defaultPreferences().setImageCompressRate(0.5f);
					Preferences.defaultPreferences().setVideoCompressRate(0.5f);
				}
				// The minus one undoes the image listener's plus one: 0.5 gives (int)50 - 1 = 49,
				// and the listener maps 49 back to 0.5.
				mImageBar.setProgress((int) (Preferences.defaultPreferences().imageCompressRate()*100)-1);
				mVideoBar.setProgress((int) (Preferences.defaultPreferences().videoCompressRate()*100));
			}
		});
		
		mImageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The fromUser check keeps the setProgress calls from the checkbox listener and
				// updateCompressRateView from writing the rate back.
				if (fromUser) {
					// Progress 0 gives 0.01, so the image rate does not reach 0 through this bar.
					Preferences.defaultPreferences().setImageCompressRate((progress+1)/100.0f);
				}
			}
		});
		
		mVideoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// No offset here: progress 0 stores a video rate of 0.0.
					Preferences.defaultPreferences().setVideoCompressRate(progress/100.0f);
				}
			}
		});
	}
	
	/**
	 * Both bars are enabled only when auto-adjust is off.
	 */
	private void updateCompressRateView() {
		mAutoAdjustCheckBox.setChecked(Preferences.defaultPreferences().shouldAutoAdjustCompressRate());
		mImageBar.setProgress((int) (Preferences.defaultPreferences().imageCompressRate()*100)-1);
		mVideoBar.setProgress((int) (Preferences.defaultPreferences().videoCompressRate()*100));
		mImageBar.setEnabled(!mAutoAdjustCheckBox.isChecked());
		mVideoBar.setEnabled(!mAutoAdjustCheckBox.isChecked());
	}
	
	
}
