/*
 * Builds the main menu from a layout with five buttons, and each click calls the matching screen
 * method on the hosting TeleiphoneMobileActivity. Every button also has a touch listener that
 * calls navigationButtonOnTouch to show a pressed look on the button and its arrow image. The
 * Backups and Files clicks both call setFilesScreen, with true for Backups and false for Files.
 * They pass along whether the menu was opened from the welcome screen, and after the first such
 * click that flag is cleared.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

public class NavigationViewController extends LinearLayout {
	
	public static final String TAG = "MainViewController";

	private	Button	mBackupsButton;
	private	Button	mFilesButton;
	private	Button	mAlbumsButton;
	private	Button	mSettingsButton;
	private	Button	mHelpButton;	
	
	private	ImageView	mBackupsButtonArrow;
	private	ImageView	mFilesButtonArrow;
	private	ImageView	mAlbumsButtonArrow;
	private	ImageView	mSettingsButtonArrow;
	private	ImageView	mHelpButtonArrow;
	
	private	Context mContext;
	/**
	 * Passed to setFilesScreen only on the first Backups or Files click; after that it is false.
	 */
	private	boolean	mIsFromWelcome;
	
	
	public NavigationViewController(Context context, boolean isFromWelcome) {
		super(context);
		mContext = context;
		mIsFromWelcome = isFromWelcome;
		setupView();
	}
      
	public void setupView(){
		LayoutInflater inflater =(LayoutInflater)
		this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.main_menu, this, true);

		// Backups button.
		mBackupsButton = (Button) findViewById(R.id.main_menu_backups_button);	      
		mBackupsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TeleiphoneMobileActivity)mContext).setFilesScreen(true, mIsFromWelcome);
				// Cleared after use, so later clicks on Backups or Files pass false.
				mIsFromWelcome = false;
			}
		});		
		mBackupsButtonArrow = (ImageView) findViewById(R.id.main_menu_backups_arrowImage);
		mBackupsButton.setOnTouchListener(new	View.OnTouchListener() {
			public  boolean onTouch(View button, MotionEvent event) {
			  // Returning false leaves the touch unconsumed, so the button still gets its click
			  // and its click listener runs.
			  navigationButtonOnTouch(mBackupsButton, mBackupsButtonArrow, event);
			  return false;
			}
		});
		
		// Files button.
		mFilesButton = (Button) findViewById(R.id.main_menu_files_button);
		mFilesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TeleiphoneMobileActivity)mContext).setFilesScreen(false, mIsFromWelcome);
				mIsFromWelcome = false;
			}
		});		
		mFilesButtonArrow = (ImageView) findViewById(R.id.main_menu_files_arrowImage);
		mFilesButton.setOnTouchListener(new	View.OnTouchListener() {
			public  boolean onTouch(View button, MotionEvent event) {
			  navigationButtonOnTouch(mFilesButton, mFilesButtonArrow, event);
			  return false;
			}
		});
		
		// Albums button.
		mAlbumsButton = (Button) findViewById(R.id.main_menu_albums_button);
		mAlbumsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TeleiphoneMobileActivity)mContext).setAlbumsScreen();
			}
		});
		mAlbumsButtonArrow = (ImageView) findViewById(R.id.main_menu_albums_arrowImage);
		mAlbumsButton.setOnTouchListener(new	View.OnTouchListener() {
			public  boolean onTouch(View button, MotionEvent event) {
			  navigationButtonOnTouch(mAlbumsButton, mAlbumsButtonArrow, event);
			  return false;
			}
		});
		
		// Settings buttom.
		mSettingsButton = (Button) findViewById(R.id.main_menu_settings_button);
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TeleiphoneMobileActivity)mContext).setSettingsScreen();
			}
		});
		mSettingsButtonArrow = (ImageView) findViewById(R.id.main_menu_settings_arrowImage);
		mSettingsButton.setOnTouchListener(new	View.OnTouchListener() {
			public  boolean onTouch(View button, MotionEvent event) {
			  navigationButtonOnTouch(mSettingsButton, mSettingsButtonArrow, event);
			  return false;
			}
		});
		
		// Help button
		mHelpButton = (Button) findViewById(R.id.main_menu_help_button);
		mHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TeleiphoneMobileActivity)mContext).setHelpScreen();
			}
		});
		mHelpButtonArrow = (ImageView) findViewById(R.id.main_menu_help_arrowImage);
		mHelpButton.setOnTouchListener(new	View.OnTouchListener() {
			public  boolean onTouch(View button, MotionEvent event) {
			  navigationButtonOnTouch(mHelpButton, mHelpButtonArrow, event);
			  return false;
			}
		});
		
	}

	/**
	 * Holds no state of its own: the arrow's enabled flag stores whether the button is shown
	 * pressed, with disabled meaning pressed.
	 */
	public	static	void	navigationButtonOnTouch(Button button, ImageView arrow, MotionEvent event) {
		int	action = event.getAction();
		// Read before the action is handled, so a MOVE or UP only restores the look if an earlier
		// DOWN set it.
		boolean	buttonPressed = (arrow.isEnabled() ? false : true);
		
		if (action == MotionEvent.ACTION_DOWN) {
			arrow.setEnabled(false);
			arrow.setImageResource(R.drawable.arrow_white);
			button.setBackgroundResource(R.drawable.gray_shape);
		}

		else if (action == MotionEvent.ACTION_MOVE && buttonPressed) {
			int	x = (int)event.getX();
			int	y = (int)event.getY();
			Rect r = new Rect();
			button.getDrawingRect(r);
			if (!r.contains(x, y)) {
				arrow.setEnabled(true);
				arrow.setImageResource(R.drawable.arrow);
				button.setBackgroundResource(R.drawable.transparent_shape);
			}
		}

		else if (action == MotionEvent.ACTION_UP && buttonPressed) {
			arrow.setEnabled(true);
			arrow.setImageResource(R.drawable.arrow);
			button.setBackgroundResource(R.drawable.transparent_shape);
		}

	}
}
