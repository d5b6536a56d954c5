/*
 * Static logging helper: W writes text to the Android log as debug or error according to the INFO
 * or ERROR constant. Two private helpers check external storage state and size-check a log file.
 */
package com.lanlera.logging;

import android.os.Environment;
import android.util.Log;

import com.lanlera.util.AppSettings;

import java.io.File;

public class ConnLogger {

	private static final String TAG = ConnLogger.class.getSimpleName();
	
	public static final int INFO = 1;
	public static final int ERROR = -1;
	private static boolean is_media_mounted = false;
	private static String external_root_path = "";
	
	/**
	 * Returns false only when querying the state throws; is_media_mounted is set to true when
	 * mounted and is never reset to false here.
	 */
	private static boolean checkExternalState(){
		boolean retVal = true;
		try
		{
			String state = Environment.getExternalStorageState();		 
			if (Environment.MEDIA_MOUNTED.equals(state)) {
			    Log.d(TAG,"media mounted.");
			    is_media_mounted = true;
			}
		}catch(Exception ex){
			Log.e(TAG,"Couldn't get external storage state.ExceptionMsg : " + ex.getMessage());
			retVal = false;
		}		
		return retVal;
	}
	
	/**
	 * At or above MAX_LOG_FILE_SIZE, a successful delete returns a new File in the log directory
	 * under external storage, which is created first. A failed delete returns the same file, and
	 * an exception returns null.
	 */
	private static File CheckSizeAndDeleteIfNeeded(File file){
		File retVal = file;
		long fsize = 0;
		try
		{
			fsize = file.length();
			if(fsize >= AppSettings.MAX_LOG_FILE_SIZE){
				if(file.delete()){
					Log.d(TAG,	"successfully deleted");
					File rootPath = Environment.getExternalStorageDirectory();				
					external_root_path = rootPath.getAbsolutePath();
					
					File logDirectory = new File(external_root_path + "/" + AppSettings.CONNEXION_EXTERNAL_LOG_DIR);
					logDirectory.mkdirs();				
					retVal = new File(logDirectory, AppSettings.CONNEXION_EXTERNAL_LOG_FILE);
				}
				else{
					Log.e(TAG,"Error occured while deleting log file.");
				}
			}
		}
		catch(Exception ex){
			retVal = null;
		}		
		return retVal;
	}

	/**
	 * Types other than INFO (1) and ERROR (-1) are dropped, so W("x", 0) logs nothing.
	 */
	public static void W(String txt, int type) {
		switch(type){
		case INFO: Log.d(TAG,txt); 
				break;
		case ERROR: Log.e(TAG,txt);
				break;
		default:
			break;		
		}		
	}
}
