/*
 * One up-to-date post, adding an id, title, time text, type code and read and answered flags to
 * the fields of BaseDataObject; both the XML walk and the cursor load fill it through
 * setFieldValue.
 */
package com.lanlera.connexionaxa.data;

public class UpToDate extends BaseDataObject
{
	public static final String USER_UPTODATE_ID_FIELD = "UserUpToDateID";
	public static final String TITLE_FIELD = "title";
	public static final String TIME_FIELD = "time";
	public static final String TYPE_FIELD = "type";
	public static final String ISREAD_FIELD = "isRead";
	public static final String ISANSWERED_FIELD = "isAnswered";
	public static final String CHARGEMIN_FIELD = "ChargeMin";
	public int userUptoDateId;
	public String title;
	public String time;
	public int type;
	public int isRead;
	public int isAnswered;
	
	public boolean is_there_any_errors = false;
	public String error_text = "";
	
	@Override
	public void setFieldValue(String fName, String fValue)
	{
		// The base handles its own names first; none of the names here overlap them, so each value
		// sets exactly one field.
		super.setFieldValue(fName, fValue);
		if(fName.equals(USER_UPTODATE_ID_FIELD))
		{
			this.userUptoDateId = Integer.parseInt(fValue);
		}
		else if(fName.equals(TITLE_FIELD))
		{
			this.title = fValue;
		}
		else if(fName.equals(TIME_FIELD))
		{
			this.time = fValue;
		}
		else if(fName.equals(TYPE_FIELD))
		{
			this.type = Integer.parseInt(fValue);
		}
		else if(fName.equals(ISREAD_FIELD))
		{
			this.isRead = Integer.parseInt(fValue);
		}
		else if(fName.equals(ISANSWERED_FIELD))
		{
			this.isAnswered = Integer.parseInt(fValue);
		}
		
	}
	
	@Override
	public String getDataObjectTagName()
	{
		// This closing tag name is what stops setFromXmlElement.
		return "UpToDateItem";
	}
}
