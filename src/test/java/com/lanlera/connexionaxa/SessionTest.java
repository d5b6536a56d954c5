/*
 * Checks the main screen's session handling. A saved login skips the login screen on the next
 * start, and each kind of invalid session, as well as an unreachable server, logs the user off
 * with a matching toast. Logout removes the device from the server. The tests poll with waitFor
 * until the app or server state changes, instead of sleeping.
 */
package com.lanlera.connexionaxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.lanlera.connexionaxa.ui.ConnexionLogin;
import com.lanlera.connexionaxa.ui.ConnexionMain;
import com.lanlera.util.AppSettings;
import com.lanlera.util.ConnexionHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends ConnexionTestBase
{
	@Test
	public void savedLoginOpensThePostsAtTheNextStart()
	{
		ConnexionMain main = startApp();
		login(main, USER, PASSWORD);
		waitForPosts(main, 4);

		main = startApp();
		waitForPosts(main, 4);
		// The second start uses the saved login, so no activity is started for a result, which
		// means no login screen.
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		shadowOf(main).clickMenuItem(R.id.menu_info);
		// The info alert fills its %1$s placeholder with the version name, which is expected to be
		// 1.0 here.
		assertEquals(text(R.string.app_info).replace("%1$s", "1.0"), alertMessage());
	}

	@Test
	public void invalidSessionsLogOff()
	{
		// Adds an expired user for this test only. Each call below pairs a saved user with the
		// toast that its session check must give.
		server.add("user|old@example.com|secret|103|expired");
		assertLoggedOff("gone@example.com", R.string.response_recover_usernotfound);
		assertLoggedOff("mehmet@example.com", R.string.login_response_user_passive);
		assertLoggedOff("old@example.com", R.string.sifre_kullanim_suresi_bitmistir);
		// Nothing is expected to listen on port 1 of localhost, so the request fails and the
		// generic error toast appears.
		AppSettings.BASE_WEB_SERVICE_URL = "http://localhost:1/";
		assertLoggedOff(USER, R.string.bir_hata_olustu_sistem);
	}

	/**
	 * Saves the user as logged in and starts the app, then waits until an activity is started for
	 * a result. It checks the toast, that this activity is the login screen, and that the saved
	 * login has been cleared.
	 */
	private void assertLoggedOff(String user, int toast)
	{
		saveLogin(user);
		ConnexionMain main = startApp();
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertEquals(text(toast), latestToast());
		assertEquals(ConnexionLogin.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(ConnexionHelper.checkUserLoggedIn(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void logoutUnregistersDeviceAndOpensLogin()
	{
		ConnexionMain main = startApp();
		login(main, USER, PASSWORD);
		// Running the push service completes the registration, and the test then waits until the
		// server lists a device for the user.
		runGcmService();
		waitFor(() -> !server.user(USER).devices.isEmpty());
		waitForPosts(main, 4);

		shadowOf(main).clickMenuItem(R.id.menu_login);
		// Logout asks for unregistration, and the service must run again before the server's
		// device list becomes empty.
		runGcmService();
		waitFor(() -> server.user(USER).devices.isEmpty());
		assertFalse(ConnexionHelper.checkUserLoggedIn(RuntimeEnvironment.getApplication()));
		assertEquals(ConnexionLogin.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
