/*
 * Builds each row of the up-to-date list. The adapter's own string list only fixes how many rows
 * there are. Each row's title, time text, bold state, dots and type icon come from the UpToDate at
 * the same position in the Data singleton, read from its search list in search mode and from its
 * main list otherwise. The string list and the chosen UpToDate list must therefore keep the same
 * length and order.
 */
package com.lanlera.connexionaxa.data;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlera.connexionaxa.R;
import com.lanlera.logging.ConnLogger;

import java.util.LinkedList;

public class ConnDataAdapter extends ArrayAdapter<String>
{
	// Log Tag
	private final static String TAG = ConnDataAdapter.class.getSimpleName();
	
	Context Maincontext;
	
	public static boolean isSearch = false;

	/**
	 * objects sets the row count through ArrayAdapter; the context is kept for inflating rows.
	 */
	public ConnDataAdapter(Context context, int textViewResourceId, LinkedList<String> objects)
	{
		super(context, textViewResourceId, objects);
		// save context
		Maincontext = context;
	}

	/*
	 * Builds a list row for the up-to-date item at the given position,
	 * taken from the search data in search mode and from the main data otherwise.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{							
			//inflate the layout
			LayoutInflater inflater = (LayoutInflater) Maincontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call; convertView is not reused and is returned
			// only from the catch path, for instance when position is past the end of the Data
			// list.
			View row = inflater.inflate(R.layout.row, parent, false);

			TextView title = (TextView) row.findViewById(R.id.title);
			ImageView read_icon = (ImageView) row.findViewById(R.id.read_icon);
			ImageView expired_icon = (ImageView) row.findViewById(R.id.expired_icon);

			// The mode is read from Data on every call, not from this class's static field. The
			// two branches differ only in which list they read, so a change to one must be copied
			// into the other.
			if(Data.getInstance().isSearch())
			{
				title.setText(Data.getInstance().getSearchUpToDate(position).title);

				TextView content = (TextView) row.findViewById(R.id.content);
				content.setText(Data.getInstance().getSearchUpToDate(position).time);

				// bold if the item is not isRead
				int isAnswered;
				int type = Data.getInstance().getSearchUpToDate(position).type;
				// Types 2 and 3 count as done when answered, other types when read. E.g. type 2
				// with isAnswered 0 and isRead 1 still shows bold with the unread dot, and any
				// value other than 1 counts as not done.
				if (type == 2 || type == 3)
				{
					isAnswered = Data.getInstance().getSearchUpToDate(position).isAnswered;
					if (isAnswered == 1)
					{
						title.setTypeface(null, Typeface.NORMAL);
						content.setTypeface(null, Typeface.NORMAL);
					}
					else
					{
						title.setTypeface(null, Typeface.BOLD);
						content.setTypeface(null, Typeface.BOLD);
						read_icon.setImageResource(R.drawable.readdot);
					}
				}
				else
				{
					int isRead = Data.getInstance().getSearchUpToDate(position).isRead;
					if (isRead == 1)
					{
						title.setTypeface(null, Typeface.NORMAL);
						content.setTypeface(null, Typeface.NORMAL);
					}
					else
					{
						title.setTypeface(null, Typeface.BOLD);
						content.setTypeface(null, Typeface.BOLD);
						read_icon.setImageResource(R.drawable.readdot);
					}
				}

				// display expired dot
				int expireMin = Data.getInstance().getSearchUpToDate(position).expireMin;
				// Only a negative remaining time marks the item expired; zero shows no dot.
				if (expireMin < 0)
				{
					expired_icon.setImageResource(R.drawable.expireddot);
				}

				// loading the appropriate thumbnail
				ImageView icon = (ImageView) row.findViewById(R.id.icon);
				switch(Data.getInstance().getSearchUpToDate(position).type)
				{
				// Same mapping as the widget: 1 information, 2 question, 3 exam, 4 flash, 5
				// player, 6 survey, anything else the app icon.
				case 1:
					icon.setImageResource(R.drawable.information);
					break;
				case 2:
					icon.setImageResource(R.drawable.question);
					break;
				case 3:
					icon.setImageResource(R.drawable.exam);
					break;
				case 4:
					icon.setImageResource(R.drawable.flash);
					break;
				case 5:
					icon.setImageResource(R.drawable.player);
					break;
				case 6:
					icon.setImageResource(R.drawable.survey);
					break;
				default:
					icon.setImageResource(R.drawable.connexion_icon_android);
					break;
				}
			}
			else
			{
				title.setText(Data.getInstance().getMainUpToDate(position).title);

				TextView content = (TextView) row.findViewById(R.id.content);
				content.setText(Data.getInstance().getMainUpToDate(position).time);

				// bold if the item is not isRead
				int isAnswered;
				int type = Data.getInstance().getMainUpToDate(position).type;
				// Same rule as in search mode: answered for types 2 and 3, read for the rest.
				if (type == 2 || type == 3)
				{
					isAnswered = Data.getInstance().getMainUpToDate(position).isAnswered;
					if (isAnswered == 1)
					{
						title.setTypeface(null, Typeface.NORMAL);
						content.setTypeface(null, Typeface.NORMAL);
					}
					else
					{
						title.setTypeface(null, Typeface.BOLD);
						content.setTypeface(null, Typeface.BOLD);
						read_icon.setImageResource(R.drawable.readdot);
					}
				}
				else
				{
					int isRead = Data.getInstance().getMainUpToDate(position).isRead;
					if (isRead == 1)
					{
						title.setTypeface(null, Typeface.NORMAL);
						content.setTypeface(null, Typeface.NORMAL);
					}
					else
					{
						title.setTypeface(null, Typeface.BOLD);
						content.setTypeface(null, Typeface.BOLD);
						read_icon.setImageResource(R.drawable.readdot);
					}
				}

				// display expired dot
				int expireMin = Data.getInstance().getMainUpToDate(position).expireMin;
				// A negative expireMin shows the expired dot.
				if (expireMin < 0)
				{
					expired_icon.setImageResource(R.drawable.expireddot);
				}

				// loading the appropriate thumbnail
				ImageView icon = (ImageView) row.findViewById(R.id.icon);
				switch(Data.getInstance().getMainUpToDate(position).type)
				{
				case 1:
					icon.setImageResource(R.drawable.information);
					break;
				case 2:
					icon.setImageResource(R.drawable.question);
					break;
				case 3:
					icon.setImageResource(R.drawable.exam);
					break;
				case 4:
					icon.setImageResource(R.drawable.flash);
					break;
				case 5:
					icon.setImageResource(R.drawable.player);
					break;
				case 6:
					icon.setImageResource(R.drawable.survey);
					break;
				default:
					icon.setImageResource(R.drawable.connexion_icon_android);
					break;
				}
			}

			return row;
		}
		catch (Exception e)
		{
			// Logs the failure; the caller then gets convertView, which can be null.
			ConnLogger.W(TAG + ".getView() : ExceptionMsg : " + e.getMessage(), ConnLogger.ERROR);
		}
		return convertView;
	}
}
