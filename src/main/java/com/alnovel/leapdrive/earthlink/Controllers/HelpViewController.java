/*
 * A LinearLayout that fills itself with the help_view_controller layout during construction, after
 * storing the given jump target in mJumpTo.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.alnovel.leapdrive.earthlink.R;

public class HelpViewController extends LinearLayout {

	public static final String TAG = "HelpViewController";	
	int mTotalSearchCount;
	int mCurrentSearchPosition;
	String mJumpTo;
	
	public HelpViewController(Context context,String jumpTo) {
		super(context);
		
		mJumpTo = jumpTo;	
		
		setupView();
	}
	
	public void setupView()
	{
		LayoutInflater layoutInflater;		
		layoutInflater =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the inflated views are added as children of this layout rather
		// than returned as a detached tree.
		layoutInflater.inflate(R.layout.help_view_controller, this, true);
		
	}	
}
