/*
 * Drives the login, account-creation and settings screens with Robolectric. It checks the outcomes
 * against the stored current user and against direct piirturiSoapV2Class calls. openLogin stores
 * the home controller in the field home, which assertHomeShowsNoDrives and openSettings later
 * restart. Those two therefore need openLogin to have run earlier in the same test, directly or
 * through logInWithEmail or logInWithFacebook. The refusal tests feed table rows into one screen
 * and compare the alert message shown after each tap.
 */
package fi.welnelor.piirturi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.welnelor.piirturi.data.User;
import fi.welnelor.piirturi.piirturiSoapV2Class.piirturiSoapV2Class;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creating an account and logging in (email and Facebook) from the app's start, against the stand-in. */
public class AccountTest extends TestSupport {

	/**
	 * Set by openLogin and reused after login, so the same home screen is restarted rather than a
	 * new one built.
	 */
	ActivityController<MainActivity> home;

	/** Starts the app with no user stored and returns the login screen it opens over the home screen. */
	LoginActivity openLogin() {
		// With no user stored, the home screen starts another activity at once. That intent is
		// taken and replayed to build the login screen.
		home = Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		// Home is paused and stopped as it would be when the login screen covers it, so the later
		// restart().resume() is a valid lifecycle step.
		home.pause().stop();
		return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
	}

	static void tap(View button) {
		// The down and up events share one time and point (0,0) so they form a single touch.
		// Dispatching them runs the view's touch handling as well as its click, unlike
		// performClick.
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Taps the button and returns the message of the alert that follows. */
	static String messageAfterTap(View button) throws Exception {
		// The waitFor condition passes only once a newer dialog exists that is not a
		// ProgressDialog. That skips the progress spinner a network request shows and reads the
		// final alert's message.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(button);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	void assertHomeShowsNoDrives() {
		// Restarting and resuming lets the home screen reload its counters for the user who has
		// just logged in.
		home.restart().resume();
		assertEquals("0", ((TextView) home.get().findViewById(R.id.main_view_label_drive_count)).getText().toString());
		assertEquals("0", ((TextView) home.get().findViewById(R.id.main_view_label_drive_lenght)).getText().toString());
		assertEquals("0", ((TextView) home.get().findViewById(R.id.main_view_label_drive_payment)).getText().toString());
	}

	@Test
	public void createAccountClosesLoginAndShowsEmptyHome() throws Exception {
		LoginActivity login = openLogin();
		tap(login.findViewById(R.id.login_view_button_account_create));
		Intent next = shadowOf(login).getNextStartedActivity();
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, next).setup().get();
		type(create, R.id.create_account_edit_text_email, "new.user@example.com");
		type(create, R.id.create_account_edit_text_password, "secret1");
		type(create, R.id.create_account_edit_text_password_again, "secret1");
		tap(create.findViewById(R.id.create_account_view_button_login));
		// Registration runs off the main thread, so the test waits until the screen finishes
		// before reading the result.
		waitFor(create::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		User user = helper.getCurrentUser(create);
		assertEquals("new.user@example.com", user.getEmail());
		// Logging in again with the same credentials must return the hash the app stored during
		// account creation.
		assertEquals(user.getHash(), new piirturiSoapV2Class().login("new.user@example.com", "secret1"));
		// Robolectric does not hand results back to the calling activity on its own, so the create
		// screen's result is delivered here by hand. Receiving RESULT_OK makes the login screen
		// finish.
		shadowOf(login).receiveResult(next, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		assertTrue(login.isFinishing());
		assertHomeShowsNoDrives();
	}

	@Test
	public void createAccountRefusals() throws Exception {
		// Registered beforehand so that the last table case meets an address already in use.
		new piirturiSoapV2Class().register("used@example.com", "secret1");
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		View button = create.findViewById(R.id.create_account_view_button_login);
		// Columns are email, password, repeated password and expected alert text. A five-character
		// password is refused, while seven-character "secret1" passes. An email without "@" fails
		// the screen's own check, while "a@example" gets the registering-failed message.
		String[][] cases = {
				{ "a@example.com", "", "", text(R.string.Account_enterpassword) },
				{ "a@example.com", "abc12", "abc12", text(R.string.Account_passwordistooshort) },
				{ "a@example.com", "secret1", "secret2", text(R.string.Account_passwordsdidntmatch) },
				{ "a.example.com", "secret1", "secret1", text(R.string.Account_emailisinvalid) },
				{ "a@example", "secret1", "secret1", text(R.string.Account_registeringfailedinvalidmail) },
				{ "used@example.com", "secret1", "secret1", text(R.string.Account_registeringfailedusedmail) } };
		for (String[] c : cases) {
			type(create, R.id.create_account_edit_text_email, c[0]);
			type(create, R.id.create_account_edit_text_password, c[1]);
			type(create, R.id.create_account_edit_text_password_again, c[2]);
			// The email is used as the assertion message so a failure names its case.
			assertEquals(c[0], c[3], messageAfterTap(button));
		}
		// After all six refusals the screen is still open and no user has been stored.
		assertFalse(create.isFinishing());
		assertNull(helper.getCurrentUser(create));
	}

	/** Logs in on the login screen by email and password and returns the closed login screen. */
	LoginActivity logInWithEmail(String email) throws Exception {
		// Registers with the fixed password "secret1" first so that the login below succeeds.
		new piirturiSoapV2Class().register(email, "secret1");
		LoginActivity login = openLogin();
		type(login, R.id.email, email);
		type(login, R.id.password, "secret1");
		tap(login.findViewById(R.id.login_view_button_login));
		waitFor(login::isFinishing);
		return login;
	}

	@Test
	public void loginWithEmailLandsOnHome() throws Exception {
		LoginActivity login = logInWithEmail("driver@example.com");

		// The hash the service returns for a fresh login must equal the one the login screen
		// stored.
		assertEquals(new piirturiSoapV2Class().login("driver@example.com", "secret1"), helper.getCurrentUser(login).getHash());
		assertHomeShowsNoDrives();
		// Once a user is stored, the restarted home screen starts no further activity, unlike the
		// first start in openLogin.
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void loginRefusals() throws Exception {
		new piirturiSoapV2Class().register("refused@example.com", "secret1");
		LoginActivity login = openLogin();
		View button = login.findViewById(R.id.login_view_button_login);
		// Columns are email, password and expected alert. The last row has a valid format and a
		// registered address, so only the server refuses it.
		String[][] cases = {
				{ "", "secret1", text(R.string.Account_enteremail) },
				{ "refused@example.com", "", text(R.string.Account_enterpassword) },
				{ "refused.example.com", "secret1", text(R.string.Account_emailisinvalid) },
				{ "refused@example.com", "wrong12", text(R.string.Account_loginfailedcheckemailandpassword) } };
		for (String[] c : cases) {
			type(login, R.id.email, c[0]);
			type(login, R.id.password, c[1]);
			assertEquals(c[0] + "/" + c[1], c[2], messageAfterTap(button));
		}
		// Port 1 has no listener, so call fails to connect and returns "". The screen then shows
		// its generic error. URL is static, so this address stays in force for later calls in this
		// test.
		piirturiSoapV2Class.URL = "http://localhost:1/piirturiSoapV2";
		// The email field still holds the registered address from the last case, so only the
		// unreachable server separates this tap from a successful login.
		type(login, R.id.password, "secret1");
		assertEquals(text(R.string.Universal_unknownerrortryagain), messageAfterTap(button));
		assertFalse(login.isFinishing());
		assertNull(helper.getCurrentUser(login));
	}

	/** Taps Facebook's button on the login screen and returns the closed login screen. */
	LoginActivity logInWithFacebook() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.login_view_button_facebook).performClick();
		waitFor(login::isFinishing);
		return login;
	}

	@Test
	public void loginWithFacebookStoresFacebookUser() throws Exception {
		// The expected names, email and 32-character hash are those the Facebook sign-in path
		// produces in this test setup.
		User user = helper.getCurrentUser(logInWithFacebook());
		assertEquals("facebook", user.getType());
		assertEquals("Test", user.getFirstName());
		assertEquals("User", user.getLastName());
		assertEquals("test.user@example.com", user.getEmail());
		assertEquals(32, user.getHash().length());
	}

	/** Opens settings from the home screen, checks its rows and the visible log-out control. */
	SettingsActivity openSettings(String user, int logoutContainer) {
		home.restart().resume();
		home.get().settingsAction(null);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		ListView list = settings.findViewById(R.id.settings_list_list);
		String[] rows = { user, "1.1", text(R.string.Universal_welnelor) };
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i], ((TextView) row.findViewById(R.id.list_item_settings_value)).getText().toString());
		}
		// The container passed in depends on how the user signed in: the log-out button container
		// for email users, the Facebook container for Facebook users.
		assertEquals(View.VISIBLE, settings.findViewById(logoutContainer).getVisibility());
		return settings;
	}

	void assertLoggedOut(SettingsActivity settings) throws Exception {
		// Logging out must clear the stored user and start the login screen next.
		assertNull(helper.getCurrentUser(settings));
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsShowEmailUserAndLogOut() throws Exception {
		logInWithEmail("settings@example.com");
		SettingsActivity settings = openSettings("settings@example.com",
				R.id.settings_view_relative_layout_logout_button_container);
		tap(settings.findViewById(R.id.settings_view_image_button_logOut_button));
		assertLoggedOut(settings);
		// Recreated under the login screen, the settings screen has no user to show and closes.
		assertTrue(Robolectric.buildActivity(SettingsActivity.class).create().start().get().isFinishing());
	}

	@Test
	public void settingsShowFacebookUserAndLogOut() throws Exception {
		logInWithFacebook();
		SettingsActivity settings = openSettings("Test User " + text(R.string.Settings_viafacebook),
				R.id.settings_view_relative_layout_facebook_container);
		// For a Facebook user, the Facebook button inside its container is what logs out.
		settings.findViewById(R.id.settings_view_button_facebook).performClick();
		assertLoggedOut(settings);
	}
}
