/*
 * Sets up a new drive before recording starts. The screen creates a Drive row, or reloads one by
 * id after recreation, and shows four editable rows: starting odometer, category, rate per km and
 * purpose. Each row opens a child screen under its own request code, and onActivityResult writes
 * the returned value into currentDrive and redraws the list. The start action saves the drive and
 * hands its id to the driving screen. After a finished recording the details screen opens, and a
 * cancelled recording is marked deleted. The database helper is taken lazily and released in
 * onDestroy.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.Category;
import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Drive;
import fi.welnelor.piirturi.data.Purpose;
import fi.welnelor.piirturi.data.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class NewDriveActivity extends Activity {

	/**
	 * Each code marks which child screen a result comes from, so onActivityResult can route it;
	 * the values must stay distinct.
	 */
	private final int REQUEST_CODE_CATEGORY = 1;
	private final int REQUEST_CODE_PURPOSE = 2;
	private final int REQUEST_CODE_DRIVING = 3;
	private final int REQUEST_CODE_DRIVE_DETAILS = 4;
	private final int REQUEST_CODE_PAYMENT = 5;
	private final int REQUEST_CODE_ODOMETER = 6;
	
	/**
	 * The drive being edited here, stored as soon as it is made so it has an id for restoring and
	 * for the driving screen.
	 */
	private Drive currentDrive = null;

	private ArrayAdapter<BasicNameValuePair> arrayAdapter;
	private List<BasicNameValuePair> data;
	/**
	 * -1 means no rate has been chosen yet, so the rate row shows the optional text; picking a
	 * category, entering a rate, or restoring a saved drive sets it.
	 */
	private float currentRate = -1;
	
	private DatabaseHelper databaseHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_drive);
		
		ActionBar actionBar  = getActionBar();
		if (actionBar != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#14bb2a")));
		}

		
		User currentUser = null;
		try {
			currentUser = getHelper().getCurrentUser(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Without a current user the list is never built and the screen closes.
		if (currentUser == null) {
			finish();
		} else {
		    // The bundle is only present when the activity is recreated, and "driveId" is the key
		    // written in onSaveInstanceState.
		    if (savedInstanceState != null) {
		        // orientation
		        try {
		        	// restore drive from database
                    currentDrive = getHelper().getDriveDao().queryForId(savedInstanceState.getInt("driveId"));
                    if (currentDrive != null) {
                    	
                        // The stored payment becomes the shown rate, so after a rotation the rate
                        // row shows a value rather than the optional text.
                        currentRate = currentDrive.getPayment();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
		    }
			
		    // Also reached when the saved id no longer finds a row, which makes a fresh drive.
		    if (currentDrive == null) {
		    	// create new drive for user
				currentDrive = new Drive();
				currentDrive.setNeedSync(true);
				// A recording drive counts as unfinished, and the query below skips such drives,
				// so this new row is never taken as the last drive.
				currentDrive.setRecording(true);
				currentDrive.setDeleted(false);
				currentDrive.setUser(currentUser);
		
				// get last drive to get last ending odometer
				List<Drive> drives;
				try {
					// Finds the newest finished, non-deleted drive of the same user by
					// departureDate, and copies its ending odometer reading as this drive's
					// starting default. With no earlier drive, the default is left as is.
					drives = getHelper().getDriveDao().queryBuilder()
							.limit(1L)
							.orderBy("departureDate", false)
							.where()
							.eq("user_hash", currentDrive.getUser().getHash())
							.and()
							.eq("deleted", false)
							.and()
							.eq("recording", false)
							.query();
					if (drives.size() == 1) {
						Drive lastDrive = drives.get(0);
						currentDrive.setOdometerStart(lastDrive.getOdometerEnd());
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
		
				// save drive to database
				try {
					// Storing the row assigns the id used by the saved state and by the driving
					// screen; if it fails the screen closes.
					getHelper().getDriveDao().create(currentDrive);
				} catch (SQLException e) {
					e.printStackTrace();
					finish();
				}
		    }
	
			// create listview
			data = new ArrayList<BasicNameValuePair>();
			// Only the titles of these pairs are shown; getView computes every value from
			// currentDrive. The order must match the position cases in getView and in the click
			// listener.
			data.add(new BasicNameValuePair(getString(R.string.Drive_odometerstart), "0"));
			data.add(new BasicNameValuePair(getString(R.string.Drive_category), getString(R.string.Universal_optional)));
			data.add(new BasicNameValuePair(getString(R.string.Drive_ekm), getString(R.string.Universal_optional)));
			data.add(new BasicNameValuePair(getString(R.string.Drive_purpose), getString(R.string.Universal_optional)));
			
			arrayAdapter = new ArrayAdapter<BasicNameValuePair>(this, R.layout.list_item_drive_details, data) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
		           LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		           // A new row is inflated on each call and convertView is not reused.
		           View row = inflater.inflate(R.layout.list_item_drive_details, parent, false);
		           if (row == null) return null;
		           TextView titleValue = (TextView)row.findViewById(R.id.list_item_drive_details_title);
		           TextView valueView = (TextView)row.findViewById(R.id.list_item_drive_details_value);	
		          	           
		           valueView.setVisibility(View.VISIBLE);

		           titleValue.setText(data.get(position).getName());
		           	           
		           switch (position) {
		           case 0:
		        	   valueView.setText(String.format(getString(R.string.Drive_zerokm), currentDrive.getOdometerStart()));
		        	   break;
		           case 1:
		        	   if (currentDrive.getCategory() != null)
		 					valueView.setText(currentDrive.getCategory().getTitle());
		 				else
		 					 valueView.setText(getString(R.string.Universal_optional));
		        	   break;
		           case 2:
		        	   // The payment is shown only after a rate has been set; before that the row
		        	   // shows the optional text even if the payment holds a number.
		        	   if (currentRate != -1)
		        		   valueView.setText(String.format("%.2f€", currentDrive.getPayment()));
		        	   else
		        		   valueView.setText(getString(R.string.Universal_optional));
		        	   break;
		           case 3:
		        	   if (currentDrive.getPurpose() != null)
		 					valueView.setText(currentDrive.getPurpose().getTitle());
		 				else
		 					valueView.setText(getString(R.string.Universal_optional));
		        	   break;
		        	   
		           }
		           return row;
				}
			};
			
			ListView list = (ListView)findViewById(R.id.lvNdList);
			list.setAdapter(arrayAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions 0 to 3 follow the order of the data list.
					switch (position) {
					case 0:
						changeOdometer();
						break;
					case 1:
						changeCategory();
						break;
					case 2:
						changeRate();
						break;
					case 3:
						changePurpose();
						break;
					}

				}
			});
		}
			
	}

	// orientation handling
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The drive is also written out, so the copy read back by this id holds the edits made on
		// this screen.
		outState.putInt("driveId", currentDrive.getId());

		// update database
		try {
			getHelper().getDriveDao().update(currentDrive);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		
		// Redraws the rows each time the screen starts again, for example when a child screen
		// returns.
		arrayAdapter.notifyDataSetChanged();
	}
	
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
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
	 * Takes the shared helper on first use only; onDestroy releases it once.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	    super.onActivityResult(requestCode, resultCode, resultData);
	    
	    if(requestCode == REQUEST_CODE_CATEGORY){
	    	// category
	    	if(resultCode == RESULT_OK){
	    		// get category
	    		Category newCategory;
				try {
					// A missing extra gives id 0. The new category's default rate replaces the
					// payment, so choosing a category sets the rate row.
					newCategory = getHelper().getCategoryDao().queryForId(resultData.getIntExtra("categoryId", 0));
					// set category to drive
		    		if (newCategory != null) {
		    			
		    			currentDrive.setCategory(newCategory);
		    			// update rate
		    			currentRate = newCategory.getDefaultRate();
		    			currentDrive.setPayment(currentRate);
		    			// if purpose is not set reset it
		    			if (currentDrive.getPurpose() == null) {
		    				// With no purpose yet, the first purpose of the category's collection
		    				// is taken; a category with no purposes leaves it empty.
		    				Purpose[] purposes = currentDrive.getCategory().getPurposes().toArray(new Purpose[currentDrive.getCategory().getPurposes().size()]);
		    				
		    				if(purposes.length > 0){
		    					currentDrive.setPurpose(purposes[0]);
		    				}
		    				
		    			}
		    			else {
		    				// An existing purpose is swapped for the one with the same title in
		    				// the new category.
		    				Purpose purpose = getHelper().getPurpose(currentDrive.getPurpose().getTitle(), currentDrive.getCategory().getId());
		    				currentDrive.setPurpose(purpose);
		    			}
					
					
		    		}
		    	} catch (SQLException e) {
					e.printStackTrace();
				}
	    		
	    	}
	    }

	    else if (requestCode == REQUEST_CODE_PURPOSE){
	    	// purpose
	    	if(resultCode == RESULT_OK){
	    		Purpose purpose;
				try {
					// The chosen purpose is marked used now and not deleted, and saved before it
					// is set on the drive.
					purpose = getHelper().getPurposeDao().queryForId(resultData.getIntExtra("purposeId", 0));
					// set purpose to drive
		    		if (purpose != null) {
		    			// set last use to today
		    			purpose.setLastUsed(new Date());
		    			purpose.setDeleted(false);
		    			getHelper().getPurposeDao().update(purpose);
		    			currentDrive.setPurpose(purpose);
		    		}
				} catch (SQLException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    // return from driving
	    else if (requestCode == REQUEST_CODE_DRIVING) {
    		if (resultCode == RESULT_OK) {
    			// The tracking service has stored the recorded drive. Taking it back keeps a later
    			// onSaveInstanceState from writing this screen's older copy over it.
    			try {
					// Reloads the fields of the stored row into currentDrive.
					getHelper().getDriveDao().refresh(currentDrive);
				} catch (SQLException e) {
					e.printStackTrace();
				}
    			// The details screen gets the id returned by the driving screen and is told the
    			// drive is new and should be analysed.
    			Intent intent = new Intent(this, DriveDetailsActivity.class);
    			intent.putExtra("driveId", resultData.getIntExtra("driveId", 0));
    			intent.putExtra("isNew", true);
    			intent.putExtra("analyze", true);
    			startActivityForResult(intent, REQUEST_CODE_DRIVE_DETAILS);
    		}
    		else if (resultCode == RESULT_CANCELED) {
    			// A cancelled recording keeps its row but marks it deleted, and this screen
    			// closes.
    			int id = resultData.getIntExtra("driveId", -1);
				if (id != -1) {
					Drive newDrive;
					try {
						newDrive = getHelper().getDriveDao().queryForId(id);
						newDrive.setDeleted(true);
						getHelper().getDriveDao().update(newDrive);

					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
    			finish();
    		}
    	} else if (requestCode == REQUEST_CODE_DRIVE_DETAILS) {
    		if (resultCode == RESULT_OK) {
    			// Only a confirmed details screen closes this one; otherwise the setup screen
    			// stays open.
    			finish();
    		}
    	} else if (requestCode == REQUEST_CODE_PAYMENT) {
    		// Comma decimals are accepted, and empty or unparsable text becomes 0. For example
    		// "0,45" becomes "0.45" and 0.45, and "-3" becomes 3.
    		if (resultData != null) {
    			String value = resultData.getStringExtra("value");
    			if (value != null)
    				value = value.replace(",", ".");
    			else
    				value = "";
    			
    			try
    			{
    				currentDrive.setPayment(Math.abs(Float.parseFloat(value)));
    			}
    			catch (NumberFormatException e) {
    				currentDrive.setPayment(0);
    			}
				if (currentDrive.getCategory() != null) {
					// The entered rate becomes the category's default, so choosing that category
					// later brings this rate back.
					currentDrive.getCategory().setDefaultRate(currentDrive.getPayment());
					try {
						getHelper().getCategoryDao().update(currentDrive.getCategory());
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
    			// After this the rate row shows the payment, even when it is 0.
    			currentRate = currentDrive.getPayment();

    			arrayAdapter.notifyDataSetChanged();
    		}
    	} else if (requestCode == REQUEST_CODE_ODOMETER) {
    		// Only whole numbers parse. "12,5" becomes "12.5", which Integer.parseInt rejects, so
    		// the start is set to 0.
    		if (resultData != null) {
    			String value = resultData.getStringExtra("value");
    			if (value != null)
    				value = value.replace(",", ".");
    			else
    				value = "";
    			
    			try
    			{
    				currentDrive.setOdometerStart(Math.abs(Integer.parseInt(value)));
    			}
    			catch (NumberFormatException e) {
    				currentDrive.setOdometerStart(0);
    			}
    			
    			arrayAdapter.notifyDataSetChanged();
    		}
    		
    	}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Up navigation closes the screen, and every item is reported as handled.
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        break;
	    }

	    return true;
	}

	private void changeOdometer() {
		Intent intent = new Intent(this, TextChangerActivity.class);
		intent.putExtra("title", getString(R.string.Drive_odometerstartkm));
		// A zero reading opens as an empty field; any other reading is shown without decimals.
		if (currentDrive.getOdometerStart() == 0)
			intent.putExtra("value", "");
		else
			intent.putExtra("value", String.format("%.0f", currentDrive.getOdometerStart()));
		startActivityForResult(intent, REQUEST_CODE_ODOMETER);
	}
	
	private void changeRate() {
		Intent intent = new Intent(this, TextChangerActivity.class);
		intent.putExtra("title", getString(R.string.Drive_ekm));
		// A zero payment opens as an empty field; any other payment is shown with two decimals.
		if (currentDrive.getPayment() == 0)
			intent.putExtra("value", "");
		else
			intent.putExtra("value", String.format("%.2f", currentDrive.getPayment()));
		startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}
	
	private void changeCategory() {
		Intent intent = new Intent(this, CPChangerActivity.class);
		intent.putExtra("type", "category");
		// -1 tells the chooser that no category is set.
		if (currentDrive.getCategory() != null)
			intent.putExtra("categoryId", currentDrive.getCategory().getId());
		else
			intent.putExtra("categoryId", -1);
		startActivityForResult(intent, REQUEST_CODE_CATEGORY);
	}
	
	private void changePurpose() {
		// Purposes belong to a category, so without one only a notice is shown.
		if (currentDrive.getCategory() != null) {
			Intent intent = new Intent(this, CPChangerActivity.class);
			intent.putExtra("type", "purpose");
			intent.putExtra("categoryId", currentDrive.getCategory().getId());
			startActivityForResult(intent, REQUEST_CODE_PURPOSE);
		}
		else {
		
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
		   	 
			alert.setMessage(getString(R.string.Drive_entercategorybeforepurpose));

			alert.setNegativeButton(getText(R.string.Universal_ok), null);

			alert.show();
		
		}
		
	}
	
	/**
	 * Takes a View so it can serve as a click handler. The edits are saved before launching, so
	 * the driving screen reads the current values by id; if saving fails, nothing is launched.
	 */
	public void startDriveAction(View view) {
		// update database
		try {
			getHelper().getDriveDao().update(currentDrive);
			Intent intent = new Intent(this, DrivingActivity.class);
			intent.putExtra("driveId", currentDrive.getId());

			startActivityForResult(intent, REQUEST_CODE_DRIVING);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
