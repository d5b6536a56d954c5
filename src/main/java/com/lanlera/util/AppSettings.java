package com.lanlera.util;

/**
 * The app's settings, read and written as static fields.
 * ConnexionHelper.saveSettings / loadSettings keep the user's part in the default SharedPreferences.
 */
public class AppSettings
{
	// Connexion web service
	public static String BASE_WEB_SERVICE_URL = "http://www.sample-portal.example/";
	public static String CONNEXION_SERVICE_URL = "ConnexionService.aspx";

	// GCM
	public static String SENDER_ID = "YOUR_SENDER_ID";
	public static String ANDROID_REG_ID = "";

	// User
	public static String USERNAME = "";
	public static String last_username = "";
	public static String UID = "-1";
	public static boolean is_loggedin = false;
	public static boolean isAlreadyInstalled = false;

	// Device
	public static String DEVICE_ID = "";
	public static String DEVICENAME = "";
	public static String APP_VERSION = "";
	public static String LANGUAGE = "en";

	// Post filter
	public static boolean SHOW_READ_POSTS = true;
	public static boolean SHOW_EXPIRED_POSTS = true;

	// Post view
	public static boolean has_navigated = false;
	public static int latest_id = -1;

	// Logging
	public static long MAX_LOG_FILE_SIZE = 1024 * 1024;
	public static String CONNEXION_EXTERNAL_LOG_DIR = "Connexion/logs";
	public static String CONNEXION_EXTERNAL_LOG_FILE = "connexion.log";
}
