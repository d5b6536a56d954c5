/*
 * Holds one service reply: its text data and a response type. Type 0 means data was stored;
 * WebServiceHelper sets -1 or -99 on failures. The error message and node list are filled only by
 * the Document constructor.
 */
package com.lanlera.net;

import com.lanlera.logging.ConnLogger;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebServiceResponse {

	private static final String TAG = WebServiceResponse.class.getSimpleName();
	
	private static final String WEB_RESPONSE_ELEMENT_NAME = "response";
	
	private NodeList dataNodes;
	private String errorMessage;
	private int responseType;
	private String data;
	
	
	@Deprecated
	public WebServiceResponse(Document doc)
	{
		if (doc != null)
		{
			try
			{
				NodeList nodelist = doc.getElementsByTagName(WEB_RESPONSE_ELEMENT_NAME);
				
				// Reads the type from the first attribute of the first child under the first
				// response element. A missing node or non-numeric value throws, and the catch then
				// sets -1.
				responseType = Integer.parseInt(nodelist.item(0).getChildNodes().item(0).getAttributes().item(0).getNodeValue());
				
				if (responseType == 0)
				{
				   dataNodes = nodelist.item(0).getChildNodes().item(1).getChildNodes();
				} 
				else
				{
					this.errorMessage = nodelist.item(0).getChildNodes().item(1).getTextContent();
				}
				
			} catch (Exception ioEx) {
				ConnLogger.W(TAG + ".WebServiceResponse : IOException: WebServiceResponse.java: " + ioEx.getMessage(), ConnLogger.ERROR);
				responseType = -1;
			} 
		}
	}
	
	/**
	 * A non-empty string is stored with type 0. An empty string leaves data null and the type at
	 * 0, so callers mark failures with setResponseType. Null input throws on equals.
	 */
	public WebServiceResponse(String encrypteddata)
	{
		if (encrypteddata.equals("")==false)
		{
			try
			{
				this.data= encrypteddata;
				responseType = 0;
				
			} catch (Exception ioEx) {
				ConnLogger.W(TAG + ".WebServiceResponse : IOException: WebServiceResponse.java: " + ioEx.getMessage(), ConnLogger.ERROR);
			} 
		}
	}
	
	
	public void setResponseType(int type)
	{
		this.responseType = type;
	}
	
	public int getResponseType()
	{
		return this.responseType;
	}
	
	public void setErrorMessage(String message)
	{
		this.errorMessage = message;
	}
	
	public String getErrorMessage()
	{
		return this.errorMessage;
	}
	public void setData(String pData)
	{
		this.data = pData;
	}
	public String getData()
	{
		return this.data;
	}
	
	public NodeList getDataNodes()
	{
		return this.dataNodes;
	}
	
	public boolean isDataEmpty()
	{
		// "<data></data>" is 13 characters, so data of 13 characters or fewer, such as an empty
		// data element, counts as empty.
		if (this.data == null || this.data.length() <= "<data></data>".length())
			return true;
		
		return false;
	}

}
