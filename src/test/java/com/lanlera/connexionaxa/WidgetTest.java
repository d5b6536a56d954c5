/*
 * Checks the home-screen widget. A fresh widget is created before each test, and its title is
 * polled because updates arrive asynchronously. With no login the widget shows the login error;
 * after login it shows a post's title, time and icon. A click on the widget opens the main screen.
 */
package com.lanlera.connexionaxa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlera.connexionaxa.ui.ConnexionMain;
import com.lanlera.util.ConnexionHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends ConnexionTestBase
{
	private ShadowAppWidgetManager widgets;
	private int widget;

	@Before
	public void addWidget()
	{
		// Each test gets a new widget of the app's provider; its id is kept so getViewFor can find
		// its current view.
		widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		widget = widgets.createWidget(ConnexionWidgetProvider.class, R.layout.widget_layout);
	}

	private String widgetTitle()
	{
		return ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_title)).getText().toString();
	}

	@Test
	public void widgetShowsTheNewestPostAndOpensTheApp()
	{
		ConnexionMain main = startApp();
		openLogin(main);
		// Opening the login screen without a saved login makes the widget show the login error
		// text.
		waitFor(() -> text(R.string.widget_login_error).equals(widgetTitle()));

		login(main, USER, PASSWORD);
		waitFor(() -> "Flash: the new portal is live".equals(widgetTitle()));
		View view = widgets.getViewFor(widget);
		assertEquals("10.12.2026 09:30", ((TextView) view.findViewById(R.id.widget_content)).getText().toString());
		// The icon is identified by the drawable resource it was created from.
		assertEquals(R.drawable.flash, shadowOf(((ImageView) view.findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId());

		// A click on the widget's root layout must start the main screen.
		view.findViewById(R.id.rellay_widget).performClick();
		assertEquals(ConnexionMain.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widgetWithoutStoredPostSaysNoNewPosts()
	{
		saveLogin(USER);
		// With a saved login but no stored post, a direct widget update must show the no-new-posts
		// text.
		ConnexionHelper.update_widget(RuntimeEnvironment.getApplication());
		waitFor(() -> text(R.string.nonewposts).equals(widgetTitle()));
	}
}
