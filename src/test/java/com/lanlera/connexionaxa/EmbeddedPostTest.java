/*
 * Checks the two-pane layout on an extra-large landscape screen. After login, clicking a post must
 * load it into the main screen's WebView beside the list rather than open a new screen, and the
 * list pane can be hidden and shown again from the menu.
 */
package com.lanlera.connexionaxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanlera.connexionaxa.ui.ConnexionMain;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The qualifier makes Robolectric pick the extra-large landscape resources, which this test
 * expects to hold MainPostView and linlayLeft.
 */
@Config(qualifiers = "xlarge-land")
public class EmbeddedPostTest extends ConnexionTestBase
{
	@Test
	public void postOpensBesideTheListAndTogglesIt()
	{
		ConnexionMain main = startApp();
		login(main, USER, PASSWORD);
		waitForPosts(main, 4);

		ListView list = main.getListView();
		// Position 1 is the first post, because the pull-to-refresh header takes position 0.
		list.performItemClick(main.getListAdapter().getView(0, null, list), 1, list.getItemIdAtPosition(1));
		String url = shadowOf((WebView) main.findViewById(R.id.MainPostView)).getLastLoadedUrl();
		assertTrue(url.startsWith(server.url()));
		assertEquals("Flash: the new portal is live", main.getSupportActionBar().getTitle());

		View posts = main.findViewById(R.id.linlayLeft);
		// Idling for a second lets the pane's hiding run; the list is expected to be GONE only
		// after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, posts.getVisibility());
		shadowOf(main).clickMenuItem(R.id.menu_toggleposts);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, main.findViewById(R.id.linlayLeft).getVisibility());
	}
}
