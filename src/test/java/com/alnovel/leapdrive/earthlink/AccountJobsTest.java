/*
 * Drives the whole app under Robolectric against a local storage server. Each test starts the
 * activity, moves through screens by clicking real views, and checks the current controller, the
 * stored preferences, dialogs, toasts and started intents. Helpers below wait on the main looper
 * for asynchronous listings and playback, read private fields by reflection, and rebuild the
 * server when a test adds files. Two tests check lower-level pieces directly: HTTP response
 * parsing and the date format of an account activity request.
 */
package com.alnovel.leapdrive.earthlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Controllers.FilesViewController;
import com.alnovel.leapdrive.earthlink.Controllers.LoginController;
import com.alnovel.leapdrive.earthlink.Controllers.NavigationViewController;
import com.alnovel.leapdrive.earthlink.Controllers.PlayAudioController;
import com.alnovel.leapdrive.earthlink.Controllers.SettingsController;
import com.alnovel.leapdrive.earthlink.Controllers.WelcomeController;
import com.alnovel.leapdrive.earthlink.utils.XmlParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StorageServer;

/** The account jobs (log in, remember me, login links, log out, exit, incoming call), each from the app's start, and the login rules they rest on. */
public class AccountJobsTest extends AppTestBase {

	@Test
	public void firstLoginOpensWelcome() {
		startApp();
		screen(LoginController.class);
		typeLogin(USER, PASSWORD);
		screen(WelcomeController.class);
		assertTrue(Preferences.defaultPreferences().isLoggedIn());
	}

	/**
	 * Remember me must bring a fresh start back to the folder last opened. The first run ticks the
	 * box, opens /Docs and pauses. After the reset, the new start must land on /Docs without a
	 * login and open Sub from the server, and the stored password must read back as the plain one.
	 */
	@Test
	public void rememberMeStartsAgainInTheFolderLeft() throws Exception {
		serverFile("Docs/Sub/deep.txt", "deep".getBytes());
		ActivityController<TeleiphoneMobileActivity> first = Robolectric.buildActivity(TeleiphoneMobileActivity.class).setup();
		activity = first.get();
		draw();
		activity.findViewById(R.id.mRememberCheckBox).performClick();
		logInToNavigation();
		activity.findViewById(R.id.main_menu_files_button).performClick();
		open(screen(FilesViewController.class), "Docs");
		waitLong("/Docs listed", () -> currentScreen() instanceof FilesViewController
				&& indexOf((FilesViewController) currentScreen(), "Sub") >= 0);
		first.pause();

		resetAppState();
		startApp();
		waitLong("/Docs again", () -> currentScreen() instanceof FilesViewController
				&& "/Docs".equals(((FilesViewController) currentScreen()).mFullPath));
		open((FilesViewController) currentScreen(), "Sub");
		waitLong("Sub listed from the server", () -> currentScreen() instanceof FilesViewController
				&& indexOf((FilesViewController) currentScreen(), "deep.txt") >= 0);
		assertEquals(PASSWORD, Preferences.defaultPreferences().password());
	}

	@Test
	public void afterAnExitRememberMeLogsInByItselfAtTheNextStart() throws Exception {
		startApp().findViewById(R.id.mRememberCheckBox).performClick();
		logInToNavigation();
		// The first back only warns (see backTwiceOnNavigationExits); the second finishes the
		// activity.
		activity.onBackPressed();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		call(activity, "removeCheckConnectionTimer");

		resetAppState();
		startApp();
		screen(NavigationViewController.class);
		assertTrue(Preferences.defaultPreferences().isLoggedIn());
	}

	/**
	 * Each click starts a VIEW intent. getNextStartedActivity removes the intent it returns, so
	 * each loop pass reads the intent its own click started, in the order of the buttons and urls
	 * arrays.
	 */
	@Test
	public void loginLinksOpenTheAddressesOfInfoPlist() {
		startApp();
		LoginController login = screen(LoginController.class);
		int[] buttons = { R.id.Button03, R.id.Button02, R.id.homePageButton };
		String[] urls = { "http://127.0.0.1/register", "http://127.0.0.1/account", "http://127.0.0.1/" };
		for (int i = 0; i < buttons.length; i++) {
			login.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(urls[i], started.getDataString());
		}
	}

	@Test
	public void logOutFromSettingsShowsLoginAndTheNextLoginOpensNavigation() {
		logInToNavigation();
		activity.findViewById(R.id.main_menu_settings_button).performClick();
		screen(SettingsController.class).findViewById(R.id.mLogOutButton).performClick();
		screen(LoginController.class);
		assertFalse(Preferences.defaultPreferences().isLoggedIn());

		typeLogin(USER, PASSWORD);
		screen(NavigationViewController.class);
	}

	/**
	 * The first back shows the exit toast and leaves the activity running; only a second back
	 * finishes it.
	 */
	@Test
	public void backTwiceOnNavigationExits() {
		logInToNavigation();
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exisToastText), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ringingCallPausesTheAudioPlayerAndIdleResumesIt() throws Exception {
		serverFile("song.wav", wav());
		// Every source gets a 60000 ms duration and no preparation delay, so the shadow player can
		// start without a real decoder.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		logInToNavigation();
		activity.findViewById(R.id.main_menu_files_button).performClick();
		open(screen(FilesViewController.class), "song.wav");
		PlayAudioController player = screen(PlayAudioController.class);
		waitLong("playing", () -> playing(player));

		// The state goes through the broadcast receiver, which hands it to the activity; ringing
		// must pause the player and idle must resume it.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse(playing(player));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(playing(player));
	}

	@Test
	public void wrongPasswordOrEmptyFieldShowsWrongCredentialsAndTheRightOneThenServesTheScreens() throws Exception {
		serverFile("Docs/note.txt", "note".getBytes());
		startApp();
		screen(LoginController.class);
		typeLogin(USER, "wrong");
		waitUntil("wrong-credentials dialog", () -> dialogShows(R.string.ErrorLoginWrongCredentialsText));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		((EditText) activity.findViewById(R.id.UserNameEditText)).setText("");
		// With the user name cleared, the login button is disabled, yet the Done action on the
		// password field still submits and must be refused with the same dialog.
		assertFalse("login waits for both fields", activity.findViewById(R.id.LoginButton).isEnabled());
		// Clearing the shadow's record makes getLatestAlertDialog see only dialogs raised from
		// here on.
		ShadowAlertDialog.reset();
		((EditText) activity.findViewById(R.id.PasswordEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitUntil("empty field refused", () -> dialogShows(R.string.ErrorLoginWrongCredentialsText));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(Preferences.defaultPreferences().isLoggedIn());

		// Reset again so the final check can prove that the right login and the listing raised no
		// dialog at all.
		ShadowAlertDialog.reset();
		logInToNavigation();
		activity.findViewById(R.id.main_menu_files_button).performClick();
		open(screen(FilesViewController.class), "Docs");
		waitLong("/Docs listed", () -> currentScreen() instanceof FilesViewController
				&& indexOf((FilesViewController) currentScreen(), "note.txt") >= 0);
		assertEquals("/Docs", ((FilesViewController) currentScreen()).mFullPath);
		assertEquals("no alert on the way", null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverDownShowsNoConnection() {
		startApp();
		screen(LoginController.class);
		// Stopping the server before the login turns the attempt into the no-connection case
		// rather than wrong credentials.
		server.stop();
		typeLogin(USER, PASSWORD);
		waitUntil("no-connection dialog", () -> dialogShows(R.string.ErrorLoginNoInternetText));
		assertFalse(Preferences.defaultPreferences().isLoggedIn());
	}

	@Test
	public void theEnterKeyOnThePasswordLogsInOnce() {
		startApp();
		screen(LoginController.class);
		((EditText) activity.findViewById(R.id.UserNameEditText)).setText(USER);
		EditText password = activity.findViewById(R.id.PasswordEditText);
		password.setText(PASSWORD);
		// Sends a full ENTER key press, down then up; the test checks that it leads to one login,
		// not one per event.
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		screen(WelcomeController.class);
		waitUntil("the login screen unlocked", () -> activity.findViewById(R.id.LoginButton).isEnabled());
		// Runs delayed posts for a second, so a second login, if one were sent, would reach the
		// server before the count.
		later(1000);
		// The size of the server's tokens map is read as the number of log-ons.
		assertEquals("log-ons at the server", 1, ((Map<?, ?>) field(server, "tokens")).size());
	}

	/**
	 * Starts the app if needed, logs in and presses OK on Welcome; the 200 ms of looper time lets
	 * delayed posts after OK run before navigation is checked.
	 */
	private void logInToNavigation() {
		if (activity == null) {
			startApp();
		}
		screen(LoginController.class);
		typeLogin(USER, PASSWORD);
		screen(WelcomeController.class).findViewById(R.id.OkButton).performClick();
		later(200);
		screen(NavigationViewController.class);
	}

	/** waitUntil with more time, for listings and playback on a busy machine. */
	private void waitLong(String what, BooleanSupplier condition) {
		// Runs up to four rounds of waitUntil: the first three failures are swallowed and the
		// fourth is rethrown, so the wait is four times waitUntil's own.
		for (int i = 1;; i++) {
			try {
				waitUntil(what, condition);
				return;
			} catch (AssertionError e) {
				if (i == 4) {
					throw e;
				}
			}
		}
	}

	/** Runs the main looper's clock on, for the app's delayed posts. */
	private void later(long millis) {
		// idleFor advances the main looper's clock by millis and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		draw();
	}

	/** Puts a file on the server; the server reads its tree when it starts, so it starts again. */
	private void serverFile(String path, byte[] bytes) throws Exception {
		// The user's files live under data/<USER>/ of serverData; for example, Docs/Sub/deep.txt
		// becomes data/<USER>/Docs/Sub/deep.txt, with its folders made first.
		File file = new File(serverData, "data/" + USER + "/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		server.stop();
		server = StorageServer.start(usersFile(), new File(serverData, "data"));
	}

	private static int indexOf(FilesViewController files, String name) {
		// Reads the controller's private mItems, where each entry is a map whose CIName is the
		// shown name; returns -1 until the name has arrived.
		List<?> items = (List<?>) field(files, "mItems");
		for (int i = 0; i < items.size(); i++) {
			if (name.equals(((Map<?, ?>) items.get(i)).get("CIName"))) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the named row of the listing once it has arrived. */
	private void open(FilesViewController files, String name) {
		waitLong(name + " listed", () -> indexOf(files, name) >= 0);
		ListView list = (ListView) field(files, "mFilesList");
		int row = indexOf(files, name);
		list.performItemClick(list, row, row);
	}

	private boolean dialogShows(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// True only for a showing dialog whose message equals the given string resource.
		return dialog != null && dialog.isShowing()
				&& activity.getString(message).equals(shadowOf(dialog).getMessage().toString());
	}

	private static boolean playing(PlayAudioController player) {
		MediaPlayer media = (MediaPlayer) field(player, "mPlayer");
		return media != null && media.isPlaying();
	}

	/** The phone's call state broadcast, as the system sends it to the manifest's receiver. */
	private void phoneState(String state) {
		// Sent to the application, so the receiver declared in the manifest gets it; idle runs the
		// delivery on the main looper before the caller checks.
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One second of 8 kHz 8-bit mono silence as a WAV file. */
	private static byte[] wav() {
		int samples = 8000;
		// 44 header bytes plus one byte per sample: 8044 bytes in all.
		ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length minus 8 (36 + 8000 = 8036). The fmt chunk is 16 bytes:
		// PCM (1), one channel, 8000 Hz, 8000 bytes per second (8000 × 1 channel × 1 byte), block
		// align 1 and 8 bits.
		b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
				.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
		while (b.hasRemaining()) {
			// In 8-bit PCM, samples are unsigned and 128 is the midpoint, so every sample is
			// silence.
			b.put((byte) 128);
		}
		return b.array();
	}

	/**
	 * The stream fails on any read after the first, so parsing must stop at Content-Length instead
	 * of waiting for more; both HTTPMessage classes are checked this way.
	 */
	@Test
	public void aResponseReadInOneGoEndsWithoutWaitingAndRepeatedValuesParseAsAList() throws Exception {
		String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><R>"
				+ "<string>a@example.com</string><string>b@example.com</string></R></soap:Body></soap:Envelope>";
		byte[] response = ("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes();
		HTTPMessage message = HTTPMessage.createFromInputStreamWithBaseURL(keptOpen(response), null);
		assertEquals(body, message.getBody().toString());
		assertEquals(body, com.alnovel.leapdrive.earthlink.Common.HTTPMessage
				.createFromInputStreamWithBaseURL(keptOpen(response), null).getBody().toString());

		// Keys are element names without the soap prefix, and the two string elements under R must
		// come back as one list in document order.
		Map<?, ?> parsed = new XmlParser().parse(new ByteArrayInputStream(message.getBody().toByteArray()));
		Map<?, ?> envelopeBody = (Map<?, ?>) ((Map<?, ?>) parsed.get("Envelope")).get("Body");
		assertEquals(List.of("a@example.com", "b@example.com"), ((Map<?, ?>) envelopeBody.get("R")).get("string"));
	}

	@Test
	public void accountActivityIsAskedForTheDatesGiven() {
		startApp();
		StringBuilder sent = new StringBuilder();
		HashMap<String, Object> credentials = new HashMap<>();
		credentials.put("username", USER);
		credentials.put("password", PASSWORD);
		DigiAccess digiAccess = new DigiAccess(credentials) {
			@Override
			public Map<String, Object> sendHTTPRequestWithBody(String body, String action, String asmx) {
				sent.append(body);
				return super.sendHTTPRequestWithBody(body, action, asmx);
			}
		};
		// The request must carry the start as local time with an offset. Noon UTC falls on the
		// 15th or the 16th depending on the zone, and the hours and minutes shift with the offset,
		// so the pattern fixes only the seconds at 00 and the shape of the date.
		Date start = Date.from(Instant.parse("2020-06-15T12:00:00Z"));
		assertTrue(digiAccess.getAccountActivityForPath("/", start, new Date()) != null);
		assertTrue(sent.toString(), sent.toString().matches(
				"(?s).*<vault:StartDate>2020-06-1[56]T\\d\\d:\\d\\d:00[+-]\\d\\d:\\d\\d</vault:StartDate>.*"));
	}

	/** A kept-open connection: the bytes come in one read, and a further read would wait. */
	private static InputStream keptOpen(byte[] bytes) {
		// The single-byte read always throws. The bulk read hands over the whole array on its
		// first call, so the caller's buffer must hold all of it, and it throws on any later call.
		return new InputStream() {
			private boolean given;

			@Override
			public int read() throws IOException {
				throw new IOException("read past the message");
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (given) {
					throw new IOException("read past the message");
				}
				given = true;
				System.arraycopy(bytes, 0, b, off, bytes.length);
				return bytes.length;
			}
		};
	}
}
