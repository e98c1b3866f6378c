/*
 * Exercises the search screen end to end against a storage server whose files the tests write into
 * its data folder before restarting it. The helpers write files, log in and open a navigation
 * screen, type a pattern into the search bar, and then wait on several things at once: the request
 * manager's map of running patterns, the controller's searching flag, the refresh button and the
 * filtered result list. The tests cover local and server hits, paging on scroll, the filter
 * buttons, opening results, album search, an empty album page and the exclusion of cancelled
 * uploads. The server reads files only when it starts, so every put must come before open or
 * login.
 */
package com.alnovel.leapdrive.earthlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteCursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CIFileTypes;
import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CISearchType;
import com.alnovel.leapdrive.earthlink.Common.DBManager;
import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Controllers.AlbumDetailViewController;
import com.alnovel.leapdrive.earthlink.Controllers.AlbumsViewController;
import com.alnovel.leapdrive.earthlink.Controllers.FilesViewController;
import com.alnovel.leapdrive.earthlink.Controllers.NavigationViewController;
import com.alnovel.leapdrive.earthlink.Controllers.PictureViewController;
import com.alnovel.leapdrive.earthlink.Controllers.SearchViewController;
import com.alnovel.leapdrive.earthlink.Controllers.SlideShowViewController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class SearchJobsTest extends AppTestBase {

	/**
	 * The path is taken relative to data/demo and must begin with a slash. Missing parent folders
	 * are created, so nested paths such as "/bulk/report 000.txt" can be written directly.
	 */
	private void put(String path, String text) throws Exception {
		File f = new File(serverData, "data/demo" + path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/**
	 * Restarts the server, which reads its files only when it starts, then logs in, confirms the
	 * Welcome screen and opens the Navigation button's screen.
	 */
	private void open(int navigationButton) throws Exception {
		login();
		screen(NavigationViewController.class).findViewById(navigationButton).performClick();
	}

	private void login() throws Exception {
		restartServer();
		toNavigation();
	}

	/** Presses the search key, types the pattern and starts the search. */
	private SearchViewController search(String pattern) {
		activity.onSearchRequested();
		SearchViewController search = screen(SearchViewController.class);
		((EditText) search.findViewById(R.id.searchBarEditText)).setText(pattern);
		search.findViewById(R.id.searchBarStartButton).performClick();
		return search;
	}

	/** Waits until no search runs, the spinner gave way to refresh and the list has the count. */
	private void ended(SearchViewController search, int count) {
		// The map is read by reflection. The wait holds while any value in it is true, which
		// covers server requests that the controller's own flag may not reflect.
		Map<?, ?> running = (Map<?, ?>) field(field(RequestManager.defaultManager(), "mDigiAccess"), "mSearchPatterns");
		// All four checks must hold together. A check on the count alone could pass between pages
		// while a request is still running.
		waitUntil(count + " results", () -> !running.containsValue(true) && !(Boolean) field(search, "mIsSearching")
				&& search.findViewById(R.id.refreshButton).getVisibility() == View.VISIBLE
				&& results(search).size() == count);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> results(SearchViewController search) {
		// The field is read anew on each call, so every assertion sees the list the controller
		// holds at that moment, including the effect of a filter click.
		return (List<Map<String, Object>>) field(search, "mSearchFilteredContent");
	}

	/**
	 * Compares each row's CIPath entry in order. The result is -1 when no row matches, which the
	 * tests use to assert that a path is absent.
	 */
	private static int indexOf(SearchViewController search, String path) {
		List<Map<String, Object>> results = results(search);
		for (int i = 0; i < results.size(); i++) {
			if (path.equals(results.get(i).get("CIPath"))) {
				return i;
			}
		}
		return -1;
	}

	/** Scrolls the list to its last row, as a user's swipe does. */
	private void scrollToEnd(AbsListView list) {
		// smoothScrollToPosition only starts the animation. The loop advances the main looper in
		// 100 ms steps and draws until the last row is visible, giving up after 100 steps, which
		// is 10 s of virtual time.
		list.smoothScrollToPosition(list.getCount() - 1);
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			draw();
		}
		// A final second of idle lets the work posted on reaching the end of the list run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private static long count(SearchViewController search, CIFileTypes type) {
		// Compares with ==, so a row counts only if it holds the very object of the given
		// constant.
		return results(search).stream().filter(m -> m.get("CIFileType") == type).count();
	}

	@Test
	public void fileSearchFindsLocalAndServerItemsPagesFiltersAndOpensThem() throws Exception {
		put("/report.txt", "r");
		put("/reports/report.jpg", "jpeg");
		put("/old reports/b.txt", "b");
		// 502 files match "report" (report.txt, report.jpg and 500 bulk files), and so do the
		// /reports and /old reports folders, which makes 504 matches in all.
		for (int i = 0; i < 500; i++) {
			put(String.format("/bulk/report %03d.txt", i), "x");
		}
		open(R.id.main_menu_files_button);
		ListView files = screen(FilesViewController.class).findViewById(R.id.mFilesListView);
		// The root holds report.txt, reports, old reports and bulk. The search starts only after
		// this listing is in.
		waitUntil("root listed", () -> files.getCount() == 4);

		// 3 local hits, so the server is asked: page 1 holds 500 of the 502 files, then both folders
		SearchViewController search = search("report");
		// The first wait stops one short of 504, because report.jpg is asserted absent until page
		// 2 arrives.
		ended(search, 503);
		assertTrue(indexOf(search, "/report.txt") >= 0);
		assertTrue(indexOf(search, "/bulk/report 499.txt") >= 0);
		assertEquals(-1, indexOf(search, "/reports/report.jpg"));

		// The first filter leaves only the two folders. The second leaves 501 regular files: the
		// 500 bulk files and report.txt, since report.jpg is not loaded yet.
		search.findViewById(R.id.filt1Button).performClick();
		assertEquals(2, results(search).size());
		assertEquals(2, count(search, CIFileTypes.NSFileTypeDirectory));
		search.findViewById(R.id.filt2Button).performClick();
		assertEquals(501, count(search, CIFileTypes.NSFileTypeRegular));
		assertEquals(501, results(search).size());
		// All brings back the 503 rows, so the filters narrow the loaded results without dropping
		// them.
		search.findViewById(R.id.allButton).performClick();
		assertEquals(503, results(search).size());

		// the end of the list asks the server for page 2; then the totals are reached
		ListView list = search.findViewById(R.id.mSearchListView);
		scrollToEnd(list);
		ended(search, 504);
		assertTrue(indexOf(search, "/reports/report.jpg") >= 0);
		// Both ended flags are true once page 2 has come in, because the server then has no
		// further matches.
		assertTrue((Boolean) field(search, "mFilesSearchEnded") && (Boolean) field(search, "mFoldersSearchEnded"));

		// Refresh starts over from page 1, so the count falls back to 503 and another scroll again
		// fetches page 2.
		search.findViewById(R.id.refreshButton).performClick();
		ended(search, 503);
		scrollToEnd(list);
		ended(search, 504);

		// a tap on the image opens its viewer, whose Download saves the search result
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 2^18 blocks, all of them free and available, so the download does not fail for
		// lack of space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
		int image = indexOf(search, "/reports/report.jpg");
		list.performItemClick(null, image, image);
		screen(PictureViewController.class);
		shadowOf(activity).clickMenuItem(R.id.mDetailedOptionsMenuDownload);
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/report.jpg");
		// 4 bytes is the length of the "jpeg" text written for this file.
		waitUntil("download", () -> saved.length() == 4);
		activity.onBackPressed();

		int folder = indexOf(search, "/reports");
		list.performItemClick(null, folder, folder);
		assertEquals("/reports", screen(FilesViewController.class).mFullPath);
		activity.onBackPressed();

		// a folder deleted on the server meanwhile: the alert, and it leaves the results
		assertTrue(DigiAccess.getDefaultDigiAccess().deleteDirectory("/old reports"));
		screen(SearchViewController.class);
		int gone = indexOf(search, "/old reports");
		list.performItemClick(null, gone, gone);
		waitUntil("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.folderNotFound),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(-1, indexOf(search, "/old reports"));
	}

	@Test
	public void tenLocalHitsEndTheSearchAndTheFirstScrollAsksTheServerFromItsFirstPage() throws Exception {
		for (int i = 0; i < 10; i++) {
			put("/memo " + i + ".txt", "m");
		}
		put("/deep/memo x.txt", "m");
		open(R.id.main_menu_files_button);
		ListView files = screen(FilesViewController.class).findViewById(R.id.mFilesListView);
		waitUntil("root listed", () -> files.getCount() == 11);

		SearchViewController search = search("memo");
		// The ten local memo files end the search with no server page. /deep/memo x.txt is not in
		// the root listing, so it arrives only after the scroll.
		ended(search, 10);
		scrollToEnd(search.findViewById(R.id.mSearchListView));
		ended(search, 11);
		assertTrue(indexOf(search, "/deep/memo x.txt") >= 0);
	}

	@Test
	public void albumSearchFindsAlbumsAndTheirItemsFiltersAndOpensThem() throws Exception {
		put("/pics/holiday beach.jpg", "jpeg");
		put("/pics/sea.jpg", "jpeg");
		login();
		DigiAccess server = DigiAccess.getDefaultDigiAccess();
		// The file holiday beach.jpg goes into Work and sea.jpg into Holiday 2024. "holiday"
		// therefore matches one album by its name and one file by its path: 2 results.
		assertTrue(server.createFileCollection("Holiday 2024", "Media") && server.createFileCollection("Work", "Media"));
		assertTrue(server.addFile("/pics/holiday beach.jpg", "Work") && server.addFile("/pics/sea.jpg", "Holiday 2024"));
		screen(NavigationViewController.class).findViewById(R.id.main_menu_albums_button).performClick();
		GridView albums = screen(AlbumsViewController.class).findViewById(R.id.mFilesGrid);
		waitUntil("albums listed", () -> albums.getCount() == 2);

		SearchViewController search = search("holiday");
		ended(search, 2);
		search.findViewById(R.id.filt1Button).performClick();
		assertEquals("Holiday 2024", results(search).get(0).get("CIName"));
		assertEquals(1, results(search).size());
		search.findViewById(R.id.filt2Button).performClick();
		assertEquals("/pics/holiday beach.jpg", results(search).get(0).get("CIPath"));
		assertEquals(1, results(search).size());

		GridView grid = search.findViewById(R.id.mSearchGrid);
		// With the file filter on, the first grid cell opens the slideshow. After switching to the
		// album filter, the same cell opens the album's detail screen.
		grid.performItemClick(null, 0, 0);
		screen(SlideShowViewController.class);
		activity.onBackPressed();
		screen(SearchViewController.class).findViewById(R.id.filt1Button).performClick();
		grid.performItemClick(null, 0, 0);
		assertEquals("Holiday 2024", screen(AlbumDetailViewController.class).mAlbumName);
	}

	@Test
	public void anAlbumSearchPageStartingPastTheMatchesComesBackEmptyAndEnds() throws Exception {
		startApp();
		HashMap<String, Object> credentials = new HashMap<>();
		credentials.put("username", USER);
		credentials.put("password", PASSWORD);
		// A separate access object built from the same credentials, so the search runs directly
		// instead of through the search screen.
		DigiAccess server = new DigiAccess(credentials);
		assertTrue(server.createFileCollection("Holiday 2024", "Media"));
		List<Object> pages = new ArrayList<>();
		// Records the DAItems value of every found-items notification in the order they arrive.
		NotificationCenter.addObserver((o, data) -> pages.add(((Map<?, ?>) data).get("DAItems")), "DAFoundItemsNotification");
		// the second page of an album search, whose one match lies on the first
		server.searchWithPattern("holiday", 3, 500, 0, 500, null);
		// Exactly one notification arrives, carrying an empty list, and the pattern is then no
		// longer reported as being searched.
		assertEquals(List.of(List.of()), pages);
		assertFalse(server.isSearchingWithPattern("holiday", 3));
	}

	@Test
	public void aFileWhoseUploadWasCancelledIsLeftOutOfTheLocalHits() throws Exception {
		put("/memo 1.txt", "m");
		put("/memo 2.txt", "m");
		open(R.id.main_menu_files_button);
		ListView files = screen(FilesViewController.class).findViewById(R.id.mFilesListView);
		waitUntil("root listed", () -> files.getCount() == 2);
		DBManager db = DBManager.getDefaultDBManager();
		SQLiteCursor memo = db.fetchObjectForPath("/memo 1.txt");
		// Creates an upload order for the row and then marks it cancelled. The cursor is closed
		// once the order exists.
		db.createUploadOrderFor(memo, null);
		memo.close();
		db.setFileCancelForUpload("/memo 1.txt");

		// Queries the local database directly. Only the memo file without a cancelled upload is
		// returned.
		List<Object> hits = db.searchForDirectoryEntriesWithPattern("memo", CISearchType.CISearchTypeDirectriesAll.value());
		assertEquals(1, hits.size());
		assertEquals("/memo 2.txt", ((Map<?, ?>) hits.get(0)).get("CIPath"));
	}
}
