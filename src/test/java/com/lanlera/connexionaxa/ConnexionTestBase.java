package com.lanlera.connexionaxa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanlera.connexionaxa.data.Data;
import com.lanlera.connexionaxa.ui.ConnexionLogin;
import com.lanlera.connexionaxa.ui.ConnexionMain;
import com.lanlera.stubs.ConnexionServer;
import com.lanlera.util.AppSettings;
import com.lanlera.util.ConnexionHelper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stand-in server with the sample data and the app with fresh settings
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnexionTestBase
{
	protected static final String USER = "ayse@example.com";
	protected static final String PASSWORD = "secret";

	protected ConnexionServer server;
	private ActivityController<ConnexionMain> started;

	@Before
	public void startServer() throws Exception
	{
		// A new server per test, loaded from the sample file, so data changed by one test doesn't
		// reach the next.
		server = ConnexionServer.start(new File("stubs/sample-data.txt"));
		// the app's settings are static : each test starts as a new install
		AppSettings.BASE_WEB_SERVICE_URL = server.url();
		AppSettings.CONNEXION_SERVICE_URL = "ConnexionService.aspx";
		AppSettings.USERNAME = "";
		AppSettings.last_username = "";
		AppSettings.UID = "-1";
		AppSettings.is_loggedin = false;
		AppSettings.isAlreadyInstalled = false;
		AppSettings.SHOW_READ_POSTS = true;
		AppSettings.SHOW_EXPIRED_POSTS = true;
		AppSettings.latest_id = -1;
		// Static state of the main screen and the shared data lives on between tests in one JVM,
		// so it is reset here too.
		ConnexionMain.is_loading = false;
		Data.getInstance().SetSearchStatus(false);
		Data.getInstance().getMainList().clear();
		Data.getInstance().getMainData().clear();
	}

	@After
	public void stopServer()
	{
		// Runs after every test, including a failed one.
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds (background tasks and the server answer meanwhile)
	 */
	protected static void waitFor(BooleanSupplier condition)
	{
		// At most 500 rounds of about 20 ms, roughly ten seconds plus the looper work, before the
		// test fails.
		for (int i = 0; i < 500; i++)
		{
			// Idling the main looper delivers onPostExecute and other posted work. Background
			// threads run on their own meanwhile.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// The interrupt flag is set again and polling goes on. The loop still ends by its
				// count.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out");
	}

	/**
	 * Starts the app from the launcher; the start before it is left first, as a user leaves the app to start it again
	 */
	protected ConnexionMain startApp()
	{
		if (started != null)
			started.pause().stop().destroy();
		started = Robolectric.buildActivity(ConnexionMain.class).setup();
		return started.get();
	}

	/**
	 * Waits until the main screen's list has loaded the given number of posts
	 */
	protected static void waitForPosts(ConnexionMain main, int count)
	{
		waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() == count && !ConnexionMain.is_loading);
	}

	/**
	 * Opens the login screen that the main screen asked for
	 */
	protected static ConnexionLogin openLogin(ConnexionMain main)
	{
		// peek leaves the request in the queue, so login() can still take it.
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ConnexionLogin.class, intent).setup().get();
	}

	/**
	 * Logs in on the login screen the app opened and hands the result back to the main screen
	 */
	protected static ConnexionLogin login(ConnexionMain main, String user, String password)
	{
		ConnexionLogin login = openLogin(main);
		// Taking the same request out of the queue lets the result be handed back for it.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		((TextView) login.findViewById(R.id.txtUsername)).setText(user);
		((TextView) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		// Done when the login screen finishes, or when a non-progress alert shows, which is how a
		// refused login ends.
		waitFor(() -> login.isFinishing() || latestAlert() != null && latestAlert().isShowing() && !isProgress(latestAlert()));
		if (login.isFinishing())
			shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return login;
	}

	/**
	 * A login saved as the app saves it after a successful login
	 */
	protected static void saveLogin(String user)
	{
		AppSettings.USERNAME = user;
		AppSettings.is_loggedin = true;
		AppSettings.isAlreadyInstalled = true;
		ConnexionHelper.saveSettings(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs the GCM intents that were handed to the app's GCMIntentService, as the system would
	 */
	protected static void runGcmService()
	{
		Intent intent;
		// Runs every queued service start, in order, until the queue is empty.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			// Each intent gets its own service instance with start id 1.
			Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		}
	}

	protected static String latestToast()
	{
		// String.valueOf turns a missing toast into "null" rather than throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	protected static AlertDialog latestAlert()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean isProgress(AlertDialog dialog)
	{
		return dialog instanceof ProgressDialog;
	}

	protected static String alertMessage()
	{
		return String.valueOf(shadowOf(latestAlert()).getMessage());
	}

	protected static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
