package com.alnovel.leapdrive.earthlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.alnovel.leapdrive.earthlink.Controllers.LoginController;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsTheLoginScreenWithTheSettingsOfInfoPlist() {
		startApp();
		LoginController login = screen(LoginController.class);

		assertEquals(View.VISIBLE, login.findViewById(R.id.UserNameEditText).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.PasswordEditText).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.mRememberCheckBox).getVisibility());
		assertFalse("login waits for both fields", login.findViewById(R.id.LoginButton).isEnabled());
		assertEquals("http://127.0.0.1/register", login.CreateAccUrl);
		assertEquals("http://127.0.0.1/account", login.PassRecoveryUrl);
	}
}
