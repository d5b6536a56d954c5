package com.lanlera.security;

import android.util.Base64;

import com.lanlera.logging.ConnLogger;
import com.lanlera.util.AppSettings;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key made from the SHA-256 of the given key text.
 * The cipher text is URL-safe Base64 without padding, so it goes into a form body or a URL as it is.
 */
public class EncryptionHelper
{
	private static final String TAG = EncryptionHelper.class.getSimpleName();

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * decrypt decodes with the same flags, so text from encrypt reads back.
	 */
	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	// The page of the web service that shows one post
	private static final String POST_PAGE = "UpToDate.aspx";

	public static String encrypt(String text, String key) throws GeneralSecurityException
	{
		byte[] data = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(UTF8));
		return Base64.encodeToString(data, BASE64_FLAGS);
	}

	public static String decrypt(String text, String key) throws GeneralSecurityException
	{
		byte[] data;
		try
		{
			data = Base64.decode(text, BASE64_FLAGS);
		}
		catch (IllegalArgumentException e)
		{
			// Malformed Base64 is reported as a GeneralSecurityException, so callers handle one
			// exception type.
			throw new GeneralSecurityException("not an encrypted text", e);
		}
		return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(data), UTF8);
	}

	/**
	 * The address of the page of the given post : the post, its type and the user, encrypted
	 */
	public static String GetEncryptedUrl(String id, String pType)
	{
		// The four fields are joined with '|' in this order. A value that itself holds '|' makes
		// the split ambiguous.
		String query = id + "|" + pType + "|" + AppSettings.USERNAME + "|" + AppSettings.UID;
		try
		{
			return AppSettings.BASE_WEB_SERVICE_URL + POST_PAGE + "?q=" + encrypt(query, "YOUR_SECRET_KEY");
		}
		catch (GeneralSecurityException e)
		{
			ConnLogger.W(TAG + ".GetEncryptedUrl : ExceptionMsg : " + e.getMessage(), ConnLogger.ERROR);
			// On a failure the bare service address is returned, never null.
			return AppSettings.BASE_WEB_SERVICE_URL;
		}
	}

	private static Cipher getCipher(int mode, String key) throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Only the first 16 of the 32 digest bytes are kept. This gives a 128-bit AES key whatever
		// the length of the key text.
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		return cipher;
	}
}
