/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * The IntentService that takes what Google's push service sends (here: GCMRegistrar) and hands
 * registrations, unregistrations, errors and messages to the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();

		if (GCMRegistrar.INTENT_MESSAGE.equals(intent.getAction()))
		{
			onMessage(context, intent);
		}
		else if (GCMRegistrar.INTENT_REGISTRATION.equals(intent.getAction()))
		{
			if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR))
			{
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			}
			else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
			{
				String regId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, regId);
			}
			else
			{
				String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
		}
	}
}
