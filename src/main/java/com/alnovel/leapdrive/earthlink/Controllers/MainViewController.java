/*
 * Inflates the main layout into itself once, when it is constructed. It holds no state or
 * behaviour beyond the views that layout contains.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.alnovel.leapdrive.earthlink.R;

public class MainViewController extends LinearLayout {
	public static final String TAG = "MainViewController";

	public MainViewController(Context context) {
		super(context);

		setupView();
	}

	public  void setupView() {

		LayoutInflater mLayoutInflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mLayoutInflater.inflate(R.layout.main, this, true);

	}
}
