/*
 * Holds the shared record fields (deletion, update, timestamps, expiry, type) and fills them by
 * field name from either an XML pull parser or a database cursor. Both paths funnel each
 * name/value pair into setFieldValue, which subclasses override to add their own fields, while
 * getDataObjectTagName tells the XML walk where a record ends.
 */
package com.lanlera.connexionaxa.data;

import android.database.Cursor;

import com.lanlera.logging.ConnLogger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseDataObject
{
	private final static String TAG = BaseDataObject.class.getSimpleName();

	public static final String DATA_ELEMENT_NAME = "UpToDateList";
	
	public final static String DELETED_FIELD = "deleted";
	public final static String UPDATED_FIELD = "updated";
	public final static String TIME_CREATED_FIELD = "timecreated";
	public final static String TIME_MODIFIED_FIELD = "timemodified";
	public static final String EXPIRE_MIN_FIELD = "expireMin";
	public static final String CHARGE_MIN_FIELD = "ChargeMin";
	public static final String PTYPE_FIELD = "ptype";
	
	public int deleted;
	public int updated;
	public long timeCreated;
	public long timeModified;
	public int expireMin;
	public String pType;
	
	/**
	 * Sets the current data object properties from the current xml element
	 * @param xpp : the parser : already in the current tag this object represents
	 */
	public void setFromXmlElement(XmlPullParser xpp)
	{
		try
		{
			// Starts at the parser's current event, so the caller must have it on this record's
			// start tag; it stops on the matching end tag, left as the current event, or at
			// document end. E.g. <deleted>1</deleted> sets tagName to deleted, its text gives
			// deleted = 1, and the end tag resets tagName.
			int event = xpp.getEventType();
			String tagName = "";
			while (event != XmlPullParser.END_DOCUMENT)
			{
				if (event == XmlPullParser.START_TAG)
				{
					tagName = xpp.getName();
				}
				else if (event == XmlPullParser.END_TAG)
				{
					// end of our tag
					if (xpp.getName().equals(getDataObjectTagName()))
					{
						break;
					}
					// Clearing the name sends whitespace between elements to setFieldValue with an
					// empty name, which matches no field.
					tagName = "";
				}
				else if (event == XmlPullParser.TEXT)
				{
					String fp = xpp.getText();
					setFieldValue(tagName, fp);
				}
				event = xpp.next();
			}
		}
		catch (XmlPullParserException exXml)
		{
			ConnLogger.W(TAG+".setFromXmlElement. MSG :"+exXml.getMessage(), ConnLogger.ERROR);
		}
		catch (IOException exIo)
		{
			ConnLogger.W(TAG+".setFromXmlElement. MSG :"+exIo.getMessage(), ConnLogger.ERROR);
		}
	}
	
	public void setFieldValue(String fName, String fValue)
	{
		// Names match exactly and case-sensitively, and unknown names are ignored; a non-numeric
		// value for a numeric field throws NumberFormatException, which neither caller catches.
		if (fName.equals(DELETED_FIELD))
		{
			deleted = Integer.parseInt(fValue);
		}
		else if (fName.equals(UPDATED_FIELD))
		{
			updated = Integer.parseInt(fValue);
		}
		else if (fName.equals(TIME_CREATED_FIELD))
		{
			timeCreated = Long.parseLong(fValue);
		}
		else if (fName.equals(TIME_MODIFIED_FIELD))
		{
			timeModified = Long.parseLong(fValue);
		}
		else if (fName.equals(EXPIRE_MIN_FIELD))
		{
			expireMin = Integer.parseInt(fValue);
		}
		else if (fName.equals(PTYPE_FIELD))
		{
			pType = fValue;
		}
	}

	abstract public String getDataObjectTagName();
	
	/**
	 * Loads the current data object from the given cursor
	 */
	public void load(Cursor c)
	{
		for (int i = 0; i < c.getColumnCount(); i++)
		{
			String cName = c.getColumnName(i);
			String cVal = c.getString(i);
			// Null columns are skipped, so those fields keep earlier or default values; the cursor
			// must already sit on a row.
			if (cVal != null)
			{
				setFieldValue(cName, cVal);
			}
		}
	}

}
