/*
 * Signs the user in either with an email and password or through a Facebook login, and on success
 * stores the returned 32-character hash as the current user through DatabaseHelper and closes the
 * screen. Both paths call piirturiSoapV2Class in an AsyncTask behind a ProgressDialog, then post
 * dialog changes back with runOnUiThread and skip them once onDestroy has set destroyed. getHelper
 * takes the database helper lazily, possibly from those background tasks, and onDestroy releases
 * it. Back is ignored, so the screen is left only through a successful login or a completed
 * account creation.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.piirturiSoapV2Class.piirturiSoapV2Class;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	boolean logging = false;
	// Set in onDestroy. The login tasks show no dialog on a destroyed screen.
	private boolean destroyed = false;
	int loadingCount = 0;
	/**
	 * Request code for CreateAccountActivity, which onActivityResult uses to tell that result
	 * apart from the Facebook login result it forwards to the session.
	 */
	private static final int REQUEST_CREATE_ACCOUNT = 2;
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_login );

		// hide action bar
		final ActionBar bar = getActionBar();
		if( bar != null ) {
			bar.hide();
		}
		// don't resize or pan the window for the keyboard
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );

		loginButton = (ImageButton) findViewById( R.id.login_view_button_login );
		accountCreateButton = (ImageButton) findViewById( R.id.login_view_button_account_create );
		emailView = (EditText) findViewById( R.id.email );
		passwordView = (EditText) findViewById( R.id.password );

		// add effect to buttons
		addDimEffect( loginButton );
		addDimEffect( accountCreateButton );

		// add listener on top layer
		findViewById( R.id.login_view_top ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Hide keyboard because user clicked outside of it
				InputMethodManager inputManager =
						(InputMethodManager) LoginActivity.this.
								getSystemService( Context.INPUT_METHOD_SERVICE );
				// The window token comes from whichever view currently has focus, so a tap
				// anywhere on the background layer closes the keyboard.
				inputManager
						.hideSoftInputFromWindow( LoginActivity.this.
								getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
			}
		} );

		passwordView.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction( TextView textView, int id, KeyEvent keyEvent ) {
				// The keyboard's action button calls this with a null event, which starts the
				// login; hardware key events return false and keep their default handling.
				if( keyEvent == null ) {
					attemptLogin();
					return true;
				}
				return false;
			}
		} );

		LoginButton facebookLoginButton = (LoginButton) findViewById( R.id.login_view_button_facebook );
		// Only the email read permission is asked for; its value is read later as the "email"
		// property of the Graph user.
		facebookLoginButton.setReadPermissions( Arrays.asList( "email" ) );
		// set the listener for the callback
		facebookLoginButton.setSessionStatusCallback(
				new Session.StatusCallback() {
					@Override public void call( final Session session, final SessionState state, final Exception exception ) {
						onSessionStateChange( session, state, exception );
					}
				}
		);
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		// A successful account creation closes this screen too. Any other request code is taken to
		// belong to the Facebook login button and is handed to the active session so it can
		// complete the login.
		if( requestCode == REQUEST_CREATE_ACCOUNT ) {
			if( resultCode == RESULT_OK ) {
				finish();
			}
		}
		else {
			Session.getActiveSession().onActivityResult( this, requestCode, resultCode, data );
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance( this ).activityStart( this );
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance( this ).activityStop( this );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Released only if getHelper took it, so acquire and release stay paired.
		if( databaseHelper != null ) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	@Override
	public void onBackPressed() {
		// do nothing
	}

	/**
	 * Runs for each Facebook session change, and only an opened session starts the sign-in. It
	 * first fetches the user's Graph profile, then in an AsyncTask exchanges the id, names and
	 * email for a hash from the service. The ProgressDialog created here is shared by every later
	 * step and is dismissed on each outcome while the screen is alive.
	 */
	private void onSessionStateChange( final Session session, SessionState state, Exception exception ) {
		if( state.isOpened() ) {
			final ProgressDialog dialog = new ProgressDialog( this );
			dialog.setMessage( getString( R.string.Account_fetchinguserdata ) );
			dialog.show();
			Request request = Request.newMeRequest( session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted( GraphUser user, Response response ) {
					if( user != null ) {
						final String id = user.getId();
						final String firstName = user.getFirstName();
						final String lastName = user.getLastName();
						// Read as a raw property and cast to String, then passed on to the service
						// and to setCurrentUser as read.
						final String email = (String) user.getProperty( "email" );
						// UI changes
						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								if( destroyed ) return;
								dialog.setMessage( getString( R.string.Account_checkingaccount ) );
							}
						} );
						AsyncTask<Object, Void, Object> attempt = new AsyncTask<Object, Void, Object>() {
							@Override
							protected Object doInBackground( Object[] objects ) {
								piirturiSoapV2Class piirturiSoap = new piirturiSoapV2Class();
								boolean success = false;
								String result = piirturiSoap.loginFacebookV2( id, firstName, lastName, email );
								// The reply must be a JSON object with a "hash" field. A parse
								// error, a missing field or a hash whose length is not 32 leaves
								// success false and leads to the error alert.
								if( result != null && result.getClass() == String.class ) {
									try {
										JSONObject json = new JSONObject( result );
										String hash = json.getString( "hash" );
										if( hash.length() == 32 ) {
											try {
												// The five-argument setCurrentUser stores the names
												// with the "facebook" login type; its boolean return
												// decides success, and an exception from it counts
												// as failure.
												success = getHelper().setCurrentUser( email, firstName, lastName, hash, "facebook" );
											} catch( Exception e ) {
												e.printStackTrace();
											}
										}
									} catch( Exception e ) {
										e.printStackTrace();
									}
								}
								if( success ) {
									runOnUiThread( new Runnable() {
										@Override
										public void run() {
											if( destroyed ) return;
											dialog.dismiss();
										}
									} );
									finish();
								}
								else {
									// UI changes, dismiss progress
									runOnUiThread( new Runnable() {
										@Override
										public void run() {
											if( destroyed ) {
												// No dialog on a destroyed screen, but the next attempt still starts fresh.
												session.closeAndClearTokenInformation();
												return;
											}
											dialog.dismiss();
											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( LoginActivity.this );
											alertDialogBuilder
													.setMessage( getString( R.string.Universal_unknownerrortryagain ) )
													.setCancelable( true );
											alertDialogBuilder.setNegativeButton( getString( R.string.Universal_ok ), null );
											// create alert dialog
											AlertDialog alertDialog = alertDialogBuilder.create();
											// show it
											alertDialog.show();
											session.closeAndClearTokenInformation();
										}
									} );
								}
								return null;
							}
						};
						// The task reports only through runOnUiThread and finish; its return value
						// is always null.
						attempt.execute();
					}
					else {
						// No user came back, so there is nothing more to wait for.
						dialog.dismiss();
					}
				}
			} );
			// Sends the profile request asynchronously; onCompleted above receives the user or
			// null.
			Request.executeBatchAsync( request );
		}
		else if( state.isClosed() ) {
			// facebook session closed
		}
	}

	// Dims the button while it is pressed; releasing it triggers the button's action.
	private void addDimEffect( final ImageButton button ) {
		button.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View view, MotionEvent motionEvent ) {
				// ACTION_DOWN tints the button with a semi-transparent white filter. ACTION_UP
				// replaces it with a fully transparent one and then starts the button's action, so
				// a login or the account screen starts on release. Every other action returns
				// false and leaves the filter as it is.
				if( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
					button.setColorFilter( Color.argb( 100, 255, 255, 255 ) );
				}
				else if( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
					button.setColorFilter( Color.argb( 0, 155, 155, 155 ) );
					// Buttons are told apart by identity against the fields set in onCreate, so
					// addDimEffect must run after those fields are assigned.
					if( button == loginButton ) {
						attemptLogin();
					}
					else if( button == accountCreateButton ) {
						Intent intent = new Intent( LoginActivity.this, CreateAccountActivity.class );
						// Started for a result so that onActivityResult can close this screen once
						// the account is created.
						startActivityForResult( intent, REQUEST_CREATE_ACCOUNT );
					}
				}
				else {
					return false;
				} // don't continue
				return true; // action
			}
		} );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.login, menu );
		return true;
	}

	// UI references.
	private ImageButton loginButton;
	private ImageButton accountCreateButton;
	private EditText emailView;
	private EditText passwordView;
	private DatabaseHelper databaseHelper;

	/**
	 * Validates the form, then logs in on a background task. Password checks run first and email
	 * checks second, so when both fields fail, the email message and the email field win. Example:
	 * an empty email with password "a" shows the enter-email message and focuses the email field,
	 * though the password is also too short.
	 */
	public void attemptLogin() {

		// Store values at the time of the login attempt.
		String message = "";
		final String email = emailView.getText().toString();
		final String password = passwordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if( TextUtils.isEmpty( password ) ) {
			focusView = passwordView;
			message = getString( R.string.Account_enterpassword );
			cancel = true;
		}
		else if( password.length() < 2 ) {
			focusView = passwordView;
			message = getString( R.string.Account_passwordisinvalid );
			cancel = true;
		}

		// Check for a valid email address.
		if( TextUtils.isEmpty( email ) ) {
			focusView = emailView;
			message = getString( R.string.Account_enteremail );
			cancel = true;
		}
		else if( !email.contains( "@" ) ) {
			focusView = emailView;
			message = getString( R.string.Account_emailisinvalid );
			cancel = true;
		}

		if( cancel ) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( LoginActivity.this );
			alertDialogBuilder.setMessage( message ).setCancelable( true );
			alertDialogBuilder.setNegativeButton( getString( R.string.Universal_ok ), null );
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else {
			final ProgressDialog dialog = new ProgressDialog( this );
			dialog.setMessage( getString( R.string.Account_logging ) );
			dialog.show();
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			AsyncTask loginTask = new AsyncTask() {
				@Override
				protected Object doInBackground( Object... objects ) {
					String message = "unknown";
					boolean success = false;
					piirturiSoapV2Class piirturiSoap = new piirturiSoapV2Class();
					// login returns a bare string rather than JSON: the literal "cantLogin" marks
					// rejected credentials, and a 32-character value is a hash to store.
					String result = piirturiSoap.login( email, password );
					if( result != null && result.getClass() == String.class ) {
						String hash = result;
						if( hash.equals( "cantLogin" ) ) {
							message = hash;
						}
						else if( hash.length() == 32 ) {
							try {
								// The three-argument setCurrentUser stores the "kontrol" login
								// type; an exception leaves success false.
								success = getHelper().setCurrentUser( email, hash, "kontrol" );
							} catch( Exception e ) {
								e.printStackTrace();
							}
						}
					}
					// The progress dialog is dismissed before branching, and exactly one outcome
					// follows: finish, the wrong-credentials alert or the generic error alert.
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							if( destroyed ) return;
							dialog.dismiss();
						}
					} );
					if( success ) {
						finish();
					}
					else if( message.equals( "cantLogin" ) ) {
						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								if( destroyed ) return;
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( LoginActivity.this );
								alertDialogBuilder
										.setMessage( getString( R.string.Account_loginfailedcheckemailandpassword ) )
										.setCancelable( true );
								alertDialogBuilder.setNegativeButton( getString( R.string.Universal_ok ), null );
								// create alert dialog
								AlertDialog alertDialog = alertDialogBuilder.create();
								// show it
								alertDialog.show();
							}
						} );
					}
					else {
						// UI changes, dismiss progress
						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								if( destroyed ) return;
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( LoginActivity.this );
								alertDialogBuilder
										.setMessage( getString( R.string.Universal_unknownerrortryagain ) )
										.setCancelable( true );
								alertDialogBuilder.setNegativeButton( getString( R.string.Universal_ok ), null );
								// create alert dialog
								AlertDialog alertDialog = alertDialogBuilder.create();
								// show it
								alertDialog.show();
							}
						} );
					}
					return null;
				}
			};
			loginTask.execute();
		}
	}

	/**
	 * Takes the shared helper from OpenHelperManager once and reuses it; onDestroy releases it
	 * only if it was taken here. Both login tasks call this from their background threads.
	 */
	private DatabaseHelper getHelper() {
		if( databaseHelper == null ) {
			databaseHelper = OpenHelperManager.getHelper( this, DatabaseHelper.class );
		}
		return databaseHelper;
	}
}
