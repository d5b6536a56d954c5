package com.lanlera.connexionaxa.data;

/**
 * All fields are static, so one set of user details is shared by the whole process.
 */
public class User
{
	/**
	 * Root XML tag for user details. The other tag names are its child elements.
	 */
	public static String base_tag = "UserDetails";
	
	/* The list of field node in the UserDetails xml tag */
	
	public static String firstname_tag = "firstname";
	public static String lastname_tag = "lastname";
	public static String password_tag = "password";
	public static String dateofbirth_tag = "dateofbirth";
	public static String gender_tag = "gender";
	public static String citycode_tag = "citycode";
	public static String email_tag = "email";
	
	/* the field values of the UserDetails xml node */
	
	public static String First_name = "";
	public static String Last_name = "";
	public static String Password = "";
	public static String DateOfBirth = "";
	public static String Gender = "";
	public static String CityCode = "";
	public static String Email = "";	
}
