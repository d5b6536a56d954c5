/*
 * Reports this device's push registration id to the app's web service and records the outcome with
 * GCMRegistrar. register sends the id with AppSettings.USERNAME and returns true only when the
 * server answers with the exact "##USER_UPDATE_OK##" marker. unregister sends it with
 * AppSettings.last_username and clears the registered-on-server flag only on that same marker.
 */
package com.lanlera.connexionaxa.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.lanlera.connexionaxa.R;
import com.lanlera.logging.ConnLogger;
import com.lanlera.net.WebServiceHelper;
import com.lanlera.net.WebServiceResponse;
import com.lanlera.util.AppSettings;

public final class ServerUtilities {
	
	private static final String TAG = ServerUtilities.class.getSimpleName();

	public static boolean register(final Context context, final String regId) {
		
		boolean ret = true;
		
		ConnLogger.W(TAG + ".register : registering device (regID = " + regId + ")", ConnLogger.INFO);
		
		try {
			// The id is stored in settings before the call, so it stays set even when the server
			// rejects it.
			AppSettings.ANDROID_REG_ID = regId;
			
            WebServiceHelper wsHelper = new WebServiceHelper();
            WebServiceResponse wsr = wsHelper.RegisterDeviceOnServer(regId, AppSettings.USERNAME, "");
            // getData() is called twice, once here for logging and once for the comparison below.
            ConnLogger.W(TAG + ".register : response " + wsr.getData().toString(), ConnLogger.INFO);
            
            // Parse the incoming response
            if(wsr.getData().toString().equals("##USER_UPDATE_OK##")) {

        		String message = context.getString(R.string.msgDeviceRegistered);

        		ConnLogger.W(TAG + ".register. : " + message, ConnLogger.INFO);

        		GCMRegistrar.setRegisteredOnServer(context, true);
            }
            else {
            	// Any other reply, or an exception, returns false and leaves the
            	// registered-on-server flag unchanged.
            	ret = false;
            }
		} catch (Exception ex) {
			ConnLogger.W(TAG + ".register : ExceptionMsg : " + ex.getMessage() , ConnLogger.ERROR);
			ret = false;
		}
		
        return ret;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    public static void unregister(final Context context, final String regId) {
		
		try {
            WebServiceHelper wsHelper = new WebServiceHelper();
            WebServiceResponse wsr = wsHelper.UnregisterDeviceOnServer(regId, AppSettings.last_username, "");
            
            if(wsr.getData().toString().equals("##USER_UPDATE_OK##")) {

                String message = context.getString(R.string.msgDeviceUnregistered);
        		ConnLogger.W(TAG + ".unregister. : " + message, ConnLogger.INFO);
        		
        		// A failed or exceptional unregister only logs, so the flag stays true in those
        		// cases.
        		GCMRegistrar.setRegisteredOnServer(context, false);
            }
		} catch (Exception ex) {
			ConnLogger.W(TAG + ".unregister : ExceptionMsg : " + ex.getMessage() , ConnLogger.ERROR);
		}
    }

}
