/*
 * Shows and edits the upload and download speed limits stored in Preferences as fractions where
 * 1.0 means 100%. Each seek bar's progress is the fraction times 100 minus 1, and user moves are
 * saved as (progress+1)/100, so speed 0.5 maps to progress 49 and back. Stored values are loaded
 * before any listener is attached, so the initial setChecked and setProgress calls do not write to
 * Preferences.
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

// SpeedController is a UI container for showing "Setting->Speed" tab.
public class SpeedController extends LinearLayout {

	protected static final String TAG = "SpeedController";
	private CheckBox mAutoAdjustCheckBox;
	private SeekBar mUploadBar;
	private SeekBar mDownloadBar;
	
	public SpeedController(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setupView();
	}

	public SpeedController(Context context) {
		super(context);
		this.setupView();
	}

	public void setupView() {
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.speed_settings, this, true);

		mAutoAdjustCheckBox = (CheckBox)findViewById(R.id.mSpeedAutoAdjust);
		mUploadBar = (SeekBar)findViewById(R.id.mSpeedUploadBar);
		mDownloadBar = (SeekBar)findViewById(R.id.mSpeedDownloadBar);

		this.updateSpeedView();

		// Turning auto-adjust on forces both speeds to 100% and disables the bars. Turning it off
		// re-enables them and leaves the stored values unchanged. In both cases the bars are
		// redrawn from Preferences.
		mAutoAdjustCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Preferences.defaultPreferences().setShouldAutoAdjustSpeed(isChecked);
				mDownloadBar.setEnabled(! isChecked);
				mUploadBar.setEnabled(! isChecked);
				if( isChecked ) {
					Preferences.defaultPreferences().setDownloadingSpeed(1.0f); // set to 100%
					Preferences.defaultPreferences().setUploadingSpeed(1.0f); // set to 100%
				}
				// Update progress bar from preferences.
				mUploadBar.setProgress((int)(Preferences.defaultPreferences().uploadingSpeed()*100) - 1);
				mDownloadBar.setProgress((int)(Preferences.defaultPreferences().downloadingSpeed()*100) - 1);
			}
		});
		mUploadBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) { }
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are saved; progress set from code, as in the auto-adjust
				// listener, is ignored here. Progress 0 saves 0.01, so the saved speed is never 0.
				if(fromUser) {
					Preferences.defaultPreferences().setUploadingSpeed((float)(progress+1)/100);
				}
			}
		});
		mDownloadBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) { }
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					Preferences.defaultPreferences().setDownloadingSpeed((float)(progress+1)/100);
				}
			}
		});
	}
	
	/**
	 * The bars are enabled only while auto-adjust is off; setupView calls this before attaching
	 * listeners.
	 */
	private void updateSpeedView() {
		mAutoAdjustCheckBox.setChecked(Preferences.defaultPreferences().shouldAutoAdjustSpeed());
		mUploadBar.setProgress((int)(Preferences.defaultPreferences().uploadingSpeed()*100) - 1);
		mDownloadBar.setProgress((int)(Preferences.defaultPreferences().downloadingSpeed()*100) - 1);
		mUploadBar.setEnabled(! mAutoAdjustCheckBox.isChecked());
		mDownloadBar.setEnabled(! mAutoAdjustCheckBox.isChecked());
	}
}
