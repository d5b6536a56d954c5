/*
 * Starts the local server from the sample file and points the app at it before any activity
 * exists. It then builds the launcher activity and follows it to the screen it opens. Once queued
 * main-thread work has run, it walks the visible view tree of that screen and any showing dialog
 * to print their texts. Finally it draws the screen's decor view into a PNG and stops the server.
 */
package com.lanlera.connexionaxa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlera.connexionaxa.ui.ConnexionMain;
import com.lanlera.stubs.ConnexionServer;
import com.lanlera.util.AppSettings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a phone would, under Robolectric, against the stand-in server with the sample data,
 * prints the texts of the first screen and writes its screenshot to target/connexion-start.png.
 * Not a test : run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnexionStart
{
	@Test
	public void start() throws Exception
	{
		ConnexionServer server = ConnexionServer.start(new File("stubs/sample-data.txt"));
		// This must be set before any activity is built, because the app reads this static field
		// when it makes requests.
		AppSettings.BASE_WEB_SERVICE_URL = server.url();
		System.out.println("Connexion stand-in server at " + server.url());

		// the launcher starts ConnexionMain, which opens the screen it asks for
		ConnexionMain main = Robolectric.buildActivity(ConnexionMain.class).setup().get();
		Activity screen = main;
		// This peeks at, without consuming, the intent that ConnexionMain passed to startActivity.
		// Robolectric does not launch it, so it is built here with the same intent to keep its
		// extras. If it is null, main stays the screen.
		Intent next = shadowOf(main).peekNextStartedActivity();
		if (next != null)
		{
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		// Drains tasks posted to the main looper during setup, so their changes to the views show
		// before the texts are read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		// This is the most recently created AlertDialog, which may already be dismissed, so
		// isShowing is checked.
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView());
		}

		View root = screen.getWindow().getDecorView();
		// A drawing failure only skips the screenshot, so the server is still stopped. For
		// example, a zero-width decor view makes createBitmap throw.
		try
		{
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/connexion-start.png");
			try (FileOutputStream out = new FileOutputStream(png))
			{
				// PNG is lossless, so the quality of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		}
		catch (Throwable e)
		{
			System.out.println("No screenshot: " + e);
		}
		server.stop();
	}

	private static void print(View view)
	{
		// A hidden view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// A view with empty text prints its hint in brackets instead. A missing hint prints as
			// "(null)".
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
