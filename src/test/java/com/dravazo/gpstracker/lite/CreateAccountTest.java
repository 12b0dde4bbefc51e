/*
 * Tests the CreateAccount screen under Robolectric against a separate JVM that runs
 * stubs/Servers.java as local HTTP and HTTPS endpoints. startServers launches that process once
 * for the whole class and sends its output to a log file. Tests read the same log to check which
 * mail requests arrived. open builds the activity and fills its four fields, and create then
 * clicks ok and waits. settings and dialogMessage read the outcome back from the "Settings"
 * preferences and the latest alert dialog.
 */
package com.dravazo.gpstracker.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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
	/**
	 * Receives the stub process's stdout and stderr combined, including its "ready" line and one
	 * "mail <query>" line per mail request.
	 */
	static final File LOG = new File("target/servers.log");
	static Process servers;

	@BeforeClass
	public static void startServers() throws Exception
	{
		servers = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Servers.java").redirectErrorStream(true).redirectOutput(LOG).start();
		// Polls up to 150 times at 200 ms, about 30 s in all; if "ready" never appears the loop
		// just ends and the tests run anyway.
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

	static void await(BooleanSupplier done) throws Exception
	{
		// Tries up to 150 times at 100 ms, about 15 s, and returns quietly on timeout, so the
		// caller's assertions report the failure; idling the main looper lets work queued on the
		// main thread run while waiting.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static CreateAccount create(String email) throws Exception
	{
		CreateAccount screen = open(email, email, "Ann", "Lee");
		screen.ok.performClick();
		// Success is seen as the screen finishing, and a refusal as an alert dialog appearing;
		// either ends the wait.
		await(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return screen;
	}

	static SharedPreferences settings()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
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
		// Moving focus from one field to the next is what triggers the check on the field being
		// left.
		screen.email.requestFocus();
		screen.email2.requestFocus();
		assertEquals("Please enter a valid email address.", dialogMessage());
		screen = open("ann@example.com", "ann@example.org", "", "");
		screen.email2.requestFocus();
		screen.fName.requestFocus();
		assertEquals("The email addresses do not match.", dialogMessage());
		// Without this reset, getLatestAlertDialog would still return the mismatch dialog from
		// above and the assertNull would fail.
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
	public void showsRegistrationText() throws Exception
	{
		TextView text = open("", "", "", "").findViewById(R.id.tvCreateAccount);
		// The text is filled in after setup, so the test waits for it; trim drops surrounding
		// whitespace.
		await(() -> text.length() > 0);
		assertEquals("Register your phone to track it from the web.", text.getText().toString().trim());
	}

	@Test
	public void createsAccountThenResendsAndMailNamesEdition() throws Exception
	{
		// The stub keeps lower-cased addresses in memory for the whole test class, so the first
		// request for an address answers Created and a repeat answers Resend.
		assertTrue(create("ann.lee@example.com").isFinishing());
		assertTrue(settings().getBoolean("CreatedSuccessful", false));
		assertTrue(log().contains("mail openagent&ann.lee@example.com&1&Lite&US"));
		create("ann.lee@example.com");
		assertTrue(settings().getBoolean("ResendCode", false));
		// The edition in the mail query follows this flag: Lite before it is cleared, Paid after.
		settings().edit().putBoolean("isLite", false).commit();
		create("bob.ray@example.com");
		assertTrue(log().contains("mail openagent&bob.ray@example.com&1&Paid&US"));
	}

	@Test
	public void refusedAddressSavesNothingAndSaysSo() throws Exception
	{
		// The stub's pattern needs a dot and two or more letters after the @ part, so
		// "ann.lee@example" gets a 400, which the screen shows as "Bad Request" while saving
		// nothing and staying open.
		CreateAccount screen = create("ann.lee@example");
		assertEquals("Bad Request", dialogMessage());
		assertTrue(settings().getAll().isEmpty());
		assertFalse(screen.isFinishing());
	}
}
