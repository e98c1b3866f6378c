/*
 * Drives the app's viewers (picture, slideshow, audio and the two video players) against a local
 * storage server whose root `usersFile` fills before the server starts. Tests reach a viewer
 * through `openFiles` or `openTrip`, then tap an entry by its CIName through `tap`, or show a
 * hand-built viewer through `present`. Loading is asynchronous, so each step polls observable
 * state with `waitUntil`. `shownWidth` tells the two pictures apart by their bitmap width,
 * `streamed` records what the shadow media player was asked to play, and `soap` changes the server
 * as another client of the account would.
 */
package com.alnovel.leapdrive.earthlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.view.menu.MenuBuilder;
import com.alnovel.leapdrive.earthlink.Controllers.AddEmailViewController;
import com.alnovel.leapdrive.earthlink.Controllers.AlbumDetailViewController;
import com.alnovel.leapdrive.earthlink.Controllers.AlbumsViewController;
import com.alnovel.leapdrive.earthlink.Controllers.FilesViewController;
import com.alnovel.leapdrive.earthlink.Controllers.MoveFileController;
import com.alnovel.leapdrive.earthlink.Controllers.PlayAudioController;
import com.alnovel.leapdrive.earthlink.Controllers.PlayVideoController;
import com.alnovel.leapdrive.earthlink.Controllers.PlayVideoControllerNew;
import com.alnovel.leapdrive.earthlink.Controllers.SlideShowViewController;
import com.alnovel.leapdrive.earthlink.Controllers.PictureViewController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ViewerJobsTest extends AppTestBase {

	/** The server reads its folders when it starts: two pictures, two songs and a video in the root. */
	@Override
	protected File usersFile() throws IOException {
		// The two pictures differ only in colour and width (30 and 50 pixels, both 40 high), which
		// lets `shownWidth` tell which one an ImageView holds; the mp3 and mp4 files are three
		// arbitrary bytes each.
		put("a.png", png(Color.RED, 30));
		put("b.png", png(Color.BLUE, 50));
		put("c.mp3", new byte[] { 1, 2, 3 });
		put("d.mp3", new byte[] { 4, 5, 6 });
		put("e.mp4", new byte[] { 7, 8, 9 });
		// The empty folder "dir" is the destination the menu test moves a file into.
		onServer("dir").mkdirs();
		// The files must be written before this call returns, because the server reads its folders
		// only when it starts.
		return super.usersFile();
	}

	private void put(String name, byte[] bytes) throws IOException {
		File file = onServer(name);
		// Creates missing parent folders, so a name with a subfolder such as "dir/x.png" could
		// also be seeded.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	private static byte[] png(int color, int width) {
		Bitmap bitmap = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private void idleFor(long millis) {
		// Advances the main looper's clock by `millis`, running every task posted for that span,
		// then redraws so views reflect the new state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		draw();
	}

	/** Logs in, passes the welcome screen and opens Files, listed once the server answered. */
	private FilesViewController openFiles() {
		toNavigation().findViewById(R.id.main_menu_files_button).performClick();
		FilesViewController files = screen(FilesViewController.class);
		// The root counts as loaded once the list holds six entries; every test that opens Files
		// starts from this count.
		waitUntil("the root listing", () -> items(files).size() == 6);
		return files;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Object> items(View screen) {
		// The album screen keeps its entries in `mGridItems` and every other screen in `mItems`;
		// each entry is a map whose "CIName" key holds the shown name.
		return (ArrayList<Object>) field(screen, screen instanceof AlbumDetailViewController ? "mGridItems" : "mItems");
	}

	private static boolean lists(View screen, String name) {
		return indexOf(screen, name) >= 0;
	}

	private static int indexOf(View screen, String name) {
		ArrayList<Object> items = items(screen);
		// Linear search that returns the first entry with this name, or -1 when none has it; an
		// entry that is not a Map would throw ClassCastException.
		for (int i = 0; i < items.size(); i++) {
			if (name.equals(((Map<?, ?>) items.get(i)).get("CIName"))) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the entry with this name in the screen's list (Files, Move) or grid (Albums, album). */
	private void tap(View screen, int listOrGrid, String name) {
		int i = indexOf(screen, name);
		assertTrue(name + " is listed", i >= 0);
		AdapterView<?> view = screen.findViewById(listOrGrid);
		// Position and id are both passed as the list index, so the screen must not depend on a
		// separate row id.
		view.performItemClick(view, i, i);
	}

	private void tap(FilesViewController files, String name) {
		tap(files, R.id.mFilesListView, name);
	}

	/** Chooses an item of the options menu the activity prepares for the current screen. */
	private void menu(int id) {
		// A fresh MenuBuilder is filled by the activity for whatever screen is current, so the
		// item found reflects that screen's menu at this moment.
		Menu menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = find(menu, id);
		assertNotNull("menu item " + id, item);
		activity.onOptionsItemSelected(item);
		// The 100 ms idle lets the work the menu item posts to the main looper run before the test
		// continues.
		idleFor(100);
	}

	private static MenuItem find(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Checks the item itself first and then searches its submenu depth-first, so the first
			// match in menu order wins.
			MenuItem found = item.getItemId() == id ? item : item.hasSubMenu() ? find(item.getSubMenu(), id) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private File onServer(String path) {
		return new File(serverData, "data/" + USER + "/" + path);
	}

	/** Another client of the account sends a SOAP command to the server. */
	private void soap(String command, String request) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/v/Service.asmx").openConnection();
		c.setDoOutput(true);
		// The request string goes into the body unescaped and must therefore already be XML; for
		// example, `soap("DeleteFile", "<Path>/e.mp4</Path>")` sends
		// `<Body><DeleteFile><Request><Path>/e.mp4</Path></Request></DeleteFile></Body>`.
		c.getOutputStream().write(("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Header><Username>" + USER
				+ "</Username><Password>" + PASSWORD + "</Password></Header><Body><" + command + "><Request>" + request
				+ "</Request></" + command + "></Body></Envelope>").getBytes(StandardCharsets.UTF_8));
		// The call fails the test unless the answer contains "Success", so a refused command stops
		// the test here.
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Success"));
	}

	/** What a phone's player does with a stream URL: the server's answer decides whether it plays. */
	private static int status(String url) throws IOException {
		// Only the status code is read, for example 200 for a file present and 404 for the deleted
		// video.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	/**
	 * Every data source handed to the shadow media player, in order; the audio test expects three
	 * (c.mp3, d.mp3, then c.mp3 again).
	 */
	private final List<String> streamed = new ArrayList<>();

	/** The host's media player: it accepts every stream URL and records it. */
	private void playStreams(Function<String, MediaInfo> info) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The URL is recorded before `info` runs, so `info` sees a count that already includes
			// the current stream; the error test uses `size() == 1` to fail only the first song.
			streamed.add((String) field(source, "dataSource"));
			return info.apply(streamed.get(streamed.size() - 1));
		});
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		// Reads the most recent alert dialog; if no dialog was ever shown this throws a
		// NullPointerException.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String string(int id) {
		return activity.getString(id);
	}

	/** Logs in, opens Albums and the album "trip" made of a.png, b.png and e.mp4 on the server. */
	private AlbumDetailViewController openTrip() throws IOException {
		// The album is built through SOAP before Albums is opened, so the album list loaded by the
		// app already contains "trip" with a.png, b.png and e.mp4 in that order.
		soap("CreateFileCollection", "<FileCollectionName>trip</FileCollectionName>");
		for (String file : new String[] { "/a.png", "/b.png", "/e.mp4" }) {
			soap("AddFileToFileCollection", "<FileCollectionName>trip</FileCollectionName><FilePath>" + file + "</FilePath>");
		}
		toNavigation().findViewById(R.id.main_menu_albums_button).performClick();
		AlbumsViewController albums = screen(AlbumsViewController.class);
		waitUntil("the album list", () -> lists(albums, "trip"));
		tap(albums, R.id.mFilesGrid, "trip");
		AlbumDetailViewController trip = screen(AlbumDetailViewController.class);
		// Three grid items means all three album files have been loaded.
		waitUntil("the album's items", () -> items(trip).size() == 3);
		return trip;
	}

	private void swipe(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// Down at `fromX` and up at `toX` 50 ms later, both at y = 100; equal x values give a
		// touch with no horizontal movement, which the picture test uses to toggle the strip.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private static int shownWidth(ImageView image) {
		// Gives -1 while no bitmap is shown, so waits keep polling until an image arrives.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
	}

	@Test
	public void pictureShowsItsBytesWithStripNextPreviousAndFullScreen() throws Exception {
		FilesViewController files = openFiles();
		tap(files, "a.png");
		PictureViewController picture = screen(PictureViewController.class);
		ImageView image = picture.findViewById(R.id.imageView);
		waitUntil("the first picture", () -> shownWidth(image) == 30);
		assertEquals("a.png", text(picture, R.id.imageName2));

		// A move from right to left (200 to 20) must bring the next picture (width 50), and the
		// reverse move the previous one (width 30).
		swipe(image, 200, 20);
		waitUntil("the next picture", () -> shownWidth(image) == 50);
		swipe(image, 20, 200);
		waitUntil("the previous picture", () -> shownWidth(image) == 30);

		Gallery strip = picture.findViewById(R.id.imagesGallery);
		assertEquals(View.GONE, strip.getVisibility());
		swipe(image, 100, 100);
		assertEquals(View.VISIBLE, strip.getVisibility());
		// Position 1 of the strip must show the 50-pixel picture, b.png.
		strip.performItemClick(strip, 1, 1);
		waitUntil("the picture tapped in the strip", () -> shownWidth(image) == 50);
		swipe(image, 100, 100);
		assertEquals(View.GONE, strip.getVisibility());
	}

	@Test
	public void slideShowOfAnAlbumAdvancesOnItsTimerAndStepsBack() throws Exception {
		AlbumDetailViewController trip = openTrip();
		tap(trip, R.id.AlbumDetailGridView, "a.png");
		SlideShowViewController show = screen(SlideShowViewController.class);
		ImageView image = show.findViewById(R.id.imageView);
		waitUntil("the first slide", () -> shownWidth(image) == 30 && text(show, R.id.imageName2).equals("a.png"));
		// No button is pressed before this wait, so it passes only once the slideshow's own timer
		// has moved on to b.png.
		waitUntil("the timer's next slide", () -> shownWidth(image) == 50 && text(show, R.id.imageName2).equals("b.png"));

		show.findViewById(R.id.previousButton).performClick();
		waitUntil("the previous slide", () -> shownWidth(image) == 30 && text(show, R.id.imageName2).equals("a.png"));
		show.findViewById(R.id.nextButton).performClick();
		waitUntil("the next slide", () -> text(show, R.id.imageName2).equals("b.png"));
	}

	@Test
	public void audioPlaysTheFoldersSongsFromTheServersStream() throws Exception {
		// Every stream is 60 000 ms long and prepares with no delay.
		playStreams(url -> new MediaInfo(60000, 0));
		FilesViewController files = openFiles();
		tap(files, "c.mp3");
		PlayAudioController audio = screen(PlayAudioController.class);
		MediaPlayer player = (MediaPlayer) field(audio, "mPlayer");
		waitUntil("c.mp3 playing", () -> player.isPlaying() && text(audio, R.id.audioName).equals("c.mp3"));
		// The player must get a server download URL with a numeric id and a token, and the server
		// must accept that URL.
		assertTrue(streamed.get(0), streamed.get(0).matches("http://127\\.0\\.0\\.1/.*Download\\.ashx\\?id=\\d+&token=\\w+"));
		assertEquals(200, status(streamed.get(0)));

		// The play button toggles playback, so clicking it while playing must pause.
		audio.findViewById(R.id.audioPlayButton).performClick();
		assertFalse("paused", player.isPlaying());
		audio.findViewById(R.id.audioNext).performClick();
		waitUntil("d.mp3", () -> text(audio, R.id.audioName).equals("d.mp3") && audio.findViewById(R.id.audioPlayButton).isEnabled());
		Thread.sleep(1100);
		audio.findViewById(R.id.audioPrevious).performClick();
		waitUntil("c.mp3 again", () -> text(audio, R.id.audioName).equals("c.mp3") && audio.findViewById(R.id.audioPlayButton).isEnabled());
		// Each change of song opens a new stream: c.mp3, then d.mp3, then c.mp3 again.
		assertEquals(3, streamed.size());

		activity.onBackPressed();
		assertNull("closed", audio.getParent());
		assertFalse("stopped", player.isPlaying());
		// Closing the player must abandon audio focus with the same listener object the controller
		// registered.
		assertSame("focus given back", field(audio, "mAudioFocusListener"),
				shadowOf(activity.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void aPlaybackErrorGoesOnToTheNextSong() throws Exception {
		playStreams(url -> {
			MediaInfo info = new MediaInfo(60000, 0);
			if (streamed.size() == 1) {
				// Only the first stream gets an error, 100 ms into playback.
				info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			return info;
		});
		tap(openFiles(), "c.mp3");
		PlayAudioController audio = screen(PlayAudioController.class);
		waitUntil("d.mp3 playing after the error", () -> {
			// Each poll advances the looper 100 ms so the scheduled error can fire and the next
			// song can start.
			idleFor(100);
			return text(audio, R.id.audioName).equals("d.mp3") && ((MediaPlayer) field(audio, "mPlayer")).isPlaying();
		});
	}

	@Test
	public void videoFromFilesPlaysTheServersStream() throws Exception {
		tap(openFiles(), "e.mp4");
		PlayVideoControllerNew video = screen(PlayVideoControllerNew.class);
		VideoView view = video.findViewById(R.id.videoView1);
		waitUntil("the stream URL", () -> shadowOf(view).getVideoURIString() != null);
		assertEquals(200, status(shadowOf(view).getVideoURIString()));
		assertTrue(shadowOf(view).getVideoURIString().contains("&token="));
		// The shadow VideoView never prepares by itself, so its prepared listener is called by
		// hand with null; the controller must then start playback.
		shadowOf(view).getOnPreparedListener().onPrepared(null);
		assertTrue(view.isPlaying());
		assertEquals("e.mp4", text(video, R.id.mHeaderLabel));
	}

	@Test
	public void albumVideoPlaysTheServersStream() throws Exception {
		AlbumDetailViewController trip = openTrip();
		tap(trip, R.id.AlbumDetailGridView, "e.mp4");
		PlayVideoController video = screen(PlayVideoController.class);
		VideoView view = video.findViewById(R.id.videoView1);
		waitUntil("the stream URL", () -> {
			// This controller sets its URL only after main-looper work runs, so each poll advances
			// the clock 100 ms.
			idleFor(100);
			return shadowOf(view).getVideoURIString() != null;
		});
		assertEquals(200, status(shadowOf(view).getVideoURIString()));
		shadowOf(view).getOnPreparedListener().onPrepared(null);
		waitUntil("playing", view::isPlaying);
	}

	@Test
	public void viewerMenuSharesDownloadsRenamesMovesAndDeletesTheShownItem() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage reports 262 144 total, free and available blocks, enough for the
		// download to be allowed.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
		FilesViewController files = openFiles();
		tap(files, "a.png");
		PictureViewController picture = screen(PictureViewController.class);

		menu(R.id.mDetailedOptionsMenuShare);
		screen(AddEmailViewController.class);
		activity.onBackPressed();
		screen(PictureViewController.class);

		menu(R.id.mDetailedOptionsMenuDownload);
		// The download must land in Pictures under external storage, and it counts as complete
		// only once its length equals the server copy's length.
		File download = new File(Environment.getExternalStorageDirectory(), "Pictures/a.png");
		waitUntil("the download", () -> download.length() == onServer("a.png").length());

		menu(R.id.menuManageFileRename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("x");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the renamed file", () -> onServer("x.png").isFile() && lists(files, "x.png") && !lists(files, "a.png"));
		assertEquals("x.png", text(picture, R.id.imageName2));

		menu(R.id.menuManageFileMove);
		MoveFileController move = screen(MoveFileController.class);
		waitUntil("the folders", () -> lists(move, "dir"));
		ListView folders = move.findViewById(R.id.mFolderListView);
		// `getChildAt` counts only visible rows, so the list index of "dir" is shifted by the
		// first visible position before its folder icon is clicked.
		folders.getChildAt(indexOf(move, "dir") - folders.getFirstVisiblePosition()).findViewById(R.id.fileItemIcon).performClick();
		move.findViewById(R.id.moveOkButton).performClick();
		// After the move, the file must exist under dir on the server and be gone from the root
		// list.
		waitUntil("the moved file", () -> onServer("dir/x.png").isFile() && !lists(files, "x.png"));

		tap(files, "b.png");
		PictureViewController second = screen(PictureViewController.class);
		menu(R.id.menuManageFileDelete);
		// Confirming the delete dialog must remove the file on the server, close the viewer (its
		// parent becomes null) and drop the entry from Files.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the deleted file", () -> !onServer("b.png").exists() && second.getParent() == null && !lists(files, "b.png"));
	}

	@Test
	public void aVideoGoneFromTheServerSaysSoAndLeavesTheList() throws Exception {
		FilesViewController files = openFiles();
		// The file is deleted on the server after Files has loaded, so the list still shows e.mp4
		// when it is tapped.
		soap("DeleteFile", "<Path>/e.mp4</Path>");
		tap(files, "e.mp4");
		VideoView view = screen(PlayVideoControllerNew.class).findViewById(R.id.videoView1);
		waitUntil("the stream URL", () -> shadowOf(view).getVideoURIString() != null);
		assertEquals(404, status(shadowOf(view).getVideoURIString()));
		// The error listener is called by hand after the server answers 404; the app must then
		// show fileNotFound and remove the entry, leaving five of the six.
		shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		waitUntil("the file-not-found message", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
				&& d instanceof AlertDialog && string(R.string.fileNotFound).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		waitUntil("the list without it", () -> !lists(files, "e.mp4") && items(files).size() == 5);
	}

	@Test
	public void aPictureLargerThanTheFreeSpaceIsNotOpened() throws Exception {
		for (File dir : new File[] { RuntimeEnvironment.getApplication().getFilesDir(), RuntimeEnvironment.getApplication().getCacheDir() }) {
			// Both the app's files and cache directories report 1024 blocks; with that, tapping
			// a.png must show the space error and leave Files as the current screen.
			ShadowStatFs.registerStats(dir, 1024, 1024, 1024);
		}
		FilesViewController files = openFiles();
		tap(files, "a.png");
		assertEquals(string(R.string.NotEnoughPhoneSpaceErrorMessage), dialogMessage());
		assertSame(files, currentScreen());
	}

	/** Shows a viewer as the screens that open one do. */
	private View present(View viewer) {
		flipper().addView(viewer);
		// Adds the viewer as the last child of the flipper and displays it.
		flipper().setDisplayedChild(flipper().getChildCount() - 1);
		return screen(viewer.getClass());
	}

	@Test
	public void playersMadeForOneSecureAddressStreamItAsGiven() throws Exception {
		playStreams(url -> new MediaInfo(60000, 0));
		openFiles();
		// The address is https and already has a query, so each player must append "&token=" to it
		// exactly as given.
		String address = "https://127.0.0.1/v/Download.ashx?id=1";
		for (View player : new View[] { new PlayVideoControllerNew(activity, address), new PlayVideoController(activity, address) }) {
			VideoView view = present(player).findViewById(R.id.videoView1);
			waitUntil("the stream URL", () -> shadowOf(view).getVideoURIString() != null);
			assertTrue(shadowOf(view).getVideoURIString(), shadowOf(view).getVideoURIString().startsWith(address + "&token="));
		}
		present(new PlayAudioController(activity, address));
		// Exactly one stream must have been recorded, the audio player's.
		waitUntil("the stream", () -> streamed.size() == 1);
		assertTrue(streamed.get(0), streamed.get(0).startsWith(address + "&token="));
	}

	@Test
	public void swipingBackOnTheFirstSlideKeepsItAndItsMenu() throws Exception {
		tap(openTrip(), R.id.AlbumDetailGridView, "a.png");
		SlideShowViewController show = screen(SlideShowViewController.class);
		ImageView image = show.findViewById(R.id.imageView);
		ProgressDialog loading = (ProgressDialog) field(show, "mLoadingDialog");
		// The loading dialog must be closed and a.png shown before the swipes, so they act on a
		// loaded first slide.
		waitUntil("the first slide", () -> !loading.isShowing() && shownWidth(image) == 30 && text(show, R.id.imageName2).equals("a.png"));
		swipe(image, 20, 200);
		swipe(image, 20, 200);
		// Two moves towards the previous slide on the first slide must leave a.png shown, and the
		// share item must still be in the menu afterwards.
		assertEquals("a.png", text(show, R.id.imageName2));
		menu(R.id.mDetailedOptionsMenuShare);
		screen(AddEmailViewController.class);
	}

	@Test
	public void videoPlayersSayWhenAnAddressCannotBeHad() throws Exception {
		openFiles();
		// A one-entry list for a path the server does not have, opened at index 0.
		ArrayList<Object> gone = new ArrayList<>(List.of(new HashMap<>(Map.of("CIName", "gone.mp4", "CIPath", "/gone.mp4"))));
		for (View video : new View[] { new PlayVideoControllerNew(activity, gone, 0), new PlayVideoController(activity, gone, 0) }) {
			// The dialog shown before this player is kept, so the wait needs a new dialog rather
			// than one left over from the previous loop.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			present(video);
			waitUntil("the file-not-found message", () -> ShadowAlertDialog.getLatestAlertDialog() != before
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && string(R.string.fileNotFound).equals(dialogMessage()));
			// After the error, the player's loading dialog must be closed.
			assertFalse("loading closed", ((ProgressDialog) field(video, "mLoadingDialog")).isShowing());
		}
	}

	@Test
	public void renamingTheShownPictureToANameTakenInTheRootIsRefused() throws Exception {
		tap(openFiles(), "a.png");
		screen(PictureViewController.class);
		menu(R.id.menuManageFileRename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("b");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(100);
		assertEquals(string(R.string.NameAlreadyExistFile), dialogMessage());
		assertTrue(onServer("a.png").isFile());
	}
}
