/*
 * Drives the share screen end to end under Robolectric. The Contacts provider below, registered
 * under the contacts authority, answers the app's address book queries, while the StorageServer
 * holds the file, its visitors and its sharing list. openShare seeds both sides, restarts the
 * server so it has report.txt, logs in and walks to the share screen; the tests then filter,
 * select and share, and read the result back from the server's own objects through sharedWith. The
 * list field is shared by row and names and must point at the list the current screen shows, so
 * openShare and waitForSharedMark set it before those helpers run.
 */
package com.alnovel.leapdrive.earthlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Controllers.AddEmailViewController;
import com.alnovel.leapdrive.earthlink.Controllers.FilesViewController;
import com.alnovel.leapdrive.earthlink.Controllers.NavigationViewController;
import com.alnovel.leapdrive.earthlink.Controllers.WelcomeController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.StorageServer;

public class SharingJobsTest extends AppTestBase {

	/** The host's contacts app: contacts as {id, name, e-mail}, answering the app's two queries. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so the provider instance the framework creates sees what the test puts in; it
		 * outlives a test, which is why openShare clears it first. Each row is {id, name, e-mail},
		 * with the id as a string.
		 */
		static final List<String[]> rows = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any path starting with /contacts is the contact list query; every other URI is
			// answered as the per-contact e-mail query.
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name" });
				rows.forEach(r -> c.addRow(new Object[] { r[0], r[1] }));
				return c;
			}
			// data1 carries the address, so each matching row yields the contact's id and e-mail.
			MatrixCursor c = new MatrixCursor(new String[] { "contact_id", "data1" });
			String id = selection.substring(selection.indexOf('=') + 1).trim();
			rows.stream().filter(r -> r[0].equals(id)).forEach(r -> c.addRow(new Object[] { r[0], r[2] }));
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// insert, delete and update change nothing; a new contact reaches the list only when a
			// test adds it to rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Puts report.txt and the given visitors ({first, last, email}...) on the server and the given
	 * contacts ({name, email}...) on the phone, then goes from the start to the Files list and
	 * shares report.txt from its context menu.
	 */
	private AddEmailViewController openShare(String[][] visitors, String... contacts) throws Exception {
		// Cleared first because rows is static and a previous test's contacts would otherwise
		// still be listed.
		Contacts.rows.clear();
		// Contacts come as name and address pairs and get ids counting from 1: the pair at index 2
		// becomes id "2". An odd count leaves the last name without an address and fails on
		// contacts[i + 1].
		for (int i = 0; i < contacts.length; i += 2) {
			Contacts.rows.add(new String[] { "" + (i / 2 + 1), contacts[i], contacts[i + 1] });
		}
		// Registers the provider under com.android.contacts so the app's ContactsContract queries
		// are answered from rows.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		Files.writeString(new File(serverData, "data/" + USER + "/report.txt").toPath(), "report");
		// The server is stopped and started again over the same users file and data directory,
		// after report.txt is written, so the new instance starts with the file in place.
		server.stop();
		server = StorageServer.start(usersFile(), new File(serverData, "data"));
		startApp();
		typeLogin(USER, PASSWORD);
		screen(WelcomeController.class);
		// Visitors are created through a separate client after login and before leaving the
		// welcome screen, so they already exist when the share screen loads the server address
		// book.
		for (String[] v : visitors) {
			assertTrue(server().createVisitorWithFirstName(v[0], v[1], v[2], "secret12"));
		}
		currentScreen().findViewById(R.id.OkButton).performClick();
		// Runs the main looper's clock 200 ms on so work delayed after OK has run before the
		// navigation screen is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		screen(NavigationViewController.class).findViewById(R.id.main_menu_files_button).performClick();
		// From here row() looks up file names; it is switched to the contacts list once the share
		// screen is up.
		list = screen(FilesViewController.class).findViewById(R.id.mFilesListView);
		waitUntil("report.txt listed", () -> row("report.txt") != null);
		// A long press opens the row's context menu as an alert dialog, whose items the next line
		// clicks by index.
		row("report.txt").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // Share, the last entry
		AddEmailViewController share = screen(AddEmailViewController.class);
		list = share.findViewById(R.id.contactsListView);
		// Both loading flags are private and read by reflection; the hidden progress indicator is
		// also required, so names() sees the full list rather than one still filling.
		waitUntil("address books loaded", () -> (Boolean) field(share, "mDeviceAddressBookLoadingFinished")
				&& (Boolean) field(share, "mServerAddressBookLoadingFinished")
				&& !share.findViewById(R.id.progressIndicator).isShown());
		return share;
	}

	/** A check-only client of the server, with the test user's credentials. */
	private DigiAccess server() {
		// A new client on each call, built from the same user and password the app logged in with.
		HashMap<String, Object> credentials = new HashMap<>();
		credentials.put("username", USER);
		credentials.put("password", PASSWORD);
		return new DigiAccess(credentials);
	}

	/** The e-mail addresses the server shares report.txt with (server state, read only). */
	private Set<?> sharedWith() {
		// Walks the server's own objects by reflection: the accounts map, the user's account, its
		// root folder's children, the report.txt node and that node's visitors set.
		Object account = ((Map<?, ?>) field(server, "accounts")).get(USER);
		return (Set<?>) field(((Map<?, ?>) field(field(account, "root"), "children")).get("report.txt"), "visitors");
	}

	/**
	 * The list row() and names() search; which list it holds depends on the last step that set it.
	 */
	private ListView list;

	/** The shown row of the current list with this text, or null. */
	private View row(String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			// The label sits in a different view per list: the file name in the Files list,
			// visitor_info in the contacts list. Only laid-out children are searched, so a row
			// scrolled out of view is not found.
			TextView t = r.findViewById(list.getId() == R.id.mFilesListView ? R.id.fileItemName : R.id.visitor_info);
			if (t != null && text.equals(t.getText().toString())) {
				return r;
			}
		}
		return null;
	}

	/** The names the current contacts list shows, headers left out. */
	private List<String> names() {
		// Idling the looper and drawing first make the children reflect the latest adapter data;
		// header rows have no visitor_info view and are skipped, so the result holds names in
		// display order.
		shadowOf(Looper.getMainLooper()).idle();
		draw();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.visitor_info);
			if (t != null) {
				names.add(t.getText().toString());
			}
		}
		return names;
	}

	private void tapSelect(String name) {
		// The select icon toggles the row, as the third test shows by tapping it twice; drawing
		// afterwards refreshes the rows before the next lookup.
		row(name).findViewById(R.id.selectIcon).performClick();
		draw();
	}

	/** Waits until report.txt, back in the Files list, shows its shared mark. */
	private void waitForSharedMark() {
		list = screen(FilesViewController.class).findViewById(R.id.mFilesListView);
		// The mark counts as shown once imageView1 in report.txt's row has a drawable.
		waitUntil("shared mark", () -> row("report.txt") != null
				&& ((ImageView) row("report.txt").findViewById(R.id.imageView1)).getDrawable() != null);
	}

	@Test
	public void shareWithPhoneAndServerContacts() throws Exception {
		// Ann is only on the phone, while Bob and Cy are only on the server, so each filter shows
		// a different set.
		AddEmailViewController share = openShare(new String[][] { { "Bob", "Server", "bob@example.com" },
				{ "Cy", "Server", "cy@example.com" } }, "Ann Lee", "ann@example.com");
		// The screen opens on the phone contacts.
		assertEquals(List.of("Ann Lee"), names());
		// This filter narrows the list to the server's visitors.
		share.findViewById(R.id.teraboxFiltButton).performClick();
		assertEquals(List.of("Bob Server", "Cy Server"), names());
		tapSelect("Bob Server");
		tapSelect("Cy Server");
		// The selections made under the server filter must survive the switch to the combined
		// list, since all three addresses are expected on the server.
		share.findViewById(R.id.allFiltButton).performClick();
		assertEquals(List.of("Ann Lee", "Bob Server", "Cy Server"), names());
		tapSelect("Ann Lee");
		share.findViewById(R.id.addEmailShareButton).performClick();

		waitForSharedMark();
		assertEquals(Set.of("ann@example.com", "bob@example.com", "cy@example.com"), Set.copyOf(sharedWith()));
		// Ann had no visitor account, so sharing with her address is expected to create one.
		assertTrue("new address made a visitor", server().getVisitors().toString().contains("ann@example.com"));
	}

	@Test
	public void addNewAddressAsPhoneContact() throws Exception {
		openShare(new String[0][], "Ann Lee", "ann@example.com");
		// The add menu item opens a dialog with a single text field for the address.
		shadowOf(activity).clickMenuItem(R.id.AddEmailVeiw_Add);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse("OK waits for an address", ok.isEnabled());
		((EditText) shadowOf(dialog).getView()).setText("dan@example.com");
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The app does not add the address itself; it asks the contacts app to create a contact
		// for it. The test then adds Dan to rows with the next id, 2, and returns RESULT_OK, after
		// which the share screen must reload the phone list.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, intent.getAction());
		assertEquals("mailto:dan@example.com", intent.getDataString());
		assertTrue(intent.getBooleanExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, false));
		Contacts.rows.add(new String[] { "2", "Dan", "dan@example.com" });
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		waitUntil("phone list reloaded", () -> names().contains("Dan"));
		assertEquals(List.of("Ann Lee", "Dan"), names());
	}

	@Test
	public void shareWaitsForASelectionAndKeepsAnExistingVisitor() throws Exception {
		// Bob is both a phone contact and a server visitor, with the same address.
		AddEmailViewController share = openShare(new String[][] { { "Bob", "Server", "bob@example.com" } },
				"Bob Phone", "bob@example.com");
		Button shareButton = share.findViewById(R.id.addEmailShareButton);
		// Share stays disabled until a row is selected, and a second tap on the same row disables
		// it again.
		assertFalse("nothing selected", shareButton.isEnabled());
		tapSelect("Bob Phone");
		assertTrue(shareButton.isEnabled());
		tapSelect("Bob Phone");
		assertFalse("selection undone", shareButton.isEnabled());
		tapSelect("Bob Phone");
		shareButton.performClick();

		waitForSharedMark();
		assertEquals(Set.of("bob@example.com"), Set.copyOf(sharedWith()));
		// getVisitors() is read as a map whose Visitor entry holds one visitor's fields; after
		// sharing, its first name is still Bob.
		assertEquals("Bob", ((Map<?, ?>) server().getVisitors().get("Visitor")).get("FirstName"));
	}

	@Test
	public void aVisitorsNameAndPasswordWithMarkupReachTheServerAsTyped() throws Exception {
		// The visitor is created directly through the client; <, > and & in the names and the
		// password must come back unchanged.
		startApp();
		assertTrue(server().createVisitorWithFirstName("Ann <Work>", "Lee & Co", "ann@example.com", "p<w>&1"));
		Map<?, ?> visitor = (Map<?, ?>) server().getVisitors().get("Visitor");
		assertEquals("Ann <Work>", visitor.get("FirstName"));
		assertEquals("Lee & Co", visitor.get("LastName"));
		assertEquals("p<w>&1", visitor.get("Password"));
	}
}
