package com.alnovel.leapdrive.earthlink;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.DBManager;
import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Controllers.NavigationViewController;
import com.alnovel.leapdrive.earthlink.Controllers.PictureViewController;
import com.alnovel.leapdrive.earthlink.Controllers.SlideShowViewController;
import com.alnovel.leapdrive.earthlink.Controllers.WelcomeController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StorageServer;

/**
 * Runs the app from its launcher activity against the replacement server, doing the host's part
 * (drawing each screen, free space for the cache folder) and resetting the app's static state,
 * which a new process would start without.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTestBase.RealViewAnimator.class)
public abstract class AppTestBase {

	/** The framework's own ViewFlipper: Robolectric's shadow keeps a displayed index of its own, so
	 * removing the shown screen (back) would leave none shown, where a phone shows the one below. */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	protected static final String USER = "demo";
	protected static final String PASSWORD = "demo1234";

	protected StorageServer server;
	protected File serverData;
	protected TeleiphoneMobileActivity activity;

	@Before
	public void startServer() throws IOException {
		resetAppState();
		// a new install: threads left from an earlier test keep no hold on this test's database
		for (String database : RuntimeEnvironment.getApplication().databaseList()) {
			RuntimeEnvironment.getApplication().deleteDatabase(database);
		}
		serverData = Files.createTempDirectory("storage").toFile();
		server = StorageServer.start(usersFile(), new File(serverData, "data"));
		long gigabyte = 1L << 30;
		for (File dir : new File[] { RuntimeEnvironment.getApplication().getFilesDir(),
				RuntimeEnvironment.getApplication().getCacheDir() }) {
			ShadowStatFs.registerStats(dir, (int) (gigabyte / 4096), (int) (gigabyte / 4096), (int) (gigabyte / 4096));
		}
	}

	/** The server's users: the test user with a 1 GiB quota. */
	protected File usersFile() throws IOException {
		File users = new File(serverData, "users.properties");
		Files.writeString(users.toPath(), USER + "=" + PASSWORD + "\n" + USER + ".quota=1073741824\n");
		return users;
	}

	@After
	public void stopServer() throws Exception {
		if (activity != null) {
			call(activity, "removeCheckConnectionTimer");
			// a viewer's worker loops until its screen leaves, as back makes it do on a phone; left
			// running, it would make the next test's managers before that test logs in
			ViewFlipper screens = flipper();
			for (int i = 0; i < screens.getChildCount(); i++) {
				if (screens.getChildAt(i) instanceof PictureViewController || screens.getChildAt(i) instanceof SlideShowViewController) {
					call(screens.getChildAt(i), "removeSelf");
				}
			}
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				for (int wait = 0; wait < 200 && thread.getName().equals("worker") && thread.isAlive(); wait++) {
					shadowOf(Looper.getMainLooper()).idle();
					thread.join(50);
				}
			}
			// let the app's background work of this test end before its state goes
			for (int i = 0; i < 10; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		}
		resetAppState();
		server.stop();
	}

	/** Clears what a new process of the app would start without. Files and preferences stay. */
	protected void resetAppState() {
		RequestManager manager = (RequestManager) getStatic(RequestManager.class, "gDefaultManager");
		if (manager != null) {
			manager.stopUploader();
		}
		DBManager.freeDefaultDBManager();
		setStatic(RequestManager.class, "gDefaultManager", null);
		setStatic(DigiAccess.class, "mDigiAccess", null);
		setStatic(DigiAccess.class, "operationResultMesage", null);
		setStatic(Preferences.class, "gDefaultPreferences", null);
		setStatic(Preferences.class, "mPreference", null);
		((Map<?, ?>) getStatic(com.alnovel.leapdrive.earthlink.Common.NotificationCenter.class, "NotificationsList")).clear();
		setStatic(TeleiphoneMobileActivity.class, "mCurrentFolderPath", "/");
		setStatic(com.alnovel.leapdrive.earthlink.Controllers.CustomAdapter.class, "inflater", null);
		setStatic(com.alnovel.leapdrive.earthlink.Controllers.ContactsAdapter.class, "inflater", null);
		java.util.Timer slideShowTimer = (java.util.Timer) getStatic(com.alnovel.leapdrive.earthlink.Controllers.SlideShowViewController.class, "mTimer");
		if (slideShowTimer != null) {
			slideShowTimer.cancel();
		}
	}

	/** Starts the launcher activity as the phone does and draws its first screen. */
	protected TeleiphoneMobileActivity startApp() {
		activity = Robolectric.buildActivity(TeleiphoneMobileActivity.class).setup().get();
		draw();
		return activity;
	}

	/** Restarts the server, which reads its users' files when it starts. */
	protected void restartServer() throws IOException {
		server.stop();
		server = StorageServer.start(usersFile(), new File(serverData, "data"));
	}

	/** Starts the app, logs in through the login screen and passes Welcome to the navigation menu. */
	protected NavigationViewController toNavigation() {
		startApp();
		typeLogin(USER, PASSWORD);
		screen(WelcomeController.class).findViewById(R.id.OkButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return screen(NavigationViewController.class);
	}

	/** Draws the window, as a phone does after each change; screens start loading when drawn. */
	protected Bitmap draw() {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	protected void saveScreen(File png) throws IOException {
		try (FileOutputStream out = new FileOutputStream(png)) {
			draw().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs the main looper and draws until the condition holds, while background threads work. */
	protected void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			draw();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected ViewFlipper flipper() {
		return (ViewFlipper) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected View currentScreen() {
		return flipper().getCurrentView();
	}

	protected <T extends View> T screen(Class<T> type) {
		waitUntil(type.getSimpleName(), () -> type.isInstance(currentScreen()));
		return type.cast(currentScreen());
	}

	/** Types the credentials into the login screen and presses its login button. */
	protected void typeLogin(String user, String password) {
		((EditText) activity.findViewById(R.id.UserNameEditText)).setText(user);
		((EditText) activity.findViewById(R.id.PasswordEditText)).setText(password);
		((Button) activity.findViewById(R.id.LoginButton)).performClick();
	}

	protected static Object getStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static Object field(Object target, String name) {
		try {
			Class<?> type = target.getClass();
			while (true) {
				try {
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(target);
				} catch (NoSuchFieldException e) {
					type = type.getSuperclass();
					if (type == null) {
						throw e;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static Object call(Object target, String name) throws Exception {
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}
}
