/*
 * Covers the welcome, settings and help screens and the preferences behind them, against a server
 * account whose quota is nearly full. The tests check that the switches and sliders are stored,
 * and that the stored quality and speed are applied to a camera photo and to upload chunk sizes.
 * They also check that the 3G switch gates the upload menu, that help search talks to its web page
 * through a JavaScript bridge, and that the activity's timer posts connection and space notices.
 * Helpers open screens after their switch delay, tap slider ends with touch events, build the
 * options menu, fake the Wi-Fi state and poll without drawing.
 */
package com.alnovel.leapdrive.earthlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Controllers.CacheController;
import com.alnovel.leapdrive.earthlink.Controllers.CompressRateController;
import com.alnovel.leapdrive.earthlink.Controllers.FilesViewController;
import com.alnovel.leapdrive.earthlink.Controllers.ImagePickerViewController;
import com.alnovel.leapdrive.earthlink.Controllers.MainHelpController;
import com.alnovel.leapdrive.earthlink.Controllers.NavigationViewController;
import com.alnovel.leapdrive.earthlink.Controllers.SettingsController;
import com.alnovel.leapdrive.earthlink.Controllers.SpeedController;
import com.alnovel.leapdrive.earthlink.Controllers.WelcomeController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StorageServer;

public class SettingsJobsTest extends AppTestBase {

	/** A 1 MiB account that a 1,000,000-byte file fills to 95 % before the server starts. */
	@Override
	protected File usersFile() throws IOException {
		// The 1,000,000-byte file is placed in the account folder before the server starts, so it
		// counts as used space: 1,000,000 / 1,048,576 is about 95.4 %.
		File home = new File(serverData, "data/" + USER);
		home.mkdirs();
		Files.write(new File(home, "full.bin").toPath(), new byte[1000000]);
		File users = new File(serverData, "users.properties");
		// Each line is a properties entry: the user mapped to the password, and the user's quota
		// in bytes.
		Files.writeString(users.toPath(), USER + "=" + PASSWORD + "\n" + USER + ".quota=1048576\n");
		return users;
	}

	@Test
	public void welcomeAfterTheFirstLoginOkLeadsToNavigation() {
		startApp();
		typeLogin(USER, PASSWORD);
		WelcomeController welcome = screen(WelcomeController.class);
		assertEquals("LeapDrive 1.0", text(welcome, R.id.welcomVersionTextView));
		welcome.findViewById(R.id.OkButton).performClick();
		later(100);
		screen(NavigationViewController.class);
		// After OK the welcome screen is removed from the flipper, not just hidden.
		assertEquals(-1, flipper().indexOfChild(welcome));
	}

	@Test
	public void settingsShowSpaceAndVersionKeepTheSwitchesAndThe3gSwitchGatesTransfers() {
		toNavigation();
		SettingsController settings = open(R.id.main_menu_settings_button, SettingsController.class);
		// Waits because the space text appears only after the server replies. 95.4 % is shown as
		// "95% used of 1…".
		waitUntil("space", () -> text(settings, R.id.Percentage).startsWith("95% used of 1"));
		assertEquals("LeapDrive 1.0", text(settings, R.id.versionTextView));
		// Remember Me starts unchecked and the 3G switch starts checked. The clicks flip both, and
		// reopening settings shows the stored values.
		assertFalse(((CheckBox) settings.findViewById(R.id.RememberMeCheckBox)).isChecked());
		settings.findViewById(R.id.RememberMeCheckBox).performClick();
		settings.findViewById(R.id.m3gSwitchCheckBox).performClick();
		activity.onBackPressed();

		SettingsController again = open(R.id.main_menu_settings_button, SettingsController.class);
		assertTrue(((CheckBox) again.findViewById(R.id.RememberMeCheckBox)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.m3gSwitchCheckBox)).isChecked());
		// With 3G sync off, the speed button is disabled.
		assertFalse(again.findViewById(R.id.BitSpeedButton).isEnabled());
		activity.onBackPressed();

		open(R.id.main_menu_files_button, FilesViewController.class);
		// With both Wi-Fi and 3G sync off, the upload submenu is left empty and an alert explains
		// why. Turning Wi-Fi back on fills the submenu without showing a dialog.
		wifi(false);
		MenuItem upload = menuItem(R.id.mFileOptionsMenuUPLOAD);
		activity.onOptionsItemSelected(upload);
		assertEquals(0, upload.getSubMenu().size());
		assertEquals(activity.getString(R.string.SynchronizationVia3GIsOffNotificationText),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ShadowDialog.getLatestDialog().dismiss();
		wifi(true);
		upload = menuItem(R.id.mFileOptionsMenuUPLOAD);
		activity.onOptionsItemSelected(upload);
		assertTrue(upload.getSubMenu().size() > 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void qualityCacheAndSpeedAreStoredAndUsed() throws Exception {
		toNavigation();
		open(R.id.main_menu_settings_button, SettingsController.class);
		CompressRateController quality = open(R.id.CompressRateButton, CompressRateController.class);
		// Auto adjust is switched off first, so the bars can be set by hand.
		quality.findViewById(R.id.mQualityAutoAdjust).performClick();
		// The right end of the bar stores the whole rate, 1.0.
		tap(quality.findViewById(R.id.mImageQualityBar), true);
		assertEquals(1.0f, Preferences.defaultPreferences().imageCompressRate(), 0f);
		activity.onBackPressed();
		CacheController cache = open(R.id.CacheSizeButton, CacheController.class);
		cache.findViewById(R.id.radio100MB).performClick();
		assertEquals(CacheController.CACHE_100MB, Preferences.defaultPreferences().totalCacheSize());
		activity.onBackPressed();
		assertEquals("100 MB", text(screen(SettingsController.class), R.id.settingsCacheLabel));
		SpeedController speed = open(R.id.BitSpeedButton, SpeedController.class);
		speed.findViewById(R.id.mSpeedAutoAdjust).performClick();
		// The left end of the bar stores the lowest rate, 0.01, not zero.
		tap(speed.findViewById(R.id.mSpeedUploadBar), false);
		assertEquals(0.01f, Preferences.defaultPreferences().uploadingSpeed(), 0f);
		activity.onBackPressed();
		activity.onBackPressed();

		// A camera photo is taken at the stored JPEG quality (the host creates the camera surface).
		open(R.id.main_menu_files_button, FilesViewController.class);
		activity.onOptionsItemSelected(menuItem(R.id.menuNewImage));
		ImagePickerViewController camera = screen(ImagePickerViewController.class);
		SurfaceView surface = camera.findViewById(R.id.image_picker_view_surface_view);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			// The callbacks are run by hand so the controller opens its camera.
			callback.surfaceCreated(surface.getHolder());
		}
		later(1000);
		// The stored image rate of 1.0 becomes a JPEG quality of 100.
		assertEquals(100, camera.mCamera.getParameters().getInt("jpeg-quality"));
		activity.onBackPressed();

		// An upload goes in chunks of the stored speed: 1 % of 100000 bytes.
		screen(FilesViewController.class);
		List<Object> uploaded = Collections.synchronizedList(new ArrayList<>());
		NotificationCenter.addObserver((o, data) -> uploaded.add(((Map<?, ?>) data).get("CIUploadedSize")),
				"CIBytesUploadedNotification");
		// The new text file's editor is answered with an OK result after 2500 zero bytes are
		// written to the file it points at. The positive button then confirms the upload.
		activity.onOptionsItemSelected(menuItem(R.id.menuNewText));
		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		Files.write(new File(edit.getData().getPath()).toPath(), new byte[2500]);
		shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(edit.getData()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File onServer = new File(serverData, "data/" + USER + "/LeapDrive_text_file.txt");
		// Uses the non-drawing wait, since a drawn Files screen during an upload can deadlock.
		await("upload", () -> onServer.length() == 2500 && uploaded.contains("2500"));
		// Chunks of 1000 bytes give 1000 and 2000. The list must match exactly, including its last
		// two reports of 2499 and 2500.
		assertEquals(List.of("1000", "2000", "2499", "2500"), uploaded);
	}

	@Test
	public void helpTopicsOpenTheirPartAndFindStepsThroughTheMatches() throws Exception {
		toNavigation();
		MainHelpController help = open(R.id.main_menu_help_button, MainHelpController.class);
		try (InputStream page = activity.getAssets().open("faq.html")) {
			String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
			// The asset must have the Archivos anchor that the folders topic jumps to, and the
			// script function that the next button calls.
			assertTrue(html.contains("id=\"Archivos\"") && html.contains("function highlightNextElement"));
		}
		WebView web = help.findViewById(R.id.helpWebView);
		help.findViewById(R.id.helpFoldersButton).performClick();
		assertEquals("file:///android_asset/faq.html#Archivos", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, help.findViewById(R.id.webViewLayout).getVisibility());

		activity.onSearchRequested();
		((EditText) help.findViewById(R.id.searchBarEditText)).setText("album");
		help.findViewById(R.id.searchBarStartButton).performClick();
		assertEquals("javascript:uiWebview_HighlightAllOccurencesOfString('album')", shadowOf(web).getLastLoadedUrl());
		// Calls the page's bridge object by reflection, as the page would, to report 3 matches.
		// The label then shows the first of them.
		Object bridge = shadowOf(web).getJavascriptInterface("custint");
		Method foundCount = bridge.getClass().getMethod("foundCount", int.class);
		foundCount.setAccessible(true);
		foundCount.invoke(bridge, 3);
		later(0);
		assertEquals("1 of 3", text(help, R.id.helpResultTextView));
		// Going back from match 1 wraps to 3 of 3, and going forward from 3 wraps to 1 of 3.
		help.findViewById(R.id.helpFindPreviousButton).performClick();
		later(10);
		assertEquals("3 of 3", text(help, R.id.helpResultTextView));
		assertEquals("javascript:highlightPreviousElement()", shadowOf(web).getLastLoadedUrl());
		help.findViewById(R.id.helpFindNextButton).performClick();
		later(10);
		assertEquals("1 of 3", text(help, R.id.helpResultTextView));
		assertEquals("javascript:highlightNextElement()", shadowOf(web).getLastLoadedUrl());

		// The first back returns from the page to the topic list. The second removes the help
		// screen from the flipper.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, help.findViewById(R.id.helpListLayout).getVisibility());
		activity.onBackPressed();
		assertEquals(-1, flipper().indexOfChild(help));
	}

	/** Waits for the activity's own timer (first check after 20 s, 20 s again after a change). */
	@Test
	public void timerNoticesTheLostConnectionAndTheNearlyFullAccount() throws Exception {
		toNavigation();
		server.stop();
		// Stopping the server makes the timer post the no-connection notice.
		awaitNotice(activity.getString(R.string.NOConnectionInfo));
		// The restarted server uses the same 95 %-full account, so the next check posts the space
		// notice.
		server = StorageServer.start(usersFile(), new File(serverData, "data"));
		awaitNotice(activity.getString(R.string.SpaceInfo));
	}

	@Test
	public void startKeepsTheStoredSwitchesAndResetsTheSpaceOfTheLastSession() {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// Stores two switches and a speed, together with space values from an earlier session.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SyncWith3G", false)
				.putBoolean("AutoAdjustSpeed", false).putFloat("UploadingSpeed", 0.3f)
				.putLong("AvailableSpace", 5000).putLong("TotalSpace", 9000).putLong("UsedSpace", 4000).commit();
		startApp();
		Preferences preferences = Preferences.defaultPreferences();
		assertFalse(preferences.shouldSyncWith3G());
		assertFalse(preferences.shouldAutoAdjustSpeed());
		assertEquals(0.3f, preferences.uploadingSpeed(), 0f);
		// Start keeps the stored switches and speed but resets all three space values to -1.
		assertEquals(-1, preferences.availableSpace());
		assertEquals(-1, preferences.totalSpace());
		assertEquals(-1, preferences.usedSpace());
	}

	@Test
	public void barsAtTheirEndsStayWithinTheWholeRateAndAutoRestoresTheDefaults() {
		toNavigation();
		open(R.id.main_menu_settings_button, SettingsController.class);
		Preferences preferences = Preferences.defaultPreferences();
		CompressRateController quality = open(R.id.CompressRateButton, CompressRateController.class);
		quality.findViewById(R.id.mQualityAutoAdjust).performClick();
		// The right end of the video bar gives 1.0, and the left end of the image bar gives 0.01.
		tap(quality.findViewById(R.id.mVideoQualityBar), true);
		tap(quality.findViewById(R.id.mImageQualityBar), false);
		assertEquals(1.0f, preferences.videoCompressRate(), 0f);
		assertEquals(0.01f, preferences.imageCompressRate(), 0f);
		// Turning auto adjust back on restores 0.5 for both quality rates.
		quality.findViewById(R.id.mQualityAutoAdjust).performClick();
		assertEquals(0.5f, preferences.imageCompressRate(), 0f);
		assertEquals(0.5f, preferences.videoCompressRate(), 0f);
		activity.onBackPressed();
		SpeedController speed = open(R.id.BitSpeedButton, SpeedController.class);
		speed.findViewById(R.id.mSpeedAutoAdjust).performClick();
		tap(speed.findViewById(R.id.mSpeedUploadBar), false);
		tap(speed.findViewById(R.id.mSpeedDownloadBar), true);
		assertEquals(0.01f, preferences.uploadingSpeed(), 0f);
		assertEquals(1.0f, preferences.downloadingSpeed(), 0f);
		// Turning speed auto adjust back on restores 1.0 for both speeds.
		speed.findViewById(R.id.mSpeedAutoAdjust).performClick();
		assertEquals(1.0f, preferences.uploadingSpeed(), 0f);
		assertEquals(1.0f, preferences.downloadingSpeed(), 0f);
	}

	/** Clicks a button of the current screen; the screens switch after a short delay. */
	private <T extends View> T open(int button, Class<T> type) {
		currentScreen().findViewById(button).performClick();
		// 100 ms of idle covers the delay before the screens switch.
		later(100);
		return screen(type);
	}

	private void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		draw();
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A finger taps the bar at its left or right end. */
	private void tap(View bar, boolean rightEnd) {
		later(100);
		// Touches at x = 0 or at the bar's full width, halfway down. Down and up share one
		// timestamp, so this acts as a tap and not a drag.
		float x = rightEnd ? bar.getWidth() : 0;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	private MenuItem menuItem(int id) {
		// A PopupMenu is used only as a source of a fresh Menu, which the activity's
		// onPrepareOptionsMenu fills the way it would fill the options menu.
		Menu menu = new PopupMenu(activity, currentScreen()).getMenu();
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	private void wifi(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) TeleiphoneMobileActivity.getgAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the shadowed Wi-Fi entry on the app context's connectivity service. The
		// connected flag sets both its state and its availability.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Waits up to 30 s for the connection timer's status-bar notice. */
	private void awaitNotice(String text) throws InterruptedException {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		await(text, () -> {
			// The timer's notice is looked up by the package-name tag and id 1122, and matched by
			// its ticker text.
			Notification notice = shadowOf(manager).getNotification("com.alnovel.leapdrive.earthlink", 1122);
			return notice != null && text.equals(String.valueOf(notice.tickerText));
		});
	}

	/**
	 * Waits up to 30 s without drawing: a drawn Files screen refreshes its listing, and a refresh
	 * during an upload's progress write can deadlock the app's database threads.
	 */
	private void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The 30 s limit is wall-clock time. Each pass runs the pending main-looper tasks and then
		// sleeps 100 ms so that the other threads can progress.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	@Test
	public void theLastActivityTimeIsZeroUntilOneIsStored() {
		startApp();
		// Until any activity time has been stored, the value reads as 0.
		assertEquals(0L, Preferences.defaultPreferences().lastActivityRequest());
	}
}
