/*
 * Application-wide login flag and list of session IDs.
 */
package com.alnovel.leapdrive.earthlink;

import android.app.Application;

import java.util.ArrayList;

public class Terabox extends Application {
	private boolean 				mIsLoggedIn 	= false;
	private ArrayList<String>    	mSessionIDs 	= new ArrayList<String>();

	/**
	 * Returns the most recently added distinct ID, or null when none has been set.
	 */
	public String getSessionID() {
		synchronized (this) {
			final int size = mSessionIDs.size();
			
			return (size > 0) ? mSessionIDs.get(size - 1) : null;
		}
	}
	
	/**
	 * An ID already in the list is ignored, so re-adding an older ID does not make it current.
	 */
	public void setSessionID(final String sessionID) {
		synchronized (this) {			
			if (!mSessionIDs.contains(sessionID)) {
				mSessionIDs.add(sessionID);
			}
		}
	}
	
	public boolean getIsLoggedIn() {
		return mIsLoggedIn;
	}
	
	public void setIsLoggedIn(final boolean isLoggedIn) {
		mIsLoggedIn = isLoggedIn;
	}
}
