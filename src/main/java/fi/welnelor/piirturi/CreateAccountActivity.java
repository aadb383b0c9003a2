/*
 * Registration screen that checks the email and password fields locally, then sends the pair to
 * the piirturiSoapV2Class register call on an AsyncTask and stores a successful reply as the
 * current user through DatabaseHelper. Registration starts in one of two ways: a touch on the
 * login button is released, or the second password field fires an editor action without a key
 * event. A valid reply closes the screen with RESULT_OK, and any failure shows an alert chosen by
 * the reply. The destroyed flag keeps late UI posts from touching a dead screen, and the database
 * helper is taken lazily and given back in onDestroy.
 */
package fi.welnelor.piirturi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.piirturiSoapV2Class.piirturiSoapV2Class;

public class CreateAccountActivity extends Activity {

	private ImageButton loginButton;
	private LinearLayout loadingView;
	private TextView loadingText;

	private EditText emailView;
	private EditText passwordView;
	private EditText passwordAgainView;

	private DatabaseHelper databaseHelper = null;
	// Set in onDestroy. The registration task shows no dialog on a destroyed screen.
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#14bb2a")));
		}

		emailView = (EditText) findViewById(R.id.create_account_edit_text_email);
		passwordView = (EditText) findViewById(R.id.create_account_edit_text_password);
		passwordAgainView = (EditText) findViewById(R.id.create_account_edit_text_password_again);
		loginButton = (ImageButton) findViewById(R.id.create_account_view_button_login);

		passwordAgainView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Soft-keyboard actions such as Done arrive with a null event and start
						// registration. Actions that carry a KeyEvent return false, so the system
						// handles them as usual.
						if (keyEvent == null) {
							createAccount();
							return true;
						}
						return false;
					}
				});

		addDimEffect(loginButton);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		emailView.requestFocus();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Gives the button pressed feedback: ACTION_DOWN lays a white filter at alpha 100 over it, and
	 * ACTION_UP clears it with alpha 0. Consuming ACTION_DOWN is what lets the later ACTION_UP
	 * reach this listener. For the login button that release is the only thing that starts
	 * registration, since no click listener is set.
	 */
	private void addDimEffect(final ImageButton dimmedButton) {
		dimmedButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					dimmedButton.setColorFilter(Color.argb(100, 255, 255, 255));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					dimmedButton.setColorFilter(Color.argb(0, 155, 155, 155));
					if (dimmedButton == loginButton) {
						// Start registration
						createAccount();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.create_account, menu);
		return true;
	}

	/**
	 * Only one problem is reported per attempt. Password checks run first and email checks second,
	 * so an email problem overwrites the password message and focus. Example: an empty email with
	 * the password abc first gets the too-short message, then the enter-email message replaces it
	 * and the email field takes focus.
	 */
	public void createAccount() {
		final String email = emailView.getText().toString();
		final String password = passwordView.getText().toString();
		String passwordAgain = passwordAgainView.getText().toString();

		boolean cancel = false;
		View focusView = null;
		String errorMessage = "";

		if (TextUtils.isEmpty(password)) {
			focusView = passwordView;
			errorMessage = getString(R.string.Account_enterpassword);
			cancel = true;
		} else if (password.length() < 6) {
			focusView = passwordView;
			errorMessage = getString(R.string.Account_passwordistooshort);
			cancel = true;
		} else if (!password.equals(passwordAgain)) {
			focusView = passwordView;
			errorMessage = getString(R.string.Account_passwordsdidntmatch);
			cancel = true;
		}

		if (TextUtils.isEmpty(email)) {
			focusView = emailView;
			errorMessage = getString(R.string.Account_enteremail);
			cancel = true;
		} else if (!email.contains("@")) {
			focusView = emailView;
			errorMessage = getString(R.string.Account_emailisinvalid);
			cancel = true;
		}

		if (cancel) {
			// Every branch that sets cancel also sets focusView, so it is not null here.
			focusView.requestFocus();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder.setMessage(errorMessage).setCancelable(true);
			alertDialogBuilder.setNegativeButton(
					getString(R.string.Universal_ok), null);

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show alert
			alertDialog.show();

		} else {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.Account_registering));
			dialog.show();

			AsyncTask<Void, Void, Void> registerAsync = new AsyncTask<Void, Void, Void>() {
				boolean success = false;
				// Both fields are written and later read within the same doInBackground call.
				// reason stays unknown unless the reply is one of the two known codes.
				String reason = "unknown";

				@Override
				protected Void doInBackground(Void... arg0) {
					piirturiSoapV2Class soapService = new piirturiSoapV2Class();

					Object responseObject = soapService.register(email,
							password);

					// A reply counts only if it is a String. The codes invalidEmail and
					// cantCreateUser become the reason, and any other string of exactly 32
					// characters is handed to setCurrentUser. A string of another length, a null
					// or a non-String reply leaves success false and reason unknown, which ends in
					// the generic error dialog.
					if (responseObject != null
							&& responseObject.getClass() == String.class) {
						String result = (String) responseObject;
						if (result.equals("invalidEmail")
								|| result.equals("cantCreateUser")) {
							reason = result;
						} else {
							if (result.length() == 32) {
								try {
									// success is whatever setCurrentUser returns, so a false
									// return and a thrown exception both lead to the generic error
									// dialog.
									success = getHelper().setCurrentUser(
											email, result, "kontrol");
								} catch (Exception e) {
									// success stays false
								}
							}
						}
					}
					// The progress dialog is dismissed on the UI thread for every outcome, before
					// any result dialog is posted.
					runOnUiThread(new Runnable() {
						public void run() {
							if (destroyed) return;
							dialog.dismiss();
						}
					});
					// If success exit
					if (success) {
						// The caller receives RESULT_OK with an empty intent, and this screen
						// closes.
						Intent result = new Intent();
						setResult(RESULT_OK, result);
						finish();
					} else { // Registration failed, tell the user why

						// Each failure alert is built on the UI thread and skipped if onDestroy
						// has already run.
						if (reason.equals("invalidEmail")) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (destroyed) return;
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
											CreateAccountActivity.this);
									alertDialogBuilder
											.setMessage(
													getString(R.string.Account_registeringfailedinvalidmail))
											.setCancelable(true);
									alertDialogBuilder.setNegativeButton("OK",
											null);

									// create alert dialog
									AlertDialog alertDialog = alertDialogBuilder
											.create();
									// show alert
									alertDialog.show();
								}
							});
						} else if (reason.equals("cantCreateUser")) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (destroyed) return;
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
											CreateAccountActivity.this);
									alertDialogBuilder
											.setMessage(
													getString(R.string.Account_registeringfailedusedmail))
											.setCancelable(true);

									alertDialogBuilder.setNegativeButton("OK",
											null);

									AlertDialog alertDialog = alertDialogBuilder
											.create();
									alertDialog.show();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									if (destroyed) return;
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
											CreateAccountActivity.this);
									alertDialogBuilder
											.setMessage(
													getString(R.string.Universal_unknownerrortryagain))
											.setCancelable(true);

									alertDialogBuilder.setNegativeButton("OK",
											null);

									AlertDialog alertDialog = alertDialogBuilder
											.create();
									alertDialog.show();
								}
							});
						}
					}
					return null;
				}
			};
			registerAsync.execute();

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Released only if getHelper took it, so acquire and release stay paired.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Takes the shared helper from OpenHelperManager on first use only, so onDestroy releases it
	 * at most once per screen.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

}
