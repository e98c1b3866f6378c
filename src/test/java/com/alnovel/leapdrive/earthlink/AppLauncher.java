package com.alnovel.leapdrive.earthlink;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Starts the app: the replacement server with the users of stubs/users.properties, then the
 * launcher activity, whose first screen is written to target/screen.png. With
 * -Duser=NAME -Dpassword=PASSWORD it also logs in and writes the next screen to
 * target/screen-login.png.
 */
public class AppLauncher extends AppTestBase {

	@Override
	protected File usersFile() {
		return new File("stubs/users.properties");
	}

	@Test
	public void start() throws Exception {
		startApp();
		saveScreen(new File("target/screen.png"));
		String user = System.getProperty("user");
		if (user != null) {
			View login = currentScreen();
			typeLogin(user, System.getProperty("password", ""));
			waitUntil("the next screen or a dialog", () -> currentScreen() != login || ShadowDialog.getLatestDialog() != null);
			saveScreen(new File("target/screen-login.png"));
		}
	}
}
