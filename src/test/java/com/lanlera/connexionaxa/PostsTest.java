/*
 * Checks the main screen's post list against the sample server. Each row must show the title, the
 * date, the icon for the post's type, a bold title when unread, and the read and expired dots.
 * Other tests cover the messages for no posts, an unreachable server and an unknown user; pulling
 * down to reload; searching and opening a post; and the read and expired filter. The helpers build
 * rows straight from the adapter and read a row's title, its bold style and the resource an icon
 * was made from. loggedIn returns a main screen that has logged in and loaded the given number of
 * posts.
 */
package com.lanlera.connexionaxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlera.connexionaxa.ui.ConnexionLogin;
import com.lanlera.connexionaxa.ui.ConnexionMain;
import com.lanlera.connexionaxa.ui.ConnexionPostView;
import com.lanlera.util.AppSettings;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PostsTest extends ConnexionTestBase
{
	private ConnexionMain loggedIn(int posts)
	{
		ConnexionMain main = startApp();
		login(main, USER, PASSWORD);
		waitForPosts(main, posts);
		return main;
	}

	private static View row(ConnexionMain main, int position)
	{
		// The row is built fresh from the adapter with no recycled view, so it shows the adapter's
		// data as it is now, even before the list lays out again.
		return main.getListAdapter().getView(position, null, main.getListView());
	}

	private static String title(View row)
	{
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	private static boolean bold(View row)
	{
		Typeface typeface = ((TextView) row.findViewById(R.id.title)).getTypeface();
		// A title with no typeface set counts as not bold.
		return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
	}

	private static int icon(View row, int id)
	{
		ImageView image = row.findViewById(id);
		// An empty ImageView gives 0, so a test can check that no dot is shown; otherwise the id
		// of the resource the drawable came from is compared.
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listShowsThePostsOfTheServer()
	{
		ConnexionMain main = loggedIn(4);

		View flash = row(main, 0);
		assertEquals("Flash: the new portal is live", title(flash));
		assertEquals("10.12.2026 09:30", ((TextView) flash.findViewById(R.id.content)).getText().toString());
		assertEquals(R.drawable.flash, icon(flash, R.id.icon));
		assertTrue(bold(flash));
		assertEquals(R.drawable.readdot, icon(flash, R.id.read_icon));

		View question = row(main, 1);
		assertTrue(bold(question));
		assertEquals(R.drawable.question, icon(question, R.id.icon));

		// The expired row at position 2 has no read dot and shows the expired dot instead.
		View expired = row(main, 2);
		assertFalse(bold(expired));
		assertEquals(0, icon(expired, R.id.read_icon));
		assertEquals(R.drawable.expireddot, icon(expired, R.id.expired_icon));
	}

	@Test
	public void noPostsNoServerAndUnknownUserAreTold()
	{
		// The added record gives the sample server a user who has no posts, so logging in must end
		// in the no-new-posts alert.
		server.add("user|new@example.com|secret|104|active");
		ConnexionMain main = startApp();
		login(main, "new@example.com", PASSWORD);
		waitFor(() -> latestAlert() != null && text(R.string.nonewposts).equals(alertMessage()));

		// Port 1 refuses the connection, so the reload fails and is reported as a toast rather
		// than an alert.
		AppSettings.BASE_WEB_SERVICE_URL = "http://localhost:1/";
		pull(main.getListView());
		waitFor(() -> text(R.string.connexion_connection_error).equals(latestToast()));

		AppSettings.BASE_WEB_SERVICE_URL = server.url();
		// With this user's uid changed on the server, the reload must give the wrong-login toast
		// and ask for the login screen again.
		server.user("new@example.com").uid = "999";
		pull(main.getListView());
		waitFor(() -> text(R.string.wrong_username_password).equals(latestToast()));
		assertEquals(ConnexionLogin.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private static void pull(ListView list)
	{
		long now = SystemClock.uptimeMillis();
		// Down at y 10 with the top row shown and up at y 400 is a pull of 390 pixels, more than
		// the 60 dip threshold even at four times density.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// The threshold check compares only the down and up events; the move completes the gesture
		// the ListView sees.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	@Test
	public void pullDownReloadsTheList()
	{
		ConnexionMain main = loggedIn(4);
		// The fifth post is added on the server only, so the list can show it only after the
		// reload.
		server.add("post|" + USER + "|15|1|0|0|60|1|10.12.2026 12:00|Lunch menu");
		pull(main.getListView());
		waitFor(() -> main.getListAdapter().getCount() == 5);
		// The ListView's count includes the pull-to-refresh header, so it is one more than the
		// adapter's five rows.
		assertEquals(6, main.getListView().getCount());
		assertEquals("Lunch menu", title(row(main, 4)));
	}

	@Test
	public void searchNarrowsTheListAndOpensTheFoundPost() throws Exception
	{
		ConnexionMain main = loggedIn(4);
		EditText search = (EditText) main.findViewById(R.id.txtMainSearch);
		// The upper-case query still finds the lower-case title, and the list narrows at once,
		// with no wait for the server.
		search.setText("VIDEO");
		assertEquals(1, main.getListAdapter().getCount());
		assertEquals("Welcome video from the CEO", title(row(main, 0)));
		assertTrue(bold(row(main, 0)));

		ListView list = main.getListView();
		// Position 1 is the first row after the header; on this screen size the main screen starts
		// the post view for a result.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		ConnexionPostView post = Robolectric.buildActivity(ConnexionPostView.class, open).setup().get();
		assertEquals("Welcome video from the CEO", post.getSupportActionBar().getTitle());
		String url = shadowOf((WebView) post.findViewById(R.id.wvPostViewWebView)).getLastLoadedUrl();
		assertTrue(url.startsWith(server.url()));
		try (InputStream page = new URL(url).openStream())
		{
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Welcome video from the CEO</h1>"));
		}
		// The found post is the fourth in the server's list for this user, and opening it must
		// have marked it read on the server.
		assertEquals(1, server.user(USER).posts.get(3).isRead);

		// the video goes fullscreen: Back leaves fullscreen and stays on the post
		WebChromeClient chrome = shadowOf((WebView) post.findViewById(R.id.wvPostViewWebView)).getWebChromeClient();
		// This shows the video in fullscreen; the first Back must close it and show the post
		// layout again without finishing the screen.
		chrome.onShowCustomView(new View(post), () -> {});
		post.onBackPressed();
		assertFalse(post.isFinishing());
		assertEquals(View.VISIBLE, post.findViewById(R.id.rellay_postview).getVisibility());

		post.onBackPressed();
		// The post view's result is handed back to the main screen, after which the row must no
		// longer be bold.
		shadowOf(main).receiveResult(open, shadowOf(post).getResultCode(), null);
		assertFalse(bold(row(main, 0)));

		// Clearing the search brings back all four posts, and the post read meanwhile stays not
		// bold at position 3.
		search.setText("");
		assertEquals(4, main.getListAdapter().getCount());
		assertFalse(bold(row(main, 3)));
	}

	@Test
	public void filterLeavesReadAndExpiredPostsOut()
	{
		ConnexionMain main = loggedIn(4);
		// Hiding read and expired posts must reload the list down to two and store the choice in
		// the default SharedPreferences.
		setFilter(main, false);
		waitFor(() -> main.getListAdapter().getCount() == 2 && !ConnexionMain.is_loading);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("SHOW_READ_POSTS", true));
		assertEquals("Welcome video from the CEO", title(row(main, 1)));

		setFilter(main, true);
		waitFor(() -> main.getListAdapter().getCount() == 4);
	}

	private static void setFilter(ConnexionMain main, boolean show)
	{
		// The filter dialog is opened from the menu; both checkboxes are set the same way and then
		// confirmed with the positive button.
		shadowOf(main).clickMenuItem(R.id.menu_filter);
		AlertDialog dialog = latestAlert();
		((CheckBox) dialog.findViewById(R.id.filter_chkShowRead)).setChecked(show);
		((CheckBox) dialog.findViewById(R.id.filter_chkShowExpired)).setChecked(show);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
