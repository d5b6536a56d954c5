package com.lanlera.util;

public class Constants
{
	// Request codes of the activities started for result
	public static final int REQUESTCODE_LOGIN = 1;
	public static final int REQUESTCODE_POSTVIEW = 2;
}
