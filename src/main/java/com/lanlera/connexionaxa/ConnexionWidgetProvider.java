/*
 * Draws every home-screen instance of this widget from the latest up-to-date post kept in default
 * shared preferences, each time any broadcast reaches the provider. onReceive checks login through
 * ConnexionHelper, decrypts the stored JSON with EncryptionHelper, turns it into an UpToDate via
 * JsonOperations and shows its title, time text and a type icon; tapping any instance opens
 * ConnexionMain.
 */
package com.lanlera.connexionaxa;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanlera.connexionaxa.data.UpToDate;
import com.lanlera.connexionaxa.ui.ConnexionMain;
import com.lanlera.operations.JsonOperations;
import com.lanlera.security.EncryptionHelper;
import com.lanlera.util.ConnexionHelper;

import org.json.JSONObject;

public class ConnexionWidgetProvider extends AppWidgetProvider
{
	// Log Tag
	private final static String TAG = ConnexionWidgetProvider.class.getSimpleName();
	
	/**
	 * Left empty: all drawing happens in onReceive, which also runs for update broadcasts.
	 */
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		
    }

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The base class dispatches the standard widget actions first (an update reaches the empty
		// onUpdate); the redraw below runs whatever the intent's action.
		super.onReceive(context, intent);
		try
		{
			Log.i(TAG, "ConnexionWidget onReceive");
			
			ComponentName thisWidget = new ComponentName(context, ConnexionWidgetProvider.class);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Every instance of this provider is redrawn, not only the ids the intent carries.
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			for (int widgetId : allWidgetIds)
			{
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
				
				if(ConnexionHelper.checkUserLoggedIn(context))
				{
					String json_uptodate = PreferenceManager.getDefaultSharedPreferences(context).getString("LATEST_UPTODATE", "");
					
					if(TextUtils.isEmpty(json_uptodate))
					{
						remoteViews.setTextViewText(R.id.widget_title, context.getResources().getString(R.string.nonewposts));
						remoteViews.setTextViewText(R.id.widget_content, context.getResources().getString(R.string.nonewposts));
						remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.information);
					}
					else
					{
						// The preference holds encrypted JSON; a failed decrypt or parse throws
						// into the catch below, so this instance and any later one in the loop
						// keep their old views.
						json_uptodate = EncryptionHelper.decrypt(json_uptodate, "ENCRYPTION_KEY_PLACEHOLDER");
											
						JSONObject item = new JSONObject(json_uptodate);
						UpToDate latest_uptodate = JsonOperations.ConvertJSONtoUptoDate(item);
						
						remoteViews.setTextViewText(R.id.widget_title, latest_uptodate.title);
						// The content line shows the post's time text, not its body.
						remoteViews.setTextViewText(R.id.widget_content, latest_uptodate.time);
						
						// icon by post type
						switch(latest_uptodate.type)
						{
						// Same type-to-icon mapping as the list rows in ConnDataAdapter: e.g. type
						// 3 shows the exam icon, while 0 or 7 fall to the app icon.
						case 1:
							remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.information);
							break;
						case 2:
							remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.question);
							break;
						case 3:
							remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.exam);
							break;
						case 4:
							remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.flash);
							break;
						case 5:
							remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.player);
							break;
						case 6:
							remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.survey);
							break;
						default:
							remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.connexion_icon_android);
							break;
						}
					}
				}
				else 
				{
					remoteViews.setTextViewText(R.id.widget_title, context.getResources().getString(R.string.widget_login_error));
					remoteViews.setTextViewText(R.id.widget_content, context.getResources().getString(R.string.widget_login_error));
					remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.information);
				}
				
				Intent clickIntent = new Intent(context, ConnexionMain.class);
				clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code 0 with FLAG_UPDATE_CURRENT gives all instances one shared
				// PendingIntent; NEW_TASK is needed because the activity starts from a
				// non-activity context.
				PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.rellay_widget, clickPI);
				
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
