package com.lanlera.net;

import com.lanlera.connexionaxa.data.BaseDataObject;
import com.lanlera.connexionaxa.data.UpToDate;
import com.lanlera.connexionaxa.data.User;
import com.lanlera.logging.ConnLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {
	
    private static final String TAG = XMLParser.class.getSimpleName();
    
	/**
	 * Each start tag other than the data wrapper is passed to getDataObjectFromTag and then to
	 * setFromXmlElement, which reads on from the parser's current position. Returns null on a
	 * parse or I/O error, and an empty list when there are no items.
	 */
	public ArrayList<BaseDataObject> parseDataObjects(String xmldata)
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput( new StringReader ( xmldata ) );
			int eventType = xpp.getEventType();
			
			ArrayList<BaseDataObject> data_list = new ArrayList<BaseDataObject>();
			BaseDataObject dobject;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals(BaseDataObject.DATA_ELEMENT_NAME))
					{
						// list wrapper element, nothing to read
					}
					else
					{
						dobject = this.getDataObjectFromTag(xpp.getName());
						dobject.setFromXmlElement(xpp);
						data_list.add(dobject);
					}
				}
				eventType = xpp.next();
			}
			
			return data_list;
		}
		catch (XmlPullParserException exXml)
		{
			ConnLogger.W(TAG+".parseDataObjects : Exception : "+exXml.getMessage(), ConnLogger.ERROR);
			
		}
		catch(IOException exIo)
		{
			ConnLogger.W(TAG+".parseDataObjects : Exception : "+exIo.getMessage(), ConnLogger.ERROR);
		}
		
		return null;
	}

	/**
	 * Writes into static fields of User, not into an instance. Text is assigned by the name of the
	 * last opened tag. Returns false on any exception, and fields set before the failure keep
	 * their values.
	 */
	public boolean parseUserDetailsObject(String xmldata)
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput( new StringReader ( xmldata ) );
			int eventType = xpp.getEventType();
			
			String tagname = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals(User.base_tag))
					{
						// user wrapper element, nothing to read
					}
					else
					{
						tagname = xpp.getName();
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					// Clearing the name here means whitespace after a closing tag cannot overwrite
					// a value just read.
					tagname = "";
				} else if(eventType == XmlPullParser.TEXT) {
				
					String text = xpp.getText();
					if (tagname.equals(User.citycode_tag))
					{
						User.CityCode = text;
					}
					else if (tagname.equals(User.dateofbirth_tag))
					{
						User.DateOfBirth= text;
					}
					else if (tagname.equals(User.firstname_tag))
					{
						User.First_name = text;
					}
					else if (tagname.equals(User.gender_tag))
					{
						User.Gender = text;
					}
					else if (tagname.equals(User.lastname_tag))
					{
						User.Last_name = text;
					}
					else if (tagname.equals(User.password_tag))
					{
						User.Password = text;
					}
					else if (tagname.equals(User.email_tag))
					{
						User.Email = text;
					}
				}
				eventType = xpp.next();
			}
			
			return true;
		}
		catch (Exception exXml)
		{
			return false;
			
		}
		
	}
	
	
	
	/**
	 * Only "UpToDateItem" is mapped. Any other name gives null.
	 */
	protected BaseDataObject getDataObjectFromTag(String tag_name)
	{
		BaseDataObject bdo = null;
		if (tag_name.equals("UpToDateItem"))
		{
		bdo = new UpToDate();
		}
	
		return bdo;
	}
}
