package com.lanlera.util;

import android.util.Patterns;

public class Validations
{
	/**
	 * Checks a text field : a required field must hold more than white space
	 */
	public static boolean checkValidation(String text, boolean required)
	{
		if (!required)
			return true;

		return text != null && text.trim().length() > 0;
	}

	public static boolean isValidEmail(String email)
	{
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}
}
