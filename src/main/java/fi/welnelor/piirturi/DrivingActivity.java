/*
 * Shows a drive in progress on a map and lets the user pause it, record a stop, or end it.
 * onCreate starts the tracking service. While the screen is visible, onStart registers a local
 * receiver that passes each location broadcast to handleNewLocationData, which builds or extends
 * the route polyline, works out speed, distance and duration, and refreshes the labels. Pausing
 * records a Stop at the last path point; continuing saves it through the lazily acquired database
 * helper and marks it on the map. The pause state is also written to the "Piirturi" preferences
 * file. Ending returns the drive id as the activity result and stops the service.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Drive;
import fi.welnelor.piirturi.data.Stop;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrivingActivity extends Activity
{
	private GoogleMap map;
	private MapFragment mapFragment;
	private ImageButton fuelButton;
	private ImageButton locateButton;
	private ImageButton startStopButton;
	private ImageButton pauseButton;
	private TextView pauseButtonText;
	private TextView startStopButtonText;
	private TextView distanceLabel;
	private TextView averageSpeedLabel;
	private TextView durationLabel;
	private TextView speedLabel;
	private TextView pauseIndicator;
	private RelativeLayout mapContainer;
	private RelativeLayout pauseTop;
	private RelativeLayout pauseOverlay;
	private EditText pausePurpose;
	/**
	 * Route line on the map. It is null until the first location batch arrives;
	 * handleNewLocationData rebuilds or extends it, and pauseAction and trackUserAction read its
	 * last point.
	 */
	private Polyline drivePath;
	private DatabaseHelper databaseHelper = null;
	/**
	 * Loaded through the database helper in onCreate or onStart; close and startStopAction
	 * dereference it.
	 */
	private Drive currentDrive;
	/**
	 * Set only between pauseAction and hidePause, and saved by startStopAction while paused.
	 */
	private Stop currentStop;
	/**
	 * When true, each new batch recenters the camera on the latest point at the current zoom. It
	 * is the only state kept in the saved instance bundle.
	 */
	private boolean trackUser = false;
	private boolean paused = false;
	/**
	 * Shown only on a fresh start; the first batch holding a single location dismisses it.
	 */
	private ProgressDialog locationWaitingDialog;

	private BroadcastReceiver locationReceiver;
	/**
	 * These values are computed in handleNewLocationData and rendered by updateLabels. The
	 * receiver writes driveDistance directly before passing it on.
	 */
	private double driveDistance;
	private double driveHours;
	private double driveMinutes;
	private double driveSpeed;
	private double driveAverageSpeed;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		Global.log("DrivingActivity", "onCreate");

		super.onCreate(savedInstanceState);
		currentDrive = null;
		setContentView(R.layout.activity_driving);

		final ActionBar actionBar = getActionBar();

		if (actionBar != null)
		{
			actionBar.hide();
		}

		assignViews();
		setupViews();

		// A new instance always starts unpaused, so the stored flag is reset; commit writes it
		// synchronously.
		SharedPreferences preferences = getSharedPreferences("Piirturi", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("paused", false);
		editor.commit();

		// The service keeps running when the activity stops. Only close or the cancel branch of
		// startStopAction stop it.
		startService(new Intent(this, PiirturiTrackingService.class));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A recreated instance restores camera tracking and redraws stop markers for the stored
		// drive. A fresh start instead waits for the first fix behind a dialog.
		if (savedInstanceState != null)
		{
			boolean oldTrackUser = savedInstanceState.getBoolean("trackUser");

			if (oldTrackUser)
			{
				// trackUser starts false, so this toggle turns following on.
				trackUserAction();
			}

			// If this throws, currentDrive stays null and onStart tries again.
			try
			{
				currentDrive = getHelper().getCurrentDrive(this);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}

			if (currentDrive != null)
			{
				Global.log("DrivingActivity", "Drive id: " + currentDrive.getId());

				if (currentDrive.getLocations() != null)
				{
					Global.log("DrivingActivity", "And it has: " + currentDrive.getLocations().size() + " locations");
				}

				// The new map gets the stop markers once. A later start keeps the same map and
				// its markers.
				for (Stop stop : currentDrive.getStops())
				{
					LatLng point = new LatLng(stop.getLatitude(), stop.getLongitude());
					map.addMarker(new MarkerOptions().title(getString(R.string.Drive_pause)).snippet(
							(stop.getInformation() != null && stop.getInformation().length() > 0) ? stop.getInformation() : "").position(point));
				}
			}
		}
		else
		{
			locationWaitingDialog = new ProgressDialog(this);
			locationWaitingDialog.setMessage(getString(R.string.Drive_waitinglocation));
			locationWaitingDialog.setCancelable(true);
			locationWaitingDialog.show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		Global.log("DrivingActivity", "onSaveInstanceState");

		super.onSaveInstanceState(savedInstanceState);
		// Pause state is not saved, since onCreate always resets it to unpaused.
		savedInstanceState.putBoolean("trackUser", trackUser);
	}

	@Override
	public void onStart()
	{
		Global.log("DrivingActivity", "onStart");

		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);

		// The drive is loaded once. A recreated screen has it from onCreate, with its stop markers.
		if (currentDrive == null)
		{
			try
			{
				currentDrive = getHelper().getCurrentDrive(this);
				Global.log("DrivingActivity", "Drive id: " + currentDrive.getId());
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}

		// A new receiver is made on each start. The extras are the location list, the distance in
		// metres and whether the batch has a new point.
		locationReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Global.log("DrivingActivity", "Location update");
				ArrayList<Location> locations = intent.getParcelableArrayListExtra("locations");
				driveDistance = intent.getDoubleExtra("distance", 0);
				boolean newData = intent.getBooleanExtra("newData", false);
				handleNewLocationData(newData, driveDistance, locations);
			}
		};

		// The local broadcast manager delivers only within this app's process.
		LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("TrackingServiceLocationUpdate"));
	}

	@Override
	public void onStop()
	{
		Global.log("DrivingActivity", "onStop");

		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		// While stopped, no batches are handled. The first batch after onStart finds the path
		// short and rebuilds it from the full list.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
		locationReceiver = null;
	}

	/**
	 * Treats the list as the whole drive: the first element gives the start time and the last
	 * gives the current position. A null or empty list changes nothing.
	 */
	private void handleNewLocationData(boolean newData, double driveDistance, ArrayList<Location> locations)
	{
		if (locations != null && locations.size() > 0)
		{
			Global.log("DrivingActivity", "There is " + locations.size() + " locations");

			Location firstLocation = locations.get(0);
			Location lastLocation = locations.get(locations.size()-1);

			LatLng point = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

			// Without a new point nothing is appended; the path is only rebuilt when it is missing
			// or lags behind.
			if (newData == false)
			{
				// The path may trail the list by one point. For example, 3 path points against 10
				// locations means 3 < 9, so it is rebuilt, while 9 against 10 passes.
				if (drivePath == null || drivePath.getPoints().size() < locations.size()-1)
				{
					Global.log("DrivingActivity", "Path has " + (drivePath!=null?drivePath.getPoints().size():48) + " locations. We need to recreate the path even there is not new data");

					if (drivePath != null)
					{
						drivePath.remove();
					}

					drivePath = null;

					PolylineOptions options = new PolylineOptions().width(10).color(Color.parseColor("#14bb2a"));

					for (Location l : locations)
					{
						options.add(new LatLng(l.getLatitude(), l.getLongitude()));
					}

					drivePath = map.addPolyline(options);
				}
			}
			else if (drivePath == null)
			{
				Global.log("DrivingActivity", "Path null. Let's create a new and add it to the map");

				PolylineOptions options = new PolylineOptions().width(10).color(Color.parseColor("#14bb2a"));

				for (Location l : locations)
				{
					options.add(new LatLng(l.getLatitude(), l.getLongitude()));
				}

				drivePath = map.addPolyline(options);
			}
			else if (drivePath.getPoints().size() < locations.size()-1)
			{
				Global.log("DrivingActivity", "Path has " + drivePath.getPoints().size() + " locations. We need to recreate the path.");

				drivePath.remove();
				drivePath = null;

				PolylineOptions options = new PolylineOptions().width(10).color(Color.parseColor("#14bb2a"));

				for (Location l : locations)
				{
					options.add(new LatLng(l.getLatitude(), l.getLongitude()));
				}

				drivePath = map.addPolyline(options);
			}
			else
			{
				Global.log("DrivingActivity", "Path has " + drivePath.getPoints().size() + " locations. We will append path");

				List<LatLng> list = drivePath.getPoints();
				list.add(point);
				drivePath.setPoints(list);
			}

			// Location speed is in m/s, and ×3.6 gives km/h; for example, 10 m/s becomes 36 km/h.
			driveSpeed = lastLocation.getSpeed()*3.6;
			// Elapsed seconds between the first and last fix; for example, 5,400,000 ms becomes
			// 5400 s.
			double duration = (lastLocation.getTime() - firstLocation.getTime())/1000.0;
			driveAverageSpeed = 0;

			// A single fix or equal timestamps give zero duration, so the average stays 0 rather
			// than dividing by zero. For example, 45000 m / 5400 s × 3.6 = 30 km/h.
			if (duration > 0)
			{
				driveAverageSpeed = driveDistance / duration * 3.6;
			}

			// For example, with 5400 s, hours = floor(1.5) = 1 and minutes = floor((5400 − 3600) /
			// 60) = 30.
			driveHours = Math.floor(duration/60/60);
			driveMinutes = Math.floor((duration-(driveHours*60*60))/60);
			updateLabels();

			// A single location means the first fix, so the waiting dialog closes and the camera
			// zooms to level 15. Later batches move the camera only when tracking is on.
			if (locations.size() < 2)
			{
				if (locationWaitingDialog != null)
				{
					locationWaitingDialog.dismiss();
					locationWaitingDialog = null;
				}

				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point, 15);
				map.animateCamera(cameraUpdate);
			}
			else if (trackUser)
			{
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point, map.getCameraPosition().zoom);
				map.animateCamera(cameraUpdate);
			}
		}
	}

	/**
	 * While paused, only distance and duration are blanked; pauseAction hides the two speed labels
	 * instead.
	 */
	private void updateLabels()
	{
		if (paused)
		{
			distanceLabel.setText("");
			durationLabel.setText("");
		}
		else
		{
			durationLabel.setText(String.format(getString(R.string.Drive_zerohzeromin), driveHours, driveMinutes));

			// Above 10 km the Drive_onekm format is used, otherwise Drive_twokm; for example,
			// 12345 m is passed as 12.345.
			if (driveDistance > 10000)
			{
				double distanceKm = driveDistance / 1000; //km
				distanceLabel.setText(String.format(getString(R.string.Drive_onekm), distanceKm));
			}
			else
			{
				double distanceKm = driveDistance / 1000; // km
				distanceLabel.setText(String.format(getString(R.string.Drive_twokm), distanceKm));
			}

			speedLabel.setText(String.format(getString(R.string.Drive_zerokmh), driveSpeed));
			averageSpeedLabel.setText(String.format(getString(R.string.Drive_onekmh), driveAverageSpeed));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Released only if getHelper took it, so acquire and release stay paired.
		if (databaseHelper != null)
		{
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Acquires the shared helper on first use only, so there is one acquire for each release in
	 * onDestroy.
	 */
	private DatabaseHelper getHelper()
	{
		if (databaseHelper == null)
		{
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}

		return databaseHelper;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home ends the drive through close; every other item is also reported as handled.
		switch (item.getItemId())
		{
			case android.R.id.home:
				close();
				return true;
			default:
				return true;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back never leaves the screen. It only cancels an open pause, so the drive ends only
		// through the stop button or home.
		if (paused)
		{
			pauseAction();
		}
	}

	private void assignViews()
	{
		// The own-location dot is shown but the built-in button is off, because the custom locate
		// button handles centring.
		mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));

		if (mapFragment != null)
		{
			map = mapFragment.getMap();
			map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(false);

			// Before any fix arrives, the camera fits a fixed bounding box to the full screen size
			// with 50 px padding.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
											new LatLng(59.130863, 15.424805),
											new LatLng(70.699951, 35.90332)),
										   getResources().getDisplayMetrics().widthPixels,
										   getResources().getDisplayMetrics().heightPixels,
										   50));
		}

		mapContainer = (RelativeLayout)findViewById(R.id.driving_view_relative_layout_map_container);
		fuelButton = (ImageButton)findViewById(R.id.driving_view_button_fuel);
		locateButton = (ImageButton)findViewById(R.id.driving_view_button_locate);
		startStopButton = (ImageButton)findViewById(R.id.driving_view_button_startStop);
		pauseButton = (ImageButton)findViewById(R.id.driving_view_button_pause);
		pauseButtonText = (TextView)findViewById(R.id.driving_view_text_view_pause_button);
		startStopButtonText = (TextView)findViewById(R.id.driving_view_text_view_start_stop_button);
		distanceLabel = (TextView)findViewById(R.id.driving_view_label_distance);
		durationLabel = (TextView)findViewById(R.id.driving_view_label_duration);
		speedLabel = (TextView)findViewById(R.id.driving_view_label_speed);
		averageSpeedLabel = (TextView)findViewById(R.id.driving_view_label_average_speed);
		pauseIndicator = (TextView)findViewById(R.id.driving_view_label_pause_indicator);
		pauseTop = (RelativeLayout)findViewById(R.id.driving_view_relative_layout_pause_top);
		pausePurpose = (EditText)findViewById(R.id.driving_view_edit_text_pause_purpose);
		pauseOverlay = (RelativeLayout)findViewById(R.id.driving_view_relative_layout_pause_overlay);
	}

	private void setupViews()
	{
		addDimEffect(fuelButton);
		addDimEffect(locateButton);
		addDimEffect(startStopButton);
		addDimEffect(pauseButton);

		View top = findViewById(R.id.driving_view_top);
		final ViewTreeObserver observer = top.getViewTreeObserver();

		if (observer != null)
		{
			// Match the top bar height to its background image once laid out
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					try
					{
						ImageView topImage = (ImageView) findViewById(R.id.driving_view_top_background);

						if (topImage != null)
						{
							int height = topImage.getHeight();
							RelativeLayout top = (RelativeLayout) findViewById(R.id.driving_view_top);

							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) top.getLayoutParams();

							if (params != null)
							{
								params.height = height;
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}

		pausePurpose.setSingleLine(true);
	}

	/**
	 * On press the button is dimmed. On release the dimming is cleared and the action is chosen by
	 * comparing the button's identity with the fields. Other touch events return false so they are
	 * not consumed.
	 */
	private void addDimEffect(final ImageButton dimButton)
	{
		dimButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				boolean consumed = true;

				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// A semi-transparent white filter while pressed; the release filter has zero
					// alpha, so it draws nothing.
					dimButton.setColorFilter(Color.argb(100, 255, 255, 255));
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					dimButton.setColorFilter(Color.argb(0, 155, 155, 155));

					if (dimButton == locateButton)
					{
						trackUserAction();
					}
					else if (dimButton == startStopButton)
					{
						startStopAction();
					}
					else if (dimButton == fuelButton)
					{
						showExpenses();
					}
					else if (dimButton == pauseButton)
					{
						pauseAction();
					}
				}
				else
				{
					consumed = false;
				}

				return consumed;
			}
		});
	}

	/**
	 * Returns the drive id with RESULT_OK and stops tracking. currentDrive must be loaded by then.
	 */
	private void close()
	{
		stopService(new Intent(this, PiirturiTrackingService.class));
		Intent intent = new Intent();
		intent.putExtra("driveId", currentDrive.getId());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Used both to cancel a pause and after a stop is saved. It drops the unsaved stop, restores
	 * the driving layout, stores paused = false and redraws the labels.
	 */
	private void hidePause()
	{
		currentStop = null;
		speedLabel.setVisibility(View.VISIBLE);
		averageSpeedLabel.setVisibility(View.VISIBLE);
		pauseIndicator.setVisibility(View.GONE);
		pauseTop.setVisibility(View.GONE);
		pauseOverlay.setVisibility(View.GONE);
		mapContainer.setVisibility(View.VISIBLE);
		pausePurpose.setText("");
		startStopButtonText.setText(getString(R.string.Drive_stop));
		pauseButtonText.setText(getString(R.string.Drive_pause));
		paused = false;

		SharedPreferences preferences = getSharedPreferences("Piirturi", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("paused", false);
		editor.commit();
		updateLabels();
	}

	/**
	 * A pause starts only once the path has a point, because the stop is placed at its last
	 * vertex; otherwise the tap does nothing. Calling it while paused cancels without saving.
	 */
	private void pauseAction()
	{
		if (paused == false)
		{
			if (drivePath != null && drivePath.getPoints() != null && drivePath.getPoints().size() > 0)
			{
				LatLng loc = drivePath.getPoints().get(drivePath.getPoints().size()-1);
				pausePurpose.requestFocus();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				paused = true;
				currentStop = new Stop();
				currentStop.setDrive(currentDrive);
				// Both dates start as now; startStopAction overwrites the end date when the stop
				// is saved.
				currentStop.setStartDate(new Date());
				currentStop.setEndDate(new Date());
				currentStop.setLatitude(loc.latitude);
				currentStop.setLongitude(loc.longitude);

				speedLabel.setVisibility(View.GONE);
				averageSpeedLabel.setVisibility(View.GONE);
				pauseIndicator.setVisibility(View.VISIBLE);
				pauseTop.setVisibility(View.VISIBLE);
				mapContainer.setVisibility(View.GONE);
				pauseOverlay.setVisibility(View.VISIBLE);
				pausePurpose.setText("");
				startStopButtonText.setText(getString(R.string.Universal_continue));
				pauseButtonText.setText(getString(R.string.Universal_cancel));
				SharedPreferences preferences = getSharedPreferences("Piirturi", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("paused", true);
				editor.commit();
				updateLabels();
			}
		}
		else
		{
			hidePause();
		}
	}

	/**
	 * While paused, this saves the stop and resumes. Otherwise it ends the drive, asking for
	 * confirmation only if the drive already holds locations.
	 */
	public void startStopAction()
	{
		if (paused)
		{
			String information = "";

			if (pausePurpose.getText() != null)
			{
				information = pausePurpose.getText().toString();
			}

			// Missing or empty text is stored as an empty string.
			if (information != null && information.length() > 0)
			{
				currentStop.setInformation(information);
			}
			else
			{
				currentStop.setInformation("");
			}

			currentStop.setEndDate(new Date());

			try
			{
				// The marker is added only after the insert succeeds. If it fails, the stop is
				// lost, but the pause still ends.
				getHelper().getStopDao().create(currentStop);
				LatLng point = new LatLng(currentStop.getLatitude(), currentStop.getLongitude());
				map.addMarker(new MarkerOptions().title(getString(R.string.Drive_pause)).snippet(
						(currentStop.getInformation() != null && currentStop.getInformation().length() > 0) ? currentStop.getInformation() : "").position(point));
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}

			hidePause();
		}
		else
		{
			// "Yes" goes through close and returns RESULT_OK; "No" just dismisses the dialog.
			if (currentDrive.getLocations() != null && currentDrive.getLocations().size() > 0)
			{
				// We have a drive. Lets verify if the drive should be stopped
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder
						.setMessage(getString(R.string.Drive_doyouwanttostopdrive))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.Universal_yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, final int id)
							{
								close();
							}
						}
						)
						.setNegativeButton(getString(R.string.Universal_no), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, final int id)
							{
								dialog.cancel();
							}
						});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			else
			{
				// A drive with no locations is reported back as RESULT_CANCELED, still carrying
				// its id, and tracking stops.
				Intent intent = new Intent();
				intent.putExtra("driveId", currentDrive.getId());
				setResult(RESULT_CANCELED, intent);
				stopService(new Intent(this, PiirturiTrackingService.class));
				finish();
			}
		}
	}

	private void showExpenses()
	{
		Intent intent = new Intent(this, ExpenseListActivity.class);
		startActivity(intent);
	}

	/**
	 * Turning following on recentres at once on the last path point, keeping the zoom. Turning it
	 * off only swaps the icon and leaves the camera where it is.
	 */
	public void trackUserAction()
	{
		if (trackUser == false)
		{
			trackUser = true;
			locateButton.setImageResource(R.drawable.driving_view_button_located);

			if (drivePath != null)
			{
				List<LatLng> points = drivePath.getPoints();

				if (points != null && points.size() > 0)
				{
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(points.get(points.size()-1), map.getCameraPosition().zoom);
					map.animateCamera(cameraUpdate);
				}
			}
		}
		else
		{
			trackUser = false;
			locateButton.setImageResource(R.drawable.drivingview_button_locate);
		}
	}
}
