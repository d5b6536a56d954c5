/*
 * Builds form-encoded POST requests to the connexion web service and wraps each reply in a
 * WebServiceResponse. Every public request method starts from BASE_WEB_SERVICE_URL plus
 * CONNEXION_SERVICE_URL. It adds content parameters, with the operation number in p and identity
 * fields such as p2 and p3 encrypted. AppendToken then adds p1 and p4, derived from a fresh GUID,
 * just before getServiceResponse posts the request. postFormAndGetResponse sends the body, unzips
 * a gzip reply, joins its lines and decrypts them with the same key getEncryptedString uses.
 * Failures come back as responses of type -1 (non-OK status or undecryptable body) or -99 (I/O or
 * other exceptions); the class keeps no per-instance state and reads its settings from static
 * AppSettings fields.
 */
package com.lanlera.net;

import android.text.TextUtils;
import android.text.format.Time;

import com.lanlera.logging.ConnLogger;
import com.lanlera.security.EncryptionHelper;
import com.lanlera.util.AppSettings;
import com.lanlera.util.ConnexionHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebServiceHelper {
	
	/**
	 * Each constant's value is the same text as its field name.
	 */
	public static class ErrorCodes
	{
		public static final String USER_NOT_FOUND = "USER_NOT_FOUND";
		public static final String USER_DELETED = "USER_DELETED";
		public static final String USER_NOT_CONFIRMED = "USER_NOT_CONFIRMED";	
	}
		
	/**
	 * Prefix for the messages logged by the two getServiceResponse overloads.
	 */
	private static final String TAG = WebServiceHelper.class.getSimpleName();
	
	
	/**
	 * Encrypts with the primary key, the same key postFormAndGetResponse uses to decrypt replies.
	 * On any exception it prints the trace and returns an empty string, so the request is still
	 * sent, with an empty value after the parameter name.
	 */
	private String getEncryptedString(String clear_text)
	{
		String encrypted_text ="";
		try		
		{
		encrypted_text = EncryptionHelper.encrypt(clear_text, "YOUR_SECRET_KEY");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return encrypted_text;
	}
	/**
	 * Same as getEncryptedString but with a second key; in this class only the p4 value from
	 * AppendToken goes through it.
	 */
	private String getEncryptedStringV(String clear_text)
	{
		String encrypted_text ="";
		try		
		{
		encrypted_text = EncryptionHelper.encrypt(clear_text, "YOUR_SECRET_KEY_V");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return encrypted_text;
	}
	/**
	 * Each call makes a new random GUID, so two requests never carry the same p1/p4 pair. p1
	 * combines the GUID with the UID, and p4 combines it with the username. The builder is changed
	 * in place and returned, so callers can pass the call straight into getServiceResponse.
	 * Callers that have no UID yet pass "-1" instead of AppSettings.UID.
	 */
	private WebRequestBuilder AppendToken(WebRequestBuilder requestbuilder, String username, String UID )
	{
		String guid = ConnexionHelper.CreateRandomGuid();
		String p1value = ConnexionHelper.GetP1(guid, UID);
		String p4value = ConnexionHelper.GetP4(guid, username);
		requestbuilder.addContentParameter("p1="+getEncryptedString(p1value));
		requestbuilder.addContentParameter("p4="+getEncryptedStringV(p4value));
		return requestbuilder;
	}
	
	/**
	 * Pour checker le status net user lors de l'expiration d'une session 
	 * 
	 * @return WebServiceResponse
	 */
	public WebServiceResponse GetUserStatusExpired() {
		// Uses the stored AppSettings.USERNAME rather than an argument and sends operation 13 with
		// UID "-1".
		String url = AppSettings.BASE_WEB_SERVICE_URL;
		url += AppSettings.CONNEXION_SERVICE_URL;

		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("p2="+getEncryptedString(AppSettings.USERNAME));
		// p carries the operation number. Every public request method sends a different one,
		// except SendAdminRequest and CheckCompany, which both send 7.
		requestbuilder.addContentParameter("p="+String.valueOf(13));
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url, AppendToken(requestbuilder, AppSettings.USERNAME,"-1"));	
		return wsr;
		
		
	}	

	/**
	 * @param userName
	 * @param password
	 * @param version_name
	 * @return
	 */
	public WebServiceResponse getUserUnreadPosts(String userName, String password, String version_name) {
		// Client local time formatted as two-digit day, month, four-digit year, then hour and
		// minute, separated as in the pattern.
		Time now = new Time();
		now.setToNow();
		String  mydate = now.format("%d.%m.%Y-%H:%M");
		
		final StringBuilder url = new StringBuilder();
		url.append(AppSettings.BASE_WEB_SERVICE_URL);
		url.append(AppSettings.CONNEXION_SERVICE_URL);
		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("p2="+getEncryptedString(userName));
		requestbuilder.addContentParameter("lang="+AppSettings.LANGUAGE);
		// The flags are inverted on the wire: showing read posts sends get_unread_posts=0, and
		// hiding them sends 1; the expired-posts flag works the same way.
		if (AppSettings.SHOW_READ_POSTS) {requestbuilder.addContentParameter("get_unread_posts=0");}
		else {requestbuilder.addContentParameter("get_unread_posts=1");}	
		if (AppSettings.SHOW_EXPIRED_POSTS) {requestbuilder.addContentParameter("get_expired_posts=0");}
		else {requestbuilder.addContentParameter("get_expired_posts=1");}
		requestbuilder.addContentParameter("client_time="+mydate);
		// Version name and client time are sent in clear, not encrypted.
		requestbuilder.addContentParameter("client_version="+version_name);
		requestbuilder.addContentParameter("p="+String.valueOf(3));
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url.toString(), AppendToken(requestbuilder, userName, AppSettings.UID));
	
		return wsr;
	}

	
	/**
	 * @param username
	 * @return
	 */
	public WebServiceResponse recoverPassword(String username )
	{
		// Sends only the encrypted username with operation 11, and UID "-1" in the token.
		String url = AppSettings.BASE_WEB_SERVICE_URL;
		url += AppSettings.CONNEXION_SERVICE_URL;

		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("p2="+getEncryptedString(username));
		requestbuilder.addContentParameter("p="+String.valueOf(11));
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url, AppendToken(requestbuilder, username,"-1"));	
		return wsr;
		
	}
	
	/**
	 * @param username
	 * @param password
	 * @return
	 */
	public WebServiceResponse getUserDetails(String username, String password )
	{
		// Username and password both go through getEncryptedString; operation 9, token built with
		// the stored UID.
		String url = AppSettings.BASE_WEB_SERVICE_URL;
		url += AppSettings.CONNEXION_SERVICE_URL;

		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("p2="+getEncryptedString(username));
		requestbuilder.addContentParameter("p3="+getEncryptedString(password));
		
		requestbuilder.addContentParameter("lang="+AppSettings.LANGUAGE);
		requestbuilder.addContentParameter("p="+String.valueOf(9));
		
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url, AppendToken(requestbuilder, username,AppSettings.UID));	
	
		return wsr;
		
	}
	
	/**
	 * @param firstname
	 * @param lastname
	 * @param username
	 * @param password
	 * @param isMale
	 * @param dateofbirth
	 * @param citycode
	 * @return
	 */
	public WebServiceResponse updateUserDetails(String firstname, String lastname, String  username ,String password ,boolean isMale, String dateofbirth ,int citycode )
	{
		// Profile update, operation 10. The names, city code, gender and birth date go in clear
		// text, and only p2 and p3 are encrypted.
		final StringBuilder url = new StringBuilder();
		url.append(AppSettings.BASE_WEB_SERVICE_URL);
		url.append(AppSettings.CONNEXION_SERVICE_URL);
		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("p2="+getEncryptedString(username));
		requestbuilder.addContentParameter("p3="+getEncryptedString(password));
		requestbuilder.addContentParameter("p5="+firstname);
		requestbuilder.addContentParameter("lang="+AppSettings.LANGUAGE);
		requestbuilder.addContentParameter("p6="+lastname);
		if (citycode == 82 ) // city code 82 is sent to the server as 999
			requestbuilder.addContentParameter("p8="+999);
		else
			requestbuilder.addContentParameter("p8="+citycode);
		// Gender is coded as 1 for male and 2 for anything else.
		if (isMale) requestbuilder.addContentParameter("p9="+String.valueOf(1));
		else requestbuilder.addContentParameter("p9="+String.valueOf(2));
		requestbuilder.addContentParameter("p10="+dateofbirth);
		requestbuilder.addContentParameter("p="+String.valueOf(10));
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url.toString(), AppendToken(requestbuilder, username,AppSettings.UID));
	
		return wsr;
	}

	
	/**
	 * @param username
	 * @param password
	 * @return
	 */
	public WebServiceResponse checkUserStatus(String username, String password )
	{
		// Same fields as getUserDetails but operation 2, and the token uses UID "-1" instead of
		// the stored UID.
		String url = AppSettings.BASE_WEB_SERVICE_URL;
		url += AppSettings.CONNEXION_SERVICE_URL;

		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("p2="+getEncryptedString(username));
		requestbuilder.addContentParameter("p3="+getEncryptedString(password));
		
		requestbuilder.addContentParameter("lang="+AppSettings.LANGUAGE);
		requestbuilder.addContentParameter("p="+String.valueOf(2));
		
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url, AppendToken(requestbuilder, username,"-1"));	
	
		return wsr;
		
	}
	
	/**
	 * @param registrationid
	 * @param username
	 * @param password
	 * @return
	 */
	public WebServiceResponse RegisterDeviceOnServer(String registrationid, String username, String password ) {
		
		// Registers a push registration id (p11) together with the device id and device name from
		// AppSettings, as operation 1.
		String url = AppSettings.BASE_WEB_SERVICE_URL;
		url += AppSettings.CONNEXION_SERVICE_URL;

		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("p2="+getEncryptedString(username));
		requestbuilder.addContentParameter("lang="+AppSettings.LANGUAGE);
		requestbuilder.addContentParameter("p="+String.valueOf(1));
		requestbuilder.addContentParameter("p11="+registrationid);
		requestbuilder.addContentParameter("deviceid="+AppSettings.DEVICE_ID);
		requestbuilder.addContentParameter("p12="+AppSettings.DEVICENAME);
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url, AppendToken(requestbuilder, username,AppSettings.UID));	
	
		return wsr;
		
	}
	
	/**
	 * @param registrationid
	 * @param username
	 * @param password
	 * @return
	 */
	public WebServiceResponse UnregisterDeviceOnServer(String registrationid, String username, String password ) {
		
		// Sends exactly the same fields as RegisterDeviceOnServer; only the operation number (8)
		// differs.
		String url = AppSettings.BASE_WEB_SERVICE_URL;
		url += AppSettings.CONNEXION_SERVICE_URL;

		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("p2="+getEncryptedString(username));
		requestbuilder.addContentParameter("lang="+AppSettings.LANGUAGE);
		requestbuilder.addContentParameter("p="+String.valueOf(8));
		requestbuilder.addContentParameter("p11="+registrationid);
		requestbuilder.addContentParameter("deviceid="+AppSettings.DEVICE_ID);
		requestbuilder.addContentParameter("p12="+AppSettings.DEVICENAME);
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url, AppendToken(requestbuilder, username,AppSettings.UID));	
	
		return wsr;
		
	}
	
	
	/**
	 * @param firstname
	 * @param lastname
	 * @param username
	 * @param password
	 * @param email
	 * @param company
	 * @param isMale
	 * @param dateofbirth
	 * @param citycode
	 * @return
	 */
	public WebServiceResponse RegisterNewUser(String firstname, String lastname, String  username ,String password , String email , String company,boolean isMale, String dateofbirth ,int citycode)
	{
		// Account creation, operation 6, with the same field encoding as updateUserDetails.
		final StringBuilder url = new StringBuilder();
		url.append(AppSettings.BASE_WEB_SERVICE_URL);
		url.append(AppSettings.CONNEXION_SERVICE_URL);
		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("p2="+getEncryptedString(username));
		requestbuilder.addContentParameter("p3="+getEncryptedString(password));
		requestbuilder.addContentParameter("lang="+AppSettings.LANGUAGE);
		requestbuilder.addContentParameter("p5="+firstname);
		requestbuilder.addContentParameter("p6="+lastname);
		if (citycode == 82 ) // city code 82 is sent to the server as 999
			requestbuilder.addContentParameter("p8="+999);
		else
			requestbuilder.addContentParameter("p8="+citycode);
		if (isMale) requestbuilder.addContentParameter("p9="+String.valueOf(1));
		else requestbuilder.addContentParameter("p9="+String.valueOf(2));
		requestbuilder.addContentParameter("p10="+dateofbirth);
		// TextUtils.isEmpty is true for null or a zero-length string, so c is left out entirely
		// unless a company name is given.
		if (!TextUtils.isEmpty(company))
		{
			requestbuilder.addContentParameter("c="+company);
		}
		requestbuilder.addContentParameter("p="+String.valueOf(6));
		
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url.toString(), AppendToken(requestbuilder, username,AppSettings.UID));
	
		return wsr;
	}
	
	
	/**
	 * @param firstname
	 * @param lastname
	 * @param email
	 * @param company
	 * @return
	 */
	public WebServiceResponse SendAdminRequest(String firstname, String lastname, String email, String company)
	{
		// The email takes the username's place, both in the encrypted p2 and as the name
		// AppendToken hashes into p4. Unlike RegisterNewUser, c is always added, even when company
		// is empty.
		String url = AppSettings.BASE_WEB_SERVICE_URL;
		url += AppSettings.CONNEXION_SERVICE_URL;

		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("p2="+getEncryptedString(email));
		requestbuilder.addContentParameter("lang="+AppSettings.LANGUAGE);
		requestbuilder.addContentParameter("p5="+firstname);
		requestbuilder.addContentParameter("p6="+lastname);
		requestbuilder.addContentParameter("c="+company);
		requestbuilder.addContentParameter("p="+String.valueOf(7));
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url, AppendToken(requestbuilder, email, AppSettings.UID));	
	
		return wsr;
	}
		
	
	/**
	 * @param company
	 * @return
	 */
	public WebServiceResponse CheckCompany(String company) {
		
		// Sends only c with operation 7, the same number as SendAdminRequest; the token uses the
		// stored USERNAME and UID.
		String url = AppSettings.BASE_WEB_SERVICE_URL;
		url += AppSettings.CONNEXION_SERVICE_URL;

		WebRequestBuilder requestbuilder = new WebRequestBuilder();
		requestbuilder.addContentParameter("c="+company);
		requestbuilder.addContentParameter("p="+String.valueOf(7));
		requestbuilder.addHeaderParameter("Content-Type", "application/x-www-form-urlencoded");
		WebServiceResponse wsr = this.getServiceResponse(url, AppendToken(requestbuilder, AppSettings.USERNAME,AppSettings.UID));	
		
		return wsr;
		
	}
	
	
	/**
	 * Sending CONTENT-TYPE with HttpPost
	 *
	 */
	private final WebServiceResponse postFormAndGetResponse(String pUrl ,WebRequestBuilder pRequestParams ) {
        // A new client is created for each call and shut down in the finally block, so no
        // connection is reused between requests.
        InputStream stream;
        WebServiceResponse wsr;
        HttpClient httpclient = new DefaultHttpClient();
        // Both limits are 15000 ms: one for connecting and one for waiting between bytes of the
        // reply.
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), 15000);
        try {
        	
        	HttpPost httppost = new HttpPost(pUrl);
        	StringEntity se = new StringEntity(pRequestParams.getContent(), HTTP.UTF_8);
        	se.setContentType(pRequestParams.getContentType());
        	// Every header the builder collected is copied. The entity's own content type comes
        	// from getContentType, separately from the Content-Type header the public methods add.
        	for (int i=0; i<pRequestParams.getHeaderParameterCount();i++){
        		WebRequestBuilder.HeaderParameter hp = pRequestParams.getHeaderParameter(i);
    			httppost.setHeader(hp.name, hp.value);
    		}
        	
        	httppost.setEntity(se);
    	    BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httppost);
    	    
            // Only status 200 is read. Any other code, including other 2xx codes, goes to the
            // error branch with type -1.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
            	
            	
	           HttpEntity entity = httpResponse.getEntity();
	           stream =  entity.getContent();
               Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
               // The header value is compared ignoring case, so "GZIP" is also unzipped.
               if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                   stream = new GZIPInputStream(stream);
               }
               
               // readLine drops line breaks, so a reply of "ab", newline, "cd" becomes "abcd"
               // before decryption.
               BufferedReader r = new BufferedReader(new InputStreamReader(stream ,HTTP.UTF_8));
   		    StringBuilder total = new StringBuilder();
   		    String line;
   		    try {
   		    	while ((line = r.readLine()) != null) {
   		    		total.append(line);
   		    	}
   		    } finally {
   		    	r.close();
   		    	stream.close();
   		    }
            String myEncryptedResponse= total.toString();
          
      		try {
      			// Decrypts with the same key getEncryptedString uses for outgoing fields.
      			myEncryptedResponse =  EncryptionHelper.decrypt(myEncryptedResponse ,"YOUR_SECRET_KEY");
      	
      			
    		} catch (Exception e) {
    			e.printStackTrace();
    			// a reply that does not decrypt is not the service's : an error, as for a non-OK status
    			wsr = new WebServiceResponse("");
    			wsr.setResponseType(-1);
    			return wsr;
    		}
        	// If decryption yields an empty string, the constructor leaves data null with type 0,
        	// and isDataEmpty reports true.
        	wsr = new WebServiceResponse(myEncryptedResponse);
            return wsr;
            }
            else
            {
            	// this is not a normal access we return an Error Code
				int resCode = httpResponse.getStatusLine().getStatusCode();
				String resDesc = httpResponse.getStatusLine().getReasonPhrase();
				// The status code and reason phrase are only logged; the caller sees just type -1
				// with empty data.
				ConnLogger.W("resCode : "+resCode, ConnLogger.ERROR);
				ConnLogger.W("resDesc : "+resDesc, ConnLogger.ERROR);
				wsr = new WebServiceResponse("");
				wsr.setResponseType(-1);
            	return wsr;
            }

        } catch (MalformedURLException e) {
        	e.printStackTrace();
        	wsr = new WebServiceResponse("");
			wsr.setResponseType(-99);
            return wsr;
        } catch (IOException e) {
        	e.printStackTrace();
        	wsr = new WebServiceResponse("");
			wsr.setResponseType(-99);
            return wsr;
        } finally {
        	// Runs after every return in the try and catch blocks, so the connection manager is
        	// always released.
        	httpclient.getConnectionManager().shutdown();
        }
    }
	
	/**
	 * Web Connexion directly with url Send methode GET
	 *
	 */
	private final WebServiceResponse getServiceResponse(String pUrl )
	{
		// Plain GET path: the reply text is wrapped without decryption. A bad URL throws
		// MalformedURLException, which this IOException catch also handles, giving -99.
		WebServiceResponse responseError;
		try {	
	        URL url = new URL(pUrl);
	        String response = this.getAsStringData(url);

        	WebServiceResponse wsr = new WebServiceResponse(response);
        	return wsr;
	
			
        } catch (IOException ioEx) {
        	ConnLogger.W(TAG + ".getServiceResponse : IOException: WebServiceHelper.java:" + ioEx.getMessage(), ConnLogger.ERROR);
        	responseError = new WebServiceResponse("");
			responseError.setResponseType(-99);
        }
		return responseError;
	}


	/**
	 * Any exception that postFormAndGetResponse lets through, such as an unchecked one from the
	 * HTTP client, becomes a -99 response. Callers therefore always get an object back and never
	 * an exception.
	 */
	private final WebServiceResponse getServiceResponse(String pUrl ,WebRequestBuilder builder)
	{
		WebServiceResponse wsr;
		try {
			wsr = postFormAndGetResponse(pUrl, builder);
			
		} catch (Exception ioEx) {
			ConnLogger.W(TAG + ".getServiceResponse : IOException: WebServiceHelper.java:" + ioEx.getMessage(), ConnLogger.ERROR);
			wsr = new WebServiceResponse("");
			wsr.setResponseType(-99);
		}
		return wsr;
	}

	
	/**
	 * @param url
	 * @return
	 * 
	 * @deprecated Cette méthode n'est plus utilisé.
	 * 
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	@Deprecated
	private Document getAsDocument(URL url) throws ParserConfigurationException, IOException, SAXException{
        // Non-validating parser that drops comments. The whole body is read into a string before
        // parsing.
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setIgnoringComments(true);
        final DocumentBuilder db = dbf.newDocumentBuilder();       
        URLConnection connection = url.openConnection();
       
        InputStream stream = connection.getInputStream();
        if ("gzip".equals(connection.getContentEncoding())) {
            stream = new GZIPInputStream(stream);
        }
          
         // No charset is given here, so the platform default is used, unlike the UTF-8 readers
         // elsewhere in this class.
         BufferedReader r = new BufferedReader(new InputStreamReader(stream ));
		    StringBuilder total = new StringBuilder();
		    String line;
		    while ((line = r.readLine()) != null) {
		        total.append(line);
		    }
		    r.close();
		    
	    return db.parse(new InputSource(new StringReader(total.toString())));
	    
	    
	}
	
	/**
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public String getAsStringData(URL url) throws IOException{
		 // Opens the URL with 15000 ms connect and read timeouts. IOExceptions are not caught here
		 // and go to the caller.
		 URLConnection connection = url.openConnection();
	      connection.setConnectTimeout(15000);
	      connection.setReadTimeout(15000);
		 InputStream stream = connection.getInputStream();
	        // Compares exactly with "gzip", unlike the POST path, which ignores case.
	        if ("gzip".equals(connection.getContentEncoding())) {
	            stream = new GZIPInputStream(stream);
	        }
		BufferedReader r = new BufferedReader(new InputStreamReader(stream, HTTP.UTF_8));
	    StringBuilder total = new StringBuilder();
	    String line;
	    try {
		    // Lines are joined without separators, as in postFormAndGetResponse.
		    while ((line = r.readLine()) != null) {
		        total.append(line);
		    }
	    } finally {
		    r.close();
	        stream.close();
	    }
        return total.toString();
	    
	}
    
}
