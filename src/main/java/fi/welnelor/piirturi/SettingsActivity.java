/*
 * Shows a three-row list of account, app version and rights, plus the logout control that fits the
 * stored user's type. onCreate builds the row data and an adapter that fills in the first row's
 * detail from currentUser. onStart loads currentUser through a lazily taken database helper and
 * then refreshes the list. Logging out, through the custom button or when the Facebook session
 * closes, deletes the stored user and opens LoginActivity for a result, and any result finishes
 * this screen. The helper is released in onDestroy only if getHelper took it.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.User;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

//SETTINGS ACTIVITY CLASS
//This class shows the user, version and rights information to the user in a listview

public class SettingsActivity extends Activity {

	// Custom array data for values in listView
	private ArrayList<ArrayList> data;
	/**
	 * Each element of data is a two-string list, a title and a detail, which getView reads at
	 * index 0 and 1.
	 */
	private ArrayAdapter<ArrayList> arrayAdapter;
	SimpleDateFormat dateFormat;
	ListView list;
	RelativeLayout facebookContainer;
	RelativeLayout logoutContainer;
	LoginButton facebookButton;
	ImageButton logOutButton;
	/**
	 * Set in onStart and read by the adapter when it draws row 0.
	 */
	User currentUser;
	DatabaseHelper databaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		ActionBar bar = getActionBar();
		if (bar != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#14bb2a")));
		}

		facebookContainer = (RelativeLayout) findViewById(R.id.settings_view_relative_layout_facebook_container);
		logoutContainer = (RelativeLayout) findViewById(R.id.settings_view_relative_layout_logout_button_container);
		logOutButton = (ImageButton) findViewById(R.id.settings_view_image_button_logOut_button);

		facebookButton = (LoginButton) findViewById(R.id.settings_view_button_facebook);
		// The Facebook button reports session changes here, and a closed session logs the user
		// out.
		facebookButton
				.setSessionStatusCallback(new com.facebook.Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						onSessionStateChange(session, state, exception);
					};
				});

		addDimEffect(logOutButton);

		dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

		data = new ArrayList<ArrayList>();

		ArrayList<String> userData = new ArrayList<String>();
		userData.add(getString(R.string.Account_user));
		// The "-" placeholder keeps the detail non-empty so it is not hidden. getView replaces it
		// with the user's email or name.
		userData.add("-");
		data.add(userData);

		ArrayList<String> versionData = new ArrayList<String>();
		// This stays empty if the package lookup fails, which hides the version detail in getView.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionData.add(getString(R.string.Settings_version));
		versionData.add(versionName);
		data.add(versionData);

		ArrayList<String> rightsData = new ArrayList<String>();
		rightsData.add(getString(R.string.Settings_rights));
		rightsData.add(getString(R.string.Universal_welnelor));
		data.add(rightsData);

		list = (ListView) findViewById(R.id.settings_list_list);
		// Custom array adapter is attached to the listView

		arrayAdapter = new ArrayAdapter<ArrayList>(this,
				R.layout.list_item_settings, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Retrieve the layout Inflater and compile it with the
				// listView.
				View inflatedView = ((LayoutInflater) getSystemService(
						LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.list_item_settings, parent, false);

				if (inflatedView == null) {
					// Return null if the inflation failed
					return null;
				}

				// Retrieve controls from inflated view

				TextView title = (TextView) inflatedView
						.findViewById(R.id.list_item_settings_title);
				TextView detail = (TextView) inflatedView
						.findViewById(R.id.list_item_settings_value);
				ArrayList<String> data = (ArrayList<String>) SettingsActivity.this.data
						.get(position);
				title.setText(data.get(0));

				String detailText = data.get(1);
				// An empty detail hides the value view, for example on the version row when no
				// version name could be read.
				if (detailText.length() <= 0) {
					detail.setVisibility(View.GONE);
				} else {

					// Row 0 is the user row. "kontrol" accounts show their email; any other type
					// shows first name, last name and the via-Facebook string, e.g. "Anna
					// Virtanen" plus that suffix.
					if (position == 0) {
						if (currentUser.getType().equals("kontrol"))
							detailText = currentUser.getEmail();
						else
							detailText = currentUser.getFirstName() + " "
									+ currentUser.getLastName() + " "
									+ getString(R.string.Settings_viafacebook);
					}
					detail.setText(detailText);
					detail.setVisibility(View.VISIBLE);
				}

				// Return view
				return inflatedView;

			}
		};

		list.setAdapter(arrayAdapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}

		});

	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// Only a closed state matters here; opening or opened sessions need no action.
		if (state.isClosed()) {
			logout();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		try {
			currentUser = getHelper().getCurrentUser(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (currentUser == null) {
			// No user is stored, e.g. after logout: there is nothing to show here.
			finish();
			return;
		}

		// "kontrol" users log out with the custom button, and every other type gets the Facebook
		// button for that instead.
		if (currentUser.getType().equals("kontrol")) {
			facebookContainer.setVisibility(View.GONE);
			logoutContainer.setVisibility(View.VISIBLE);

		} else {
			facebookContainer.setVisibility(View.VISIBLE);
			logoutContainer.setVisibility(View.GONE);

		}

		// Redraws the rows so row 0 picks up the user just loaded.
		arrayAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// True is returned for every item, so all selections count as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code closes settings. logout is the only place here that starts an activity
		// for a result, so this runs when the login screen returns.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released only if getHelper took it, so acquire and release stay paired.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Takes the helper on first use and caches it. Repeated calls share one reference, and
	 * onDestroy releases it at most once.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}

		return databaseHelper;
	}

	/**
	 * Touch down tints the button with a translucent white filter. Touch up clears the tint with a
	 * zero-alpha filter and, for the logout button, logs out. Returning true on both consumes the
	 * events, so a click listener on the button would not fire.
	 */
	private void addDimEffect(final ImageButton button) {
		button.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					button.setColorFilter(Color.argb(100, 255, 255, 255));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					button.setColorFilter(Color.argb(0, 155, 155, 155));

					if (button == logOutButton) {
						logout();
					}

					return true;
				}
				// Other actions, such as move, are not consumed.
				return false;

			}

		});
	}

	/**
	 * The stored user is removed before LoginActivity starts, so a later onStart here finds no
	 * user and finishes.
	 */
	private void logout() {
		getHelper().removeCurrentUser();

		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, 0);
	}

}
