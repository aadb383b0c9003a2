/*
 * Shows one stored drive on a map. onCreate reads a drive id from the intent and loads the Drive
 * through the ORMLite helper. A background task then turns the drive's locations into a polyline
 * and bounds, and posts the marker, line and camera work back to the UI thread. The progress bar
 * is hidden and the map container shown only when that UI work runs. Analytics tracking follows
 * onStart and onStop, and the database helper taken in onCreate is released in onDestroy.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Drive;
import fi.welnelor.piirturi.data.Location;
import fi.welnelor.piirturi.data.Stop;

import java.sql.SQLException;

//ROUTE CHANGER ACTIVITY CLASS
//Google maps displaying the drive route

public class RouteChangerActivity extends Activity {


	
	ProgressBar progress;
	RelativeLayout mapContainer;
	GoogleMap map;
	CameraUpdate update;
	int driveId;
	/**
	 * Loaded once in onCreate and read both by the background task and by the runnables it posts.
	 * It is null when the id extra was missing, no drive matched it, or the query failed.
	 */
	Drive currentDrive;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_changer);
        
        //Setup activity
        ActionBar bar = getActionBar();
		if (bar != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#14bb2a")));
		}
		
		//Get database helper and current drive
		final DatabaseHelper databaseHelper = OpenHelperManager.getHelper(
				this, DatabaseHelper.class);
		// A missing extra gives -1, so the lookup is skipped and no route task starts.
		driveId = getIntent().getIntExtra("driveId", -1);
		if(driveId != -1)
		{
			try {
				currentDrive = databaseHelper.getDriveDao().queryForId(driveId);
				
			} catch (SQLException e) {
				// A failed query is treated like a missing drive, so no route is drawn.
				currentDrive = null;
			}
		}

		
	
		mapContainer = (RelativeLayout) findViewById(R.id.route_changer_map_container);
		progress = (ProgressBar)findViewById(R.id.route_changer_progress_bar);
		MapFragment mapFragment = ((MapFragment) getFragmentManager()
				.findFragmentById(R.id.route_changer_map));

		// The map is only configured when the fragment is found in the layout.
		if (mapFragment != null) {
			// Get map
			map = mapFragment.getMap();

			// setup map disable my location and other controls that might
			// disturb
			map.setMyLocationEnabled(false);
			UiSettings uiSettings = map.getUiSettings();
			uiSettings.setMyLocationButtonEnabled(false);
		}
		
	
		
		if(currentDrive != null)
		{
			
			// Locations are read and converted off the main thread. Everything that touches the
			// map or views is posted with runOnUiThread, because map and view objects must be used
			// on the UI thread.
			AsyncTask<Object, Integer, Object> loadRouteTask = new AsyncTask<Object, Integer, Object>() {

				@Override
				protected Object doInBackground(Object... params) {
		
					try 
					   {
							// A drive with no locations has nothing to draw, so the activity
							// closes itself. finish is posted to the UI thread, and the early
							// return skips building the polyline.
							if(currentDrive.getLocations() == null || currentDrive.getLocations().size() == 0)
							{
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										finish();
									}
								});
								return null;
							}
							// Both are final so the UI runnable can capture them. The builder's
							// bounds grow to cover every location; points at (60.1, 24.9) and
							// (60.2, 25.0) give a box with those two corners.
							final PolylineOptions options = new PolylineOptions();
							final LatLngBounds.Builder builder = new LatLngBounds.Builder();
							// Points are added in list order, so the line joins the locations in
							// that sequence.
							for(Location loc : currentDrive.getLocations())
							{
								LatLng singleLatLng = new LatLng(loc.getLatitude(),loc.getLongitude());
								options.add(singleLatLng);
								builder.include(singleLatLng);
							}
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									//Add markers for stops
								
									for(Stop stop : currentDrive.getStops())
									{
										// Each stop becomes one marker. Its snippet is the stop's
										// information text, or an empty string when that text is
										// null or empty.
										LatLng latLng = new LatLng(stop.getLatitude(), stop.getLongitude());
										MarkerOptions marker = new MarkerOptions().title(getString(R.string.Drive_stop)).snippet((stop.getInformation() != null && stop.getInformation().length() > 0)?stop.getInformation():"").position(latLng);
										map.addMarker(marker);
									}
									
									
									//Add polyline and save pointer to it
									Polyline routeLine = map.addPolyline(options);
									
									routeLine.setColor(Color.parseColor("#14bb2a"));
									routeLine.setWidth(10);
									
									progress.setVisibility(View.GONE);
									mapContainer.setVisibility(View.VISIBLE);

									//Move the camera to the drive route
									map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (getResources().getDisplayMetrics().widthPixels),  (getResources().getDisplayMetrics().heightPixels),50) );
						
								}
							});
					   }
					   catch (Exception e) 
					   {
						   e.printStackTrace();
					   }
					
					return null;	
				}
				};
				
				// No parameters are passed; the task reads currentDrive directly.
				loadRouteTask.execute();
		}
    }
    
    
    @Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate always takes the helper, so it is always given back here.
		OpenHelperManager.releaseHelper();
	}
	
	/**
	 * Back only finishes, the same as the home button below.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// True is returned for every item, so all selections count as handled, not only home.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
	
		return true;
	}
    
    
    

}
