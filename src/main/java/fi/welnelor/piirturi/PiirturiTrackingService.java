package fi.welnelor.piirturi;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Drive;
import fi.welnelor.piirturi.data.Location;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Records the current drive while DrivingActivity runs. Each GPS fix is stored as a Location of
 * the drive unless the "paused" flag in the "Piirturi" preferences is set, and every fix is
 * followed by the "TrackingServiceLocationUpdate" local broadcast. Stopping the service finishes
 * the drive.
 */
public class PiirturiTrackingService extends Service implements LocationListener
{
	private DatabaseHelper databaseHelper = null;
	private LocationManager locationManager;
	private Drive currentDrive;
	// The stored fixes of the drive, oldest first, as they are broadcast
	private ArrayList<android.location.Location> locations = new ArrayList<android.location.Location>();

	@Override
	public void onCreate()
	{
		Global.log("PiirturiTrackingService", "onCreate");

		super.onCreate();

		try
		{
			currentDrive = getHelper().getCurrentDrive(this);
			Global.log("PiirturiTrackingService", "Drive id: " + currentDrive.getId());

			// Fixes already stored for this drive stay part of it
			for (Location stored : currentDrive.getLocations())
			{
				android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
				location.setLatitude(stored.getLatitude());
				location.setLongitude(stored.getLongitude());
				location.setSpeed((float) stored.getSpeed());
				location.setTime(stored.getTimestamp().getTime());
				locations.add(location);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		Global.log("PiirturiTrackingService", "onDestroy");

		locationManager.removeUpdates(this);

		try
		{
			// Reloaded first, so a change made elsewhere (the soft delete of a drive without
			// fixes) is not overwritten by this copy.
			getHelper().getDriveDao().refresh(currentDrive);
			currentDrive.setRecording(false);
			// The length is in metres and the odometer in km
			currentDrive.setOdometerEnd(currentDrive.getOdometerStart() + currentDrive.getTotalLenght() / 1000);
			currentDrive.setArrivalDate(new Date());
			getHelper().getDriveDao().update(currentDrive);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		getHelper().removeCurrentDrive();
		OpenHelperManager.releaseHelper();
		databaseHelper = null;

		super.onDestroy();
	}

	@Override
	public void onLocationChanged(android.location.Location location)
	{
		Global.log("PiirturiTrackingService", "Location: " + location.getLatitude() + ", " + location.getLongitude());

		SharedPreferences preferences = getSharedPreferences("Piirturi", MODE_PRIVATE);
		boolean newData = false;

		// While paused the fix is only broadcast, not stored
		if (preferences.getBoolean("paused", false) == false)
		{
			Date date = new Date(location.getTime());

			try
			{
				Location stored = new Location();
				stored.setDrive(currentDrive);
				stored.setTimestamp(date);
				stored.setLatitude(location.getLatitude());
				stored.setLongitude(location.getLongitude());
				stored.setAltitude(location.getAltitude());
				stored.setSpeed(location.getSpeed());
				stored.setHorizontalAccuracy(location.getAccuracy());
				stored.setDeleted(false);
				getHelper().getLocationDao().create(stored);

				if (locations.size() > 0)
				{
					currentDrive.setTotalLenght(currentDrive.getTotalLenght() + locations.get(locations.size()-1).distanceTo(location));
				}
				else
				{
					currentDrive.setDepartureDate(date);
					currentDrive.setDepartureLatitude(location.getLatitude());
					currentDrive.setDepartureLongitude(location.getLongitude());
					currentDrive.setDepartureAddress(getHelper().getAddressForLatLng(this, new LatLng(location.getLatitude(), location.getLongitude())));
				}

				currentDrive.setArrivalDate(date);
				currentDrive.setArrivalLatitude(location.getLatitude());
				currentDrive.setArrivalLongitude(location.getLongitude());
				getHelper().getDriveDao().update(currentDrive);

				// A copy, so a Location object the caller reuses does not change the list
				locations.add(new android.location.Location(location));
				newData = true;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}

		Intent intent = new Intent("TrackingServiceLocationUpdate");
		// A copy, because the local broadcast is delivered later and the list may grow meanwhile
		intent.putParcelableArrayListExtra("locations", new ArrayList<android.location.Location>(locations));
		intent.putExtra("distance", currentDrive.getTotalLenght());
		intent.putExtra("newData", newData);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	private DatabaseHelper getHelper()
	{
		if (databaseHelper == null)
		{
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}

		return databaseHelper;
	}
}
