/*
 * Turns a push message into a notification by way of an immediate one-shot alarm. setAlarm and
 * setAlarmFromService each wrap the message text in a broadcast Intent aimed back at this receiver
 * and register it with AlarmManager for the current time using RTC_WAKEUP. onReceive then hands
 * the text to GCMIntentService.generateNotification while holding a partial wake lock. cancelAlarm
 * removes a pending alarm by rebuilding a matching PendingIntent, so it needs the same request
 * code the alarm was set with.
 */
package com.lanlera.connexionaxa.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.lanlera.connexionaxa.GCMIntentService;
import com.lanlera.connexionaxa.data.UpToDate;
import com.lanlera.logging.ConnLogger;

public class AlarmNotif extends BroadcastReceiver {

    private static final String TAG = AlarmNotif.class.getSimpleName();
    private static final String ACTION_PUSHNOTIFICATION = "com.lanlera.connexionaxa.PUSHNOTIFICATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Read before the action check so it can be logged; it is null when the sender put no
		// "message" extra.
		String message = intent.getStringExtra("message");
		
		// Initiate the intent that was broadcasted
		if(ACTION_PUSHNOTIFICATION.equals(intent.getAction())) {
			
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			
			try {
				ConnLogger.W(TAG + ".onReceive : Wake Up! Message : " + message, ConnLogger.INFO);

				wl.acquire();
				
				GCMIntentService.generateNotification(context, message);

			} catch (Exception ex) {
				ConnLogger.W(TAG + ".onReceive : ExceptionMsg :" + ex.getMessage(), ConnLogger.ERROR);
			}
			finally {
				// Releasing in finally ends the wake lock even when building the notification
				// throws.
				wl.release();
			}
		}
	}

	/*
	 * Sets a one-shot alarm that fires right away. When the alarm fires,
	 * the app broadcasts an Intent to this BroadcastReceiver.
	 * 
	 * @param context
	 */

	public void setAlarm(Context context, Bundle data) {
		try {
			String message = data.getString("message");
			
			AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			// The request code is the current time narrowed to int, i.e. its low 32 bits, so
			// alarms set in different milliseconds get separate PendingIntents instead of
			// replacing each other.
			int broadcast_id = (int) System.currentTimeMillis();
			
			Intent i = new Intent(context, AlarmNotif.class);
			i.setAction(ACTION_PUSHNOTIFICATION);
			i.putExtra("message", message);
			i.putExtra("broadcast_id", broadcast_id);
			
			PendingIntent pi = PendingIntent.getBroadcast(context, broadcast_id, i, PendingIntent.FLAG_ONE_SHOT);
			
			// With zero delay the trigger time is now, so the alarm fires at once.
			long snooze_milliseconds = 0;

			long notif_time = System.currentTimeMillis() + snooze_milliseconds;

			alm.set(AlarmManager.RTC_WAKEUP, notif_time, pi);
			
		} catch (Exception ex) {
			ConnLogger.W(TAG + ".setAlarm : ExceptionMsg :" + ex.getMessage(), ConnLogger.ERROR);
		}
	}
	
	public static void setAlarmFromService(Context context, UpToDate data) {
		try {
			AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Intent i = new Intent(context, AlarmNotif.class);
			i.setAction(ACTION_PUSHNOTIFICATION);
			i.putExtra("message", data.title);
			
			// Here the request code is the item's userUptoDateId, so a second alarm for the same
			// id reuses that PendingIntent.
			PendingIntent pi = PendingIntent.getBroadcast(context, data.userUptoDateId, i, PendingIntent.FLAG_ONE_SHOT);
			
			long snooze_milliseconds = 0;

			long notif_time = System.currentTimeMillis() + snooze_milliseconds;

			alm.set(AlarmManager.RTC_WAKEUP, notif_time, pi);
			
		} catch (Exception ex) {
			ConnLogger.W(TAG + ".setAlarmFromService : ExceptionMsg :" + ex.getMessage(), ConnLogger.ERROR);
		}
		
	}

    /**
     * Cancels the alarm with the given broadcast id.
     * 
     * @param context
     */
    public static void cancelAlarm(Context context, int broadcast_id) {
	try {
	    // PendingIntent matching ignores extras, so the action, component and request code are
	    // what must equal those used when the alarm was set.
	    Intent in = new Intent(context, AlarmNotif.class);
	    in.setAction(ACTION_PUSHNOTIFICATION);
	    PendingIntent sender = PendingIntent.getBroadcast(context, broadcast_id,
		    in, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarmman = (AlarmManager) context
		    .getSystemService(Context.ALARM_SERVICE);
	    alarmman.cancel(sender);
	} catch (Exception e) {
	    ConnLogger.W(TAG
		    + ".cancelAlarm : Error cancelling alarm. Exception : "
		    + e.getMessage(), ConnLogger.ERROR);
	}
    }	
}
