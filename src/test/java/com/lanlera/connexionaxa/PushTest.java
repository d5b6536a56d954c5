/*
 * Checks push handling through GCMIntentService and AlarmNotif, using the system services
 * Robolectric provides. Logging in must register the device and store it on the server under
 * DEVICE_ID, and a later start must reuse the stored id without starting the GCM service. A pushed
 * message must schedule an alarm whose firing shows one notification that opens ConnexionMain. An
 * alarm set for a post can be cancelled by the post's id before it fires.
 */
package com.lanlera.connexionaxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.lanlera.connexionaxa.data.UpToDate;
import com.lanlera.connexionaxa.gcm.AlarmNotif;
import com.lanlera.connexionaxa.ui.ConnexionMain;
import com.lanlera.util.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends ConnexionTestBase
{
	@Test
	public void loginRegistersTheDeviceOnTheServer()
	{
		Application app = RuntimeEnvironment.getApplication();
		ConnexionMain main = startApp();
		login(main, USER, PASSWORD);
		waitForPosts(main, 4);
		// Login hands the registration to the GCM service, and runGcmService runs those intents so
		// that onRegistered reaches the server.
		runGcmService();
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
		String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.length() > 0);
		// The server keeps each device as its registration id and the device name, joined by a
		// bar.
		assertEquals(regId + "|" + AppSettings.DEVICENAME, server.user(USER).devices.get(AppSettings.DEVICE_ID));

		// the next start uses the stored registration id
		server.user(USER).devices.clear();
		main = startApp();
		// The server's record was cleared just before, so only this new start can fill it again.
		waitFor(() -> !server.user(USER).devices.isEmpty());
		assertEquals(regId + "|" + AppSettings.DEVICENAME, server.user(USER).devices.get(AppSettings.DEVICE_ID));
		// No service was started, so the stored registration id was used rather than a new
		// registration.
		assertNull(shadowOf(app).getNextStartedService());
		waitForPosts(main, 4);
	}

	@Test
	public void pushMessageShowsANotificationThatOpensTheApp() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "A new survey is waiting");
		// A RECEIVE intent with a message extra goes through onMessage, which passes the extras to
		// AlarmNotif.
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		// Firing the scheduled alarm's PendingIntent by hand is what makes the notification
		// appear.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("A new survey is waiting", notification.extras.getString(Notification.EXTRA_TEXT));

		// The notification's content intent must start ConnexionMain.
		notification.contentIntent.send();
		assertEquals(ConnexionMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void postAlarmShowsItsTitleAndCanBeCancelled() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		UpToDate post = new UpToDate();
		post.userUptoDateId = 7;
		post.title = "Flash news";
		AlarmNotif.setAlarmFromService(app, post);
		// Cancelling by the post's id 7 removes the alarm set just before, so no alarm stays
		// scheduled.
		AlarmNotif.cancelAlarm(app, 7);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		// Once set again, the alarm fires and the notification's text must be the post's title.
		AlarmNotif.setAlarmFromService(app, post);
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == 1);
		assertEquals("Flash news", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}
