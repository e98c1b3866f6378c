/*
 * Callbacks for the results of setup, launch, password, login and broadcast steps, passed as
 * name-to-object maps, plus a general finish and a screen refresh.
 */
package com.alnovel.leapdrive.earthlink;

import java.util.Map;

public interface ILoadingFinishedListener {
	public void finishSettingComputer(final Map<String, Object> results);
	public void finishLaunch(final Map<String, Object> results);
	public void finishSetPassword(final Map<String, Object> results);
	public void finishLogin(final Map<String, Object> results);
	public void finishChangeBroadcast(final Map<String, Object> results);
	public void loadingFinished(final Map<String, Object> results);
	public void refreshScreen();
}
