/*
 * An activity that lets the user edit one address, starting from the "address", "title",
 * "latitude" and "longitude" extras of the launching intent. On creation it queries the current
 * user's drives that are not recording or deleted and whose departure or arrival falls in a small
 * box around the point. It keeps the non-empty addresses within 1000 m, drops repeated address
 * text and lists the rest nearest first. Picking a row, pressing back or pressing home all go
 * through close(), which returns the edit field's text as the "address" extra with RESULT_OK.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Drive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddressChangerActivity extends Activity {
	double latitude;
	double longitude;
	String title;
	String address;
	TextView titleView;
	EditText valueView;
	
	ListView list;
	
	ArrayAdapter<ArrayList> arrayAdapter;

	/**
	 * Each entry is a two-element list: the distance in metres as a string at index 0 and the
	 * address text at index 1. The adapter, click handler and sort read those indexes.
	 */
	ArrayList<ArrayList> addresses;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_changer);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#14bb2a")));
		}

		titleView = (TextView)findViewById(R.id.address_changer_text_view_title);
		valueView = (EditText)findViewById(R.id.address_changer_edit_text_value);
		
		// A missing coordinate defaults to 0, so the search is then centred on 0,0.
		latitude = getIntent().getDoubleExtra("latitude", 0);
		longitude = getIntent().getDoubleExtra("longitude", 0);
		
		title = getIntent().getStringExtra("title");
		address =  getIntent().getStringExtra("address");
		
		// Null extras become empty strings, so the field and the title show blank text instead.
		if (address == null) {
			address = "";
		}
		
		if (title == null) {
			title = "";
		}
		
		valueView.setText(address);
		// Puts the cursor after the last character so typing continues the existing address.
		valueView.setSelection(valueView.getText().length());
		
		titleView.setText(title);
		
		addresses = new ArrayList<ArrayList>();
		
		list = (ListView)findViewById(R.id.address_changer_list_view);
		arrayAdapter = new ArrayAdapter<ArrayList>(this, R.layout.list_item_address_changer, addresses) {
			
			// Inflates a new row on every call instead of reusing convertView, and shows only the
			// address text at index 1.
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.list_item_address_changer, parent, false);
				
				if (rowView != null) {
					TextView listValue = (TextView)rowView.findViewById(R.id.list_item_address_changer_value);
					listValue.setText((String) addresses.get(position).get(1));
				}
				
				return rowView;
			}
			
		};
		list.setAdapter(arrayAdapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Copies the suggestion into the edit field before close(), so the chosen text
				// becomes the returned result.
				String ad = (String) addresses.get(position).get(1);
				valueView.setText(ad);
				valueView.setSelection(valueView.getText().length());
				close();
			}
		});
		
		updateSuggestions();
	}
	
	/**
	 * Updates suggestions
	 */
	private void updateSuggestions() {
		double latad, longad;
		
		// The box only prefilters rows in SQL, and the 1000 m distance check below makes the final
		// choice. 0.01° of latitude is about 1.1 km; a degree of longitude shrinks with the cosine
		// of the latitude, so at 60° the box is 0.02° of longitude wide each way, again about 1.1 km.
		int learningRadius = 1000;
		latad = 0.01;
		// Near latitudes of ±90 the cosine nears zero and the longitude window grows very wide.
		longad = latad / Math.cos(Math.toRadians(latitude));
		
		double minLat = latitude - latad;
		double maxLat = latitude + latad;
		double minLon = longitude - longad;
		double maxLon = longitude + longad;

		try {
			DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
			QueryBuilder<Drive, Integer> qb = databaseHelper.getDriveDao().queryBuilder();
			// The limit applies to the SQL rows, before the 1000 m check, so suggestions come from
			// at most 100 drives.
			qb.limit(100L);
			
			Where<Drive, Integer> w = qb.where();
			w.eq("user_hash", databaseHelper.getCurrentUser(this).getHash());
			w.eq("recording", false);
			w.eq("deleted", false);
			
			// ORMLite combines the clauses already built: and(3) joins the three eq tests, each
			// between().and().between() forms one box test, or(2) joins the two boxes and the last
			// and(2) gives (user, not recording, not deleted) AND (departure box OR arrival box).
			w.and(3);
			w.between("departureLatitude", minLat, maxLat).and().between("departureLongitude",minLon, maxLon);
			w.between("arrivalLatitude", minLat, maxLat).and().between("arrivalLongitude",minLon, maxLon);
			w.or(2);
			w.and(2);

			List<Drive> drives = qb.query();
			
			ArrayList<ArrayList> distances = new ArrayList<ArrayList>();

			Location from = new Location("");
			from.setLatitude(latitude);
			from.setLongitude(longitude);
			
			for (Drive drive : drives) {
				ArrayList<String> departureLine = new ArrayList<String>();
				boolean exists = false;
				
				// Departures
				Location departureLocation = new Location("");
				departureLocation.setLatitude(drive.getDepartureLatitude());
				departureLocation.setLongitude(drive.getDepartureLongitude());
				
				// Distance in metres.
				double distance = from.distanceTo (departureLocation);

				if (distance < learningRadius) {
					// Matches on address text across departures and arrivals already collected, so
					// a repeated address keeps the distance of the first drive that had it, not
					// the nearest one.
					for (ArrayList item : distances) {
						if (item.get(1).equals(drive.getDepartureAddress())) {
							exists = true;
						}
					}
					
					if (!exists) {
						if (drive.getDepartureAddress() != null && drive.getDepartureAddress().length() > 0) {
							// Stored as text, so the comparator parses it back into a double.
							departureLine.add("" + distance);
							departureLine.add(drive.getDepartureAddress());
							distances.add(departureLine);
						}
					}
				}
				
				// Arrivals
				ArrayList<String> arrivalLine = new ArrayList<String>();
				exists = false;
				
				Location arrivalLocation = new Location("");
				arrivalLocation.setLatitude(drive.getArrivalLatitude());
				arrivalLocation.setLongitude(drive.getArrivalLongitude());
				
				distance = from.distanceTo (arrivalLocation);
				
				if (distance < learningRadius) {
					for (ArrayList item : distances) {
						if (item.get(1).equals(drive.getArrivalAddress())) {
							exists = true;
						}
					}
					
					if (!exists) {
						if (drive.getArrivalAddress() != null && drive.getArrivalAddress().length() > 0) {
							arrivalLine.add("" + distance);
							arrivalLine.add(drive.getArrivalAddress());
							distances.add(arrivalLine);
						}
					}
				}
			}
			
			// Order array
			Collections.sort(distances, new Comparator<ArrayList>() {
				// Sorts ascending by distance, so the nearest address is the first row.
				public int compare(ArrayList arg0, ArrayList arg1) {
					if (Double.parseDouble((String) arg0.get(0)) == Double.parseDouble((String)arg1.get(0))) {
						return 0;
					} else if (Double.parseDouble((String)arg0.get(0)) < Double.parseDouble((String)arg1.get(0))) {
						return -1;
					} else {
						return 1;
					}
				}
			});

			// Clears the list in place, because the adapter holds this same list object and would
			// not see a replacement.
			addresses.removeAll(addresses);
			addresses.addAll(distances);
			
		} catch (Exception e) {
			// A query failure leaves the previous suggestions in place.
			e.printStackTrace();
		} finally {
			// Taken at the top of the try, so it is given back on every path.
			OpenHelperManager.releaseHelper();
		}
		
		// Runs after the helper is released, on both the success and the failure path.
		arrayAdapter.notifyDataSetChanged();
	}
	
	private void close() {
		Intent intent = new Intent();
		
		// Sends an empty string instead of nothing if the field has no text.
		if (valueView.getText() != null) {
			intent.putExtra("address", valueView.getText().toString());
		} else {
			intent.putExtra("address", "");
		}
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees when the screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.address_changer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem action) {
		switch (action.getItemId()) {
		case android.R.id.home:
			close();
			break;
		default:
			break;
		}
		// Reports every item as handled, including ones this switch ignores.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back does not discard the edit: like home, it returns the current text with RESULT_OK.
		close();
	}
}
