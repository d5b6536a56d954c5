/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * It plays Google's push service on this machine: register hands a new registration id,
 * and unregister the unregistration, to the app's GCMIntentService, as Google's service would.
 * Only the members the app calls are here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar
{
	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar()
	{
	}

	public static void register(Context context, String... senderIds)
	{
		Intent intent = serviceIntent(context);
		if (senderIds.length == 0)
			intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
		else
			intent.putExtra(EXTRA_REGISTRATION_ID, "APA91-" + UUID.randomUUID());
		context.startService(intent);
	}

	public static void unregister(Context context)
	{
		Intent intent = serviceIntent(context);
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.startService(intent);
	}

	public static String getRegistrationId(Context context)
	{
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId)
	{
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag)
	{
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	// GCM's naming rule : the app's service is <package>.GCMIntentService
	private static Intent serviceIntent(Context context)
	{
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
