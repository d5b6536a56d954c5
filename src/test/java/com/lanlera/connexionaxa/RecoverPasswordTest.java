/*
 * Drives password recovery through the login screen's recovery dialog and checks the reply shown
 * in an alert, then checks that only the newly issued password logs in.
 */
package com.lanlera.connexionaxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lanlera.connexionaxa.ui.ConnexionLogin;

import org.junit.Test;

public class RecoverPasswordTest extends ConnexionTestBase
{
	/**
	 * Opens the login screen from a fresh start, types the mail into the recovery dialog and
	 * confirms it. The message is read only once an alert other than the dialog has appeared, so
	 * the returned text is the reply and not the dialog's own text.
	 */
	private String recover(String mail)
	{
		ConnexionLogin login = openLogin(startApp());
		login.findViewById(R.id.btn_recover_password).performClick();
		AlertDialog dialog = latestAlert();
		((EditText) dialog.findViewById(R.id.txtRecoverEmail)).setText(mail);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> latestAlert() != dialog);
		return alertMessage();
	}

	@Test
	public void recoveredPasswordReplacesTheOldOne()
	{
		assertEquals(text(R.string.response_recover_ok), recover(USER));
		// The stored password is read after recovery, because the new password is needed for the
		// login on the last line.
		String password = server.user(USER).password;
		assertNotEquals(PASSWORD, password);

		login(startApp(), USER, PASSWORD);
		// The old password is now refused with the wrong username or password alert.
		assertEquals(text(R.string.wrong_username_password), alertMessage());
		assertEquals(ConnexionLogin.RESULT_OK, shadowOf(login(startApp(), USER, password)).getResultCode());
	}

	@Test
	public void unknownOrBadMailIsRefused()
	{
		assertEquals(text(R.string.response_recover_usernotfound), recover("nobody@example.com"));
		// A malformed address gets the validation error text instead of the user-not-found reply.
		assertEquals(text(R.string.validation_error), recover("not a mail"));
	}
}
