package com.lanlera.util;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanlera.connexionaxa.ConnexionWidgetProvider;
import com.lanlera.connexionaxa.R;
import com.lanlera.connexionaxa.data.BaseDataObject;
import com.lanlera.connexionaxa.data.ConnDataAdapter;
import com.lanlera.connexionaxa.data.Data;
import com.lanlera.connexionaxa.data.UpToDate;
import com.lanlera.logging.ConnLogger;
import com.lanlera.net.WebServiceHelper;
import com.lanlera.net.WebServiceResponse;
import com.lanlera.net.XMLParser;
import com.lanlera.operations.JsonOperations;
import com.lanlera.security.EncryptionHelper;

import java.util.ArrayList;
import java.util.UUID;

public class ConnexionHelper
{
	private static final String TAG = ConnexionHelper.class.getSimpleName();

	private static final String UID_PREFIX = "##UID##";

	/**
	 * True when a login is saved in the preferences
	 */
	public static boolean checkUserLoggedIn(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Both the flag and a non-empty user name are needed. A saved flag with an empty name
		// counts as logged out.
		return prefs.getBoolean("is_loggedin", false) && !TextUtils.isEmpty(prefs.getString("USERNAME", ""));
	}

	public static void show_alert(String title, String message, Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.DialogOKButton, null);
		builder.show();
	}

	public static void show_information_dialog(Context context)
	{
		show_alert(context.getString(R.string.app_name), context.getString(R.string.app_info, getAppVersion(context)), context);
	}

	/**
	 * Asks the home-screen widgets to show the current state
	 */
	public static void update_widget(Context context)
	{
		// Holds the ids of every placed widget of this provider. The array is empty when none is
		// placed, and the broadcast is still sent.
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ConnexionWidgetProvider.class));
		Intent intent = new Intent(context, ConnexionWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
	}

	/**
	 * Maps the response type of a web service call : 0 ok, -99 connection error, -1 HTTP error, -100 anything else
	 */
	public static int CheckResponseErrors(int response_type)
	{
		// 0, -99 and -1 pass through. Any other code, such as 500 or -2, becomes -100.
		switch (response_type)
		{
		case 0:
		case -99:
		case -1:
			return response_type;
		default:
			return -100;
		}
	}

	/**
	 * Reads the user id from a "##UID##<number>" response into AppSettings.UID
	 */
	public static boolean GetUIDFromResponse(String response)
	{
		if (response == null || !response.startsWith(UID_PREFIX))
			return false;

		String uid = response.substring(UID_PREFIX.length());
		// isDigitsOnly is true for an empty text, so the length check is what refuses a bare
		// "##UID##". For example, "##UID##42" gives "42".
		if (!TextUtils.isDigitsOnly(uid) || uid.length() == 0)
			return false;

		// AppSettings.UID changes only on a valid response. Otherwise it keeps its earlier value.
		AppSettings.UID = uid;
		return true;
	}

	public static String CreateRandomGuid()
	{
		return UUID.randomUUID().toString();
	}

	// The two halves of the request token : both carry the same guid
	public static String GetP1(String guid, String uid)
	{
		// For example, guid "g" and uid "42" give "g|42". GetP4 uses the same guid with the user
		// name.
		return guid + "|" + uid;
	}

	public static String GetP4(String guid, String username)
	{
		return guid + "|" + username;
	}

	public static void saveSettings(Context context)
	{
		// commit writes synchronously, so the values are stored when this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("USERNAME", AppSettings.USERNAME)
			.putString("UID", AppSettings.UID)
			.putBoolean("is_loggedin", AppSettings.is_loggedin)
			.putBoolean("isAlreadyInstalled", AppSettings.isAlreadyInstalled)
			.putBoolean("SHOW_READ_POSTS", AppSettings.SHOW_READ_POSTS)
			.putBoolean("SHOW_EXPIRED_POSTS", AppSettings.SHOW_EXPIRED_POSTS)
			.putString("DEVICE_ID", AppSettings.DEVICE_ID)
			.commit();
	}

	public static void loadSettings(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AppSettings.USERNAME = prefs.getString("USERNAME", "");
		// "-1" means no user id yet. Both filters default to showing every post.
		AppSettings.UID = prefs.getString("UID", "-1");
		AppSettings.is_loggedin = prefs.getBoolean("is_loggedin", false);
		AppSettings.isAlreadyInstalled = prefs.getBoolean("isAlreadyInstalled", false);
		AppSettings.SHOW_READ_POSTS = prefs.getBoolean("SHOW_READ_POSTS", true);
		AppSettings.SHOW_EXPIRED_POSTS = prefs.getBoolean("SHOW_EXPIRED_POSTS", true);

		// the device id is made once, on the first start
		AppSettings.DEVICE_ID = prefs.getString("DEVICE_ID", "");
		// An empty saved id also counts as missing. The new guid is stored at once so later starts
		// keep it.
		if (TextUtils.isEmpty(AppSettings.DEVICE_ID))
		{
			AppSettings.DEVICE_ID = CreateRandomGuid();
			prefs.edit().putString("DEVICE_ID", AppSettings.DEVICE_ID).commit();
		}
	}

	/**
	 * Clears the saved settings and ends the login
	 */
	public static void clearPreferences(Context context)
	{
		// clear() also drops DEVICE_ID, so the next loadSettings makes a new one. AppSettings.UID
		// and the other in-memory values are left unchanged.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		AppSettings.is_loggedin = false;
		AppSettings.USERNAME = "";
	}

	/**
	 * Marks the post that was opened last (AppSettings.latest_id) as read in the shown list
	 */
	public static void MarkAsRead(ConnDataAdapter adapter)
	{
		// latest_id indexes whichever list is shown: the search results while a search is active.
		ArrayList<UpToDate> list = Data.getInstance().isSearch() ? Data.getInstance().getSearchData() : Data.getInstance().getMainData();
		// An index out of range, such as -1, changes nothing, but the adapter is still refreshed.
		if (AppSettings.latest_id >= 0 && AppSettings.latest_id < list.size())
		{
			list.get(AppSettings.latest_id).isRead = 1;
		}
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	public static String getAppVersion(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			ConnLogger.W(TAG + ".getAppVersion : ExceptionMsg : " + e.getMessage(), ConnLogger.ERROR);
			return "";
		}
	}

	public static String getDeviceName()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * Loads the user's posts from the web service and keeps the newest one for the widget.
	 * Returns null for an unknown user, and a single item with is_there_any_errors on an error.
	 */
	public static ArrayList<UpToDate> getPosts(Context context)
	{
		ArrayList<UpToDate> posts = new ArrayList<UpToDate>();

		WebServiceResponse wsr = new WebServiceHelper().getUserUnreadPosts(AppSettings.USERNAME, "", AppSettings.APP_VERSION);
		int response_type = CheckResponseErrors(wsr.getResponseType());
		String response = wsr.getData();

		// A null body on a success code falls through to the error item like a failure.
		if (response_type == 0 && response != null)
		{
			if (response.equals("##USER_NOT_FOUND##"))
			{
				ConnLogger.W(TAG + ".getPosts : Response : " + response, ConnLogger.ERROR);
				// Null only for an unknown user, so callers can tell it apart from a list holding
				// an error item.
				return null;
			}

			ArrayList<BaseDataObject> objects = new XMLParser().parseDataObjects(response);
			// A body that doesn't parse leaves objects null and ends in the error item as an
			// unknown error.
			if (objects != null)
			{
				for (BaseDataObject object : objects)
				{
					// Every parsed object is taken to be an UpToDate. Any other subtype throws
					// ClassCastException.
					posts.add((UpToDate) object);
				}
				// Called only on a successful parse, an empty list included.
				saveLatestUpToDate(context, posts);
				return posts;
			}
		}

		UpToDate error = new UpToDate();
		error.is_there_any_errors = true;
		if (response_type == -99)
			error.error_text = "CONNEXION_CONNECTION_ERROR";
		else if (response_type == -1)
			error.error_text = "CONNEXION_ERROR";
		else
			error.error_text = "CONNEXION_UNKNOWN_ERROR";
		posts.add(error);
		return posts;
	}

	private static void saveLatestUpToDate(Context context, ArrayList<UpToDate> posts)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		try
		{
			if (posts.isEmpty())
				editor.remove("LATEST_UPTODATE");
			else
				editor.putString("LATEST_UPTODATE", EncryptionHelper.encrypt(JsonOperations.ConvertUptoDatetoJSON(posts.get(0)).toString(), "ENCRYPTION_KEY_PLACEHOLDER"));
			editor.commit();
		}
		catch (Exception e)
		{
			// A failure to convert or encrypt is logged, and commit is not reached, so the earlier
			// saved value stays.
			ConnLogger.W(TAG + ".saveLatestUpToDate : ExceptionMsg : " + e.getMessage(), ConnLogger.ERROR);
		}
	}

	/**
	 * Asks the web service whether the saved user is still valid : the response text, or "" on an error
	 */
	public static String CheckUserStatusExpired()
	{
		WebServiceResponse wsr = new WebServiceHelper().GetUserStatusExpired();
		// Any error or a null body gives "", so callers can't tell an error from an empty reply.
		if (CheckResponseErrors(wsr.getResponseType()) != 0 || wsr.getData() == null)
			return "";
		return wsr.getData();
	}
}
