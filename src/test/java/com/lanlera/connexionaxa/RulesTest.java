/*
 * Unit checks of the app's helpers under Robolectric, with no screen or server involved. They
 * cover the encryption round trip, reading the uid from a login reply, field and mail validation,
 * a post's JSON round trip and XML parsing. Some helpers read and write static state
 * (AppSettings.UID and the User fields), so each assertion relies only on values set earlier in
 * the same test.
 */
package com.lanlera.connexionaxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanlera.connexionaxa.data.BaseDataObject;
import com.lanlera.connexionaxa.data.UpToDate;
import com.lanlera.connexionaxa.data.User;
import com.lanlera.net.XMLParser;
import com.lanlera.operations.JsonOperations;
import com.lanlera.security.EncryptionHelper;
import com.lanlera.util.AppSettings;
import com.lanlera.util.ConnexionHelper;
import com.lanlera.util.Validations;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	@Test
	public void encryptionIsUrlSafeAndNeedsTheSameKey() throws Exception
	{
		// Non-ASCII letters and characters that URL and Base64 handling treat specially (& = ? / +
		// and space), repeated eight times to give a longer input.
		String text = "Ayşe|ç & ğ=?/+ ".repeat(8);
		String encrypted = EncryptionHelper.encrypt(text, "YOUR_SECRET_KEY");
		// Only the URL-safe Base64 alphabet may appear, with no '=' padding, so the result can go
		// into a query or form unencoded.
		assertTrue(encrypted.matches("[A-Za-z0-9_-]+"));
		assertEquals(text, EncryptionHelper.decrypt(encrypted, "YOUR_SECRET_KEY"));
		// Decrypting with another key must throw GeneralSecurityException; fail() is reached only
		// if decrypt returns normally.
		try
		{
			EncryptionHelper.decrypt(encrypted, "YOUR_SECRET_KEY_V");
			fail();
		}
		catch (GeneralSecurityException expected)
		{
		}
	}

	@Test
	public void uidIsReadOnlyFromAUidResponse()
	{
		// The uid is reset first so the test can show that the three refused replies leave it
		// unchanged.
		AppSettings.UID = "-1";
		// A bare prefix, a uid containing a non-digit and a different reply code are all refused.
		assertFalse(ConnexionHelper.GetUIDFromResponse("##UID##"));
		assertFalse(ConnexionHelper.GetUIDFromResponse("##UID##12a"));
		assertFalse(ConnexionHelper.GetUIDFromResponse("##USER_NOT_FOUND##"));
		assertEquals("-1", AppSettings.UID);
		// A uid of digits after the prefix is accepted and stored in AppSettings.UID.
		assertTrue(ConnexionHelper.GetUIDFromResponse("##UID##42"));
		assertEquals("42", AppSettings.UID);
		assertEquals(-100, ConnexionHelper.CheckResponseErrors(-5));
	}

	@Test
	public void fieldsAndMailsAreValidated()
	{
		// When the second argument is true, a value of spaces only fails; when it is false, even
		// an empty value passes.
		assertFalse(Validations.checkValidation("  ", true));
		assertTrue(Validations.checkValidation("", false));
		// Surrounding spaces do not make a mail invalid, but a mail with nothing after '@' is
		// invalid.
		assertTrue(Validations.isValidEmail(" ayse@example.com "));
		assertFalse(Validations.isValidEmail("ayse@"));
	}

	@Test
	public void postSurvivesJson() throws Exception
	{
		UpToDate post = new UpToDate();
		post.userUptoDateId = 7;
		post.title = "Survey";
		post.time = "10.12.2026 10:00";
		post.type = 6;
		// A negative expireMin and a numeric pType kept as a string check that signs and types
		// survive the conversion.
		post.expireMin = -3;
		post.pType = "2";
		UpToDate copy = JsonOperations.ConvertJSONtoUptoDate(JsonOperations.ConvertUptoDatetoJSON(post));
		// Joining the six fields into one string compares them all at once, and a mismatch shows
		// both joined values.
		assertEquals(post.title + post.time + post.type + post.expireMin + post.pType + post.userUptoDateId,
			copy.title + copy.time + copy.type + copy.expireMin + copy.pType + copy.userUptoDateId);
	}

	@Test
	public void whiteSpaceBetweenTagsKeepsEachField()
	{
		// The newlines and indentation between tags must not end up in any field or shift it to
		// the wrong field.
		ArrayList<BaseDataObject> posts = new XMLParser().parseDataObjects(
			"<UpToDateList>\n <UpToDateItem>\n  <UserUpToDateID>7</UserUpToDateID>\n  <title>Survey</title>\n  <type>6</type>\n </UpToDateItem>\n</UpToDateList>");
		UpToDate post = (UpToDate) posts.get(0);
		assertEquals("7 Survey 6", post.userUptoDateId + " " + post.title + " " + post.type);
		// Parsing user details fills the static User fields and returns true.
		assertTrue(new XMLParser().parseUserDetailsObject("<UserDetails>\n <firstname>Ayse</firstname>\n <email>ayse@example.com</email>\n</UserDetails>"));
		assertEquals("Ayse ayse@example.com", User.First_name + " " + User.Email);
	}
}
