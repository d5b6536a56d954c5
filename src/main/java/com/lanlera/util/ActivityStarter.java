/*
 * Starts the login and post-view activities through one helper that launches either plainly or for
 * a result.
 */
package com.lanlera.util;

import android.app.Activity;
import android.content.Intent;

import com.lanlera.connexionaxa.ui.ConnexionLogin;

public class ActivityStarter
{
	public static void StartLoginActivity(Activity activity, boolean for_result)
	{
		StartActivity(activity, for_result, new Intent(activity, ConnexionLogin.class), Constants.REQUESTCODE_LOGIN);
	}

	public static void StartPostViewActivity(Activity activity, boolean for_result, Intent intent)
	{
		StartActivity(activity, for_result, intent, Constants.REQUESTCODE_POSTVIEW);
	}

	/**
	 * The request code only matters when for_result is true. It lets the caller's onActivityResult
	 * tell which screen has returned.
	 */
	private static void StartActivity(Activity activity, boolean for_result, Intent intent, int request_code)
	{
		if (for_result)
			activity.startActivityForResult(intent, request_code);
		else
			activity.startActivity(intent);
	}
}
