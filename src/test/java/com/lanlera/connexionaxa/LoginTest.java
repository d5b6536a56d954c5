/*
 * Drives the login screen against the local sample server and checks what the screen returns and
 * shows. A successful login hands the username back to the main screen, which then loads four
 * posts. A refused login, a missing service page, a page that is not the service and an
 * unreachable server must each end in their own alert. A missing password is stopped at
 * validation, and the keyboard's done action logs in as the button does.
 */
package com.lanlera.connexionaxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lanlera.connexionaxa.ui.ConnexionLogin;
import com.lanlera.connexionaxa.ui.ConnexionMain;
import com.lanlera.util.AppSettings;
import com.lanlera.util.ConnexionHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends ConnexionTestBase
{
	@Test
	public void newInstallOpensLoginWithInformation()
	{
		ConnexionLogin login = openLogin(startApp());
		// On a new install the login screen opens with the information alert, formatted with
		// version 1.0.
		assertEquals(login.getString(R.string.app_info, "1.0"), alertMessage());

		login.findViewById(R.id.btn_info_popup).performClick();
		assertEquals(login.getString(R.string.app_info, "1.0"), alertMessage());
	}

	@Test
	public void loginReturnsToMainAndLoadsPosts()
	{
		ConnexionMain main = startApp();
		ConnexionLogin login = login(main, USER, PASSWORD);
		assertEquals(ConnexionLogin.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(USER, shadowOf(login).getResultIntent().getStringExtra("username"));
		assertTrue(ConnexionHelper.checkUserLoggedIn(RuntimeEnvironment.getApplication()));
		waitForPosts(main, 4);
	}

	@Test
	public void refusedLoginsShowTheirAlerts() throws Exception
	{
		// The base URL and service page changed between these calls stay set for the calls that
		// follow, because they are static and startServer resets them only before each test.
		assertLoginAlert(USER, "wrong", R.string.wrong_username_password);
		assertLoginAlert("mehmet@example.com", PASSWORD, R.string.login_response_user_passive);

		// A page name the server does not serve has to give the general error, not the connection
		// error.
		AppSettings.CONNEXION_SERVICE_URL = "missing.aspx";
		assertLoginAlert(USER, PASSWORD, R.string.connexion_error);

		// a network's sign-in page answers in place of the service, with a reply that is not encrypted
		HttpServer portal = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		portal.createContext("/", exchange -> {
			byte[] page = "<html>Sign in to this network</html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		// Port 0 lets the system choose a free port, which is read back here to point the app at
		// the sign-in page.
		AppSettings.BASE_WEB_SERVICE_URL = "http://localhost:" + portal.getAddress().getPort() + "/";
		assertLoginAlert(USER, PASSWORD, R.string.connexion_error);
		portal.stop(0);

		// Nothing listens on port 1, so the connection is refused and the app must report a
		// connection error.
		AppSettings.BASE_WEB_SERVICE_URL = "http://localhost:1/";
		assertLoginAlert(USER, PASSWORD, R.string.connexion_connection_error);
	}

	@Test
	public void serverThatNeverAnswersEndsInConnectionError() throws Exception
	{
		// The socket accepts connections but never answers, so the request hangs;
		// try-with-resources keeps the port bound for the whole wait.
		try (ServerSocket silent = new ServerSocket(0))
		{
			AppSettings.BASE_WEB_SERVICE_URL = "http://localhost:" + silent.getLocalPort() + "/";
			ConnexionLogin login = openLogin(startApp());
			((TextView) login.findViewById(R.id.txtUsername)).setText(USER);
			((TextView) login.findViewById(R.id.txtPassword)).setText(PASSWORD);
			login.findViewById(R.id.btnLogin).performClick();
			// The 15-second sleep gives the app's network timeout time to expire, since waitFor
			// alone gives up after about 10 seconds (500 rounds of 20 ms).
			Thread.sleep(15000);
			waitFor(() -> login.getString(R.string.connexion_connection_error).equals(alertMessage()));
		}
	}

	private void assertLoginAlert(String user, String password, int message)
	{
		ConnexionLogin login = login(startApp(), user, password);
		assertEquals(login.getString(message), alertMessage());
	}

	@Test
	public void emptyFieldIsNotSent()
	{
		ConnexionLogin login = openLogin(startApp());
		((TextView) login.findViewById(R.id.txtUsername)).setText(USER);
		// Only the username is filled in, so the empty password fails the required check and the
		// validation alert must appear.
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(login.getString(R.string.validation_error), alertMessage());
	}

	@Test
	public void enterOnPasswordLogsIn()
	{
		ConnexionMain main = startApp();
		ConnexionLogin login = openLogin(main);
		((TextView) login.findViewById(R.id.txtUsername)).setText(USER);
		TextView password = login.findViewById(R.id.txtPassword);
		password.setText(PASSWORD);
		// IME_ACTION_DONE on the password field must start the same login as the button.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(login::isFinishing);
		assertEquals(ConnexionLogin.RESULT_OK, shadowOf(login).getResultCode());
	}
}
