/*
 * Converts an UpToDate record to and from a JSONObject. Both methods use the same key constants
 * from UpToDate and BaseDataObject, so an object written by one can be read back by the other.
 */
package com.lanlera.operations;

import com.lanlera.connexionaxa.data.BaseDataObject;
import com.lanlera.connexionaxa.data.UpToDate;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonOperations
{
	/**
	 * Every key except pType is read with a required getter, so a missing key, or a non-numeric
	 * value for an int field, throws JSONException. pType uses optString with a null fallback, so
	 * an absent key gives null.
	 */
	public static UpToDate ConvertJSONtoUptoDate(JSONObject item) throws JSONException
	{
		UpToDate uptodate = new UpToDate();
		uptodate.userUptoDateId = item.getInt(UpToDate.USER_UPTODATE_ID_FIELD);
		uptodate.title = item.getString(UpToDate.TITLE_FIELD);
		uptodate.time = item.getString(UpToDate.TIME_FIELD);
		uptodate.type = item.getInt(UpToDate.TYPE_FIELD);
		uptodate.isRead = item.getInt(UpToDate.ISREAD_FIELD);
		uptodate.isAnswered = item.getInt(UpToDate.ISANSWERED_FIELD);
		uptodate.expireMin = item.getInt(BaseDataObject.EXPIRE_MIN_FIELD);
		uptodate.pType = item.optString(BaseDataObject.PTYPE_FIELD, null);
		return uptodate;
	}

	public static JSONObject ConvertUptoDatetoJSON(UpToDate uptodate) throws JSONException
	{
		JSONObject item = new JSONObject();
		item.put(UpToDate.USER_UPTODATE_ID_FIELD, uptodate.userUptoDateId);
		item.put(UpToDate.TITLE_FIELD, uptodate.title);
		item.put(UpToDate.TIME_FIELD, uptodate.time);
		item.put(UpToDate.TYPE_FIELD, uptodate.type);
		item.put(UpToDate.ISREAD_FIELD, uptodate.isRead);
		item.put(UpToDate.ISANSWERED_FIELD, uptodate.isAnswered);
		item.put(BaseDataObject.EXPIRE_MIN_FIELD, uptodate.expireMin);
		// JSONObject.put with a null value removes the key, so a null pType is simply left out and
		// reads back as null.
		item.put(BaseDataObject.PTYPE_FIELD, uptodate.pType);
		return item;
	}
}
