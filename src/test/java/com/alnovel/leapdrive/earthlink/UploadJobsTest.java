/*
 * Runs each way the app adds a file to a folder under Robolectric and checks the result byte for
 * byte on the server's disk. A test opens the Uploads folder, starts the job from the options
 * menu, answers the picker, editor, camera or recorder through the shadow activity, and ends in
 * assertUploaded, which waits for the expected length, compares bytes and waits for the uploader
 * to go idle. usersFile prepares the disk before the server starts, choosing extra content by the
 * test's name prefix. folderOnServer and folder are set by usersFile and openFolder and read by
 * the checks.
 */
package com.alnovel.leapdrive.earthlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Common.VideoRecorder;
import com.android.internal.view.menu.MenuBuilder;
import com.alnovel.leapdrive.earthlink.Common.VideoView;
import com.alnovel.leapdrive.earthlink.Controllers.FilesViewController;
import com.alnovel.leapdrive.earthlink.Controllers.ImagePickerViewController;
import com.alnovel.leapdrive.earthlink.Controllers.RecordAudioController;
import com.alnovel.leapdrive.earthlink.Controllers.SearchViewController;
import com.alnovel.leapdrive.earthlink.Controllers.UploadPreviewController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Uploads from a folder of the Files screen, checked on the server's disk. */
public class UploadJobsTest extends AppTestBase {

	/**
	 * Created on the server's disk by usersFile and opened by openFolder.
	 */
	private static final String FOLDER = "Uploads";

	/**
	 * Gives usersFile the running test's method name, so the disk content can depend on it.
	 */
	@Rule
	public TestName test = new TestName();

	/**
	 * Where assertUploaded looks for uploads; one test moves it up to the account root.
	 */
	private File folderOnServer;
	/**
	 * The folder screen openFolder reached; rowOf(String), uploadRow and one assertion read it.
	 */
	private FilesViewController folder;

	/** The server's disk before it starts: the folder, and what a test's account already holds. */
	@Override
	protected File usersFile() throws IOException {
		// The account's files live under data/demo, so the folder is created there before the
		// server starts.
		folderOnServer = new File(serverData, "data/demo/" + FOLDER);
		folderOnServer.mkdirs();
		// For tests named refuses...: a file of (1L << 30) - 1000 = 1,073,740,824 bytes at the
		// account root, sized by setLength rather than written.
		if (test.getMethodName().startsWith("refuses")) {
			try (RandomAccessFile big = new RandomAccessFile(new File(serverData, "data/demo/big.bin"), "rw")) {
				big.setLength((1L << 30) - 1000);
			}
		} else if (test.getMethodName().startsWith("numbers")) {
			Files.write(new File(folderOnServer, "notes.zip").toPath(), new byte[] { 1 });
			Files.write(new File(folderOnServer, "Image" + today() + ".jpg").toPath(), new byte[] { 2 });
		}
		// The disk is prepared before the base class's users file is returned.
		return super.usersFile();
	}

	@Test
	public void uploadsAVideoPickedFromTheGalleryAfterPlayingItsPreview() throws Exception {
		// Gives every media source a 1000 ms duration and no preparation delay, so the preview can
		// start playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		openFolder();
		byte[] bytes = randomBytes(120000);

		menu(R.id.menuUploadVideo);
		// The picked video is uploaded under a generated name, Video plus today's date, not under
		// clip.mp4.
		pick(Uri.fromFile(deviceFile("clip.mp4", bytes)));
		UploadPreviewController preview = screen(UploadPreviewController.class);
		preview.findViewById(R.id.upload_preview_play_button).performClick();
		VideoView video = preview.findViewById(R.id.preveiw_controller_videoview);
		waitUntil("the preview playing", video::isPlaying);
		preview.findViewById(R.id.preview_controller_upload_button).performClick();

		assertUploaded("Video" + today() + ".mp4", bytes);
	}

	@Test
	public void uploadsAnAudioFilePickedFromTheDevice() throws Exception {
		openFolder();
		byte[] bytes = randomBytes(150000);

		menu(R.id.menuUploadAdio);
		pick(Uri.fromFile(deviceFile("song.mp3", bytes)));
		// Audio goes through the confirmation dialog and keeps the picked file's name.
		confirm();

		assertUploaded("song.mp3", bytes);
	}

	@Test
	public void uploadsANewTextFileWrittenInTheEditor() throws Exception {
		openFolder();
		byte[] text = "A note written in the editor.\n".getBytes("UTF-8");

		menu(R.id.menuNewText);
		// The new text file is opened for editing by another app; the test writes into the file
		// the intent names and hands it back, as an editor would.
		ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_EDIT, editor.intent.getAction());
		Files.write(new File(editor.intent.getData().getPath()).toPath(), text);
		shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(editor.intent.getData()));
		confirm();

		assertUploaded(TeleiphoneMobileActivity.TMP_TEXT_NAME, text);
	}

	@Test
	public void takesAPhotoAndUploadsItWithItsOrientation() throws Exception {
		openFolder();
		// The orientation the app is expected to write into the photo's EXIF data.
		activity.rotation = ExifInterface.ORIENTATION_ROTATE_90;

		menu(R.id.menuNewImage);
		ImagePickerViewController picker = screen(ImagePickerViewController.class);
		SurfaceView surface = picker.findViewById(R.id.image_picker_view_surface_view);
		// The fake holder's callbacks are called by hand to signal that the preview surface
		// exists; the list is copied first so a callback that changes the registrations does not
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(surface.getHolder());
		}
		// Lets delayed steps of opening the camera run before its private camera field is read.
		later(1000);
		Camera camera = (Camera) field(picker, "mCamera");
		// One preview frame, then the shot, a successful autofocus and finally the picture data,
		// in the order a camera delivers them.
		shadowOf(camera).invokePreviewCallback(new byte[16]);
		picker.findViewById(R.id.image_picker_view_shot).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		picker.onPictureTaken(jpeg(), camera);
		UploadPreviewController preview = screen(UploadPreviewController.class);
		// The picture is kept in the cache under the date alone; the upload must match those
		// bytes.
		byte[] photo = Files.readAllBytes(new File(TeleiphoneMobileActivity.getCacheLocation(), today()).toPath());
		preview.findViewById(R.id.preview_controller_upload_button).performClick();

		File onServer = assertUploaded("Image" + today() + ".jpg", photo);
		// The server's copy must carry the rotation set above.
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(onServer.getPath())
				.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
	}

	@Test
	public void recordsAudioAndUploadsIt() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		openFolder();
		byte[] sound = randomBytes(40000);

		menu(R.id.menuNewAudio);
		RecordAudioController recorder = screen(RecordAudioController.class);
		// Record stays disabled until the recorder is set up.
		waitUntil("the recorder ready", () -> recorder.findViewById(R.id.RecordButton).isEnabled());
		recorder.findViewById(R.id.RecordButton).performClick();
		// The shadow recorder writes nothing, so the test puts the sound in the file the app gave
		// the recorder.
		String output = shadowOf((MediaRecorder) field(recorder, "mRecorder")).getOutputPath();
		Files.write(new File(output).toPath(), sound);
		recorder.findViewById(R.id.StopButton).performClick();
		// After Stop, guardarAudio is pressed and 200 ms of looper time let delayed steps run; the
		// file is expected as Audio plus today's date with the .3gpp extension.
		recorder.findViewById(R.id.guardarAudio).performClick();
		later(200);

		assertUploaded("Audio" + today() + ".3gpp", sound);
	}

	@Test
	public void showsUploadProgressInTheRowAndCancelsIt() throws Exception {
		openFolder();

		menu(R.id.menuUploadArchive);
		// 30,000,000 bytes keep the upload running long enough for the row to show progress before
		// it is cancelled.
		pick(Uri.fromFile(deviceFile("big.zip", randomBytes(30000000))));
		confirm();
		waitUntil("progress in the row", () -> progressOf(uploadRow()) > 0);
		uploadRow().findViewById(R.id.cancelButton).performClick();

		// Cancelling must remove both the progress row and any listing entry for big.zip, stop the
		// uploader and leave nothing on the server.
		waitUntil("the row gone", () -> uploadRow() == null && rowOf("big.zip") < 0);
		waitUntil("the upload stopped", () -> !RequestManager.defaultManager().isUploadActive());
		assertEquals(0, folderOnServer.list().length);
	}

	/** The account holds all but 1000 bytes of its quota (big.bin). */
	@Test
	public void refusesAnEmptyFileAndAFileLargerThanTheAccountSpace() throws Exception {
		openFolder();

		menu(R.id.menuUploadArchive);
		pick(Uri.fromFile(deviceFile("empty.zip", new byte[0])));
		confirm();
		// An empty file is refused with badFileMessage.
		assertAlert(R.string.badFileMessage);

		menu(R.id.menuUploadArchive);
		pick(Uri.fromFile(deviceFile("notes.zip", randomBytes(5000))));
		confirm();
		// 5000 bytes exceed the 1000 bytes left in the account, so this upload is refused for
		// space.
		assertAlert(R.string.NotEnoughAccountSpaceErrorMessage);

		// Waits 1000 ms of looper time, so a late upload would already show before the disk and
		// the listing are checked.
		later(1000);
		assertEquals(0, folderOnServer.list().length);
		assertEquals(0, ((List<?>) field(folder, "mItems")).size());
	}

	/** The folder already holds notes.zip and Image<today>.jpg. */
	@Test
	public void numbersTheNameOfAnUploadThatClashesWithAFileInTheFolder() throws Exception {
		openFolder();
		byte[] archive = randomBytes(3000);

		menu(R.id.menuUploadArchive);
		pick(Uri.fromFile(deviceFile("notes.zip", archive)));
		confirm();
		// A clashing archive gets (1) in front of its name.
		assertUploaded("(1)notes.zip", archive);

		menu(R.id.menuUploadImage);
		pick(Uri.fromFile(deviceFile("photo.jpg", jpeg())));
		screen(UploadPreviewController.class).findViewById(R.id.preview_controller_upload_button).performClick();
		// A clashing generated image name gets -1- between Image and the date instead.
		File onServer = new File(folderOnServer, "Image-1-" + today() + ".jpg");
		waitUntil("the picture on the server", () -> onServer.length() > 0);
		// jpeg() draws 120 by 80 pixels, so a width of 120 shows the picture arrived at full size.
		assertEquals(120, android.graphics.BitmapFactory.decodeFile(onServer.getPath()).getWidth());
	}

	@Test
	public void uploadsAfterLeavingAFolderOpenedFromSearchReachTheFolderShown() throws Exception {
		// Keeps the root screen to tell it apart from the folder opened from the search results.
		FilesViewController root = openFiles();
		activity.onSearchRequested();
		SearchViewController search = screen(SearchViewController.class);
		((EditText) search.findViewById(R.id.searchBarEditText)).setText(FOLDER);
		search.findViewById(R.id.searchBarStartButton).performClick();
		waitUntil("the folder found", () -> ((List<?>) field(search, "mSearchFilteredContent")).size() == 1);
		((ListView) search.findViewById(R.id.mSearchListView)).performItemClick(null, 0, 0);
		waitUntil("the folder", () -> currentScreen() instanceof FilesViewController && currentScreen() != root);
		// Two back presses must bring back the root screen, as the wait below requires.
		back();
		back();
		waitUntil("the files", () -> currentScreen() == root);
		byte[] bytes = randomBytes(2000);

		menu(R.id.menuUploadVideo);
		pick(Uri.fromFile(deviceFile("clip.mp4", bytes)));
		screen(UploadPreviewController.class).findViewById(R.id.preview_controller_upload_button).performClick();

		// The upload belongs in the shown root, so the check looks at the account root instead of
		// Uploads.
		folderOnServer = folderOnServer.getParentFile();
		assertUploaded("Video" + today() + ".mp4", bytes);
	}

	@Test
	public void anArchivePickerLeftWithoutAChoiceUploadsNothing() throws Exception {
		openFolder();
		// the text an earlier new text file left for the editor
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : RuntimeEnvironment.getApplication().getCacheDir();
		Files.writeString(new File(dir, TeleiphoneMobileActivity.TMP_TEXT_NAME).toPath(), "an old note");

		menu(R.id.menuUploadArchive);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The picker comes back cancelled with no data; no dialog may be showing afterwards,
		// despite the leftover file.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse("no upload offered", dialog != null && dialog.isShowing());
	}

	@Test
	public void imagesDownloadedFromLinksOnOneDayEachKeepTheirFile() throws Exception {
		// The preview is built directly, and downloadFromUrl is given file: URIs of local files.
		UploadPreviewController preview = new UploadPreviewController(startApp(), deviceFile("photo.jpg", jpeg()).getPath(), "/", true, false);
		byte[] second = { 1, 2, 3 };
		String first = preview.downloadFromUrl(deviceFile("a.jpg", jpeg()).toURI().toString());
		String other = preview.downloadFromUrl(deviceFile("b.jpg", second).toURI().toString());
		assertEquals(null, preview.downloadFromUrl(new File(serverData, "gone.jpg").toURI().toString()));
		// first is read after the second download, so equal bytes show the second download did not
		// overwrite it; a URI with no file behind it yields null.
		assertArrayEquals(jpeg(), Files.readAllBytes(new File(first).toPath()));
		assertArrayEquals(second, Files.readAllBytes(new File(other).toPath()));
	}

	// ------------------------------------------------------------------ the user's steps

	/** Logs in and opens Files from the navigation menu. */
	private FilesViewController openFiles() {
		// The wait checks the controller's item list, not the drawn rows.
		toNavigation().findViewById(R.id.main_menu_files_button).performClick();
		FilesViewController root = screen(FilesViewController.class);
		waitUntil("row " + FOLDER, () -> rowOf(root, FOLDER) >= 0);
		return root;
	}

	/** Opens Files and taps the folder. */
	private void openFolder() {
		FilesViewController root = openFiles();
		int row = rowOf(root, FOLDER);
		((ListView) root.findViewById(R.id.mFilesListView)).performItemClick(null, row, row);
		// Done once the current screen is a Files screen whose path is /Uploads.
		waitUntil("the folder", () -> currentScreen() instanceof FilesViewController
				&& ("/" + FOLDER).equals(((FilesViewController) currentScreen()).getPath()));
		folder = (FilesViewController) currentScreen();
		// The enabled list is taken as the sign that the listing has loaded.
		waitUntil("the listing", () -> folder.findViewById(R.id.mFilesListView).isEnabled());
	}

	/** Opens the options menu, as the menu key does, and picks the item. */
	private void menu(int id) {
		// The app fills a fresh MenuBuilder, as it would for the menu key, and the item is then
		// picked by id.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	/** The picker or editor hands back the chosen file, as the phone's app does. */
	private void pick(Uri uri) {
		// Answers the newest activity started for a result, so it must follow the step that
		// started the picker.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/**
	 * The back key. On a phone, removing the shown child of the flipper shows the new top child;
	 * Robolectric's ViewAnimator shadow keeps the old index, so the host does that step.
	 */
	private void back() {
		activity.onBackPressed();
	}

	/** Presses OK in the app's upload confirmation. */
	private void confirm() {
		// Idling before lets the dialog appear; idling after runs what the OK click posts.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertAlert(int message) {
		// Passes once the latest dialog is showing with exactly this message; dismissing it
		// afterwards leaves no dialog showing for the next steps.
		waitUntil("alert " + activity.getString(message), () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& activity.getString(message).equals(shadowOf(dialog).getMessage().toString());
		});
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/** Lets the main looper's clock run on, for steps the app posts with a delay. */
	private void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private int rowOf(String name) {
		return rowOf(folder, name);
	}

	@SuppressWarnings("unchecked")
	private static int rowOf(FilesViewController view, String name) {
		List<Object> items = (List<Object>) field(view, "mItems");
		for (int i = 0; i < items.size(); i++) {
			if (name.equals(((Map<String, Object>) items.get(i)).get("CIName"))) {
				return i;
			}
		}
		return -1;
	}

	/** The list row of an uploading file (upload_file_item), or null. */
	private View uploadRow() {
		ViewGroup list = folder.findViewById(R.id.mFilesListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			// A shown child with a progress indicator counts as the upload row; the first one
			// found is returned.
			if (list.getChildAt(i).findViewById(R.id.progressIndicator) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static int progressOf(View row) {
		// A missing row counts as 0, so a wait on progress keeps going until the row appears.
		return row == null ? 0 : ((ProgressBar) row.findViewById(R.id.progressIndicator)).getProgress();
	}

	// ------------------------------------------------------------------ files

	private File deviceFile(String name, byte[] bytes) throws IOException {
		// Files the pickers return sit in a directory beside the server's data, outside the tree
		// the server serves.
		File dir = new File(serverData.getPath() + "-device");
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	private static byte[] randomBytes(int size) {
		byte[] b = new byte[size];
		// Seeded with the size, so the same size gives the same bytes on every run.
		new Random(size).nextBytes(b);
		return b;
	}

	private static byte[] jpeg() {
		// A 120 by 80 single-colour picture at quality 90; one test compares the output of two
		// calls, so equal input must give equal bytes.
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The date part of the app's generated names. */
	private static String today() {
		// Two-digit day, the month abbreviated in the default locale, and a four-digit year, taken
		// at call time.
		return new SimpleDateFormat("ddMMMyyyy").format(new Date());
	}

	private File assertUploaded(String name, byte[] bytes) throws IOException {
		File onServer = new File(folderOnServer, name);
		// The length is checked first because the file can exist while it is still growing; the
		// content is compared next, then the wait for the uploader to go idle keeps the next step
		// from overlapping it.
		waitUntil(name + " on the server", () -> onServer.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(onServer.toPath()));
		waitUntil("the uploader done", () -> !RequestManager.defaultManager().isUploadActive());
		return onServer;
	}

	@Test
	public void leavingTheCameraByBackLetsTheScreenSleep() throws Exception {
		openFiles();
		menu(R.id.menuNewImage);
		screen(ImagePickerViewController.class);
		// The camera screen keeps a wake lock, and leaving it with back must release it.
		assertTrue("screen kept on", ShadowPowerManager.getLatestWakeLock().isHeld());
		back();
		assertFalse("screen kept on", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** 1 MiB free: less than the 5 MiB the camera's recorder keeps in reserve. */
	@Test
	public void theCameraRecordsNoVideoWithoutRoomForItsReserve() throws Exception {
		File full = new File(serverData.getPath() + "-full");
		full.mkdirs();
		// 256 blocks total, free and available; at Robolectric's 4096-byte block size that is
		// 1,048,576 bytes.
		ShadowStatFs.registerStats(full, 256, 256, 256);
		VideoRecorder recorder = new VideoRecorder();
		recorder.open();
		recorder.start(new File(full, "video.3gp").getPath());
		// The recorder must not reach the recording state.
		assertNotEquals("recording", ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder.getRecorder()).getState());
	}
}
