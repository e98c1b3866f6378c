/*
 * Wraps the app's default SharedPreferences in typed getters and setters. On first use,
 * defaultPreferences creates one shared instance and runs initWithPath on it. That call takes the
 * SharedPreferences from TeleiphoneMobileActivity's app context into a static field, writes
 * defaults for settings not yet stored and resets the three space counters to -1. The getters and
 * setters all go through that static field, so initWithPath must have run once before any of them.
 * Each setter commits its own edit at once; the password is stored encrypted through NSDataGzip,
 * and the last activity time as a GMT date string.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

import java.util.Date;
import java.util.concurrent.locks.LockSupport;

public class Preferences extends PreferenceActivity {

	private static final String TAG = "Preferences";
	/**
	 * Shared instance handed out by defaultPreferences; null until the first call.
	 */
	public static Preferences gDefaultPreferences = null;
	/**
	 * Static, so every instance shares it; initWithPath fetches it only while it is still null.
	 */
	private static SharedPreferences mPreference = null;
	private String mPreferencesPath;
	/**
	 * Key passed to the AESEncrypt and AESDecrypt calls for the stored password.
	 */
	public static final String AESKey = "REPLACE_WITH_KEY";

	LockSupport mPreferencesLock;

	public static String defaultPreferencesPath() {
		return "preferences";
	}

	public static Preferences defaultPreferences() {
		// Builds the instance lazily and runs initWithPath on it once; later calls return the same
		// object.
		if (gDefaultPreferences == null) {
			gDefaultPreferences = new Preferences();
			gDefaultPreferences.initWithPath(defaultPreferencesPath());
		}
		return gDefaultPreferences;
	}

	/**
	 * The path argument is only logged; the data always comes from the default SharedPreferences
	 * of the app context.
	 */
	public void initWithPath(String path) {
		Log.v(TAG, "begin initialisating !! " + path);
		if (mPreference == null) {
			Log.v(TAG, "mPreference = \"" + path + "\"");
			mPreference = PreferenceManager
					.getDefaultSharedPreferences(TeleiphoneMobileActivity
							.getgAppContext());

		}
		SharedPreferences.Editor mEditor;

		// Each default is written only when its key is missing, so values already stored survive a
		// restart. These defaults match the ones the getters fall back on.
		if (!mPreference.contains("AutoAdjustCompressRate")) {
			mEditor = mPreference.edit();
			mEditor.putBoolean("AutoAdjustCompressRate", true);
			mEditor.commit();
		}
		if (!mPreference.contains("ImageCompressRate")) {
			mEditor = mPreference.edit();
			mEditor.putFloat("ImageCompressRate", 0.5f);
			mEditor.commit();
		}

		if (!mPreference.contains("VideoCompressRate")) {
			mEditor = mPreference.edit();
			mEditor.putFloat("VideoCompressRate", 0.5f);
			mEditor.commit();
		}

		if (!mPreference.contains("AutoAdjustSpeed")) {
			mEditor = mPreference.edit();
			mEditor.putBoolean("AutoAdjustSpeed", true);
			mEditor.commit();
		}

		if (!mPreference.contains("DownloadingSpeed")) {
			mEditor = mPreference.edit();
			mEditor.putFloat("DownloadingSpeed", 1.0f);
			mEditor.commit();
		}

		if (!mPreference.contains("UploadingSpeed")) {
			mEditor = mPreference.edit();
			mEditor.putFloat("UploadingSpeed", 1.0f);
			mEditor.commit();
		}

		if (!mPreference.contains("SyncWith3G")) {
			mEditor = mPreference.edit();
			mEditor.putBoolean("SyncWith3G", true);
			mEditor.commit();
		}

		// On every init the space counters are reset to -1 if they hold anything else. Until
		// setAvailableSpace, setTotalSpace or setUsedSpace runs again, the getters return -1
		// rather than their fallback 0.
		if (mPreference.getLong("AvailableSpace", -1) != -1) {
			mEditor = mPreference.edit();
			mEditor.putLong("AvailableSpace", -1);
			mEditor.commit();
		}
		if (mPreference.getLong("TotalSpace", -1) != -1) {
			mEditor = mPreference.edit();
			mEditor.putLong("TotalSpace", -1);
			mEditor.commit();
		}
		if (mPreference.getLong("UsedSpace", -1) != -1) {
			mEditor = mPreference.edit();
			mEditor.putLong("UsedSpace", -1);
			mEditor.commit();
		}
	}

	public String path() {
		return mPreferencesPath;
	}

	public Object loadValueForKey(String key) {

		// Reads from a snapshot of all entries, so the result is whatever boxed type was stored,
		// or null for a missing key.
		return (mPreference.getAll()).get(key);
	}

	/**
	 * Stores only a Boolean, Float or Long; for any other type the commit carries no change.
	 * Returns the commit result and logs a failure using the key as the log tag.
	 */
	public Boolean saveValue(Object value, String key) {
		SharedPreferences.Editor mEditor = mPreference.edit();
		if (Boolean.class.isInstance(value)) {
			mEditor.putBoolean(key, (Boolean) value);
		} else if (Float.class.isInstance(value)) {
			mEditor.putFloat(key, (Float) value);
		} else if (Long.class.isInstance(value)) {
			mEditor.putLong(key, ((Long) value).longValue());
		}
		Boolean result = mEditor.commit();
		if (result == false) {
			Log.v(key, "ERROR: Unable to save value " + value.toString()
					+ " at key=" + key + " !");
		}
		return result;
	}

	public String username() {
		return mPreference.getString("Username", "");
	}

	public void setUsername(String username) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString("Username", username);
		editor.commit();
	}

	public String prevUsername() {
		return mPreference.getString("PrevUsername", "");
	}

	public void setPrevUsername(String username) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString("PrevUsername", username);
		editor.commit();
	}

	public String password() {
		// Decrypts the stored text with AESKey and removes every NUL character from the result.
		// Any exception is printed and null is returned.
		String cryptPassword = mPreference.getString("Password", "");
		String clean;
		try {
			clean = NSDataGzip.AESDecrypt(cryptPassword, AESKey).replace("\0",
					"");
		} catch (Exception ex) {
			ex.printStackTrace();
			clean = null;
		}
		return clean;
	}

	public void setPassword(String password) {
		SharedPreferences.Editor editor = mPreference.edit();
		try {
			// If encryption throws, the commit below still runs with no change, so the previously
			// stored password stays.
			editor.putString("Password", NSDataGzip.AESEncrypt(password, AESKey));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		editor.commit();
		Log.v(TAG, "Password Encripted() AES");
	}

	/**
	 * Parses the GMT string saved by setLastActivityRequest back into milliseconds since the epoch
	 * with Date.parse.
	 */
	public long lastActivityRequest() {
		// 0 until a time is stored, which marks the first request.
		return mPreference.contains("LastActivityRequest") ? Date.parse(mPreference.getString("LastActivityRequest", "")) : 0L;
	}

	public void setLastActivityRequest(Date lastRequestTime) {
		SharedPreferences.Editor editor = mPreference.edit();
		// Stored as toGMTString text rather than a number, so the stored time keeps whole seconds
		// only.
		editor.putString("LastActivityRequest", lastRequestTime.toGMTString());
		editor.commit();
	}

	public long lastAlbumsListUpdate() {
		return mPreference.getLong("LastAlbumsListUpdate", 0);
	}

	public void setLastAlbumsListUpdate(long lastAlbumsListUpdate) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putLong("LastAlbumsListUpdate", lastAlbumsListUpdate);
		editor.commit();
	}

	public int totalCacheSize() {
		// Falls back to 1073741824, that is 2^30, when nothing has been stored.
		return mPreference.getInt("TotalCacheSize", 1073741824);
	}

	public void setTotalCacheSize(int cacheTotalSize) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt("TotalCacheSize", cacheTotalSize);
		editor.commit();
	}

	public int mainCacheSize() {
		return mPreference.getInt("MainCacheSize", 0);
	}

	public void setMainCacheSize(int cacheMainSize) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt("MainCacheSize", cacheMainSize);
		editor.commit();
	}

	public boolean isNotFirstVisit() {
		return mPreference.getBoolean("IsNotFirstVisit", false);
	}

	public void setIsNotFirstVisit(Boolean isNotFirstVisit) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("IsNotFirstVisit", isNotFirstVisit);
		editor.commit();
	}

	public boolean isNotUploadFirstTime() {
		return mPreference.getBoolean("IsNotUploadFirstTime", false);
	}

	public void setIsNotUploadFirstTime(Boolean isNotUpFirstTime) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("IsNotUploadFirstTime", isNotUpFirstTime);
		editor.commit();
	}

	public boolean isLoggedIn() {
		return mPreference.getBoolean("IsLoggedIn", false);
	}

	public void setIsLoggedIn(boolean isLoggedIn) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("IsLoggedIn", isLoggedIn);
		editor.commit();
	}

	public boolean shouldRememberMe() {
		return mPreference.getBoolean("RememberMe", false);
	}

	public void setShouldRememberMe(Boolean RememberMe) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("RememberMe", RememberMe);
		editor.commit();
	}

	public boolean shouldSyncWith3G() {
		// The fallback true matches the default that initWithPath writes.
		return mPreference.getBoolean("SyncWith3G", true);
	}

	public void setShouldSyncWith3G(Boolean SyncWith3G) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("SyncWith3G", SyncWith3G);
		editor.commit();
	}

	public boolean shouldAutoAdjustCompressRate() {
		return mPreference.getBoolean("AutoAdjustCompressRate", true);
	}

	public void setShouldAutoAdjustCompressRate(Boolean AutoAdjustCompressRate) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("AutoAdjustCompressRate", AutoAdjustCompressRate);
		editor.commit();
	}

	public boolean shouldAutoAdjustSpeed() {
		return mPreference.getBoolean("AutoAdjustSpeed", true);
	}

	public void setShouldAutoAdjustSpeed(Boolean AutoAdjustSpeed) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("AutoAdjustSpeed", AutoAdjustSpeed);
		editor.commit();
	}

	public float imageCompressRate() {
		return mPreference.getFloat("ImageCompressRate", (float) 0.5);
	}

	public void setImageCompressRate(float imgCompressRate) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putFloat("ImageCompressRate", imgCompressRate);
		editor.commit();
	}

	public float videoCompressRate() {
		return mPreference.getFloat("VideoCompressRate", (float) 0.5);
	}

	public void setVideoCompressRate(float vCompressRate) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putFloat("VideoCompressRate", vCompressRate);
		editor.commit();
	}

	public float uploadingSpeed() {
		return mPreference.getFloat("UploadingSpeed", (float) 1.0);
	}

	public void setUploadingSpeed(float uplSpeed) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putFloat("UploadingSpeed", uplSpeed);
		editor.commit();
	}

	public float downloadingSpeed() {
		return mPreference.getFloat("DownloadingSpeed", (float) 1.0);
	}

	public void setDownloadingSpeed(float dwnSpeed) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putFloat("DownloadingSpeed", dwnSpeed);
		editor.commit();
	}

	public long availableSpace() {
		return mPreference.getLong("AvailableSpace", 0);
	}

	public void setAvailableSpace(long availableSpace) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putLong("AvailableSpace", availableSpace);
		editor.commit();
	}

	public long totalSpace() {
		return mPreference.getLong("TotalSpace", 0);
	}

	public void setTotalSpace(long totalSpace) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putLong("TotalSpace", totalSpace);
		editor.commit();
	}

	public long usedSpace() {
		return mPreference.getLong("UsedSpace", 0);
	}

	public void setUsedSpace(long usedSpace) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putLong("UsedSpace", usedSpace);
		editor.commit();
	}

	public String currentFolderPath() {
		// Falls back to the root path "/" when no folder has been stored.
		return mPreference.getString("CurrentFolderPath", "/");
	}

	public void setCurrentFolderPath(String path) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString("CurrentFolderPath", path);
		editor.commit();
	}

}
