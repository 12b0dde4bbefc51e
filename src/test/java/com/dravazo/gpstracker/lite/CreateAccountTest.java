package com.dravazo.gpstracker.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest
{
	static final File LOG = new File("target/servers.log");
	static Process servers;

	@BeforeClass
	public static void startServers() throws Exception
	{
		servers = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Servers.java").redirectErrorStream(true).redirectOutput(LOG).start();
		for (int i = 0; i < 150 && !log().contains("ready"); i++)
		{
			Thread.sleep(200);
		}
	}

	@AfterClass
	public static void stopServers()
	{
		servers.destroy();
	}

	static String log() throws Exception
	{
		return Files.readString(LOG.toPath());
	}

	static CreateAccount open(String email, String email2, String first, String last)
	{
		CreateAccount screen = Robolectric.buildActivity(CreateAccount.class).setup().get();
		screen.email.setText(email);
		screen.email2.setText(email2);
		screen.fName.setText(first);
		screen.lName.setText(last);
		return screen;
	}

	static SharedPreferences settings()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
	}

	static String dialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void startsWithApplicationAndTitle()
	{
		CreateAccount screen = open("", "", "", "");
		assertTrue(RuntimeEnvironment.getApplication() instanceof GPSApplication);
		assertEquals("New Account", ((TextView) screen.findViewById(R.id.tvTitle2)).getText().toString());
	}

	@Test
	public void createButtonNeedsMatchingValidEmailsAndNames()
	{
		CreateAccount screen = open("ann@example.com", "ann@example.com", "Ann", "Lee");
		assertTrue(screen.ok.isEnabled());
		screen.email2.setText("ann@example.org");
		assertFalse(screen.ok.isEnabled());
		screen.email2.setText("ann@example.com");
		screen.lName.setText("");
		assertFalse(screen.ok.isEnabled());
		screen = open("ann@examplecom", "ann@examplecom", "Ann", "Lee");
		assertFalse(screen.ok.isEnabled());
		screen = open("ann.example.com", "ann.example.com", "Ann", "Lee");
		assertFalse(screen.ok.isEnabled());
	}

	@Test
	public void leavingEmailFieldsChecksThem()
	{
		CreateAccount screen = open("annexample.com", "", "", "");
		screen.email.requestFocus();
		screen.email2.requestFocus();
		assertEquals("Please enter a valid email address.", dialogMessage());
		screen = open("ann@example.com", "ann@example.org", "", "");
		screen.email2.requestFocus();
		screen.fName.requestFocus();
		assertEquals("The email addresses do not match.", dialogMessage());
		ShadowAlertDialog.reset();
		screen = open("ann@example.com", "ann@example.com", "", "");
		screen.email.requestFocus();
		screen.email2.requestFocus();
		screen.fName.requestFocus();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cancelClosesScreen()
	{
		CreateAccount screen = open("", "", "", "");
		screen.findViewById(R.id.btnCancel).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void showsRegistrationText()
	{
		String text = ((TextView) open("", "", "", "").findViewById(R.id.tvCreateAccount)).getText().toString();
		assertEquals("Register your phone to track it from the web.", text.trim());
	}

	@Test
	public void createsAccountThenResends() throws Exception
	{
		CreateAccount screen = open("ann.lee@example.com", "ann.lee@example.com", "Ann", "Lee");
		screen.ok.performClick();
		assertTrue(settings().getBoolean("CreatedSuccessful", false));
		assertTrue(log().contains("mail openagent&ann.lee@example.com&1&Lite&US"));
		assertTrue(screen.isFinishing());
		screen = open("ann.lee@example.com", "ann.lee@example.com", "Ann", "Lee");
		screen.ok.performClick();
		assertTrue(settings().getBoolean("ResendCode", false));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void mailRequestNamesPaidEdition() throws Exception
	{
		settings().edit().putBoolean("isLite", false).commit();
		open("bob.ray@example.com", "bob.ray@example.com", "Bob", "Ray").ok.performClick();
		assertTrue(log().contains("mail openagent&bob.ray@example.com&1&Paid&US"));
	}

	@Test
	public void refusedAddressSavesNothing()
	{
		CreateAccount screen = open("ann.lee@example", "ann.lee@example", "Ann", "Lee");
		screen.ok.performClick();
		assertTrue(settings().getAll().isEmpty());
		assertFalse(screen.isFinishing());
	}
}
