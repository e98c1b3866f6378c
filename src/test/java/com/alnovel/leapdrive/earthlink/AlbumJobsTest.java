/*
 * Checks album work end to end against a local storage server whose tree gets a few small media
 * files before it starts. Albums are made on the server directly through SOAP posts, and each test
 * then drives the album screens by clicking rows, menus and dialogs. Results are checked twice, in
 * the views and on the server, by reading the server's albums through the app's own DigiAccess
 * client. Most steps wait for asynchronous loads before touching rows, since list and grid
 * contents arrive after the screens open.
 */
package com.alnovel.leapdrive.earthlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteCursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.Common.DBManager;
import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CISearchType;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.android.internal.view.menu.MenuBuilder;
import com.alnovel.leapdrive.earthlink.Controllers.AddEmailViewController;
import com.alnovel.leapdrive.earthlink.Controllers.AlbumDetailViewController;
import com.alnovel.leapdrive.earthlink.Controllers.AlbumsViewController;
import com.alnovel.leapdrive.earthlink.Controllers.PlayAudioController;
import com.alnovel.leapdrive.earthlink.Controllers.PlayVideoController;
import com.alnovel.leapdrive.earthlink.Controllers.SearchViewController;
import com.alnovel.leapdrive.earthlink.Controllers.SelectElementsController;
import com.alnovel.leapdrive.earthlink.Controllers.SlideShowViewController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class AlbumJobsTest extends AppTestBase {

	/** The server reads its tree when it starts, so the media go there with the users file. */
	@Override
	protected File usersFile() throws IOException {
		// Every file holds the same four bytes, which the download check later expects as its
		// length.
		for (String path : new String[] { "Photos/a.jpg", "Photos/b.png", "song.mp3", "clip.mp4", "notes.txt" }) {
			File f = new File(serverData, "data/demo/" + path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] { 1, 2, 3, 4 });
		}
		// The files are in place before the base class returns the users file, so the server sees
		// them when it starts.
		return super.usersFile();
	}

	/** Makes an album on the server, as another device of the account would. */
	private void serverAlbum(String name, String... paths) throws IOException {
		// Creates the album first, then adds each path in the given order; with no paths the album
		// stays empty.
		soap("CreateFileCollection", "<FileCollectionName>" + name + "</FileCollectionName>");
		for (String path : paths) {
			soap("AddFileToFileCollection", "<FileCollectionName>" + name + "</FileCollectionName><FilePath>" + path + "</FilePath>");
		}
	}

	private void soap(String command, String params) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/2.7/FileSystem.asmx").openConnection();
		c.setDoOutput(true);
		// Each call posts one envelope with the account's user name and password in its header and
		// the command with its parameters in the body; any response but HTTP 200 fails the test.
		c.getOutputStream().write(("<Envelope><Header><Username>" + USER + "</Username><Password>" + PASSWORD
				+ "</Password></Header><Body><" + command + ">" + params + "</" + command + "></Body></Envelope>").getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
	}

	/** The server's albums by name, each with the sorted names of its files (read through the app's client). */
	private HashMap<String, List<String>> serverAlbums() {
		HashMap<String, List<String>> albums = new HashMap<>();
		DigiAccess access = DigiAccess.getDefaultDigiAccess();
		for (Object info : access.getFileCollections()) {
			String name = (String) ((Map<?, ?>) info).get("Name");
			List<String> files = new ArrayList<>();
			for (Object file : access.getFileCollectionContents(name, "all")) {
				files.add((String) ((Map<?, ?>) file).get("Name"));
			}
			// Sorting makes the lists comparable with fixed expected lists, whatever order the
			// server returns.
			files.sort(null);
			albums.put(name, files);
		}
		return albums;
	}

	private AlbumsViewController openAlbums() {
		toNavigation().findViewById(R.id.main_menu_albums_button).performClick();
		AlbumsViewController albums = screen(AlbumsViewController.class);
		// The refresh button being shown is taken as the sign that the album list has loaded.
		waitUntil("album list", () -> albums.findViewById(R.id.refreshButton).isShown());
		return albums;
	}

	/** Waits until the list shows n rows and returns it. */
	private AbsListView rows(View screen, int id, int n) {
		AbsListView list = screen.findViewById(id);
		// Requires both the adapter count and the laid-out child count to equal n, so the rows are
		// drawn and not only counted.
		waitUntil(n + " rows", () -> list.isShown() && list.getAdapter().getCount() == n && list.getChildCount() == n);
		return list;
	}

	private void tap(AbsListView list, int position) {
		// getChildAt indexes visible rows, so position and child match only while the list starts
		// at its first row.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** Opens the options menu the current screen offers and picks an item in it. */
	private void menu(int id) {
		// A fresh menu is filled by the activity's onPrepareOptionsMenu, then the item is selected
		// as if tapped.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	/** Long-presses a row and picks the context menu item with this id (the menus number them 1..n). */
	private void contextItem(AbsListView list, int position, int itemId) {
		list.showContextMenuForChild(list.getChildAt(position));
		// clickOnItem counts from 0, so item id 2 (Rename) is index 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(itemId - 1);
	}

	/** Presses OK on the open alert. */
	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets work posted by the click finish before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the open name dialog and presses its OK button. */
	private void typeName(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void albumListInGridAndListRefreshesAndSaysWhenEmpty() throws IOException {
		AlbumsViewController albums = openAlbums();
		assertEquals(activity.getString(R.string.emptyAlbumList), text(albums, R.id.emptyFolderTitle));
		assertTrue(albums.findViewById(R.id.emptyFolderTitle).isShown());

		// A new album appears only after a refresh, in the grid first; gridButton switches to the
		// list, whose row also shows the item count, 2 here.
		serverAlbum("Trip", "/song.mp3", "/clip.mp4");
		albums.findViewById(R.id.refreshButton).performClick();
		AbsListView grid = rows(albums, R.id.mFilesGrid, 1);
		assertEquals("Trip", text(grid.getChildAt(0), R.id.fileGridName));
		assertFalse(albums.findViewById(R.id.emptyFolderTitle).isShown());

		albums.findViewById(R.id.gridButton).performClick();
		AbsListView list = rows(albums, R.id.mFilesListView, 1);
		assertFalse(grid.isShown());
		assertEquals("Trip", text(list.getChildAt(0), R.id.fileItemName));
		assertEquals("2 " + activity.getString(R.string.albumesElements), text(list.getChildAt(0), R.id.fileItemSize));
	}

	@Test
	public void albumNamesMustBeNonEmptyValidAndNew() throws IOException {
		serverAlbum("Trip");
		AlbumsViewController albums = openAlbums();
		rows(albums, R.id.mFilesGrid, 1);
		// Each case is a typed name and the string resource expected in the alert: empty, a dot, a
		// slash, and a taken name written with spaces and another case, which must still count as
		// taken.
		String[][] cases = { { "", "EmptyAlbumNameText" }, { "a.b", "invalidCharsInAlbums2_7" },
				{ "a/b", "invalidCharsInAlbums2_7" }, { " trip ", "AlbumNameAlreadyExistText" } };
		for (String[] c : cases) {
			menu(R.id.mAlbumOptionsMenuNEW);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			EditText input = (EditText) shadowOf(dialog).getView();
			input.setText(c[0]);
			// OK is enabled only for non-empty text; the Done action is used so that even the
			// empty name gets submitted.
			assertEquals(c[0], c[0].length() > 0, dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
			input.onEditorAction(EditorInfo.IME_ACTION_DONE);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			int message = activity.getResources().getIdentifier(c[1], "string", activity.getPackageName());
			assertEquals(c[0], activity.getString(message), shadowOf(alert).getMessage());
			ok();
			// After the alert's OK, the new-album dialog is shown again for another try.
			assertEquals(activity.getString(R.string.newAlbumTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		assertEquals(albums, currentScreen());
		// None of the names created an album: the server still has only Trip.
		assertEquals(1, serverAlbums().size());
	}

	@Test
	public void anAlbumCreatedWithNoFilesOpensEmpty() {
		openAlbums();
		menu(R.id.mAlbumOptionsMenuNEW);
		typeName("Empty one");
		SelectElementsController select = screen(SelectElementsController.class);
		rows(select, R.id.mFolderListView, 3); // Done can be pressed once the Loading dialog has gone
		select.findViewById(R.id.moveOkButton).performClick();
		AlbumDetailViewController album = screen(AlbumDetailViewController.class);
		waitUntil("empty label", () -> text(album, R.id.AlbumDetailEmptyAlbumTitle).equals(activity.getString(R.string.emptyAlbum)));
		assertTrue(album.findViewById(R.id.AlbumDetailEmptyAlbumTitle).isShown());
		// An album made with nothing selected exists on the server with no files.
		assertEquals(Arrays.asList(), serverAlbums().get("Empty one"));
	}

	@Test
	public void albumShowsPhotoMusicAndVideoSectionsAndOpensTheirViewers() throws IOException {
		serverAlbum("Trip", "/clip.mp4", "/song.mp3", "/Photos/a.jpg");
		AlbumsViewController albums = openAlbums();
		tap(rows(albums, R.id.mFilesGrid, 1), 0);
		AlbumDetailViewController album = screen(AlbumDetailViewController.class);
		AbsListView grid = rows(album, R.id.AlbumDetailGridView, 3);
		// The grid orders the album's items photo, music, video, so song.mp3 sits between them at
		// index 1.
		assertEquals("a.jpg", text(grid.getChildAt(0), R.id.fileGridName));
		assertEquals("clip.mp4", text(grid.getChildAt(2), R.id.fileGridName));
		tap(grid, 0);
		screen(SlideShowViewController.class);
		activity.onBackPressed();

		screen(AlbumDetailViewController.class).findViewById(R.id.AlbumDetailGridButton).performClick();
		AbsListView list = rows(album, R.id.AlbumDetailListView, 6);
		// The list puts a header and its single item for each section in turn, so headers sit at
		// even rows and files at odd rows.
		String[] rows = { "albumDetailListPhotoHeader", "a.jpg", "albumDetailListMusicHeader", "song.mp3", "albumDetailListVideoHeader", "clip.mp4" };
		for (int i = 0; i < 6; i += 2) {
			assertEquals(activity.getString(activity.getResources().getIdentifier(rows[i], "string", activity.getPackageName())),
					text(list.getChildAt(i), R.id.list_header_title));
			assertEquals(rows[i + 1], text(list.getChildAt(i + 1), R.id.fileItemName));
		}
		// Row 3 is song.mp3 and row 5 is clip.mp4, and each opens its own player.
		tap(list, 3);
		screen(PlayAudioController.class);
		activity.onBackPressed();
		tap(rows(screen(AlbumDetailViewController.class), R.id.AlbumDetailListView, 6), 5);
		screen(PlayVideoController.class);
	}

	@Test
	public void newAlbumWithFilesChosenAcrossFoldersIsCreatedAndOpens() {
		openAlbums();
		menu(R.id.mAlbumOptionsMenuNEW);
		typeName("Trip");
		SelectElementsController root = screen(SelectElementsController.class);
		AbsListView list = rows(root, R.id.mFolderListView, 3); // clip.mp4, Photos, song.mp3
		// Ticks song.mp3, the third row, then opens Photos by tapping its row.
		list.getChildAt(2).findViewById(R.id.fileItemCheckIcon).performClick();
		tap(list, 1);
		waitUntil("Photos", () -> currentScreen() != root);
		AbsListView photos = rows(currentScreen(), R.id.mFolderListView, 2);
		// Ticks a.jpg, the first of the two Photos rows; the choice must survive going back to /.
		photos.getChildAt(0).findViewById(R.id.fileItemCheckIcon).performClick();
		activity.onBackPressed();
		waitUntil("back in /", () -> currentScreen() == root);
		// The count covers both folders: one file in / and one in Photos.
		assertEquals("2 " + activity.getString(R.string.FilesSelectedInfo), text(root, R.id.secondInfoString));
		root.findViewById(R.id.moveOkButton).performClick();

		AlbumDetailViewController album = screen(AlbumDetailViewController.class);
		assertEquals("Trip", text(album, R.id.AlbumDetailHeaderLabel));
		rows(album, R.id.AlbumDetailGridView, 2);
		assertEquals(Arrays.asList("a.jpg", "song.mp3"), serverAlbums().get("Trip"));
	}
	@Test
	public void itemsAreAddedRemovedRenamedDownloadedAndShared() throws IOException {
		serverAlbum("Trip", "/Photos/a.jpg");
		File sd = Environment.getExternalStorageDirectory(); // the host's part: a mounted card with room
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowStatFs reports 1 << 18 = 262144 blocks as total, free and available for that path.
		ShadowStatFs.registerStats(sd, 1 << 18, 1 << 18, 1 << 18);
		tap(rows(openAlbums(), R.id.mFilesGrid, 1), 0);
		AlbumDetailViewController album = screen(AlbumDetailViewController.class);
		rows(album, R.id.AlbumDetailGridView, 1);
		menu(R.id.AlbumDetailViewMenuNEW);
		SelectElementsController select = screen(SelectElementsController.class);
		// Adds song.mp3, the third row at /, to the album through the same selection screen used
		// for new albums.
		rows(select, R.id.mFolderListView, 3).getChildAt(2).findViewById(R.id.fileItemCheckIcon).performClick();
		select.findViewById(R.id.moveOkButton).performClick();
		AbsListView grid = rows(screen(AlbumDetailViewController.class), R.id.AlbumDetailGridView, 2);
		waitUntil("added on the server", () -> Arrays.asList("a.jpg", "song.mp3").equals(serverAlbums().get("Trip")));

		contextItem(grid, 1, 1); // Remove
		ok();
		rows(album, R.id.AlbumDetailGridView, 1);
		waitUntil("removed on the server", () -> Arrays.asList("a.jpg").equals(serverAlbums().get("Trip")));
		assertTrue("still in its folder", new File(serverData, "data/demo/song.mp3").exists());

		// Rename takes a base name and keeps the extension: beach becomes beach.jpg, both in the
		// grid and as the file in Photos on the server.
		contextItem(grid, 0, 2); // Rename
		typeName("beach");
		waitUntil("renamed", () -> text(grid.getChildAt(0), R.id.fileGridName).equals("beach.jpg"));
		waitUntil("renamed on the server", () -> new File(serverData, "data/demo/Photos/beach.jpg").exists());

		contextItem(grid, 0, 3); // Download
		// The image lands in Pictures on the external storage, holding the four bytes written at
		// the server.
		File download = new File(sd, "Pictures/beach.jpg");
		waitUntil("download", () -> download.length() == 4);

		contextItem(grid, 0, 4); // Share
		screen(AddEmailViewController.class);
	}

	@Test
	public void albumIsRenamedFromTheListAndItsManageMenuThenDeleted() throws IOException {
		serverAlbum("Trip");
		serverAlbum("Work");
		AlbumsViewController albums = openAlbums();
		AbsListView grid = rows(albums, R.id.mFilesGrid, 2);
		// Trip, the first row, is renamed to holiday from the list's context menu.
		contextItem(grid, 0, 2); // Rename
		typeName("holiday");
		waitUntil("renamed on the server", () -> serverAlbums().containsKey("holiday"));
		// a list refresh begun before the rename may still show the old name for a moment
		waitUntil("renamed in the list", () -> text(grid.getChildAt(0), R.id.fileGridName).equals("holiday"));
		contextItem(grid, 1, 2);
		typeName("Holiday"); // the new name is taken now
		// The taken-name check ignores case, since Holiday clashes with holiday.
		assertEquals(activity.getString(R.string.AlbumNameAlreadyExistText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		tap(grid, 0);
		AlbumDetailViewController album = screen(AlbumDetailViewController.class);
		waitUntil("album loaded", () -> album.findViewById(R.id.AlbumDetailRefreshButton).isShown());
		menu(R.id.menuManageAlbumRename);
		typeName("Summer");
		// The header shows the new name at once, before the server is seen to change.
		assertEquals("Summer", text(album, R.id.AlbumDetailHeaderLabel));
		waitUntil("renamed again", () -> serverAlbums().containsKey("Summer"));

		menu(R.id.menuManageAlbumDelete);
		// Confirming the delete returns to the same albums screen, which must drop the album and
		// keep Work.
		ok();
		assertEquals(albums, screen(AlbumsViewController.class));
		waitUntil("deleted", () -> serverAlbums().keySet().equals(java.util.Collections.singleton("Work")));
		AbsListView left = rows(albums, R.id.mFilesGrid, 1);
		assertEquals("Work", text(left.getChildAt(0), R.id.fileGridName));
	}

	@Test
	public void anAlbumFollowsTheListOrGridChosenInASearchOpenedFromIt() throws IOException {
		serverAlbum("Trip", "/Photos/a.jpg");
		tap(rows(openAlbums(), R.id.mFilesGrid, 1), 0);
		AlbumDetailViewController album = screen(AlbumDetailViewController.class);
		rows(album, R.id.AlbumDetailGridView, 1);
		activity.onSearchRequested();
		screen(SearchViewController.class).findViewById(R.id.gridButton).performClick(); // to the list
		activity.onBackPressed();
		// Back returns to the same album screen, which must now show the list view chosen in the
		// search.
		assertEquals(album, screen(AlbumDetailViewController.class));
		rows(album, R.id.AlbumDetailListView, 4); // three headers and the photo
		assertFalse(album.findViewById(R.id.AlbumDetailGridView).isShown());
	}

	@Test
	public void anAlbumItemWithoutASizeIsListedAndTheAlbumStaysUsable() throws IOException {
		serverAlbum("Trip", "/Photos/a.jpg", "/song.mp3");
		tap(rows(openAlbums(), R.id.mFilesGrid, 1), 0);
		AlbumDetailViewController album = screen(AlbumDetailViewController.class);
		rows(album, R.id.AlbumDetailGridView, 2);
		waitUntil("album loaded", () -> album.findViewById(R.id.AlbumDetailRefreshButton).isShown());
		// Clears the stored size of song.mp3 in the local database, then replays the notification
		// so the screen reloads from that row.
		DBManager.getDefaultDBManager().getDataBase().execSQL("UPDATE ZDIRECTORYENTRY SET ZSIZE = NULL WHERE ZNAME = 'song.mp3'");
		// as RequestManager posts it once the album's contents are stored
		NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification", null);
		// The screen's lock must be free after the reload, and the row without a size must still
		// be listed.
		assertFalse("lock released", ((ReentrantLock) field(album, "mLock")).isLocked());
		AbsListView grid = rows(album, R.id.AlbumDetailGridView, 2);
		assertEquals("song.mp3", text(grid.getChildAt(1), R.id.fileGridName));
		assertTrue(album.findViewById(R.id.AlbumDetailRefreshButton).isShown());
	}

	@Test
	public void anItemWhoseUploadWasCancelledIsLeftOutOfItsAlbumAndTheAlbumSearch() throws Exception {
		serverAlbum("Trip", "/song.mp3", "/Photos/a.jpg");
		tap(rows(openAlbums(), R.id.mFilesGrid, 1), 0);
		rows(screen(AlbumDetailViewController.class), R.id.AlbumDetailGridView, 2);
		DBManager db = DBManager.getDefaultDBManager();
		// Creates an upload order for song.mp3 and cancels it, marking the file as a cancelled
		// upload in the local database.
		SQLiteCursor song = db.fetchObjectForPath("/song.mp3");
		db.createUploadOrderFor(song, null);
		song.close();
		db.setFileCancelForUpload("/song.mp3");

		// The album itself stays, but its contents and the album search leave the cancelled file
		// out.
		assertEquals(1, RequestManager.defaultManager().getAlbums().size());
		List<Object> items = db.getAlbumContents("Trip");
		assertEquals(1, items.size());
		assertEquals("a.jpg", ((Map<?, ?>) items.get(0)).get("CIName"));
		assertEquals(Arrays.asList(), db.searchForAlbumsAndFilesWithPattern("song", CISearchType.CISearchTypeAlbumsAll.value()));
	}

	@Test
	public void anAlbumMadeByNameAloneIsCreatedOnTheServer() throws Throwable {
		toNavigation();
		// createAlbum, called directly with only a name, must still make an empty album on the
		// server.
		RequestManager.defaultManager().createAlbum("Plain");
		assertEquals(Arrays.asList(), serverAlbums().get("Plain"));
	}
}
