/*
 * Runs a web-service operation off the main thread and reports its outcome to the user in an
 * alert. The constructor picks the operation by its code and starts its AsyncTask at once, so
 * building the object is the whole call. OP_RECOVER_PASSWORD is the only code handled; any other
 * code is only logged as an error. The task turns the response into a string resource id, and
 * onPostExecute shows that message on the activity on the main thread.
 */
package com.lanlera.operations;

import android.app.Activity;
import android.os.AsyncTask;

import com.lanlera.connexionaxa.R;
import com.lanlera.logging.ConnLogger;
import com.lanlera.net.WebServiceHelper;
import com.lanlera.net.WebServiceResponse;
import com.lanlera.util.AppSettings;
import com.lanlera.util.ConnexionHelper;

/**
 * Runs an operation against the web service in the background and shows its outcome in an alert
 */
public class SyncOperations
{
	private static final String TAG = SyncOperations.class.getSimpleName();

	public static final int OP_RECOVER_PASSWORD = 22;

	private final Activity activity;

	public SyncOperations(int operation, Activity activity)
	{
		this.activity = activity;

		switch (operation)
		{
		case OP_RECOVER_PASSWORD:
			// The username is read from the static settings when the task starts, so it must be
			// set before this object is built.
			new RecoverPasswordTask().execute(AppSettings.USERNAME);
			break;
		default:
			ConnLogger.W(TAG + " : unknown operation " + operation, ConnLogger.ERROR);
			break;
		}
	}

	private class RecoverPasswordTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... params)
		{
			WebServiceResponse wsr = new WebServiceHelper().recoverPassword(params[0]);

			// The codes -99, -1 and -100 each end in their own error message; any other code falls
			// through to reading the reply's data.
			switch (ConnexionHelper.CheckResponseErrors(wsr.getResponseType()))
			{
			case -99:
				return R.string.connexion_connection_error;
			case -1:
				return R.string.connexion_error;
			case -100:
				return R.string.connexion_unknown_error;
			}

			String response = wsr.getData();
			ConnLogger.W(TAG + ".RecoverPassword : Response : " + response, ConnLogger.INFO);
			if ("##USER_NOT_FOUND##".equals(response))
				return R.string.response_recover_usernotfound;
			if ("##USER_RESET_PASSWORD_OK##".equals(response))
				return R.string.response_recover_ok;
			// Any reply other than the two markers, null included, ends in the generic failure
			// message, since each comparison calls equals on the literal.
			return R.string.msgOperationFailed;
		}

		@Override
		protected void onPostExecute(Integer message)
		{
			ConnexionHelper.show_alert(activity.getString(R.string.alert_title), activity.getString(message), activity);
		}
	}
}
