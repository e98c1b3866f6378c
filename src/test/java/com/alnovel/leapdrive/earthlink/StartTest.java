/*
 * Checks the app's start-up, meaning the login screen with its fields and the account links taken
 * from the settings, then the two Plist writers: one must escape XML characters in string values,
 * and the other must round-trip a map.
 */
package com.alnovel.leapdrive.earthlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alnovel.leapdrive.earthlink.Controllers.LoginController;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsTheLoginScreenWithTheSettingsOfInfoPlist() {
		startApp();
		LoginController login = screen(LoginController.class);

		assertEquals(View.VISIBLE, login.findViewById(R.id.UserNameEditText).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.PasswordEditText).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.mRememberCheckBox).getVisibility());
		// Login stays disabled while both fields are empty.
		assertFalse("login waits for both fields", login.findViewById(R.id.LoginButton).isEnabled());
		assertEquals("http://127.0.0.1/register", login.CreateAccUrl);
		assertEquals("http://127.0.0.1/account", login.PassRecoveryUrl);
	}

	@Test
	public void plistsSaveTheirStringsAndLoadThemBack() throws Exception {
		Map<String, Object> settings = Map.of("CustomerURL", "http://127.0.0.1/?a=1&b=<2>");
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		com.alnovel.leapdrive.earthlink.Common.Plist.save(settings, saved);
		// &, < and > inside a string value must be written as entity references so the saved file
		// stays well-formed XML.
		assertTrue(saved.toString("UTF-8").contains("<string>http://127.0.0.1/?a=1&amp;b=&lt;2&gt;</string>"));

		saved.reset();
		com.alnovel.leapdrive.earthlink.utils.Plist.save(settings, saved);
		// The second writer's output, loaded back, must equal the original map.
		assertEquals(settings, com.alnovel.leapdrive.earthlink.utils.Plist.load(new ByteArrayInputStream(saved.toByteArray())));
	}
}
