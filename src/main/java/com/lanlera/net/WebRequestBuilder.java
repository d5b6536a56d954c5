/*
 * Builds a form-style request as text. Headers and content parameters are kept in insertion order.
 * getHeader writes one "name: value" line per header and then a Content-Length line computed from
 * the parameters. getContent joins the parameters with "&" exactly as given, with no encoding.
 * Lengths count characters, not bytes.
 */
package com.lanlera.net;

import java.util.ArrayList;

public class WebRequestBuilder {
	
	private ArrayList<HeaderParameter> headerParameters = null;
	private ArrayList<String> contentParameters = null;
	
	public WebRequestBuilder() {
		headerParameters = new ArrayList<HeaderParameter>();
		contentParameters = new ArrayList<String>();
	}
	
	public String getHeader() {
		StringBuilder parts = new StringBuilder();

		// Each header line ends with "\n", including the Content-Length line.
		for(int i=0;i<headerParameters.size();i++) {
			parts.append(headerParameters.get(i).name);
			parts.append(": ");
			parts.append(headerParameters.get(i).value);
			parts.append("\n");			
		}
		parts.append("Content-Length: ");
		parts.append(this.getContentLength());
		parts.append("\n");
		
		return parts.toString();
	}
	
	public String getContent() {
		StringBuilder parts = new StringBuilder();
		
		for(int i=0;i<contentParameters.size();i++) {
			parts.append(contentParameters.get(i));
			// The separator goes only between parameters, so one parameter is returned alone and
			// an empty list gives "".
			if(i<contentParameters.size()-1)
				parts.append("&");
		}
		
		return parts.toString();
	}
	
	public String getContentType() {
		String retVal = "";
		
		// The match is exact and case-sensitive; the last "Content-Type" header wins, and "" is
		// returned when there is none.
		for(int i=0;i<headerParameters.size();i++) {	
			if(headerParameters.get(i).name.equals("Content-Type"))
				retVal = headerParameters.get(i).value;
		}
		
		return retVal;
	}
	
	/**
	 * Counts each parameter plus one separator, then drops the last separator. For "a=1" and
	 * "b=22": (3+1)+(4+1)=9, minus 1 gives 8, the length of "a=1&b=22". An empty list gives 0.
	 */
	public int getContentLength() {
		int count = 0;
		for(int i=0;i<contentParameters.size();i++) {
			count+=contentParameters.get(i).length();
			count++;
		}
		
		// no trailing '&' after the last parameter
		if(count > 0)
			count--;
		
		return count;
	}
	
	public void addHeaderParameter(String name, String value) {
		headerParameters.add(new HeaderParameter(name,value));
	}
	
	public int getHeaderParameterCount() {
		return headerParameters.size();
	}
	
	public HeaderParameter getHeaderParameter(int index) {
		// Returns null for an index at or past the end instead of letting the list throw.
		if(index >= headerParameters.size())
			return null;
		
		return headerParameters.get(index);
	}
	
	public void addContentParameter(String param) {
        contentParameters.add(param);        
    }
	
	/**
	 * Calling this twice adds duplicate headers, because the list allows repeats.
	 */
	public void addDefaultHeaderParameters() {
		addHeaderParameter("Accept","image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
		addHeaderParameter("Accept-Language","tr-TR");
		addHeaderParameter("Content-Type","application/x-www-form-urlencoded");
		addHeaderParameter("Accept-Encoding","gzip, deflate");
		addHeaderParameter("Connection","Keep-Alive");
	}
	
	/**
	 * An inner class, so creating one needs an enclosing builder instance.
	 */
	public class HeaderParameter {
		public String name;
		public String value;
		
		public HeaderParameter(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
