/*
 * Receives GCM callbacks. Registration and unregistration ids are logged and passed to
 * ServerUtilities, so the server learns or forgets this device. The extras of each incoming
 * message go to AlarmNotif, which schedules an alarm for them, and errors are only logged.
 * generateNotification is a separate static helper that builds a notification opening
 * ConnexionMain; no method in this class calls it.
 */
package com.lanlera.connexionaxa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.lanlera.connexionaxa.gcm.AlarmNotif;
import com.lanlera.connexionaxa.gcm.ServerUtilities;
import com.lanlera.connexionaxa.ui.ConnexionMain;
import com.lanlera.logging.ConnLogger;
import com.lanlera.util.AppSettings;

/**
 * Takes the registrations and the messages of GCM
 */
public class GCMIntentService extends GCMBaseIntentService
{
	private static final String TAG = GCMIntentService.class.getSimpleName();

	public GCMIntentService()
	{
		// GCMBaseIntentService is given the sender id at construction, read from the static
		// AppSettings at that moment, so a later change to SENDER_ID does not reach a service that
		// is already built.
		super(AppSettings.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		ConnLogger.W(TAG + ".onRegistered : registration id : " + registrationId, ConnLogger.INFO);
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		ConnLogger.W(TAG + ".onUnregistered : registration id : " + registrationId, ConnLogger.INFO);
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		ConnLogger.W(TAG + ".onMessage : " + intent.getStringExtra("message"), ConnLogger.INFO);
		// The whole extras bundle is handed on, not only the "message" text logged above, so
		// AlarmNotif sees every key the push carried.
		new AlarmNotif().setAlarm(context, intent.getExtras());
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		ConnLogger.W(TAG + ".onError : " + errorId, ConnLogger.ERROR);
	}

	/**
	 * Shows a notification with the message that opens the app
	 */
	public static void generateNotification(Context context, String message)
	{
		Intent notificationIntent = new Intent(context, ConnexionMain.class);
		// CLEAR_TOP together with SINGLE_TOP brings back a ConnexionMain that is already running
		// rather than stacking a new one over it.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification notification = new Notification.Builder(context)
			.setSmallIcon(R.drawable.connexion_icon_android)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(message)
			.setContentIntent(intent)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is always 0, so a later call replaces the notification on screen
		// instead of adding a second one.
		notificationManager.notify(0, notification);
	}
}
