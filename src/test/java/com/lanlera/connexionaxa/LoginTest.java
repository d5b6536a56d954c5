package com.lanlera.connexionaxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanlera.connexionaxa.ui.ConnexionLogin;
import com.lanlera.connexionaxa.ui.ConnexionMain;
import com.lanlera.util.ConnexionHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends ConnexionTestBase
{
	@Test
	public void newInstallOpensLoginWithInformation()
	{
		ConnexionMain main = startApp();
		ConnexionLogin login = openLogin(main);
		assertEquals(ConnexionLogin.class.getName(), shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(alertMessage().startsWith("Connexion brings you"));
	}

	@Test
	public void loginReturnsToMainAndLoadsPosts()
	{
		ConnexionMain main = startApp();
		ConnexionLogin login = login(main, USER, PASSWORD);
		assertEquals(ConnexionLogin.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(ConnexionHelper.checkUserLoggedIn(RuntimeEnvironment.getApplication()));
		waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() == 4);
	}

	@Test
	public void wrongPasswordIsRefused()
	{
		ConnexionMain main = startApp();
		ConnexionLogin login = login(main, USER, "wrong");
		assertEquals(login.getString(R.string.wrong_username_password), alertMessage());
	}

	@Test
	public void emptyFieldIsNotSent()
	{
		ConnexionLogin login = openLogin(startApp());
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(login.getString(R.string.validation_error), alertMessage());
	}
}
