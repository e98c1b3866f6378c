/*
 * Inflates the welcome layout and labels it with the app name, a space and the "InfoVer" value
 * loaded from the private info.plist. A tap on OK asks the host activity, 100 ms later, to show
 * the navigation screen.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.Common.Plist;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class WelcomeController extends LinearLayout {

	public static final String TAG = "WelcomeController";

	private TextView mVersionLabel;
	private Button mOkButton;
	/**
	 * Must be a TeleiphoneMobileActivity, because setNextScreen casts it to one.
	 */
	private Context mContext;
	
	public WelcomeController (Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		setupView ( );
	}
	
	public WelcomeController (Context context) {
		super(context);
		mContext = context;
		
		setupView ( );
	}
	
	
	
	public void setupView ( ) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext ( ).getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
		layoutInflater.inflate( R.layout.welcome, this, true);
		
		mOkButton = (Button) findViewById(R.id.OkButton);
		
		mOkButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(final View v)
			{
				Log.d(TAG,"mOkButton clicked");
				
				// The screen switch runs 100 ms later, posted on the clicked view.
				v.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						setNextScreen();
					}
				}, 100);
				
			}
		});
		mVersionLabel = (TextView)findViewById(R.id.welcomVersionTextView);

		Map<String, Object> plistContainer = null;
        InputStream infoPlistInputStream = null;
        // If loading fails, Version stays empty, so the label shows the app name followed by a
        // trailing space.
        String Version = "";
        try { 
            infoPlistInputStream = TeleiphoneMobileActivity.getPrivateFileInputStream ( "info.plist" );
         	plistContainer = (Map<String, Object>) Plist.load( infoPlistInputStream );
         } catch ( IOException ioe ) {
             Log.d ( TAG, "Can not load info.plist with exception ", ioe );
        }finally{
            // Closed in finally, so it runs whether or not the plist loaded.
            Utils.silentClose ( infoPlistInputStream );
        }
		if ( plistContainer  != null  && plistContainer  instanceof Map<?, ?> )
		{
			// A missing key leaves Version null, which Java string concatenation then appends as
			// the text null.
			Version = (String) plistContainer.get("InfoVer");
		}
		
		Resources res = getResources();
		String textVersion = res.getString(R.string.AppName);
		textVersion += " " ;
		textVersion += Version;
		
		mVersionLabel.setText(textVersion);
		
	}

	protected void setNextScreen()
	{
		((TeleiphoneMobileActivity)mContext).setNavigationScreen(true);
	}
		
}
