/*
 * Runs the app's single activity, which keeps its screens as children of one ViewFlipper and
 * treats the child index as navigation state: index 0 is the loading view, index 1 the login view,
 * and later screens are appended and removed as the user moves forward and back. Login goes
 * through DigiAccess on a worker thread and, on success, adds a welcome or navigation screen;
 * logout pops the stack back down to the navigation screen. Menu items, picker results and camera
 * captures lead to an upload confirmation or preview, and confirmed uploads are handed on through
 * NotificationCenter. The activity also listens on NotificationCenter and turns server errors,
 * upload and download events into system notifications or pop-ups, while a self-lengthening Timer
 * polls connectivity and account space. The folder or album on screen is saved to Preferences in
 * onPause and rebuilt on the first onResume after creation.
 */
package com.alnovel.leapdrive.earthlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CIDownloadResultType;
import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CIFilesTypes;
import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CINotificationTypes;
import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CIServerErrorType;
import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CIUploadStateType;
import com.alnovel.leapdrive.earthlink.Common.DBManager;
import com.alnovel.leapdrive.earthlink.Common.DetailedController;
import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.IncomingCallReceiver;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Common.SingleMediaScanner;
import com.alnovel.leapdrive.earthlink.Controllers.AddEmailViewController;
import com.alnovel.leapdrive.earthlink.Controllers.AlbumDetailViewController;
import com.alnovel.leapdrive.earthlink.Controllers.AlbumsViewController;
import com.alnovel.leapdrive.earthlink.Controllers.CacheController;
import com.alnovel.leapdrive.earthlink.Controllers.CompressRateController;
import com.alnovel.leapdrive.earthlink.Controllers.CreateSMSViewController;
import com.alnovel.leapdrive.earthlink.Controllers.FilesViewController;
import com.alnovel.leapdrive.earthlink.Controllers.ImagePickerViewController;
import com.alnovel.leapdrive.earthlink.Controllers.LoginController;
import com.alnovel.leapdrive.earthlink.Controllers.MainHelpController;
import com.alnovel.leapdrive.earthlink.Controllers.MainViewController;
import com.alnovel.leapdrive.earthlink.Controllers.MoveFileController;
import com.alnovel.leapdrive.earthlink.Controllers.NavigationViewController;
import com.alnovel.leapdrive.earthlink.Controllers.PictureViewController;
import com.alnovel.leapdrive.earthlink.Controllers.PlayAudioController;
import com.alnovel.leapdrive.earthlink.Controllers.PlayVideoController;
import com.alnovel.leapdrive.earthlink.Controllers.PlayVideoControllerNew;
import com.alnovel.leapdrive.earthlink.Controllers.RecordAudioController;
import com.alnovel.leapdrive.earthlink.Controllers.SearchViewController;
import com.alnovel.leapdrive.earthlink.Controllers.SelectElementsController;
import com.alnovel.leapdrive.earthlink.Controllers.SettingsController;
import com.alnovel.leapdrive.earthlink.Controllers.SlideShowViewController;
import com.alnovel.leapdrive.earthlink.Controllers.SpeedController;
import com.alnovel.leapdrive.earthlink.Controllers.UploadPreviewController;
import com.alnovel.leapdrive.earthlink.Controllers.WelcomeController;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as a NotificationCenter observer through update and as an accelerometer listener through
 * onSensorChanged; each controller view it builds is given this activity in its constructor.
 */
public class TeleiphoneMobileActivity extends Activity implements Observer,
		SensorEventListener {

	private static final String TAG = "TeleiphoneMobileActivity";

	/**
	 * Name of the private file that setupConfigFiles fills from the bundled info resource on every
	 * create; deleteCache skips any cache file with this name.
	 */
	public static final String INFO_PLIST = "info.plist";

	// LOGIN CONSTANTS
	private static final int DIALOG_NO_INTERNET = 2;
	/**
	 * Dialog ids shown after a failed login; DIALOG_NO_INTERNET also covers a login call that
	 * returned no result at all.
	 */
	private static final int DIALOG_WRONG_CREDENTIALS = 1;

	// TIMER CONSTANTS
	private static final int CHECK_INET_INTERVAL_MIN = 20000;
	/**
	 * Polling bounds for checkConnectionAndSpace: a reset starts at the minimum and each tick adds
	 * CHECK_INET_INCR until the maximum is reached, so the gaps between checks run 20 s, 30 s, 40
	 * s, 50 s and then 60 s from then on.
	 */
	private static final int CHECK_INET_INTERVAL_MAX = 60000;
	private static final int CHECK_INET_INCR = 10000; // ms

	/**
	 * Compared with the integer part of used/total × 100 in checkConnectionAndSpace; reaching it
	 * raises one low-space notification until usage drops below it again.
	 */
	private static final int SPACE_LIMIT_FOR_WARNING = 95; // %

	// UPLOAD CONSTANTS
	public final static int SELECT_IMAGE = 1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; the retry picker in
	 * getPathForUri reuses the caller's code so its result returns to the same case.
	 */
	public final static int SELECT_VIDEO = 2;
	public final static int SELECT_AUDIO = 3;
	public final static int SELECT_FILE = 4;
	public final static int SELECT_TEXT = 5;
	/**
	 * A result with this code only makes an AddEmailViewController on top reload the phone address
	 * book.
	 */
	public final static int ADD_CONTACT = 6;

	// SCREEN INDEXES
	private int LOADING_SCREEN = 0;
	/**
	 * Child indexes into mViewFlipper. Loading and login are added in onCreate at 0 and 1 and
	 * never move; the others hold -1 while their screen is not in the flipper and take the child
	 * count at the moment the screen is appended. onBackPressed matches the displayed index
	 * against these, so each must go back to -1 whenever its view is removed.
	 */
	private int LOGIN_SCREEN = 1;
	private int WELCOME_SCREEN = -1;
	private int NAVIGATION_SCREEN = -1;
	public int SETTINGS_MAIN = -1;
	public int SETTING_COMPRESS = -1;
	public int SETTING_CACHE = -1;
	public int SETTING_SPEED = -1;
	public int FILES_SCREEN = -1;
	private int ALBUMS_SCREEN = -1;
	private int UPLOAD_PREVIEW = -1;
	private int IMAGE_PICKER_SCREEN = -1;
	/**
	 * Top child index just before the settings screens were pushed; back from the main settings
	 * screen shows this child again.
	 */
	public int LAST_VIEW_INDEX = 0;

	// ALERT CONSTANTS
	private static final int DIALOG_UPLOAD_FILE = 4;
	/**
	 * Ids for showDialog. onCreateDialog builds each dialog the first time its id is shown and the
	 * platform reuses that instance until removeDialog is called with the same id.
	 */
	public static final int RENAME_ELEMENT_DIALOG = 7;
	public static final int RENAME_ERROR_DIALOG = 9;
	public static final int DIALOG_NEW_FOLDER = 3;
	public static final int NAME_ALREADY_EXIST_DIALOG = 10;
	public static final int INVALID_NAME_DIALOG = 8;
	public static final int CREATE_ELEMENT_FAILURE_DIALOG = 11;
	public static final int MOVE_ELEMENT_FAILURE_DIALOG = 12;
	public static final int MOVE_ELEMENT_FAILURE_EXIST_NAME_DIALOG = 13;
	public static final int AUDIO_FORMAT_NOT_SUPPORTED = 14;
	public static final int AUDIO_FILE_IS_EMPTY = 15;
	public static final int ALBUM_DELETE_FAILURE = 16;
	public static final int NO_SPACE_ALERT = 17;
	public static final int NO_PHONE_SPACE_ALERT = 20;
	public static final int DIRECTORY_IS_SHARED = 18;
	public static final int FILE_IS_SHARED = 5;
	public static final int FILE_REMOVE_FAILURE = 6;
	public static final int DIALOG_NO_WIFI_3G = 19;
	public static final int DIRECTORY_REMOVE_FAILURE = 21;
	public static final int DIRECTORY_MANAGE_FAILURE = 22;

	// NOTIFICATION CONSTANTS
	private static final String NOTIFICATION_TAG = "com.alnovel.leapdrive.earthlink";
	/**
	 * Tag and id pair that triggerNotification cancels and reposts, so each new notification
	 * replaces the last; onDestroy cancels the same pair.
	 */
	private static final int NOTIFICATION_ID = 1122;

	// TEXT TMP FILE PATH
	public static String TEMPORARY_DIR;
	public static final int MIME_TYPES_PROPERTIES_ID = 0;
	/**
	 * Name of the empty text file created for the new-text action; onActivityResult looks for the
	 * same name in the same directory when the editor comes back cancelled.
	 */
	public static final String TMP_TEXT_NAME = "LeapDrive_text_file.txt";

	// CONTROLLERS
	private MainViewController mLoadingController;
	private LoginController mLoginView;
	private WelcomeController mWelcomeView;
	private SettingsController mSettingsView;
	private CompressRateController mCompressRateView;
	private CacheController mCacheSizeView;
	private SpeedController mSpeedView;
	/**
	 * Folder that the files menus act on. onPrepareOptionsMenu refreshes it from the visible files
	 * view, onPause writes it to Preferences, and forOnResume reads a value starting with "//" as
	 * the albums section instead of a folder.
	 */
	public static String mCurrentFolderPath = "/";
	private AlbumsViewController mAlbumsView = null;
	/**
	 * Most recently added upload preview; onBackPressed reads its startActivityForResult flag
	 * whenever a preview is on top.
	 */
	private UploadPreviewController mUploadPreview = null;

	// UPLOAD VARIABLES
	private boolean resumeFromOnActivityResult = false;
	/**
	 * resumeFromOnActivityResult tells the first onResume after creation not to rebuild the saved
	 * folder stack, because a picker result or restored capture builds its own screen; justCreated
	 * marks that first onResume so the rebuild happens once per activity instance.
	 */
	private boolean justCreated = false;
	/**
	 * Last file or text Uri received from the archive or text pickers, or the temp text file on a
	 * cancelled edit.
	 */
	Uri outputFileUri;

	// INFO FLAGS/VALUES
	private ViewFlipper mViewFlipper;
	/**
	 * Follows the SetFilesGridView notification that this activity both posts and receives in
	 * update: false after setFilesScreen, true after setAlbumsScreen or an album path in
	 * forOnResume.
	 */
	private boolean mGridViewIsActive = false;// List is default
	/**
	 * Application context captured in onCreate; the static file and resource helpers below
	 * dereference it, so they cannot be used before the first onCreate has run.
	 */
	private static Context gAppContext = null;

	// DOCUMENT OPENING CANCEL FLAGS
	private Hashtable<String, String> exitFromDocumentsView = new Hashtable<String, String>();

	// SENSOR VARIABLES
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;

	// CHECK INTERNET VARIABLES
	private int mCheckTimerInterval;
	private Timer mCheckConnectionTimer;
	/**
	 * Edge flags for checkConnectionAndSpace: each notification fires once on a transition
	 * (connection lost, usage reaching the limit) and the flag is re-armed when the state flips
	 * back; onResume re-arms both.
	 */
	private boolean mShouldShowNoConnection;
	private boolean mShouldShowLowSpaceWarning;

	// MEDIA SCANNER
	private SingleMediaScanner mScanner;

	private Toast mExitToast;
	/**
	 * Time of the last back press that showed the exit toast; exitApp treats a second press within
	 * 2000 ms of it as confirmation.
	 */
	private long mLastAttemptToExit = 0;// needed for back press

	/**
	 * Builds the two fixed screens, registers for three notification names and the accelerometer,
	 * and copies the config resource before any controller runs. When the instance is recreated
	 * while an upload preview or camera capture was showing, the saved path rebuilds that preview
	 * here, and resumeFromOnActivityResult keeps onResume from replacing it with the saved folder.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()...");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set first because the static helpers of this class read it through getgAppContext.
		gAppContext = getApplicationContext();

		// set value of globalInstance in the IncomingCallReceiver class
		IncomingCallReceiver.setIncomingCallReceiverContext(this);
		// Runs on every create, so the private copy is rewritten from the bundled resource at each
		// launch.
		setupConfigFiles();

		// set up controllers
		mLoadingController = new MainViewController(this);
		mLoginView = new LoginController(this);

		mViewFlipper = new ViewFlipper(this);
		// The order of these two addView calls pins LOADING_SCREEN to 0 and LOGIN_SCREEN to 1; the
		// stack-pruning loops elsewhere stop above these indexes.
		mViewFlipper.addView(mLoadingController, LOADING_SCREEN);
		mViewFlipper.addView(mLoginView, LOGIN_SCREEN);
		setContentView(mViewFlipper);

		// NOTIFICATION CENTRE
		NotificationCenter.addObserver(this, "CIShowNotificationNotification");
		NotificationCenter.addObserver(this, "CIDownloadStatusNotification");
		NotificationCenter.addObserver(this, "SetFilesGridView");

		// SET REQUESTED ORIETNATION FOR THE ACTIVITY
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The screen stays portrait; device rotation is tracked from the accelerometer into the
		// public rotation field by onSensorChanged instead.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_NORMAL);

		// START MEDIA SCANNER
		mScanner = new SingleMediaScanner(this);
		// Consumed by the next onResume to tell a fresh start from a return to a live instance.
		justCreated = true;

		if (savedInstanceState != null) {
			boolean shouldResume = savedInstanceState
					.getBoolean("shouldRestore");
			Log.e(TAG, "savedInstatnceState with \"shouldRestore\":"
					+ shouldResume);
			// Both keys are written only by onSaveInstanceState; without the char array there is
			// nothing to restore. The capture is always treated as coming from the camera, and the
			// preview is skipped when the file has been deleted in the meantime.
			if (shouldResume
					&& savedInstanceState.getCharArray("filePath") != null) {
				resumeFromOnActivityResult = true;
				String filePath = String.valueOf(savedInstanceState
						.getCharArray("filePath"));
				boolean isPhoto = savedInstanceState.getBoolean("isPhoto");
				boolean fromCamera = true;
				Log.d(TAG, "isPhoto : " + isPhoto + " filePath : " + filePath);
				File file = new File(filePath);
				if (file.exists()) {
					setPreviewUploadScreen(file.getPath(), isPhoto, fromCamera);
				}
			}
		}
	}

	/**
	 * Re-arms the notification flags and polling interval, then decides what to show. A live
	 * instance only resumes a paused PlayVideoController. On the first resume after creation, a
	 * logged-in state with a non-empty stored path rebuilds the folder stack, a remembered
	 * username starts automatic login on a worker thread, and otherwise the login screen is shown.
	 * The stored path is then cleared so it is used once; onPause writes it again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mShouldShowNoConnection = true;
		mShouldShowLowSpaceWarning = true;
		mCheckTimerInterval = CHECK_INET_INTERVAL_MIN;

		String path = Preferences.defaultPreferences().currentFolderPath();
		Log.d(TAG, "onResume()...,CurrentFolderPath = \"" + path
				+ "\", resumeFromOnActivityResult = "
				+ resumeFromOnActivityResult);

		// CHECK CONNECTION, STARTING EVERY 20 seconds
		if (Preferences.defaultPreferences().isLoggedIn() && !path.equals("")) {
			resetCheckConnectionTimer();
		}

		// SET CURRENT VIEW
		if (!justCreated) {
			View current = mViewFlipper.getCurrentView();
			// Only the older PlayVideoController is resumed here; other views keep whatever state
			// onPause left them in.
			if (current.getClass() == PlayVideoController.class) {
				((PlayVideoController) current).resume();
			}
		} else {
			justCreated = false;

			// An empty stored path is also what onPause writes while the navigation screen is
			// showing, so that case falls through to the autologin or login branch below.
			if (Preferences.defaultPreferences().isLoggedIn() && !path.equals("")) {
				((Terabox) getApplicationContext()).setIsLoggedIn(true);
				// set view depending on path
				if (!resumeFromOnActivityResult) {
					resumeFromOnActivityResult = false;
					mCurrentFolderPath = Preferences.defaultPreferences()
							.currentFolderPath();

					// Deferred through the flipper's message queue rather than run inside
					// onResume; forOnResume first ensures the navigation screen and then stacks
					// the folder or album views on top of it.
					mViewFlipper.post(new Runnable() {

						@Override
						public void run() {
							forOnResume();

						}
					});

				}

			} else {
				// perform autologin if appropriate
				if (Preferences.defaultPreferences().shouldRememberMe()
						&& !Preferences.defaultPreferences().username().equals("")) {
					// Login does network work, so it runs off the UI thread; logInWithUserName
					// posts every screen change back through mLoginView.
					new Thread("logInWithUserNameThread") {
						@Override
						public void run() {
							try {
								Log.i(TAG,
										"Log in thread started! Username is: "
												+ Preferences.defaultPreferences()
														.username());
								logInWithUserName(
										Preferences.defaultPreferences()
												.username(),
										Preferences.defaultPreferences()
												.password(), true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				} else {
					mViewFlipper.setDisplayedChild(LOGIN_SCREEN);
				}
			}
			Preferences.defaultPreferences().setCurrentFolderPath("");
		}

	}

	/**
	 * Rebuilds the stack from mCurrentFolderPath as onPause encoded it. "//" restores the album
	 * grid; "//Holiday" restores the grid plus a detail view for album Holiday on top; any other
	 * path, such as "/Docs", becomes one FilesViewController for that folder. FILES_SCREEN is
	 * recorded only for "/", so a deeper folder is not handled as the root files screen by
	 * onBackPressed.
	 */
	private void forOnResume() {
		setNavigationScreen(false);
		if (mCurrentFolderPath.startsWith("//")) {
			mGridViewIsActive = true;
			if (mAlbumsView == null)
				mAlbumsView = new AlbumsViewController(this, mGridViewIsActive);
			// Taken from the child count so the index matches where the grid lands, directly above
			// the navigation screen.
			ALBUMS_SCREEN = mViewFlipper.getChildCount();
			mViewFlipper.addView(mAlbumsView, ALBUMS_SCREEN);
			// add image detail view if needed
			String albumName = mCurrentFolderPath.substring(2);
			if (!albumName.equals("")) {
				mViewFlipper.addView(new AlbumDetailViewController(this,
						mAlbumsView, albumName));
			}
			mViewFlipper.setDisplayedChild(mViewFlipper.getChildCount() - 1);
			// Reset after the album case so file menus opened later start from the root rather
			// than from the encoded album path.
			mCurrentFolderPath = "/";
		} else {
			mViewFlipper.addView(new FilesViewController(this,
					mCurrentFolderPath, false, false));
			mViewFlipper.setDisplayedChild(mViewFlipper.getChildCount() - 1);
			if (mCurrentFolderPath.equals("/"))
				FILES_SCREEN = mViewFlipper.getChildCount() - 1;
		}
	}

	/**
	 * Cancels the shared notification and frees the database, then ends the whole process with
	 * System.exit, so no worker thread, timer or static field outlives this activity.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()...");
		super.onDestroy();

		// STOP NOTIFICATION
		NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);

		// RELEASE DATABASE
		DBManager.freeDefaultDBManager();
		System.exit(0);
	}

	/**
	 * Stops polling, dismisses picker dialogs and pauses any recording or playback on screen, then
	 * works out which browsing view describes where the user is and saves it to Preferences for
	 * forOnResume. curView starts as the displayed view and is replaced by the loops below.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()...");
		int curViewIndex = mViewFlipper.getDisplayedChild();
		int childViewsCount = mViewFlipper.getChildCount();
		View curView = mViewFlipper.getChildAt(curViewIndex);

		// STOP TIMER
		removeCheckConnectionTimer();

		// DISSMISS OPEN DIALOGS
		if (mImagePickerViewController != null) {
			mImagePickerViewController.onFolding();
		}

		// STOP RECORDING / PLAYBACK
		if (curView.getClass() == RecordAudioController.class) {
			((RecordAudioController) curView).pause();
		} else if (curView.getClass() == UploadPreviewController.class) {
			((UploadPreviewController) curView).pausePlayBack();
		} else if (curView.getClass() == PlayVideoController.class) {
			((PlayVideoController) curView).pausePlayBack();
		} else if (curView.getClass() == PlayVideoControllerNew.class) {
			((PlayVideoControllerNew) curView).pausePlayBack();
		}

		// Walks down from the top, stopping above the login screen, to the nearest files, albums
		// or album-detail view; when none exists curView stays the displayed view.
		for (int i = childViewsCount - 1; i > 1; i--) {

			if (mViewFlipper.getChildAt(i).getClass() == FilesViewController.class) {
				curView = mViewFlipper.getChildAt(i);
				break;
			} else if (mViewFlipper.getChildAt(i).getClass() == AlbumsViewController.class) {
				curView = mViewFlipper.getChildAt(i);
				break;
			} else if (mViewFlipper.getChildAt(i).getClass() == AlbumDetailViewController.class) {
				curView = mViewFlipper.getChildAt(i);
				break;
			}

		}

		// Each upload preview, image picker or search view in the stack moves curView to the view
		// just below it, and the highest such view wins. Example: with navigation, files "/",
		// files "/Docs" and an image picker at indexes 2 to 5, the loop above picks index 4 and
		// this one also lands on 4, the view under the picker.
		for (int i = 2; i < childViewsCount; i++) {
			if (mViewFlipper.getChildAt(i).getClass() == UploadPreviewController.class) {
				curView = mViewFlipper.getChildAt(i - 1);
			} else if (mViewFlipper.getChildAt(i).getClass() == ImagePickerViewController.class) {
				curView = mViewFlipper.getChildAt(i - 1);
			} else if (mViewFlipper.getChildAt(i).getClass() == SearchViewController.class) {
				curView = mViewFlipper.getChildAt(i - 1);
			}

		}

		// SET CURRENT FOLDER PATH
		if (Preferences.defaultPreferences().isLoggedIn()) {

			// Encodes the screen as one path string: "//" for the album grid, "//" plus the album
			// name for a detail view, empty for the navigation screen, and otherwise
			// mCurrentFolderPath, which is the last folder the menus used rather than the files
			// view's own path.
			if (curView.getClass() == AlbumsViewController.class) {
				Preferences.defaultPreferences().setCurrentFolderPath("//");
			} else if (curView.getClass() == AlbumDetailViewController.class) {
				Preferences.defaultPreferences().setCurrentFolderPath(
						"//"
								+ ((AlbumDetailViewController) curView).mAlbumName);

			} else if (curView.getClass() == NavigationViewController.class) {
				Preferences.defaultPreferences().setCurrentFolderPath("");
			} else {
				Preferences.defaultPreferences().setCurrentFolderPath(
						mCurrentFolderPath);
				Log.d(TAG, "mCurrentFolderPath=" + mCurrentFolderPath);
			}
		}
		super.onPause();
	}

	/**
	 * Saves only what onCreate needs to rebuild a pending upload: the file path as a char array
	 * and whether it is a photo. A preview is saved only while it is not waiting on another
	 * activity, and a picker only once its captured file exists on disk.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e(TAG, "onSaveInstanceState!");

		// check for the uploadPreview controller
		// if exist
		// get isPhoto and mPath
		View thisView = mViewFlipper.getCurrentView();
		if (thisView.getClass() == UploadPreviewController.class) {
			Log.d(TAG, "current vew : UploadPreviewController");
			// then check if was activity started
			if (!((UploadPreviewController) thisView).startActivityForResult) {
				Log.d(TAG,
						"   and startActivityForResult: "
								+ ((UploadPreviewController) thisView).startActivityForResult);

				boolean isPhoto = ((UploadPreviewController) thisView).mIsPhoto;
				String path = ((UploadPreviewController) thisView).mPath;
				char[] cs = path.toCharArray();
				outState.putBoolean("shouldRestore", true);
				outState.putBoolean("isPhoto", isPhoto);
				outState.putCharArray("filePath", cs);
				Log.d(TAG, "path : " + String.valueOf(cs));
			}
		} else if (thisView.getClass() == ImagePickerViewController.class) {
			Log.d(TAG, "currentView : ImagePicerViewController");
			File file = ((ImagePickerViewController) thisView).mFile;
			if (file != null && file.exists()) {
				boolean isPhoto = ((ImagePickerViewController) thisView).mIsPhoto;
				String path = file.getPath();
				char[] cs = path.toCharArray();
				outState.putBoolean("shouldRestore", true);
				outState.putBoolean("isPhoto", isPhoto);
				outState.putCharArray("filePath", cs);
				Log.d(TAG, "path : " + String.valueOf(cs));
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()...");
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Picture and slideshow views redraw their gallery selection after a configuration change;
		// other screens are left as they are.
		if (mViewFlipper.getCurrentView().getClass() == PictureViewController.class) {
			((PictureViewController) mViewFlipper.getCurrentView())
					.showGallerySelection();
		} else if (mViewFlipper.getCurrentView().getClass() == SlideShowViewController.class) {
			((SlideShowViewController) mViewFlipper.getCurrentView())
					.showGallerySelection();
		}

	}

	/**
	 * Appends the welcome view once and shows it; setNavigationScreen later removes it by dropping
	 * the top child, which is the welcome view only while nothing has been pushed above it.
	 */
	private void setWelcomeScreen() {
		if (WELCOME_SCREEN == -1) {
			WELCOME_SCREEN = mViewFlipper.getChildCount();
			mWelcomeView = new WelcomeController(this);
			mViewFlipper.addView(mWelcomeView, WELCOME_SCREEN);
		}

		mViewFlipper.setDisplayedChild(WELCOME_SCREEN);
		Log.d(TAG, "Displayed child" + mViewFlipper.getDisplayedChild());

	}

	public static synchronized InputStream getPrivateFileInputStream(
			final String fileName) throws FileNotFoundException {
		// Reads from the app's private files directory, such as the INFO_PLIST copy, and throws
		// FileNotFoundException when the file is absent; the caller closes the stream.
		return new BufferedInputStream(gAppContext.openFileInput(fileName));
	}

	public static synchronized File getPrivateFilesDirectory() {
		return gAppContext.getFilesDir();
	}

	/**
	 * Returns <external storage>/Android/data/<package>/cache, creating it when missing, if
	 * external storage is mounted read-write; otherwise it falls back to the private files
	 * directory. The chosen directory can therefore differ between calls as storage is mounted or
	 * removed.
	 */
	public static synchronized File getCacheLocation() {
		String state = Environment.getExternalStorageState();
		File cacheDir;

		if (!Environment.MEDIA_MOUNTED.equals(state)) {

			Log.w(TAG,
					"SD card is Unmounted or ReadOnly. Context.getCacheDir() will be used");
			cacheDir = gAppContext.getFilesDir();
		} else {

			String cachePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/"
					+ TeleiphoneMobileActivity.getgAppContext().getPackageName()
					+ "/cache";
			cacheDir = new File(cachePath);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		}

		return cacheDir;
	}

	// Close safely
	public static void silentClose(final Closeable closeable) {
		// Closes a possibly null stream and logs, rather than rethrows, any Throwable from close.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable t) {
				Log.e("", "Unable to close '" + closeable.toString() + "'.", t);
			}
		}

	}

	public static synchronized InputStream getResourceInputStream(
			final int resourceID) {

		// Opens a bundled raw resource by id through the shared application context, wrapped in a
		// buffer; the caller owns and closes the stream.
		return new BufferedInputStream(gAppContext.getResources()
				.openRawResource(resourceID));

	}

	/**
	 * Returns free bytes on the file system holding path, or 0 whenever external storage is not
	 * mounted read-write, whatever path is given.
	 */
	public static long getAvailableSpaceForPath(String path) {
		long availableSpace = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.d(TAG, "MEDIA_MOUNTED");
			StatFs stat = new StatFs(path);
			// Both factors are widened to long before multiplying: 4096-byte blocks times
			// 1,000,000 free blocks is 4,096,000,000, above the int maximum of 2,147,483,647.
			availableSpace = (long) stat.getBlockSize()
					* (long) stat.getAvailableBlocks();
		}
		return availableSpace;

	}

	/**
	 * Copies a raw resource into a private file in 2048-byte chunks, replacing any earlier
	 * content; an IOException is only logged and creation carries on.
	 */
	private void saveConfigFile(final Context context, final int resourceFileID,
			final String privateFileName) {
		try {
			FileOutputStream out = context.openFileOutput(privateFileName,
					Context.MODE_PRIVATE);
			InputStream in = context.getResources().openRawResource(
					resourceFileID);
			byte[] buffer = new byte[2048];
			int readCount;
			while ((readCount = in.read(buffer)) != -1) {
				out.write(buffer, 0, readCount);
			}
			in.close();
			out.close();
		} catch (IOException ioe) {
			Log.e("", "Unable to save resource file with id '" + resourceFileID
					+ "' to private file '" + privateFileName + "'.", ioe);
		}
	}

	private void setupConfigFiles() {
		Context context = getApplicationContext();
		saveConfigFile(context, R.raw.info, INFO_PLIST);
	}

	/*
	 * perform login action: save the password and username; on success mark
	 * the user as logged in in the default preferences and in Terabox (global).
	 * Returns 0 on success, 1 on wrong credentials, 2 on empty input and 3 when
	 * there is no connection.
	 */
	private int logIn(String username, String password, boolean isrememberMe)
			throws Exception {
		// Blank or null input returns before any network check. The credentials are stored even
		// when the attempt fails, and the outcome decides the logged-in flag in both Preferences
		// and the application object.
		int status = -1;
		if (username == null || username.length() == 0 || password == null
				|| password.length() == 0) {
			status = 2;
			return status;
		}
		if (!DigiAccess.hasInternetConnection()) {
			status = 3;
			return status;
		}
		HashMap<String, Object> serverDictionary = new HashMap<String, Object>();
		serverDictionary.put("username", username);
		serverDictionary.put("password", password);
		DigiAccess digiAccess = new DigiAccess(serverDictionary);
		Boolean logOnResult = digiAccess.doLogOnWithResult();

		Preferences.defaultPreferences().setUsername(username);
		Preferences.defaultPreferences().setPassword(password);

		// The null check comes first because comparing a null Boolean with true would unbox it and
		// throw; a null result is then mapped to status 3 and a false one to status 1.
		if (logOnResult != null && logOnResult == true) {
			Log.d(TAG, "setUsername: " + username + "\n");
			Preferences.defaultPreferences().setIsLoggedIn(true);
			((Terabox) getApplicationContext()).setIsLoggedIn(true);
			status = 0;
		} else {
			Preferences.defaultPreferences().setIsLoggedIn(false);
			((Terabox) getApplicationContext()).setIsLoggedIn(false);
			if (logOnResult != null) {
				status = 1;
			} else {
				status = 3;
			}
		}

		return status;

	}

	/**
	 * Maps the login status to the UI: 0 moves on to the welcome or navigation screen, 1 and 2
	 * show the wrong-credentials dialog, 3 the no-internet dialog. When called from the autologin
	 * thread no view may be touched directly, so every change is posted to mLoginView's message
	 * queue.
	 */
	public void logInWithUserName(String username, String password,
			boolean isrememberMe) throws Exception {
		final int resultOfLogin = logIn(username, password, isrememberMe);
		switch (resultOfLogin) {
		case 0: {

			// Polling starts only after a successful login, from the 20 s minimum.
			resetCheckConnectionTimer();// start conection check

			// in case new user logged in
			if (Preferences.defaultPreferences().prevUsername() != null
					&& Preferences.defaultPreferences().prevUsername().length() != 0
					&& !Preferences.defaultPreferences().username()
							.equals(Preferences.defaultPreferences().prevUsername())) {
				RequestManager.defaultManager().dropDataBase();
				RequestManager.freeDefaultManager();
				deleteCache();
			}

			RequestManager.defaultManager().startUploader();

			// Saved after the comparison so the next login compares against this account.
			Preferences.defaultPreferences().setPrevUsername(
					Preferences.defaultPreferences().username());

			// The first successful login on the device shows the welcome screen and sets the flag;
			// later logins go straight to navigation.
			if (Preferences.defaultPreferences().isNotFirstVisit()) {
				mLoginView.post(new Runnable() {
					@Override
					public void run() {
						setNavigationScreen(false);
					}
				});

			} else {
				mLoginView.post(new Runnable() {
					@Override
					public void run() {
						Preferences.defaultPreferences().setIsNotFirstVisit(true);
						setWelcomeScreen();
					}
				});

			}
			break;
		}
		case 1: {
			mLoginView.post(new Runnable() {
				@Override
				public void run() {
					showDialog(DIALOG_WRONG_CREDENTIALS);
				}
			});
			break;
		}
		case 2: {
			mLoginView.post(new Runnable() {
				@Override
				public void run() {
					showDialog(DIALOG_WRONG_CREDENTIALS);
				}
			});
			break;
		}
		case 3: {
			mLoginView.post(new Runnable() {
				@Override
				public void run() {
					showDialog(DIALOG_NO_INTERNET);
				}
			});
			break;
		}
		}
	}

	/**
	 * Stops uploads and shows a cleared login screen, then removes the views above the navigation
	 * screen from the top down, letting files and settings views release themselves first. The
	 * navigation, login and loading views stay, so NAVIGATION_SCREEN keeps its value while every
	 * other screen index goes back to -1. Stored credentials are blanked only when remember-me is
	 * off, and the space figures are zeroed.
	 */
	public void logOut() {
		// stop uploading
		RequestManager.defaultManager().stopUploader();
		Preferences.defaultPreferences().setPrevUsername(
				Preferences.defaultPreferences().username());
		mLoginView.clearScreen();
		mViewFlipper.setDisplayedChild(LOGIN_SCREEN);
		LoginController login = ((LoginController) mViewFlipper
				.getCurrentView());
		login.updateRememberMe();
		try {
			// Stops at the first NavigationViewController met from the top and leaves it in place.
			for (int i = mViewFlipper.getChildCount() - 1; i >= 0; i--) {
				View view = mViewFlipper.getChildAt(i);
				if (view.getClass() == NavigationViewController.class) {
					break;
				} else if (view.getClass() == FilesViewController.class) {
					((FilesViewController) view).removeSelf();
				} else if (view.getClass() == SettingsController.class) {
					((SettingsController) view).removeSelf();
				}
				mViewFlipper.removeViewAt(i);
			}
			// Cleared so that forOnResume, which reuses a non-null mAlbumsView, builds a new grid
			// for the next session.
			if (mAlbumsView != null) {
				mAlbumsView.removeSelf();
				mAlbumsView = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		WELCOME_SCREEN = -1;
		SETTINGS_MAIN = -1;
		SETTING_COMPRESS = -1;
		SETTING_CACHE = -1;
		SETTING_SPEED = -1;
		FILES_SCREEN = -1;
		ALBUMS_SCREEN = -1;
		UPLOAD_PREVIEW = -1;

		// delete cache if exist
		deleteCache();

		if (!Preferences.defaultPreferences().shouldRememberMe()) {
			Log.d(TAG, "set void Username\n");
			Preferences.defaultPreferences().setUsername("");
			Preferences.defaultPreferences().setPassword("");
		}
		((Terabox) getApplicationContext()).setIsLoggedIn(false);
		Preferences.defaultPreferences().setIsLoggedIn(false);
		Preferences.defaultPreferences().setTotalSpace(0);
		Preferences.defaultPreferences().setUsedSpace(0);

		System.gc();
	}

	/**
	 * Removes the welcome view if it is on screen, adds the navigation view the first time, and
	 * shows it. NAVIGATION_SCREEN is only assigned here, so later calls reuse the same view and
	 * fromWelcome matters only on the first call.
	 */
	public void setNavigationScreen(boolean fromWelcome) {
		if (mViewFlipper.getCurrentView().getClass() == WelcomeController.class) {
			mViewFlipper.removeViewAt(mViewFlipper.getChildCount() - 1);
			WELCOME_SCREEN = -1;
			Log.d(TAG, "remove WELCOME_SCREEN");
		}
		if (NAVIGATION_SCREEN == -1) {
			NAVIGATION_SCREEN = mViewFlipper.getChildCount();
			mViewFlipper.addView(
					new NavigationViewController(this, fromWelcome),
					NAVIGATION_SCREEN);
		}

		mViewFlipper.setDisplayedChild(NAVIGATION_SCREEN);
	}

	public void setFilesScreen(boolean isBackups, boolean fromWelcome) {
		closeToast();
		Log.d(TAG, "setFilesScreen(), FILES_SCREEN=" + FILES_SCREEN);
		if (FILES_SCREEN == -1) {
			FILES_SCREEN = mViewFlipper.getChildCount();
			mCurrentFolderPath = isBackups ? "/*My Backup" : "/";
			mViewFlipper.addView(new FilesViewController(this,
					mCurrentFolderPath, false, false), FILES_SCREEN);
		}

		mGridViewIsActive = false;
		// Broadcasting 0 switches listeners, this activity included through update, to list mode.
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("GridView", mGridViewIsActive ? 1 : 0);
		NotificationCenter.postNotification("SetFilesGridView", userInfo);
		mViewFlipper.setDisplayedChild(FILES_SCREEN);
		if (fromWelcome) {
			Resources res = getResources();
			String message = res.getString(R.string.DeleteInfo);
			triggerNotification(message);
		}
		Log.d(TAG, "FILES_SCREEN=" + FILES_SCREEN);
		Log.d(TAG, "Displayed child" + mViewFlipper.getDisplayedChild());
	}

	/**
	 * Same pattern for the album grid, which is created in grid mode; setObserver runs on every
	 * show and SetFilesGridView is broadcast as 1.
	 */
	public void setAlbumsScreen() {
		closeToast();
		if (ALBUMS_SCREEN == -1) {
			mAlbumsView = new AlbumsViewController(this, true);
			ALBUMS_SCREEN = mViewFlipper.getChildCount();
			mViewFlipper.addView(mAlbumsView, ALBUMS_SCREEN);
		}

		mAlbumsView.setObserver();
		mGridViewIsActive = true;
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("GridView", mGridViewIsActive ? 1 : 0);
		NotificationCenter.postNotification("SetFilesGridView", userInfo);
		mViewFlipper.setDisplayedChild(ALBUMS_SCREEN);
	}

	/**
	 * SETTINGS FRAME
	 */

	public void setSettingsScreen() {
		// Pushes the main settings view and, one message later, its three sub-screens directly
		// above it, so the four occupy SETTINGS_MAIN to SETTINGS_MAIN + 3. Example: with children
		// 0 to 3 present, LAST_VIEW_INDEX becomes 3, main 4, compress 5, cache 6, speed 7, and
		// back on the main screen removes indexes 4 to 7 in one call.
		closeToast();
		Log.v("MENU", "opening Config SCREEN");
		if (SETTINGS_MAIN == -1) {
			LAST_VIEW_INDEX = mViewFlipper.getChildCount() - 1;
			SETTINGS_MAIN = mViewFlipper.getChildCount();
			mSettingsView = new SettingsController(this);

			mViewFlipper.addView(mSettingsView, SETTINGS_MAIN);
			final Context activity = this;

			// sub-settings screens are added after the main one is shown
			mViewFlipper.post(new Runnable() {
				@Override
				public void run() {
					// Sub-screens are inserted at these fixed indexes, so anything appended
					// between the main view and this runnable would be shifted above them.
					SETTING_COMPRESS = SETTINGS_MAIN + 1;
					SETTING_CACHE = SETTINGS_MAIN + 2;
					SETTING_SPEED = SETTINGS_MAIN + 3;

					mSpeedView = new SpeedController(activity);
					mCompressRateView = new CompressRateController(activity);
					mCacheSizeView = new CacheController(activity,
							mSettingsView);

					mViewFlipper.addView(mCompressRateView, SETTING_COMPRESS);
					mViewFlipper.addView(mCacheSizeView, SETTING_CACHE);
					mViewFlipper.addView(mSpeedView, SETTING_SPEED);
					Log.i("TAG", "! settings speed at" + SETTING_SPEED + " "
							+ SETTING_CACHE + " " + SETTING_COMPRESS);
				}

			});

		}
		mViewFlipper.setDisplayedChild(SETTINGS_MAIN);
	}

	/**
	 * Appends a new help view on every call; onBackPressed either removes it or steps back inside
	 * it depending on its shouldBack flag.
	 */
	public void setHelpScreen() {
		closeToast();
		MainHelpController helpController = new MainHelpController(this);
		mViewFlipper.addView(helpController);
		mViewFlipper.setDisplayedChild(mViewFlipper.getChildCount() - 1);

	}

	/**
	 * Opens a stored file in an external viewer. A progress dialog stays up while a worker thread
	 * resolves the cached local file; each call gets a random key used both as the thread name and
	 * as its entry in exitFromDocumentsView, so several pending opens can be cancelled one by one.
	 * Back on the dialog marks the entry "true": the thread still finishes resolving but skips the
	 * viewer launch, and it removes its entry at the end.
	 */
	public void setDocumentsViewController(
			final HashMap<String, Object> item) {

		final String key = "setDocumentsViewControllerThread"
				+ new Random().nextLong();
		exitFromDocumentsView.put(key, "false");
		final ProgressDialog loadDialog = new ProgressDialog(this);
		loadDialog.setMessage(getString(R.string.Loading));
		loadDialog.show();

		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back is left unhandled (false) so the dialog also closes; every other key is
				// swallowed while loading.
				boolean retval = true;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					exitFromDocumentsView.put(key, "true");
					retval = false;
				}
				return retval;
			}
		});
		loadDialog.onStart();

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		new Thread(key) {
			@Override
			public void run() {
				String path = (String) item.get("CIPath");
				// Stays null when opening throws, which picks the hash name below.
				HashMap<String, Object> serverCall = null;
				try {
					// openPath is tried once, and on a null result again after the parent folder's
					// listing has been refreshed in the database.
					serverCall = RequestManager.defaultManager().openPath(path,
							2);
					if (serverCall == null) {
						DBManager.getDefaultDBManager().updateDirectoryListing(
								Utils.getParentPath(path));
						serverCall = RequestManager.defaultManager().openPath(
								path,
								2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The local name is the server's PathHash when openPath returned a map, otherwise
				// the database hash of the path plus the path's extension, e.g. hash h for
				// "a/report.pdf" gives "h.pdf".
				String pathHash = serverCall == null ? DBManager
						.hashForPath(path) + "."
						+ Utils.getExtension(path) : (String) serverCall
						.get("PathHash");
				File appdir = getCacheLocation();
				String filePath = Utils.stringByAppendingPathComponent(
						appdir.getPath(), pathHash);
				Uri uri = Uri.fromFile(new File(filePath));
				String ext = Utils.pathExtension((String) item.get("CIPath"))
						.toLowerCase();
				MimeTypeMap map = MimeTypeMap.getSingleton();
				String MimeType = map.getMimeTypeFromExtension(ext
						.toLowerCase());
				// xls and docx take their MIME type from the platform MimeTypeMap; every other
				// extension uses the CIMimeType stored with the item.
				String type = (ext.equals("xls") || ext.equals("docx")) ? MimeType
						: (String) item.get("CIMimeType");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, type);

				mViewFlipper.post(new Runnable() {
					@Override
					public void run() {
						loadDialog.cancel();
					}
				});
				String threadName = Thread.currentThread().getName();
				if (exitFromDocumentsView.get(threadName) == "false") {
					try {

						startActivity(intent);

					} catch (ActivityNotFoundException e) {
						// No viewer was found. If the server has no details for the file, the
						// message says it was not found and the current files view refreshes or
						// the search view drops the item; otherwise the user is told no app can
						// open it. All view work is posted to the flipper.
						int messageId;
						if (DigiAccess.getDefaultDigiAccess().getFileDetails(
								path) == null) {
							messageId = R.string.fileNotFound;
							final View view = mViewFlipper.getCurrentView();
							if (view instanceof FilesViewController) {
								mViewFlipper.post(new Runnable() {

									@Override
									public void run() {
										((FilesViewController) view)
												.refresh(true);
									}
								});

							} else if (view instanceof SearchViewController) {
								mViewFlipper.post(new Runnable() {

									@Override
									public void run() {
										((SearchViewController) view)
												.deleteItem(item);
									}
								});
							}
						} else {
							messageId = R.string.NoAppToOpenFileMessage;
						}
						mViewFlipper.post(new Runnable() {

							@Override
							public void run() {
								alert.setTitle(R.string.NoAppToOpenFileTitle);
								alert.setMessage(messageId);

								alert.setPositiveButton(R.string.Ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								AlertDialog dialog = alert.create();
								dialog.show();
							}
						});
					}
				}
				exitFromDocumentsView.remove(threadName);
			}
		}.start();

	}

	/**
	 * Current image or video picker; onPause, onBackPressed and the camera key act on it.
	 */
	ImagePickerViewController mImagePickerViewController;

	/**
	 * Pops views from the top until a FilesViewController is on top, then pushes a new picker for
	 * photo or video. If no files view sits above index 1, every view from index 2 up is removed
	 * and no picker is added.
	 */
	public void setImagePickerViewController(boolean isPhoto) {
		int topViewIndex = mViewFlipper.getChildCount() - 1;
		for (int i = topViewIndex; i > 1; i--) {
			View view = mViewFlipper.getChildAt(i);
			if (view.getClass() == FilesViewController.class) {
				IMAGE_PICKER_SCREEN = mViewFlipper.getChildCount();
				mImagePickerViewController = new ImagePickerViewController(this,
						isPhoto);
				mViewFlipper.addView(mImagePickerViewController,
						IMAGE_PICKER_SCREEN);
				mViewFlipper.setDisplayedChild(IMAGE_PICKER_SCREEN);
				break;
			} else {
				mViewFlipper.removeViewAt(i);// remove controller from flip
			}
		}
	}

	/**
	 * Makes sure the navigation screen exists, trims the stack to the topmost files view above it,
	 * and pushes the upload preview. Used for picker results and for restoring a capture in
	 * onCreate, where Preferences still holds the path onPause saved because onResume has not
	 * cleared it yet.
	 */
	public void setPreviewUploadScreen(String FilePath, boolean isPhoto,
			boolean fromCamera) {

		setNavigationScreen(false);

		if (FilePath != null) {

			int topViewIndex = mViewFlipper.getChildCount() - 1;
			for (int i = topViewIndex; i > 2; i--) {
				View view = mViewFlipper.getChildAt(i);
				Log.i(TAG, "-------top is i=" + i + " " + String.valueOf(view.getClass()));
				if (view.getClass() == FilesViewController.class) {
					break;
				} else {
					mViewFlipper.removeViewAt(i);// remove controller from flip
				}
			}

			// Three children means only loading, login and navigation remain, so a files view for
			// the saved folder is added as the upload target; FILES_SCREEN becomes 3 only for the
			// root, matching the index that view takes.
			if (mViewFlipper.getChildCount() == 3) {
				mCurrentFolderPath = Preferences.defaultPreferences()
						.currentFolderPath();
				Log.d(TAG,
						"mViewFlipper.getChildCount() == 3, mCurrentFolderPath = "
								+ mCurrentFolderPath);
				mViewFlipper.addView(new FilesViewController(this,
						mCurrentFolderPath, false, true));

				if ("/".equals(mCurrentFolderPath))
					FILES_SCREEN = 3;
			}

			mUploadPreview = new UploadPreviewController(this, FilePath,
					mCurrentFolderPath, isPhoto, fromCamera);
			UPLOAD_PREVIEW = mViewFlipper.getChildCount();
			mViewFlipper.addView(mUploadPreview, UPLOAD_PREVIEW);
			mViewFlipper.setDisplayedChild(UPLOAD_PREVIEW);
			Log.d(TAG, "Displayed child " + mViewFlipper.getDisplayedChild());
		}

		// Cleared so onBackPressed and onSaveInstanceState treat the preview as active rather than
		// waiting on another activity.
		mUploadPreview.startActivityForResult = false;
	}

	// ALERT DIALOGS

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each managed dialog on the first showDialog with its id; the platform reuses it
		// afterwards, which is why the rename dialog calls removeDialog after either button and
		// the new-folder dialog after Cancel, so the next showing is rebuilt. Most alerts only
		// acknowledge with an empty OK handler, and DIALOG_UPLOAD_FILE shows the file-remove
		// failure message by falling into the next case.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		switch (id) {

		case DIALOG_WRONG_CREDENTIALS:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.ErrorLoginWrongCredentialsText)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mViewFlipper
											.setDisplayedChild(LOGIN_SCREEN);

								}
							});

			alertDialog = builder.create();
			dialog = alertDialog;
			break;

		case DIALOG_NO_INTERNET:

			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.ErrorLoginNoInternetText)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Leaves only the loading screen for login; when the dialog
									// came up over another screen, that screen stays.
									if (mViewFlipper.getCurrentView()
											.getClass() == MainViewController.class)
										mViewFlipper.setDisplayedChild(LOGIN_SCREEN);
								}
							});
			alertDialog = builder.create();
			dialog = alertDialog;
			break;
		case DIALOG_NEW_FOLDER:
			// Enter or the IME done/next action creates the folder just as OK does; both cast the
			// current view, so this dialog expects a FilesViewController on top.
			final EditText textView = new EditText(gAppContext);
			textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
			textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
							|| (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)) {
						FilesViewController filesView = (FilesViewController) mViewFlipper
								.getCurrentView();
						filesView
								.createNewFolderWithName(textView.getText()
										.toString());
						return true;

					}
					return false;
				}

			});
			InputFilter FilterArray[] = new InputFilter[1];
			// Folder names are capped at 255 characters.
			FilterArray[0] = new InputFilter.LengthFilter(255);
			textView.setFilters(FilterArray);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.CreateFolderViewNewFolder)
					.setView(textView)
					.setMessage(R.string.dialogInputFolderName)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									FilesViewController filesView = (FilesViewController) mViewFlipper
											.getCurrentView();
									filesView.createNewFolderWithName(textView
											.getText().toString());
								}
							})
					.setNegativeButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_NEW_FOLDER);
								}
							}).setCancelable(true).create();
			final AlertDialog alertDialog2 = (AlertDialog) dialog;
			// After each edit the OK button is enabled only while the field holds text.
			textView.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(s.length() > 0);
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});

			break;
		case DIALOG_UPLOAD_FILE:
		case FILE_REMOVE_FAILURE:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.FileRemoveFailureMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create();
			break;
		case RENAME_ELEMENT_DIALOG:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.RenameElement);
			alert.setMessage(R.string.RenameElementText);

			final EditText input = new EditText(this);

			// Prefills the current name without its extension and caps input at 255 minus the
			// length Utils.pathExtension(name, true) returns for that name; a four-character
			// result gives a limit of 251.
			String name = Utils
					.deletePathExtension(((FilesViewController) mViewFlipper
							.getChildAt(mViewFlipper.getDisplayedChild()))
							.getCurrentName());
			input.setText(name);
			int maxLength = 255 - Utils.pathExtension(name, true).length();
			FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);
			input.setFilters(FilterArray);
			alert.setView(input);

			alert.setPositiveButton(R.string.Ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Trimmed before renaming; the dialog is then removed so the next
							// rename prefills whatever item is current at that time.
							String value = input.getText().toString().trim();
							FilesViewController filesView = (FilesViewController) ((mViewFlipper
									.getChildAt(mViewFlipper.getDisplayedChild())));

							filesView.renameItemWithNewName(value);
							removeDialog(RENAME_ELEMENT_DIALOG);
						}
					});
			alert.setNegativeButton(R.string.Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
							dialog.cancel();
							removeDialog(RENAME_ELEMENT_DIALOG);
						}
					});

			dialog = alert.create();
			break;
		case CREATE_ELEMENT_FAILURE_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.CreateElementFailure)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create();
			break;
		case RENAME_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.RenameErrorTitle)
					.setMessage(R.string.RenameErrorMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create();
			break;
		case NAME_ALREADY_EXIST_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.NameAlreadyExistMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create();
			break;
		case INVALID_NAME_DIALOG: {
			builder = new AlertDialog.Builder(this);
			// The message depends on the protocol version pair DigiAccess reports; only 2.7
			// selects the alternate text.
			int[] version = DigiAccess.getDefaultDigiAccess().getSoapVersion();
			if (version[0] == 2 && version[1] == 7) {
				builder.setMessage(R.string.invalidCharsInAlbums2_7);
			} else {
				builder.setMessage(R.string.invalidCharsInAlbums);

			}

			builder.setCancelable(false);

			builder.setPositiveButton(R.string.Ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			alertDialog = builder.create();
			dialog = alertDialog;
			break;
		}
		case MOVE_ELEMENT_FAILURE_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.MoveListingFailure)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create();
			break;
		case MOVE_ELEMENT_FAILURE_EXIST_NAME_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.MoveListingFailureExistNameTitle)
					.setMessage(R.string.MoveListingFailureExistName)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create();
			break;
		case AUDIO_FORMAT_NOT_SUPPORTED:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.anErrorCorruped)
					.setMessage(R.string.audioFormatNotSupported)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		case AUDIO_FILE_IS_EMPTY:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.anErrorCorruped)
					.setMessage(R.string.audioEmptyFile)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;

		case ALBUM_DELETE_FAILURE:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.AlbumRemoveFailtureTitle)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create();

			break;
		case NO_SPACE_ALERT:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.NotEnoughSpaceErrorTitle)
					.setMessage(R.string.NotEnoughAccountSpaceErrorMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		case NO_PHONE_SPACE_ALERT:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.NotEnoughSpaceErrorTitle)
					.setMessage(R.string.NotEnoughPhoneSpaceErrorMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		case DIRECTORY_REMOVE_FAILURE:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.DeleteDirectoryFaildDueUploading)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create();
			break;
		case DIRECTORY_MANAGE_FAILURE:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.ManageDirectoryFailedDueUploading)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create();
			break;
		default:
			dialog = null;

		}

		return dialog;
	}

	// //////OPTION MENU/////
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		View v = mViewFlipper.getCurrentView();

		if (v != null) {
			// For Files
			if (v instanceof FilesViewController) {
				Log.v("MENU", "going to create options menu");
				// the menu acts on the folder shown, also after backing out of other screens
				mCurrentFolderPath = ((FilesViewController) v).getPath();
				MenuInflater i = getMenuInflater();
				i.inflate(R.menu.file_options_menu, menu);
				if (mCurrentFolderPath.equals("/")
						|| mCurrentFolderPath.equals("/*My Backup"))
					menu.setGroupVisible(R.id.mFileSubFolderOptions, false);
				if (mCurrentFolderPath.startsWith("/*My Backup"))
					menu.setGroupVisible(R.id.mFileNonBackupOptions, false);

			} else if (v == mAlbumsView) {
				MenuInflater i = getMenuInflater();
				i.inflate(R.menu.album_options_menu, menu);
			} else if (v instanceof AlbumDetailViewController) {// Albums
				// No album menu while the detail view is refreshing.
				if (!((AlbumDetailViewController) v).isRefreshing()) {
					MenuInflater i = getMenuInflater();
					i.inflate(R.menu.album_detail_options_menu, menu);
				}
			} else if (v instanceof AddEmailViewController) {
				MenuInflater m = getMenuInflater();
				m.inflate(R.menu.add_email_option_menu, menu);
			}

			else if (v instanceof DetailedController) {

				((DetailedController) v).holdCurrentItem();

				MenuInflater inflater = getMenuInflater();
				// The view just below the detailed view decides the menu: a files view or a file
				// search gets the files menu, anything else the album menu.
				View parentView = mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 2);
				if (parentView instanceof FilesViewController
						|| (parentView instanceof SearchViewController && ((SearchViewController) parentView)
								.isFileSearch())) {
					inflater.inflate(R.menu.detailed_options_menu_files, menu);
				} else {
					inflater.inflate(R.menu.detailed_options_menu_albums, menu);
				}

			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dispatches each item to the controller on top by casting getCurrentView, so every id
		// expects the screen that inflated its menu to still be current. Items that open a
		// submenu, such as manage or upload, only adjust or clear that submenu before it shows.
		switch (item.getItemId()) {

		case R.id.AddEmailVeiw_Add:
			((AddEmailViewController) mViewFlipper.getCurrentView())
					.showAddContactDialog();
			break;

		case R.id.AlbumDetailViewMenuShare:
			((AlbumDetailViewController) mViewFlipper.getCurrentView())
					.shareSelf();
			break;

		case R.id.menuManageAlbumRename:
			((AlbumDetailViewController) mViewFlipper.getCurrentView())
					.renameSelf();
			break;

		case R.id.menuManageAlbumDelete:
			((AlbumDetailViewController) mViewFlipper.getCurrentView())
					.deleteSelf();
			break;

		case R.id.AlbumDetailViewMenuNEW:
			((AlbumDetailViewController) mViewFlipper.getCurrentView())
					.startAddFilesDialog();
			break;

		case R.id.mAlbumOptionsMenuNEW:
			((AlbumsViewController) mViewFlipper.getCurrentView())
					.showNewAlbumDialog();
			break;

		case R.id.mDetailedOptionsMenuShare:
			((DetailedController) mViewFlipper.getCurrentView())
					.shareCurrentItem();
			break;

		case R.id.mDetailedOptionsMenuManageAlbums: {
			// Slide delete is removed from the submenu when the detailed view was opened over
			// search results.
			View parentView = mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 2);
			if (parentView instanceof SearchViewController) {
				item.getSubMenu().removeItem(R.id.menuManageSlideDelete);
			}
			break;
		}
		case R.id.menuManageSlideRename:
		case R.id.menuManageFileRename:
			((DetailedController) mViewFlipper.getCurrentView())
					.renameCurrentItem();
			break;

		case R.id.menuManageSlideDelete:
		case R.id.menuManageFileDelete:
			((DetailedController) mViewFlipper.getCurrentView())
					.deleteCurrentItem();
			break;

		case R.id.mDetailedOptionsMenuDownload:
			((DetailedController) mViewFlipper.getCurrentView())
					.downloadCurrentItem();
			break;

		case R.id.mDetailedOptionsMenuManage: {
			// Inside the backup tree the non-backup manage options are hidden.
			if (mCurrentFolderPath.startsWith("/*My Backup")) {
				item.getSubMenu().setGroupVisible(
						R.id.mDetailedNonBackupManageOptions, false);
			}
			break;
		}
		case R.id.menuManageFileMove:
			((DetailedController) mViewFlipper.getCurrentView()).moveCurrentItem();
			break;
		case R.id.mFileOptionsMenuNEW:
			break;

		case R.id.menuNewFolder:

			try {
				showDialog(DIALOG_NEW_FOLDER);
			} catch (IllegalArgumentException e) {
				// ignored when the dialog can't be shown
			}
			break;

		case R.id.menuNewImage: {

			// Capture is allowed when local Wi-Fi is available or the 3G sync preference is on;
			// otherwise only an explanatory alert is shown. The video and audio items below follow
			// the same rule.
			boolean hasWiFi = DigiAccess.isLocalWiFiAvailable();
			if (Preferences.defaultPreferences().shouldSyncWith3G()
					|| hasWiFi) {
				setImagePickerViewController(true);
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);
				dialog.setPositiveButton(R.string.Ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				dialog.show();

			}

			break;
		}
		case R.id.menuNewVideo: {
			boolean hasWiFi = DigiAccess.isLocalWiFiAvailable();
			if (Preferences.defaultPreferences().shouldSyncWith3G()
					|| hasWiFi) {
				setImagePickerViewController(false);
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);
				dialog.setPositiveButton(R.string.Ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				dialog.show();

			}

			break;
		}
		case R.id.menuNewAudio: {
			boolean hasWiFi3 = DigiAccess.isLocalWiFiAvailable();
			// set image and upload to AudioController

			if (Preferences.defaultPreferences().shouldSyncWith3G()
					|| hasWiFi3) {
				Log.v("UPLOAD_MENU", "Selected AUDIO CREATE");
				// showNext displays the child after the current one, which is the new recorder
				// when the current view was the top.
				mViewFlipper.addView(new RecordAudioController(this,
						mCurrentFolderPath));
				mViewFlipper.showNext();
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);
				dialog.setPositiveButton(R.string.Ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				dialog.show();

			}
			break;
		}
		case R.id.menuNewText:
			boolean hasWiFi4 = DigiAccess.isLocalWiFiAvailable();
			if (Preferences.defaultPreferences().shouldSyncWith3G()
					|| hasWiFi4) {
				Log.v("UPLOAD_MENU", "Selected TEXT UPLOAD");
				// A fresh empty file with a fixed name is handed to an external editor;
				// onActivityResult uploads it on OK, or on cancel when the editor left text in it.
				// External storage is used when mounted read-write, otherwise the app's cache
				// directory, and the result handler chooses the directory the same way.
				Intent mIntentText = new Intent(
						android.content.Intent.ACTION_EDIT);
				File dirPath;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					dirPath = Environment.getExternalStorageDirectory();
				} else {
					dirPath = TeleiphoneMobileActivity.getgAppContext()
							.getCacheDir();
				}

				File file = new File(dirPath, TMP_TEXT_NAME);
				// recreate an empty file
				try {
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				Uri uri = Uri.fromFile(file);
				mIntentText.setDataAndType(uri, "text/plain");
				try {

					startActivityForResult(mIntentText, SELECT_TEXT);
				} catch (ActivityNotFoundException e) {
					// show alert dialog
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setMessage(R.string.NoAppToCreateFileMessage);
					dialog.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					dialog.show();
				}
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);
				dialog.setPositiveButton(R.string.Ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				dialog.show();

			}
			break;
		case R.id.mFileOptionsMenuUPLOAD: {
			Log.v("MENU", "opening Upload");
			boolean hasWiFi = DigiAccess.isLocalWiFiAvailable();
			// Without an allowed connection the upload submenu is emptied so it opens with no
			// items, and an alert explains why.
			if (!Preferences.defaultPreferences().shouldSyncWith3G()
					&& !hasWiFi) {
				item.getSubMenu().clear();
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);
				dialog.setPositiveButton(R.string.Ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				dialog.show();
			}
		}
			break;

		case R.id.menuUploadImage: {
			Log.v("UPLOAD_MENU", "uploading Image");
			Intent intentImage = new Intent(Intent.ACTION_GET_CONTENT);
			intentImage.setType("image/*");
			startActivityForResult(intentImage, SELECT_IMAGE);
		}
			break;
		case R.id.menuUploadVideo:
			Log.v("UPLOAD_MENU", "uploading Video");
			Intent intentVideo = new Intent(Intent.ACTION_GET_CONTENT);
			intentVideo.setType("video/*");
			startActivityForResult(intentVideo, SELECT_VIDEO);
			break;

		case R.id.menuUploadAdio:
			Log.v("UPLOAD_MENU", "uploading Audio");
			// try to pick from the media store
			Intent mIntentAudio = new Intent();
			mIntentAudio.setAction(Intent.ACTION_PICK);
			mIntentAudio.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			try {
				startActivityForResult(mIntentAudio, SELECT_AUDIO);

			} catch (ActivityNotFoundException e) {
				// open some default audio browser
				Intent mIntentAudio1 = new Intent(
						Intent.ACTION_GET_CONTENT);
				mIntentAudio1.setType("audio/*");
				try {
					startActivityForResult(mIntentAudio1, SELECT_AUDIO);
				} catch (ActivityNotFoundException e1) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							this);
					dialog.setMessage(R.string.NoAppToOpenFileMessage);
					dialog.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					dialog.show();
				}
			}
			break;
		case R.id.menuUploadArchive:
			Log.v("UPLOAD_MENU", "Selected ARCHIVE UPLOAD");
			Intent mIntentFile = new Intent(Intent.ACTION_GET_CONTENT);
			mIntentFile.setType("application/*");
			try {
				startActivityForResult(mIntentFile, SELECT_FILE);

			} catch (ActivityNotFoundException e) {
				// show alert dialog
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.NoAppToOpenFileMessage);
				dialog.setPositiveButton(R.string.Ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				dialog.show();
			}

			break;// fail no app installed

		case R.id.mFileOptionsMenuManage: {
			// if directory is under upload then disable manage options
			if (RequestManager.defaultManager().isUploadInFolderActive(
					mCurrentFolderPath)) {
				showDialog(DIRECTORY_MANAGE_FAILURE);
				item.getSubMenu().clear();
			}
			if (mCurrentFolderPath.startsWith("/*My Backup")) {
				item.getSubMenu().setGroupVisible(
						R.id.mFileNonBackupManageOptions, false);
			}
		}
			break;
		case R.id.menuManageFolderRename:
			((FilesViewController) mViewFlipper.getCurrentView()).renameSelf();
			break;

		case R.id.menuManageFolderMove:
			((FilesViewController) mViewFlipper.getCurrentView()).moveItem(-1);
			break;

		case R.id.menuManageFolderDelete:
			((FilesViewController) mViewFlipper.getCurrentView()).deleteSelf();
			break;

		case R.id.mFileOptionsMenuShare:
			((FilesViewController) mViewFlipper.getCurrentView()).shareSelf();
			break;

		default:
			Log.v("MENU", "clicked " + item.getTitle());
			return super.onOptionsItemSelected(item);

		}
		return true;
	}

	/**
	 * Turns a picker Uri into a file path and checks its type against the expected prefix
	 * ("image/", "video/" or "audio/"). It reads the matching MediaStore DATA column when the
	 * provider has it, keeps http and https Uris whole, and otherwise uses the Uri's path. Each
	 * failure shows an alert and returns "", which every caller tests for.
	 */
	public String getPathForUri(Uri uri, String type, int requestCode) {

		String path = "";

		if (uri != null && (uri.getHost() != null || uri.getScheme() != null)) {
			String column = "";

			if (type.startsWith("image/")) {
				column = MediaStore.Images.Media.DATA;
			} else if (type.startsWith("video/")) {
				column = MediaStore.Video.Media.DATA;
			} else if (type.startsWith("audio/")) {
				column = MediaStore.Audio.Media.DATA;
			}

			String[] projection = { column };
			// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
			Cursor cursor = managedQuery(uri, projection, null, null, null);

			if (cursor != null && cursor.getColumnIndex(column) != -1) {
				cursor.moveToFirst();
				path = cursor.getString(cursor.getColumnIndex(column));
			} else {
				// remote content keeps its full uri
				if (uri.getScheme().equals("http")
						|| uri.getScheme().equals("https")) {
					path = uri.toString();
				} else {
					path = uri.getPath();
				}
			}

			if (path == null) {
				Log.e(TAG, "Unable to get data from Gallery.");
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.anErrorCorruped);
				dialog.setMessage(R.string.fileNotFound);
				dialog.setPositiveButton(R.string.Ok, null);
				dialog.show();
				path = "";
			} else {

				String mimeType = Utils.mimeTypeForExtension(Utils
						.getExtension(path));

				// A .3gpp file picked as audio is set to "audio/" so the prefix check passes
				// whatever the extension table maps it to.
				if (Utils.getExtension(path).equalsIgnoreCase("3gpp")
						&& type.startsWith("audio")) {
					mimeType = "audio/";
				}

				Log.e(TAG, "Picked file mimeType : " + mimeType);

				if (!mimeType.startsWith(type)) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setMessage(R.string.wrongFileType);
					dialog.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Intent.ACTION_GET_CONTENT);
									intent.setType(type + "*");
									startActivityForResult(intent, requestCode);
									dialog.dismiss();
								}
							});

					dialog.show();

					path = "";
				} else {
					Log.i(TAG, "RealPathForUri : " + path);
				}

			}
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.anErrorCorruped);
			dialog.setMessage(R.string.fileNotFound);
			dialog.setPositiveButton(R.string.Ok, null);
			dialog.show();
			path = "";
		}
		return path;
	}

	/**
	 * Routes picker and editor results. Image and video paths open the upload preview; audio,
	 * archive and text Uris go to the confirmation dialog in createTextOfFileDialog.
	 * resumeFromOnActivityResult is set so that, when the activity was recreated meanwhile, the
	 * following onResume keeps this screen instead of rebuilding the saved folder.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		// ////////////IMAGE UPLOAD ACTION RESULT/////////
		case SELECT_IMAGE: {

			if (resultCode == RESULT_OK) {
				String path = "";

				if (data != null) {// data may be null when picking from gallery
					Uri selectedImageUri = data.getData();
					path = getPathForUri(selectedImageUri, "image/", SELECT_IMAGE);
				}
				resumeFromOnActivityResult = true;
				if (!path.equals("")) {
					setPreviewUploadScreen(path, true, false);
				}

			}
			break;
		}
		// ////////////VIDEO UPLOAD ACTION RESULT///////////
		case SELECT_VIDEO: {
			if (resultCode == RESULT_OK) {
				String path = "";
				if (data != null) {
					Uri selectedImageUri = data.getData();
					path = getPathForUri(selectedImageUri, "video/", SELECT_VIDEO);
				}
				resumeFromOnActivityResult = true;
				if (!path.equals("")) {
					setPreviewUploadScreen(path, false, false);
				}

			}
			break;
		}

		// ////////////AUDIO UPLOAD ACTION RESULT////////////
		case SELECT_AUDIO: {
			if (resultCode == RESULT_OK) {
				resumeFromOnActivityResult = true;
				if (data != null) {
					Uri mAudioUri = data.getData();
					String mAudioPath = getPathForUri(mAudioUri, "audio/",
							SELECT_AUDIO);

					// When the picked Uri yields no usable path, a ringtone Uri in the extras is
					// tried; if that fails too, break leaves the switch, so nothing is uploaded
					// and the top view is not redisplayed.
					if (mAudioPath.equals("")) {
						// fall back to a picked ringtone
						mAudioUri = (Uri) data
								.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
						if (mAudioUri != null) {
							mAudioPath = getPathForUri(mAudioUri, "audio/",
									SELECT_AUDIO);
							if (mAudioPath.equals("")) {
								break;
							}
						} else {
							break;
						}
					}
					// The resolved path is parsed back into a Uri for the upload info.
					mAudioUri = Uri.parse(mAudioPath);
					createTextOfFileDialog(mAudioUri,
							CIFilesTypes.CIFileTypeAudio, false);
				}
			}
			// refresh view
			mViewFlipper.setDisplayedChild(mViewFlipper.getChildCount() - 1);
			break;
		}
		// ///////////ARCHIVE FILE UPLOAD/////////////
		case SELECT_FILE: {
			if (resultCode == RESULT_OK && (data != null)) {

				// Get the Uri of the selected file
				outputFileUri = data.getData();
				resumeFromOnActivityResult = true;

				createTextOfFileDialog(outputFileUri,
						CIFilesTypes.CIFileTypeArchive, false);
			}
			mViewFlipper.setDisplayedChild(mViewFlipper.getChildCount() - 1);
			break;
		}

		// ///////////TEXT FILE UPLOAD/////////////
		case SELECT_TEXT: {
			if (resultCode == RESULT_OK && (data != null)) {
				// Get the Uri of the selected file
				outputFileUri = data.getData();
				resumeFromOnActivityResult = true;
				createTextOfFileDialog(outputFileUri,
						CIFilesTypes.CIFileTypeText, false);
			}
			// A cancelled edit still uploads the temp file when it is non-empty, flagged as newly
			// created; an empty file is ignored.
			if (resultCode == RESULT_CANCELED) {
				File dirPath;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					dirPath = Environment.getExternalStorageDirectory();
				} else {
					dirPath = TeleiphoneMobileActivity.getgAppContext()
							.getCacheDir();
				}
				File txtFile = new File(dirPath, TMP_TEXT_NAME);
				if (txtFile.exists() && txtFile.length() != 0) {
					outputFileUri = Uri.fromFile(txtFile);
					resumeFromOnActivityResult = true;
					createTextOfFileDialog(outputFileUri,
							CIFilesTypes.CIFileTypeText, true);
				}
			}
			mViewFlipper.setDisplayedChild(mViewFlipper.getChildCount() - 1);
			break;
		}
		// ///////////////////////////////////////
		case ADD_CONTACT:
			View currView = mViewFlipper.getCurrentView();
			if (currView instanceof AddEmailViewController) {
				((AddEmailViewController) currView).refreshPhoneAddressBook();
			}
			break;
		}
	}

	/**
	 * Reads the first row's DATA column; throws when the provider lacks that column or returns no
	 * cursor, which createTextOfFileDialog catches to fall back to the Uri's last segment.
	 */
	public String getRealPathFromURI(Uri contentUri) {

		String[] proj = { MediaStore.MediaColumns.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	// ////////DISCREPTION UPLOAD.////////////////////////
	private void createTextOfFileDialog(Uri mFileUri, CIFilesTypes type,
			boolean newTextFile) {

		// Asks the user to confirm uploading the picked file into the folder of the top files
		// view, building that view from the saved Preferences path when the stack has none. On OK
		// it posts CIFileUploadNotification with the Uri, target folder, display name, media type
		// and, for the temp text file, a newly-created flag; the upload itself is left to that
		// notification's observers.
		setNavigationScreen(false);

		// 1. remove any upload controller from the stack
		// 2. if stack is empty(except rootView and NavigationVeiwController and
		// loadingView) set FilesControllerWithcurrentPath
		int i, countOfViews = mViewFlipper.getChildCount();

		for (i = countOfViews - 1; i > 2; i--) {
			View view = mViewFlipper.getChildAt(i);
			if (view.getClass() == FilesViewController.class
					|| view.getClass() == FilesViewController.class) {
				break;
			} else {
				mViewFlipper.removeViewAt(i);
			}
		}

		// Three children means only loading, login and navigation remain; the same rebuild as in
		// setPreviewUploadScreen supplies the target folder.
		if (mViewFlipper.getChildCount() == 3) {
			mCurrentFolderPath = Preferences.defaultPreferences()
					.currentFolderPath();
			Log.i(TAG,
					"mViewFlipper.getChildCount() == 3, mCurrentFolderPath = "
							+ mCurrentFolderPath);
			mViewFlipper.addView(new FilesViewController(TeleiphoneMobileActivity.this,
					mCurrentFolderPath, false, true));

			if ("/".equals(mCurrentFolderPath))
				FILES_SCREEN = 3;
		}
		countOfViews = mViewFlipper.getChildCount();
		mViewFlipper.setDisplayedChild(countOfViews - 1);

		// The target folder comes from the top view itself, not from mCurrentFolderPath.
		String mCurrentPath = ((FilesViewController) mViewFlipper
				.getChildAt(countOfViews - 1)).getPath();

		final String fName;
		String mFileName;
		try {
			mFileName = Utils.lastPathComponent(getRealPathFromURI(mFileUri));
		} catch (Exception e) {
			mFileName = Utils.lastPathComponent(mFileUri.toString());
		}
		Log.i(TAG,
				"Mime type is "
						+ Utils.mimeTypeForExtension(Utils
								.pathExtension(mFileName)));
		// Encoded spaces are restored for display and for the upload name: "My%20Notes.txt"
		// becomes "My Notes.txt"; other escapes are kept as they are.
		fName = mFileName.replace("%20", " ");

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.actionConfirm);
		dialog.setMessage(getResources().getString(R.string.actionConfirmMessage)
				+ "\"" + fName + "\"");
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The search key is consumed while the dialog is open, so it does not reach the
				// activity's search handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.setPositiveButton(R.string.Ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface Dialog, int which) {
						Dialog.dismiss();

						try {
							HashMap<String, Object> mFileInfo = new HashMap<String, Object>();

							mFileInfo.put("CIUri", mFileUri);
							mFileInfo.put("CIPath", mCurrentPath);
							mFileInfo.put("CIName", fName);
							mFileInfo.put("CIMEdiaType", type);
							if (newTextFile)
								mFileInfo.put("CINewlyCreated", true);

							NotificationCenter.postNotification(
									"CIFileUploadNotification", mFileInfo);
						} catch (Exception e) {

							Log.e("createTextOfFileDialog", e.toString());

						}
					}
				});
		dialog.setNegativeButton(R.string.Cancel, null).show();

	}

	/**
	 * Pops the stack one level. The root screens (login, loading, navigation) go through exitApp's
	 * double-press exit. Screens with tracked indexes are matched by index first, the rest by the
	 * class of the current view: most release themselves and are removed, while players, files
	 * views and help handle back themselves. Anything unmatched, including a preview still waiting
	 * on another activity, reaches the final branch, which shows the previous child and removes
	 * the current one.
	 */
	@Override
	public void onBackPressed() {
		Log.i(TAG, "----------OnBackPressed()");
		closeOptionsMenu();
		
		if (mViewFlipper == null || mViewFlipper.getCurrentView() == null) {
			exitApp();
			return;
		}
		int thisView = mViewFlipper.getDisplayedChild();
		int childCount = mViewFlipper.getChildCount();
		// Logging only: lists every child with its class and, for files views, its full path.
		for (int index = 0; index < childCount; index++) {
			View v = mViewFlipper.getChildAt(index);
			Log.d(TAG,
					new StringBuilder()
							.append(" {")
							.append(index)
							.append("} ")
							.append(v.getClass())
							.append(v.getClass() == FilesViewController.class ? " path: "
									+ ((FilesViewController) v).mFullPath
									: " ").toString());
		}
		Log.d(TAG,
				" Displayed child : {"
						+ thisView
						+ "} | "
						+ String.valueOf(mViewFlipper.getChildAt(thisView)
								.getClass()));

		if (thisView == LOGIN_SCREEN) {
			exitApp();
		} else if (thisView == LOADING_SCREEN) {
			exitApp();
		} else if (thisView == NAVIGATION_SCREEN) {
			// Index checks come before the class checks, so the root files screen is removed and
			// FILES_SCREEN reset rather than reaching the FilesViewController branch further down.
			exitApp();
		} else if (thisView == FILES_SCREEN) {
			((FilesViewController) mViewFlipper.getChildAt(thisView))
					.removeSelf();

			mViewFlipper.removeViewAt(thisView);
			FILES_SCREEN = -1;
		} else if (thisView == ALBUMS_SCREEN) {
			((AlbumsViewController) mViewFlipper.getChildAt(thisView))
					.removeSelf();

			mViewFlipper.removeViewAt(thisView);
			ALBUMS_SCREEN = -1;
		} else if (thisView == SETTING_CACHE) {
			mViewFlipper.setDisplayedChild(SETTINGS_MAIN);
		} else if (thisView == SETTING_COMPRESS) {
			mViewFlipper.setDisplayedChild(SETTINGS_MAIN);
		} else if (thisView == SETTING_SPEED) {
			mViewFlipper.setDisplayedChild(SETTINGS_MAIN);
		} else if (thisView == SETTINGS_MAIN) {
			((SettingsController) mViewFlipper.getChildAt(thisView))
					.removeSelf();
			// Shows the view recorded before settings opened, then removes the main screen and its
			// three sub-screens together.
			mViewFlipper.setDisplayedChild(LAST_VIEW_INDEX);
			mViewFlipper.removeViews(SETTINGS_MAIN, 4);
			SETTINGS_MAIN = -1;
			SETTING_COMPRESS = -1;
			SETTING_SPEED = -1;
			SETTING_CACHE = -1;
		} else
		if (mViewFlipper.getCurrentView().getClass() == PlayAudioController.class) {
			((PlayAudioController) mViewFlipper.getCurrentView())
					.backToFilesView();
		} else if (mViewFlipper.getCurrentView().getClass() == PictureViewController.class) {
			((PictureViewController) mViewFlipper.getCurrentView())
					.removeSelf();
			mViewFlipper.removeViewAt(thisView);
		} else if (mViewFlipper.getCurrentView().getClass() == AlbumDetailViewController.class) {
			((AlbumDetailViewController) mViewFlipper.getCurrentView())
					.removeSelf();
			mViewFlipper.removeViewAt(thisView);
		} else if (mViewFlipper.getCurrentView().getClass() == FilesViewController.class) {
			
			((FilesViewController) mViewFlipper.getCurrentView()).onBackPress();
			
		} else if (mViewFlipper.getCurrentView().getClass() == UploadPreviewController.class
				&& !mUploadPreview.startActivityForResult) {
			mUploadPreview.goBack();
		} else if (mViewFlipper.getCurrentView().getClass() == ImagePickerViewController.class) {
			// Back is ignored while video is being recorded; otherwise the picker is removed and
			// portrait is forced again.
			if (!mImagePickerViewController.isVideoTaking()) {
				mViewFlipper.showPrevious();
				mViewFlipper.removeViewAt(thisView);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else if (mViewFlipper.getCurrentView().getClass() == SlideShowViewController.class) {
			SlideShowViewController.timerRelease();
			((SlideShowViewController) mViewFlipper.getCurrentView())
					.removeSelf();
			mViewFlipper.showPrevious();
			mViewFlipper.removeViewAt(thisView);

		} else if (mViewFlipper.getCurrentView().getClass() == PlayVideoControllerNew.class) {
			((PlayVideoControllerNew) mViewFlipper.getCurrentView())
					.backToFilesView();

		} else if (mViewFlipper.getCurrentView().getClass() == PlayVideoController.class) {
			((PlayVideoController) mViewFlipper.getCurrentView())
					.backToFilesView();
		} else if (mViewFlipper.getCurrentView().getClass() == MoveFileController.class) {
			((MoveFileController) mViewFlipper.getCurrentView()).removeSelf();
			mViewFlipper.removeViewAt(thisView);
		} else if (mViewFlipper.getCurrentView().getClass() == SelectElementsController.class) {
			// A selection view opened over another selection view refreshes the lower one's count
			// label before it disappears.
			if (mViewFlipper.getChildAt(thisView - 1) instanceof SelectElementsController) {
				((SelectElementsController) (mViewFlipper.getChildAt(thisView - 1)))
						.updateCountLabel();
			}
			((SelectElementsController) mViewFlipper.getCurrentView())
					.removeSelf();
			mViewFlipper.removeViewAt(thisView);
		} else if (mViewFlipper.getCurrentView().getClass() == RecordAudioController.class) {
			((RecordAudioController) mViewFlipper.getCurrentView()).removeSelf();
			mViewFlipper.removeViewAt(thisView);
		} else if (mViewFlipper.getCurrentView().getClass() == MainHelpController.class) {
			if (((MainHelpController) mViewFlipper.getChildAt(thisView)).shouldBack) {
				mViewFlipper.removeViewAt(thisView);
			} else {
				((MainHelpController) mViewFlipper.getChildAt(thisView))
						.backToContent();
			}
		} else if (mViewFlipper.getCurrentView().getClass() == SearchViewController.class) {
			((SearchViewController) mViewFlipper.getCurrentView()).removeSelf();
			mViewFlipper.removeViewAt(thisView);
		} else if (mViewFlipper.getCurrentView().getClass() == CreateSMSViewController.class) {
			((CreateSMSViewController) mViewFlipper.getCurrentView())
					.cancelShare();
			mViewFlipper.removeViewAt(thisView);
		} else {
			mViewFlipper.showPrevious();
			mViewFlipper.removeViewAt(thisView);
		}
		Log.d(TAG, "Setted Displayed child : {"
				+ mViewFlipper.getDisplayedChild() + "}");

	}

	/**
	 * Cancels a pending exit toast; the screen-switching methods call it so the exit prompt does
	 * not stay over a new screen.
	 */
	private void closeToast() {
		if (mExitToast != null) {
			mExitToast.cancel();
			mExitToast = null;
		}

	}

	/**
	 * Two-step exit: the first press, or any press more than 2000 ms after the last prompt, shows
	 * a toast and records the time. A press within 2000 ms deletes the cache unless remember-me is
	 * on, marks the user logged out and lets the platform finish the activity. Example: presses at
	 * 0 and 1500 ms exit; presses at 0 and 2500 ms show the toast twice.
	 */
	private void exitApp() {

		closeToast();

		long _time = System.currentTimeMillis();
		if (_time - mLastAttemptToExit > 2000) {
			mExitToast = Toast.makeText(this, R.string.exisToastText,
					2000);
			mExitToast.show();
			mLastAttemptToExit = _time;
		} else {
			if (!Preferences.defaultPreferences().shouldRememberMe()) {
				deleteCache();
			}
			Preferences.defaultPreferences().setIsLoggedIn(false);
			((Terabox) getApplicationContext()).setIsLoggedIn(false);
			super.onBackPressed();
		}
	}

	/**
	 * Context menu creation and selection are forwarded to the files, albums or album-detail view
	 * on top; other screens get only the default behaviour.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (mViewFlipper.getCurrentView().getClass() == FilesViewController.class) {
			((FilesViewController) mViewFlipper.getCurrentView()).onCreateContextMenu(menu, v, menuInfo);
		} else if (mViewFlipper.getCurrentView().getClass() == AlbumsViewController.class) {
			((AlbumsViewController) mViewFlipper.getCurrentView()).onCreateContextMenu(menu, v, menuInfo);
		} else if (mViewFlipper.getCurrentView().getClass() == AlbumDetailViewController.class) {
			((AlbumDetailViewController) mViewFlipper.getCurrentView())
					.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.i("ContextMenu", "Item 1a was chosen");
		if (mViewFlipper.getCurrentView().getClass() == FilesViewController.class) {
			((FilesViewController) mViewFlipper.getCurrentView()).onContextItemSelected(item);
		} else if (mViewFlipper.getCurrentView().getClass() == AlbumsViewController.class) {
			((AlbumsViewController) mViewFlipper.getCurrentView()).onContextItemSelected(item);
		} else if (mViewFlipper.getCurrentView().getClass() == AlbumDetailViewController.class) {
			((AlbumDetailViewController) mViewFlipper.getCurrentView()).onContextItemSelected(item);
		}

		return super.onContextItemSelected(item);

	}

	/**
	 * The search key toggles a search overlay: on a files, albums or album-detail view it pushes a
	 * SearchViewController over the current view, keeping its grid mode, and from a view reached
	 * through search it backs out through the search instead. Help views show their own search
	 * bar. Returning false reports that no system search was started.
	 */
	@Override
	public boolean onSearchRequested() {
		closeOptionsMenu();
		Log.v("Search", "Search button pressed");
		if (mViewFlipper.getCurrentView().getClass() == FilesViewController.class) {
			Log.v("Search", "Search button pressed in files View");
			if (!((FilesViewController) mViewFlipper.getCurrentView())
					.isFromSearch()) {
				boolean isGrid = ((FilesViewController) mViewFlipper
						.getCurrentView()).mGridViewIsActive;
				SearchViewController SView = new SearchViewController(
						TeleiphoneMobileActivity.this,
						(LinearLayout) mViewFlipper.getCurrentView(), isGrid);
				mViewFlipper.addView(SView);
				mViewFlipper.setDisplayedChild(mViewFlipper.getChildCount() - 1);
			} else {
				// Pops views until the search view is on top, then once more to remove it,
				// returning to the view the search started from.
				while (mViewFlipper.getCurrentView().getClass() != SearchViewController.class) {
					onBackPressed();
				}
				onBackPressed(); // remove search from stack
			}
		} else if (mViewFlipper.getCurrentView().getClass() == AlbumsViewController.class) {
			Log.v("Search", "Search button pressed in album View");
			boolean isGrid = ((AlbumsViewController) mViewFlipper
					.getCurrentView()).mGridViewIsActive;
			SearchViewController SView = new SearchViewController(
					TeleiphoneMobileActivity.this,
					(LinearLayout) mViewFlipper.getCurrentView(), isGrid);
			mViewFlipper.addView(SView);
			mViewFlipper.setDisplayedChild(mViewFlipper.getChildCount() - 1);
		} else if (mViewFlipper.getCurrentView().getClass() == AlbumDetailViewController.class) {
			Log.v("Search", "Search button pressed in album View");
			if (!((AlbumDetailViewController) mViewFlipper.getCurrentView()).mIsSearchContent) {
				boolean isGrid = ((AlbumDetailViewController) mViewFlipper
						.getCurrentView()).mGridViewIsActive;
				SearchViewController SView = new SearchViewController(
						TeleiphoneMobileActivity.this,
						(LinearLayout) mViewFlipper.getCurrentView(), isGrid);
				mViewFlipper.addView(SView);
				mViewFlipper.setDisplayedChild(mViewFlipper.getChildCount() - 1);
			} else {
				// An album detail opened from search pops itself and then the search view.
				onBackPressed();
				onBackPressed(); // remove search from stack
			}
		} else if (mViewFlipper.getCurrentView().getClass() == MainHelpController.class) {
			Log.v("Search", "Search button pressed in help View");
			MainHelpController helpController = (MainHelpController) mViewFlipper
					.getCurrentView();
			helpController.showSearchBar();
		}

		return false;
	}

	public void moveFile() {

	}

	public static Context getgAppContext() {
		return gAppContext;
	}

	public void setSpeedOptionsView() {
		// These three switch to indexes set by the posted runnable in setSettingsScreen, so they
		// must run after it has executed.
		mViewFlipper.setDisplayedChild(SETTING_SPEED);
		Log.d(TAG, "Displayed child" + mViewFlipper.getDisplayedChild());
	}

	public void setCompressOptionsMenu() {
		mViewFlipper.setDisplayedChild(SETTING_COMPRESS);
		Log.d(TAG, "Displayed child" + mViewFlipper.getDisplayedChild());
	}

	public void setCacheOptionsMenu() {
		mViewFlipper.setDisplayedChild(SETTING_CACHE);
		Log.d(TAG, "Displayed child" + mViewFlipper.getDisplayedChild());
	}

	public ViewFlipper getFlipper() {
		return mViewFlipper;
	}

	/**
	 * Replaces the single app notification: the previous one under the shared tag and id is
	 * cancelled first, and tapping the new one launches this activity through its launcher entry.
	 * It is called from the polling and notification paths as well as from the UI thread.
	 */
	public void triggerNotification(String text) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);

		Notification notification = new Notification(R.drawable.ic_stat_notify,
				text, System.currentTimeMillis());
		Intent notificationIntent = new Intent(this,
				TeleiphoneMobileActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(this, getApplicationContext()
				.getResources().getString(R.string.app_name), text,
				pendingIntent);
		notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID,
				notification);
	}

	// //////////////Notification center implementation

	public void update(Observable observable, Object data) {
		// NotificationCenter callback; data is a HashMap whose "name" selects the handler.
		// CIShowNotificationNotification turns a message type and its parameters into text,
		// filling $1, $2 and $3 placeholders in string resources from paths and names, and shows
		// it as a system notification or as an error pop-up posted to the UI thread.
		// CIDownloadStatusNotification always notifies and hands successful downloads to the media
		// scanner; SetFilesGridView stores the grid flag.
		String name = (String) ((HashMap<String, Object>) data).get("name");
		if (name.equals("CIShowNotificationNotification")) {
			String message = null;
			boolean shouldShowPopUp = false;
			Resources res = getResources();
			HashMap<String, Object> datainfo = (HashMap<String, Object>) data;
			if (datainfo.get("CIMessageType").equals(
					CINotificationTypes.SERVER_ERROR_HAS_OCCURED)) {

				HashMap<String, Object> info = (HashMap<String, Object>) datainfo
						.get("CIParameters");
				Object pathX = info.get("CIPath");
				String path = "";
				ArrayList<String> paths = new ArrayList<String>();

				// CIPath may hold one path string or a list of paths; only the matching variable
				// is filled and the other keeps its empty default.
				if ((pathX != null) && (pathX.getClass() == String.class))
					path = (String) pathX;
				else if ((pathX != null) && (pathX.getClass() == ArrayList.class))
					paths = (ArrayList<String>) pathX;
				// Server errors default to a pop-up; only a failed upload without the alert flag
				// is shown as a notification instead.
				shouldShowPopUp = true;
				if (info.get("CIErrorType").equals(
						CIServerErrorType.CIServerErrorTypeCreateDirectoryFailed)) {
					message = res.getString(R.string.CreateDirFaild);
				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeRenameDirectoryFailed)) {
					message = res.getString(R.string.RenameDirFaild) + " '"
							+ path + "'";
				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeRemoveFileFailed)) {
					message = res.getString(R.string.RemoveFileFaild) + " '"
							+ path + "'";
				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeMoveFileFailed)) {
					// Example: moving "/a/b.txt" to "/c/b.txt" fills $1 with "b.txt" and $2 and $3
					// with what Utils.getParentPath returns for the source and destination paths.
					String sourcePath = (String) info.get("CISourcePath");
					String fileName = Utils.lastPathComponent(sourcePath);
					String sourceParentPath = Utils.getParentPath(sourcePath);
					String destinationParentPath = Utils
							.getParentPath((String) info
									.get("CIDestionationPath"));
					message = res.getString(R.string.MoveFileFaild);
					message = message.replace("$1", fileName);
					message = message.replace("$2", sourceParentPath);
					message = message.replace("$3", destinationParentPath);

				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeRenameFileFailed)) {

					message = res.getString(R.string.RenameFileFaild);
					message = message.replace("$1", path);

				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeMoveDirectoryFailed)) {
					message = res.getString(R.string.MoveDirFaild);
				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeRemoveDirectoryFailed)) {
					message = res.getString(R.string.RemoveFolderFaild) + " '"
							+ path + "'";
				} else if (CIServerErrorType.CIServerErrorTypeShareItemFailed
						.equals(info.get("CIErrorType"))) {
					message = res.getString(R.string.ShareItemFaild);
					path = Utils.getStringFromArray(paths);
					message = message.replace("$1", path);
					// A server-provided operation message, when present, replaces the composed
					// text.
					if (DigiAccess.operationResultMesage != null) {
						message = DigiAccess.operationResultMesage;
					}
				} else if (CIServerErrorType.CIServerErrorTypeShareAlbumsFailed
						.equals(info.get("CIErrorType"))) {
					message = res.getString(R.string.ShareAlbumFailed);
					path = Utils.getStringFromArray(paths);
					message = message.replace("$1", path);
				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeCreateFileColelctionFailed)) {
					ArrayList<Object> files = (ArrayList<Object>) info
							.get("CIFiles");
					// Without a file list the album itself could not be created. With one, each
					// file's last path component is quoted and followed by ", " into $1, e.g.
					// "'a.jpg', 'b.jpg', ", and $2 is the album name.
					if (files == null) {
						message = res.getString(R.string.CreateAlbumFailed);
						message = message.replace("$1",
								(String) info.get("CIName"));
					} else {
						String filesList = "";
						for (Object file : files) {
							try {
								filesList = filesList
										+ ("'" + Utils
												.lastPathComponent((String) file) + "', ");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						message = res
								.getString(R.string.AddFilesToAlbumFailed);
						message = message.replace("$1", filesList);
						message = message.replace("$2",
								(String) info.get("CIName"));
					}

				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeDeleteAlbumFailed)) {
					message = res.getString(R.string.DeleteAlbumFaild);
					message = message.replace("$1", (String) info.get("CIName"));
				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeAddFileToAlbumFailed)) {
					message = res.getString(R.string.AddFileToAlbumFaild);
					message = message.replace("$1", (String) info.get("CIPath"));
					message = message.replace("$2", (String) info.get("CIName"));
				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeRemoveFileFromAlbumFailed)) {
					message = res.getString(R.string.RemoveFileFromAlbumFaild);
					message = message.replace("$1", (String) info.get("CIPath"));
					message = message.replace("$2", (String) info.get("CIName"));
				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeShareItemFailed)) {
					ArrayList<Object> albums = (ArrayList<Object>) info
							.get("CINames");
					String albumsString = "";
					for (Object album : albums) {
						albumsString = albumsString + "'" + (String) album
								+ "', ";
					}
					message = res.getString(R.string.ShareAlbumsFailed);
					message = message.replace("$1", albumsString);
				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeFileUploadFailed)) {
					HashMap<String, Object> parameters = (HashMap<String, Object>) datainfo
							.get("CIParameters");
					// The alert parameter is compared through toString, so a Boolean true and the
					// string "true" both select the pop-up.
					if (parameters.get("alert").toString().equals("true")) {
						message = res.getString(R.string.UploadIsFailed2);
						shouldShowPopUp = true;
					} else {
						shouldShowPopUp = false;
						message = res.getString(R.string.UploadIsFailed);
					}
					String uploadPath = Utils
							.lastPathComponent((String) parameters.get("CIPath"));
					message = message.replace("$1", uploadPath);
				} else if (info.get("CIErrorType")
						.equals(CIServerErrorType.CIServerErrorTypeRenameAlbumFailed)) {
					message = res.getString(R.string.RenameAlbumFaild);
					message = message.replace("$1", (String) info.get("CIName"));

					// After 300 ms, and only while index 3 holds the album grid, back is pressed
					// until the detail view carrying the new name and everything above it are
					// gone. Example: with 7 children and that view at index 5, back runs for j = 6
					// and j = 5, two presses.
					final String newName = info.get("newName").toString();

					mViewFlipper.postDelayed(new Runnable() {// go back to the album
																// with the new
																// name
						public void run() {
							if (mViewFlipper.getChildAt(3) instanceof AlbumsViewController) {
								for (int i = mViewFlipper.getChildCount() - 1; i > 3; i--) {

									View v = mViewFlipper.getChildAt(i);
									if (v instanceof AlbumDetailViewController
											&& ((AlbumDetailViewController) v).mAlbumName
													.equals(newName)) {
										for (int j = mViewFlipper
												.getChildCount() - 1; j >= i; j--) {
											onBackPressed();
										}
										break;
									}
								}
							}
						}
					}, 300);
				}
			} else if (datainfo.get("CIMessageType").equals(
					CINotificationTypes.FILE_UPLOAD_STATE)) {

				HashMap<String, Object> parameters = (HashMap<String, Object>) datainfo
						.get("CIParameters");
				String uploadPath = Utils
						.lastPathComponent((String) parameters.get("CIPath"));

				// Upload start and finish become notifications naming only the file's last path
				// component; other states produce no message.
				if ((CIUploadStateType) parameters.get("CIErrorType") == CIUploadStateType.CIUploadStarted) {
					message = getResources().getString(R.string.UploadIsStarted);
					message = message.replace("$1", uploadPath);
				} else if ((CIUploadStateType) parameters.get("CIErrorType") == CIUploadStateType.CIUploadFinished) {
					message = getResources().getString(R.string.UploadIsFinished);
					message = message.replace("$1", uploadPath);
				}
			} else if (datainfo.get("CIMessageType").equals(
					CINotificationTypes.SHARING_STATE)) {

				HashMap<String, Object> parameters = (HashMap<String, Object>) datainfo
						.get("CIParameters");
				String sharedItem = Utils
						.lastPathComponent((String) parameters.get("CIPath"));

				message = getResources()
						.getString(R.string.SharedSuccessfully);
				message = message.replace("$1", sharedItem);
			} else if (datainfo.get("CIMessageType").equals(
					CINotificationTypes.UPLOAD_SPEED_STATE)) {
				// Speed info always becomes a notification and returns before the shared pop-up
				// logic below.
				res = getResources();
				message = res.getString(R.string.UploadSpeedInfo1);
				triggerNotification(message);
				return;
			}
			if ((message != null) && !shouldShowPopUp) {
				triggerNotification(message);
			} else if ((message != null) && shouldShowPopUp) {
				final String text = message;
				mLoginView.post(new Runnable() {
					@Override
					public void run() {
						showPopUp(text);
					}
				});
			}

		} else if (name.equals("CIDownloadStatusNotification")) {
			HashMap<String, Object> userInfo = (HashMap<String, Object>) data;
			String text = (String) userInfo.get("message");
			triggerNotification(text);
			// A successful download is handed to mScanner by its local path.
			if ((CIDownloadResultType) userInfo.get("CIDownloadResult") == CIDownloadResultType.CIDownloadSuccessful) {
				String path = (String) userInfo.get("CIPath");
				mScanner.scanPath(path);
			}
			if ((CIDownloadResultType) userInfo.get("CIDownloadResult") == CIDownloadResultType.CIDownloadFailed) {
				Log.d(TAG, "Download failed notification");
			}
		} else if (name.equals("SetFilesGridView")) {
			// Nonzero means grid; the value is unboxed from Integer, so the key must be present.
			mGridViewIsActive = (Integer) ((HashMap<String, Object>) data)
					.get("GridView") != 0;
		}
	}

	private void showPopUpWithName(String message, String name) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(name);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});

		AlertDialog dialog = alert.create();

		dialog.show();
	}

	private void showPopUp(String message) {
		Resources res = getResources();
		showPopUpWithName(message,
				res.getString(R.string.AnErrorOccurred));
	}

	/** Timer functionality **/
	private void timerMethod() {

		// Each timer tick starts a separate thread, so the connectivity check does not run on the
		// Timer's own thread.
		new Thread("checkConnectionThread") {
			@Override
			public void run() {
				checkConnectionAndSpace();
			}
		}.start();

	}

	/**
	 * Runs on a worker thread for every tick. It first lengthens the polling interval by 10 s, up
	 * to 60 s, then checks connectivity: a lost connection notifies once, broadcasts status 0 and
	 * restarts polling at 20 s; a regained one broadcasts 1 and also restarts at 20 s. While
	 * connected and logged in it also compares used space with SPACE_LIMIT_FOR_WARNING.
	 */
	private void checkConnectionAndSpace() {
		Log.v(TAG, "Check connection");
		boolean shouldResetConnectionTimer = false;
		Boolean hasConnection;
		if (mCheckTimerInterval < CHECK_INET_INTERVAL_MAX) {
			mCheckTimerInterval += CHECK_INET_INCR;
			shouldResetConnectionTimer = true;

		}

		// A scheduled Timer's period cannot be changed, so the interval grows by replacing the
		// timer; the old one is cancelled first so only one keeps firing.
		if (shouldResetConnectionTimer) {
			removeCheckConnectionTimer();
			mCheckConnectionTimer = new Timer();
			mCheckConnectionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerMethod();
				}
			}, mCheckTimerInterval, mCheckTimerInterval);
		}
		hasConnection = DigiAccess.hasInternetConnection();
		if (hasConnection) {
			if (!mShouldShowNoConnection) {
				Log.v("Activity", "INFO: Got internet connection.");
				mShouldShowNoConnection = true;

				resetCheckConnectionTimer();

				HashMap<String, Object> userInfo = new HashMap<String, Object>();
				userInfo.put("CIConnectionStatus", hasConnection ? 1 : 0);
				NotificationCenter.postNotification(
						"CIConnectionStatusChangedNotification",
						userInfo);
			}

			if (Preferences.defaultPreferences().isLoggedIn()) {
				long longLongTotal = Preferences.defaultPreferences().totalSpace();
				long longLongInUse = Preferences.defaultPreferences().usedSpace();
				float percent;
				// A zero total, as after logout, gives 0 % instead of dividing by zero. Example:
				// 98 of 100 used gives (int)(0.98 × 100) = 98, which reaches 95 and warns once; 94
				// of 100 gives 94 and re-arms the warning.
				if (longLongTotal == 0) {
					percent = 0;
				} else {
					percent = (float) longLongInUse / (float) longLongTotal;
				}

				if ((int) (percent * 100f) >= SPACE_LIMIT_FOR_WARNING) {
					if (mShouldShowLowSpaceWarning) {
						Resources res = getResources();
						String message = res.getString(R.string.SpaceInfo);
						triggerNotification(message);
						mShouldShowLowSpaceWarning = false;
					}
				} else {
					mShouldShowLowSpaceWarning = true;
				}

			}
		} else if (mShouldShowNoConnection) {
			Log.v("Activity", "INFO: Internet connection was lost.");
			mShouldShowNoConnection = false;

			Resources res = getResources();
			String message = res.getString(R.string.NOConnectionInfo);
			triggerNotification(message);

			HashMap<String, Object> info = new HashMap<String, Object>();
			info.put("CIConnectionStatus", hasConnection ? 1 : 0);
			NotificationCenter.postNotification(
					"CIConnectionStatusChangedNotification",
					info);

			Preferences.defaultPreferences().setIsNotFirstVisit(true);
			resetCheckConnectionTimer();
		}

	}

	/**
	 * Restarts polling from the minimum: any running timer is cancelled and a new one fires first
	 * after 20 s and then every 20 s until checkConnectionAndSpace lengthens the interval.
	 */
	private void resetCheckConnectionTimer() {
		Log.v(TAG, "resetCheckConnectionTimer");
		removeCheckConnectionTimer();
		mCheckTimerInterval = CHECK_INET_INTERVAL_MIN;
		mCheckConnectionTimer = new Timer();
		mCheckConnectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerMethod();
			}
		}, mCheckTimerInterval, mCheckTimerInterval);
	}

	private void removeCheckConnectionTimer() {
		Log.v(TAG, "removeCheckConnectionTimer");
		// Does nothing when no timer is running; otherwise cancels it so no further ticks are
		// scheduled.
		if (mCheckConnectionTimer != null) {
			mCheckConnectionTimer.cancel();
			mCheckConnectionTimer = null;
		}
	}

	public void launchBrowser(String urlString) {
		// Opens the link with whatever activity handles ACTION_VIEW for it; a null string is only
		// logged.
		if (urlString != null) {
			// Get the system default Browser
			Uri uriUrl = Uri.parse(urlString);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(launchBrowser);
		} else {
			Log.e(TAG, "Link string is null!");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The camera key is always reported as handled; it takes a shot only while the image
		// picker is on top.
		boolean retval = false;
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {

			if (mViewFlipper.getCurrentView().getClass() == ImagePickerViewController.class) {
				mImagePickerViewController.onShot();
			}
			retval = true;
		} else
			retval = super.onKeyDown(keyCode, event);

		return retval;
	}

	/**
	 * Last orientation from the accelerometer as an ExifInterface ORIENTATION constant; it stays 0
	 * until the first reading outside the flat range.
	 */
	public int rotation;

	/**
	 * Maps gravity on the x and y axes to an EXIF orientation in rotation. When both components
	 * lie strictly within ±2 the device counts as lying flat and the last value is kept. Examples:
	 * x 9.8, y 0 gives ORIENTATION_NORMAL; x 0, y 9.8 gives ROTATE_90; x -9.8, y 0 gives
	 * ROTATE_180; x 0, y -9.8 gives ROTATE_270.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {

		case Sensor.TYPE_ACCELEROMETER:
			// Copied because the platform may reuse the event's values array after this callback
			// returns.
			float[] mGravs = event.values.clone();
			// Unknown
			if ((mGravs[0] < 2 && mGravs[0] > -2)
					&& (mGravs[1] < 2 && mGravs[1] > -2)) {
				break;
			}

			if (mGravs[0] > mGravs[1]) {
				// x is the major axis
				if (mGravs[0] > -mGravs[1]) {
					// 0 deg
					rotation = ExifInterface.ORIENTATION_NORMAL;
				} else {
					// 270 deg
					rotation = ExifInterface.ORIENTATION_ROTATE_270;
				}
			} else {
				// y is the major axis
				if (-mGravs[0] < mGravs[1]) {
					// 90 deg
					rotation = ExifInterface.ORIENTATION_ROTATE_90;
				} else {
					// 180 deg
					rotation = ExifInterface.ORIENTATION_ROTATE_180;
				}
			}

			break;
		default:
			break;

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sets the window to a 32-bit RGBA pixel format once it is attached.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Pauses audio playback when a call rings or is answered and resumes it when the line goes
	 * idle, only while the top child is the audio player.
	 */
	public void changePhoneState(String state) {

		if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
			View view = mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 1);
			if (view.getClass() == PlayAudioController.class) {
				((PlayAudioController) mViewFlipper.getCurrentView()).mPlayerPause();
			}

		} else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			View view = mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 1);
			if (view.getClass() == PlayAudioController.class) {
				((PlayAudioController) mViewFlipper.getCurrentView()).mPlayerPause();
			}
		} else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
			View view = mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 1);
			if (view.getClass() == PlayAudioController.class) {
				((PlayAudioController) mViewFlipper.getCurrentView())
						.mPlayerPlayAfterPause();
			}
		}

	}

	/**
	 * Empties the cache directory except INFO_PLIST, which shares the directory when
	 * getCacheLocation falls back to the private files directory, and except files still queued
	 * for upload. A file matches the queue by its name without the last extension, e.g. "abc.jpg"
	 * against "abc". The queue is read only while the application object reports a login; each
	 * deleted file is also passed to cleanOpenPath.
	 */
	public void deleteCache() {

		ArrayList<String> scheduledUploads;
		if (((Terabox) getApplicationContext()).getIsLoggedIn())
			scheduledUploads = RequestManager.defaultManager()
					.getScheduledUploads();
		else
			scheduledUploads = new ArrayList<String>(0);

		File cacheDir = getCacheLocation();
		if (cacheDir.exists() && cacheDir.isDirectory()) {
			for (File file : cacheDir.listFiles()) {
				String fileName = file.getName();
				String hashName;
				if (fileName.lastIndexOf(".") == -1) {
					hashName = fileName;
				} else {
					hashName = fileName.substring(0, fileName.lastIndexOf("."));
				}
				if (fileName.equalsIgnoreCase(INFO_PLIST))
					Log.i(TAG, "skipped file: " + fileName);
				else if (scheduledUploads.contains(hashName))
					Log.i(TAG, "skipped cache file: " + fileName);
				else if (file.delete()) {
					RequestManager.defaultManager().cleanOpenPath(fileName);
					Log.i(TAG, " deleted cache file: " + fileName);
				} else
					Log.i(TAG, " NOT deleted cache file: " + fileName);
			}
		}
	}

	public void moveFileControllerCancelPressed() {
		// Keeps pressing back while a move view is on top, so a chain of them closes with one
		// cancel.
		while (mViewFlipper.getCurrentView() instanceof MoveFileController) {
			onBackPressed();
		}
	}

	public void selectElementsControllerCancelPressed() {
		// Same for selection views: all stacked ones close together, each refreshing the count of
		// the one below as it goes.
		while (mViewFlipper.getCurrentView() instanceof SelectElementsController) {
			onBackPressed();
		}
	}

}
