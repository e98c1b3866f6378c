/*
 * Drives the Files and Backups screens from login onward against the replacement server, first
 * seeding files directly on the server's disk under the test user's folder. open restarts the
 * server so it starts with what put wrote, logs in, and picks a Navigation button. The helpers
 * below find rows by each adapter item's "CIName", reach context menus through the latest
 * AlertDialog and options menus through a fresh MenuBuilder, and answer dialogs by their OK
 * button. Background work is awaited with waitUntil until its effect shows on the server's disk,
 * in the list or in a notification. The last tests call the read cache, request manager, database
 * helper and Utils directly.
 */
package com.alnovel.leapdrive.earthlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.Common.DBManager;
import com.alnovel.leapdrive.earthlink.Common.DBManagerHelper;
import com.alnovel.leapdrive.earthlink.Common.LocalReadCache;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Controllers.FilesViewController;
import com.alnovel.leapdrive.earthlink.Controllers.MoveFileController;
import com.alnovel.leapdrive.earthlink.Controllers.NavigationViewController;
import com.alnovel.leapdrive.earthlink.utils.Utils;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/** The Files and Backups jobs from the app's start against the server, and the checks they rest on. */
public class FilesJobsTest extends AppTestBase {

	/** Writes a file on the server's disk, or a folder when the content is null. */
	private File put(String path, String content) throws Exception {
		// The path resolves under data/demo in the server's folder. Parents are made first so a
		// nested path such as "*My Backup/phone/b.txt" works; with null content the path itself
		// becomes a folder, and an existing path is left as it is.
		File f = onServer(path);
		f.getParentFile().mkdirs();
		if (content == null) {
			f.mkdirs();
		} else {
			Files.writeString(f.toPath(), content);
		}
		return f;
	}

	/** Logs in, passes Welcome and opens Files or Backups from Navigation; waits for the listing. */
	private FilesViewController open(int navigationButton) throws Exception {
		// Restarting after the put calls makes the server start with those files in place;
		// toNavigation then logs in and clicks OK on Welcome.
		restartServer();
		toNavigation().findViewById(navigationButton).performClick();
		// screen waits until the shown screen is a FilesViewController, then loaded waits for its
		// listing to finish.
		return loaded(screen(FilesViewController.class));
	}

	private FilesViewController loaded(FilesViewController files) {
		// A listing is taken as finished only when both hold: the refresh button is visible and
		// the loading indicator is gone.
		waitUntil("the listing", () -> files.findViewById(R.id.refreshButton).getVisibility() == View.VISIBLE
				&& files.findViewById(R.id.loadingIndicator).getVisibility() == View.GONE);
		return files;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> item(FilesViewController files, String name) {
		ListView list = files.findViewById(R.id.mFilesListView);
		// position asserts that the name is listed, so a missing name fails the test here rather
		// than giving a null map.
		return (Map<String, Object>) list.getAdapter().getItem(position(files, name));
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(FilesViewController files) {
		ListView list = files.findViewById(R.id.mFilesListView);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a map whose "CIName" holds the shown name. The list keeps the
			// adapter's order, which the tests compare with List.equals.
			names.add((String) ((Map<String, Object>) list.getAdapter().getItem(i)).get("CIName"));
		}
		return names;
	}

	private static int position(FilesViewController files, String name) {
		// indexOf gives the first match, or -1 when the name is absent, which the assertion turns
		// into a test failure.
		int i = names(files).indexOf(name);
		assertTrue(name + " is listed", i >= 0);
		return i;
	}

	private View row(FilesViewController files, String name) {
		ListView list = files.findViewById(R.id.mFilesListView);
		// A ListView's children hold only the rows laid out, starting at the first visible one, so
		// adapter position 5 with first visible position 3 is child 2. A row scrolled out of view
		// gives null.
		return list.getChildAt(position(files, name) - list.getFirstVisiblePosition());
	}

	private void tap(FilesViewController files, String name) {
		ListView list = files.findViewById(R.id.mFilesListView);
		int i = position(files, name);
		// The row view, its position and the position again as id are what a tap would pass to the
		// list's item click listener.
		list.performItemClick(row(files, name), i, i);
	}

	/** Long-presses the row and picks the context menu entry with this title. */
	private void contextMenu(FilesViewController files, String name, int title) {
		// The long press must be handled, returning true, for its context menu to appear as the
		// latest AlertDialog; that menu's list items are MenuItems, matched by their title text.
		assertTrue(row(files, name).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (((MenuItem) entries.getAdapter().getItem(i)).getTitle().equals(activity.getString(title))) {
				// Idling the main looper runs the work the picked entry posts before the caller
				// goes on.
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + activity.getString(title) + " in the context menu");
	}

	/** Opens the options menu as the activity prepares it and picks the items, submenu first. */
	private void menu(int... ids) {
		// onPrepareOptionsMenu sets what the current screen shows, so each item is checked for
		// visibility before it is selected. Ids are picked in order, so a submenu's opener, such
		// as mFileOptionsMenuNEW, comes before its entry.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int id : ids) {
			MenuItem item = menu.findItem(id);
			assertTrue(item.getTitle() + " is shown", item.isVisible());
			activity.onOptionsItemSelected(item);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText field(View view) {
		// A depth-first search returning the first EditText under the view, or null when there is
		// none.
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = field(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Types into the latest dialog's text field, if a text is given, and presses its OK. */
	private void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		if (text != null) {
			// With null the field is left as it is, which answers a confirmation dialog or submits
			// an empty name.
			field(dialog.getWindow().getDecorView()).setText(text);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert shown now, which is then dismissed with its OK. */
	private String alert() {
		// Alerts can follow background work, so the dialog must exist and be showing before it is
		// read.
		waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into the text "null" instead of throwing.
		String message = String.valueOf(shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private String statusNotice() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice is looked up by the app's package as tag and id 1122; null while nothing is
		// posted, which keeps waitUntil looping.
		Notification n = shadowOf(manager).getNotification("com.alnovel.leapdrive.earthlink", 1122);
		return n == null ? null : String.valueOf(n.tickerText);
	}

	private File onServer(String path) {
		// "demo" is the same name as the base class's USER, the account the tests log in with.
		return new File(serverData, "data/demo/" + path);
	}

	@Test
	public void browseFilesAndBackupsOpenAFolderAndGoBack() throws Exception {
		put("Docs/a.txt", "a");
		put("top.txt", "top");
		put("*My Backup/phone/b.txt", "b");
		FilesViewController root = open(R.id.main_menu_files_button);
		// The root Files listing does not show "*My Backup"; that folder is reached through the
		// Backups button instead.
		assertEquals(List.of("Docs", "top.txt"), names(root));

		tap(root, "Docs");
		FilesViewController docs = loaded(screen(FilesViewController.class));
		assertEquals("/Docs", docs.mFullPath);
		assertEquals(List.of("a.txt"), names(docs));
		// Back removes the Docs screen and shows the same root instance again, which the base
		// class's RealViewAnimator shadow makes possible; the second back returns to Navigation.
		activity.onBackPressed();
		assertSame(root, currentScreen());
		activity.onBackPressed();
		screen(NavigationViewController.class).findViewById(R.id.main_menu_backups_button).performClick();
		FilesViewController backups = loaded(screen(FilesViewController.class));
		assertEquals("/*My Backup", backups.mFullPath);
		assertEquals(List.of("phone"), names(backups));
	}

	@Test
	public void refreshReloadsFromTheServer() throws Exception {
		put("a.txt", "a");
		FilesViewController root = open(R.id.main_menu_files_button);
		// b.txt is added after the first listing, then the server is restarted so the refresh
		// finds it.
		put("b.txt", "b");
		restartServer();
		root.findViewById(R.id.refreshButton).performClick();
		waitUntil("b.txt listed", () -> names(root).contains("b.txt"));
		assertEquals(List.of("a.txt", "b.txt"), names(root));
	}

	@Test
	public void gridAndListBothShowTheItems() throws Exception {
		put("a.txt", "a");
		FilesViewController root = open(R.id.main_menu_files_button);
		GridView grid = root.findViewById(R.id.mFilesGrid);
		ListView list = root.findViewById(R.id.mFilesListView);
		// Each press of gridButton swaps which of grid and list is visible; a child count of 1
		// means the single item is laid out in that view.
		root.findViewById(R.id.gridButton).performClick();
		waitUntil("the grid", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 1);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("a.txt", ((TextView) grid.getChildAt(0).findViewById(R.id.fileGridName)).getText().toString());
		root.findViewById(R.id.gridButton).performClick();
		waitUntil("the list", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals("a.txt", ((TextView) list.getChildAt(0).findViewById(R.id.fileItemName)).getText().toString());
	}

	@Test
	public void newFolderIsCreatedOnTheServerAndListed() throws Exception {
		FilesViewController root = open(R.id.main_menu_files_button);
		// mFileOptionsMenuNEW opens the submenu and menuNewFolder opens the name dialog.
		menu(R.id.mFileOptionsMenuNEW, R.id.menuNewFolder);
		answer("Photos");
		waitUntil("the folder on the server", () -> onServer("Photos").isDirectory());
		assertEquals(List.of("Photos"), names(root));
	}

	@Test
	public void newFolderRefusesEmptyInvalidAndClashingNames() throws Exception {
		put("Docs", null);
		FilesViewController root = open(R.id.main_menu_files_button);
		menu(R.id.mFileOptionsMenuNEW, R.id.menuNewFolder);
		// Three rejected names in turn: empty, one with a colon, and "docs", which clashes with
		// "Docs" despite the differing case. After each alert the name dialog shows again, so the
		// next answer goes to it.
		answer(null);
		assertEquals(activity.getString(R.string.EmptyNameText), alert());
		answer("a:b");
		assertEquals(activity.getString(R.string.invalidCharsInFiles2_7), alert());
		answer("docs");
		assertEquals(activity.getString(R.string.NameAlreadyExistFolder), alert());
		assertTrue("the name dialog is back", ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(List.of("Docs"), names(root));
		// Only "*My Backup" and the seeded Docs are on the server disk, so none of the rejected
		// names made a folder.
		assertEquals(List.of("*My Backup", "Docs"), List.of(onServer("").list()).stream().sorted().toList());
	}

	@Test
	public void renameAFileByContextMenuAndTheShownFolderByManage() throws Exception {
		put("Docs/a.txt", "a");
		FilesViewController root = open(R.id.main_menu_files_button);
		tap(root, "Docs");
		FilesViewController docs = loaded(screen(FilesViewController.class));
		contextMenu(docs, "a.txt", R.string.menuRename);
		// Answering "b" gives b.txt, so the dialog edits the name without its extension.
		answer("b");
		waitUntil("b.txt on the server", () -> onServer("Docs/b.txt").isFile());
		assertEquals(List.of("b.txt"), names(docs));

		// Manage's rename acts on the folder shown; afterwards a screen for /Papers is shown and
		// Docs is gone from the server.
		menu(R.id.mFileOptionsMenuManage, R.id.menuManageFolderRename);
		answer("Papers");
		waitUntil("Papers on the server", () -> onServer("Papers/b.txt").isFile());
		FilesViewController papers = loaded(screen(FilesViewController.class));
		assertEquals("/Papers", papers.mFullPath);
		assertEquals(List.of("b.txt"), names(papers));
		assertFalse(onServer("Docs").exists());
	}

	@Test
	public void moveAFileIntoAFolderChosenInTheMoveScreen() throws Exception {
		put("Docs", null);
		put("top.txt", "top");
		FilesViewController root = open(R.id.main_menu_files_button);
		contextMenu(root, "top.txt", R.string.menuMove);
		MoveFileController move = screen(MoveFileController.class);
		ListView folders = move.findViewById(R.id.mFolderListView);
		// The move screen is expected to list two rows here, of which the first is Docs; tapping a
		// row's icon picks that folder before OK.
		waitUntil("the folders", () -> folders.getChildCount() == 2);
		assertEquals("Docs", ((TextView) folders.getChildAt(0).findViewById(R.id.fileItemName)).getText().toString());
		folders.getChildAt(0).findViewById(R.id.fileItemIcon).performClick();
		move.findViewById(R.id.moveOkButton).performClick();
		// Both parts are needed: the copy at the target and the source being gone.
		waitUntil("the file moved on the server", () -> onServer("Docs/top.txt").isFile() && !onServer("top.txt").exists());
		FilesViewController docs = loaded(screen(FilesViewController.class));
		assertEquals("/Docs", docs.mFullPath);
		waitUntil("top.txt in Docs", () -> names(docs).equals(List.of("top.txt")));
	}

	@Test
	public void deleteAFileByContextMenuAndTheShownFolderByManage() throws Exception {
		put("Docs/a.txt", "a");
		put("Docs/b.txt", "b");
		FilesViewController root = open(R.id.main_menu_files_button);
		tap(root, "Docs");
		FilesViewController docs = loaded(screen(FilesViewController.class));
		contextMenu(docs, "a.txt", R.string.menuDelete);
		// The delete confirmation takes no text, so only OK is pressed.
		answer(null);
		waitUntil("a.txt gone from the server", () -> !onServer("Docs/a.txt").exists());
		assertEquals(List.of("b.txt"), names(docs));

		menu(R.id.mFileOptionsMenuManage, R.id.menuManageFolderDelete);
		answer(null);
		waitUntil("Docs gone from the server", () -> !onServer("Docs").exists());
		// Deleting the folder shown leaves the same root screen instance shown.
		assertSame(root, currentScreen());
		waitUntil("Docs gone from the list", () -> names(root).isEmpty());
	}

	@Test
	public void downloadAFileToTheDevice() throws Exception {
		put("top.txt", "top bytes");
		// Downloads need mounted external storage with free space: 262144 blocks of 4096 bytes is
		// 1073741824 bytes, the same 1 GiB the base class registers for the app's folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		FilesViewController root = open(R.id.main_menu_files_button);
		contextMenu(root, "top.txt", R.string.menuDownload);
		// The success notice is the file name, a space and the downloadedSuccessfully text.
		waitUntil("the download", () -> ("top.txt " + activity.getString(R.string.downloadedSuccessfully)).equals(statusNotice()));
		File saved = new File(Utils.getDownloadPathForMimeType("text/plain"), "top.txt");
		assertEquals("top bytes", Files.readString(saved.toPath()));
	}

	@Test
	public void anImagesPreviewFromTheServerReplacesItsIcon() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 40 by 30 JPEG; the icon's width of 40 later shows it was decoded from this preview.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Files.write(onServer("photo.jpg").toPath(), jpeg.toByteArray());
		open(R.id.main_menu_files_button);
		// The preview arrives in the background; the notice of it is lost if it beats the list's
		// first showing, so the folder is shown again once the preview is stored.
		waitUntil("the preview stored", () -> RequestManager.defaultManager().attributesOfPath("/photo.jpg")
				.get("CIPreview") instanceof byte[]);
		// Leaving Files and opening it again builds a new listing, which reads the stored preview.
		activity.onBackPressed();
		screen(NavigationViewController.class).findViewById(R.id.main_menu_files_button).performClick();
		FilesViewController root = loaded(screen(FilesViewController.class));
		assertArrayEquals(jpeg.toByteArray(), (byte[]) item(root, "photo.jpg").get("CIPreview"));
		ImageView icon = row(root, "photo.jpg").findViewById(R.id.fileItemIcon);
		assertEquals(40, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void openADocumentDownloadsItAndHandsItToAViewer() throws Exception {
		put("report.pdf", "%PDF-1.4 report");
		FilesViewController root = open(R.id.main_menu_files_button);
		tap(root, "report.pdf");
		waitUntil("the viewer intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The document is downloaded into the app's cache location, and the viewer intent points
		// at that file with the type taken from the .pdf name.
		assertTrue(view.getData().getPath().startsWith(TeleiphoneMobileActivity.getCacheLocation().getPath()));
		assertEquals("%PDF-1.4 report", Files.readString(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void whatIsGoneFromTheServerGivesTheNotFoundAlertAndFailureNotices() throws Exception {
		put("Docs", null);
		File top = put("top.txt", "top");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		FilesViewController root = open(R.id.main_menu_files_button);
		// The file is deleted after it was listed, so its row stays and each action on it meets a
		// server without it.
		top.delete();
		contextMenu(root, "top.txt", R.string.menuDownload);
		waitUntil("the failure notice", () -> activity.getString(R.string.downloadedWithError).equals(statusNotice()));

		contextMenu(root, "top.txt", R.string.menuRename);
		answer("other");
		// The RenameFileFaild text has "$1" replaced by the file's full path, here "/top.txt".
		assertEquals(activity.getString(R.string.RenameFileFaild).replace("$1", "/top.txt"), alert());
		waitUntil("the listing reloaded", () -> names(root).equals(List.of("Docs", "top.txt")));

		// Removing Docs and restarting the server makes opening it give folderNotFound while the
		// root screen stays shown.
		onServer("Docs").delete();
		restartServer();
		tap(root, "Docs");
		assertEquals(activity.getString(R.string.folderNotFound), alert());
		assertSame(root, currentScreen());
	}

	@Test
	public void theActivitysRenameDialogRenamesTheItemPressedInTheFolderShown() throws Exception {
		put("a.txt", "a");
		FilesViewController root = open(R.id.main_menu_files_button);
		assertTrue(row(root, "a.txt").performLongClick());
		// The long press leaves the pressed item recorded; its context menu is dismissed so the
		// activity's own rename dialog is shown instead, prefilled with the name "a" without
		// extension.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.showDialog(TeleiphoneMobileActivity.RENAME_ELEMENT_DIALOG);
		assertEquals("a", field(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).getText().toString());
		answer("b");
		waitUntil("b.txt on the server", () -> onServer("b.txt").isFile());
	}

	@Test
	public void aFinishedMoveLeavesNoScreenItRemovedListening() throws Exception {
		put("Docs/a.txt", "a");
		put("Other", null);
		FilesViewController root = open(R.id.main_menu_files_button);
		tap(root, "Docs");
		FilesViewController docs = loaded(screen(FilesViewController.class));
		// Counts the observers of this notification before the move; afterwards the count must be
		// the same, so the Docs screen that the move replaces by Other keeps no observer.
		int listening = listeners("CIDirectoryContentsUpdateFinishedNotification"); // root and Docs
		contextMenu(docs, "a.txt", R.string.menuMove);
		MoveFileController move = screen(MoveFileController.class);
		ListView folders = move.findViewById(R.id.mFolderListView);
		waitUntil("the folders", () -> folders.getChildCount() == 2);
		folders.getChildAt(1).findViewById(R.id.fileItemIcon).performClick();
		move.findViewById(R.id.moveOkButton).performClick();
		waitUntil("the file moved on the server", () -> onServer("Other/a.txt").isFile());
		assertEquals("/Other", loaded(screen(FilesViewController.class)).mFullPath);
		assertEquals("root and Other", listening, listeners("CIDirectoryContentsUpdateFinishedNotification"));
	}

	private static int listeners(String notification) {
		// NotificationsList maps each notification name to an Observable, and countObservers gives
		// the number of observers registered on it.
		return ((java.util.Observable) ((Map<?, ?>) getStatic(com.alnovel.leapdrive.earthlink.Common.NotificationCenter.class,
				"NotificationsList")).get(notification)).countObservers();
	}

	@Test
	public void aDocumentOpenedWhileTheServerIsDownIsLookedForUnderItsCacheName() throws Exception {
		put("report.pdf", "%PDF-1.4 report");
		FilesViewController root = open(R.id.main_menu_files_button);
		// The server is stopped after the listing, so opening the document is expected to use the
		// cache location path named by hashForPath of "/report.pdf" plus ".pdf".
		server.stop();
		tap(root, "report.pdf");
		waitUntil("the viewer intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(new File(TeleiphoneMobileActivity.getCacheLocation(), com.alnovel.leapdrive.earthlink.Common.DBManager.hashForPath("/report.pdf") + ".pdf").getPath(), view.getData().getPath());
	}

	@Test
	public void aDownloadAddressWithItsOwnPortIsFetchedFromThatPort() throws Exception {
		put("top.txt", "top bytes");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		// a second host of the files, on a port of its own
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		files.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 11);
			ex.getResponseBody().write("other bytes".getBytes());
			ex.close();
		});
		files.start();
		try {
			FilesViewController root = open(R.id.main_menu_files_button);
			ContentValues uri = new ContentValues();
			uri.put("ZDOWNLOADURI", "http://127.0.0.1:8080/files/top.txt");
			// The top.txt row's stored download address in ZDIRECTORYENTRY is rewritten to the
			// second host, so reading "other bytes" back shows the download came from port 8080.
			DBManager.getDefaultDBManager().getDataBase().update("ZDIRECTORYENTRY", uri, "ZNAME = ?", new String[] { "top.txt" });
			contextMenu(root, "top.txt", R.string.menuDownload);
			waitUntil("the download", () -> ("top.txt " + activity.getString(R.string.downloadedSuccessfully)).equals(statusNotice()));
			assertEquals("other bytes", Files.readString(new File(Utils.getDownloadPathForMimeType("text/plain"), "top.txt").toPath()));
		} finally {
			// Stopping in finally frees port 8080 even when an assertion fails.
			files.stop(0);
		}
	}

	/** The read cache behind opened files, on its own: data still arriving, an interrupt, a missing folder. */
	@Test
	public void theReadCacheWaitsForDataStillArrivingAndRefusesAMissingFolder() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		LocalReadCache cache = new LocalReadCache(new File(dir, "1.txt").getPath());
		// Three bytes are there at once; the thread adds three more after 500 ms, so the read of
		// positions 0 to 6 has to wait for them.
		cache.pushDataOntoStream("abc".getBytes());
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			cache.pushDataOntoStream("def".getBytes());
		}).start();
		assertEquals("abcdef", new String(cache.getMoreDataFromLocation(0, 6)));
		// The second argument acts as an end position: 0 to 6 gives six bytes and 6 to 6 none.
		assertEquals(0, cache.getMoreDataFromLocation(6, 6).length);
		// With the interrupt flag set, waiting for a seventh byte that never comes is expected to
		// throw InterruptedException instead of blocking.
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, () -> cache.getMoreDataFromLocation(6, 7));
		// A cache whose folder does not exist fails when it is made.
		assertThrows(IOException.class, () -> new LocalReadCache(new File(dir, "missing/3.txt").getPath()));
	}

	@Test
	public void aFileOpensWriteOnlyAndAReadOfACachedFileGivesJustItsBytes() throws Exception {
		put("top.txt", "top");
		open(R.id.main_menu_files_button);
		RequestManager manager = RequestManager.defaultManager();
		// Opened write-only, the file is written at offset 0 through the handle in the returned
		// map; that handle is closed by the caller, and the bytes land in the cache file named by
		// the map's "PathHash".
		HashMap<String, Object> file = manager.openPath("/top.txt", RequestManager.O_WRONLY);
		manager.writeDataToPath("/top.txt", 0, "new".getBytes(), file);
		((FileOutputStream) file.get("writeHandle")).close();
		File cached = new File(TeleiphoneMobileActivity.getCacheLocation(), (String) file.get("PathHash"));
		assertEquals("new", Files.readString(cached.toPath()));

		LocalReadCache cache = new LocalReadCache(new File(TeleiphoneMobileActivity.getCacheLocation(), "2.txt").getPath());
		cache.pushDataOntoStream("abcdef".getBytes());
		cache.downloadComplete(0);
		// readFromPath takes its data from the map's "readCache"; Map.of is immutable, so it is
		// copied into a HashMap. With the download marked complete, all six bytes are expected for
		// a read of 0 and 4.
		assertEquals("abcdef", new String(manager.readFromPath("/2.txt", 0, 4, new HashMap<>(Map.of("readCache", cache)))));
	}

	@Test
	public void aDatabaseWhoseTablesCannotBeMadeFailsToOpen() {
		// An in-memory database where ZUPLOADORDER already exists, so the helper's onCreate is
		// expected to throw SQLException when making its tables.
		SQLiteDatabase database = SQLiteDatabase.create(null);
		database.execSQL("CREATE TABLE ZUPLOADORDER (_id INTEGER PRIMARY KEY)");
		assertThrows(SQLException.class, () -> new DBManagerHelper(RuntimeEnvironment.getApplication()).onCreate(database));
	}

	/** Helpers no job reaches. */
	@Test
	public void parentPathsAndHttpDates() {
		// The last component and its slash are dropped; "/a" keeps the root "/", and a path
		// without a slash gives "".
		assertEquals("/a", Utils.stringByDeletingLastPathComponent("/a/b"));
		assertEquals("/", Utils.stringByDeletingLastPathComponent("/a"));
		assertEquals("", Utils.stringByDeletingLastPathComponent("a"));
		// 946782245000 ms is 946684800 s for the start of 2000 in UTC plus 86400 + 10800 + 240 + 5
		// s, a Sunday at 03:04:05 GMT.
		assertEquals("Sun, 02 Jan 2000 03:04:05 GMT", Utils.convertDateToHTTPFormat(new Date(946782245000L)));
	}
}
