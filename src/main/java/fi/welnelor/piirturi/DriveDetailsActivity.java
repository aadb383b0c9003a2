/*
 * Edits one stored drive, chosen by the "driveId" intent extra, as a thirteen-row list in which
 * each row position stands for one drive field, both when drawing rows and when handling taps. A
 * tap opens a date and time picker, a confirm dialog, or another activity started with a request
 * code; onActivityResult parses the returned extras into currentDrive and redraws the list. The
 * drive row is written only in save, which sets the sync flag and finishes; the category and
 * purpose tables can be updated earlier, from onActivityResult. With the "analyze" extra, a
 * background task first fills in the arrival address and copies category, purpose and payment from
 * earlier drives of the same user.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fi.welnelor.piirturi.data.Category;
import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Drive;
import fi.welnelor.piirturi.data.Purpose;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the drive under edit in memory until save or cancel writes it back and finishes with
 * RESULT_OK.
 */
public class DriveDetailsActivity extends Activity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; each of the
	 * ten is distinct. No branch there handles REQUEST_CODE_ROUTE, so returning from the route
	 * screen changes nothing here.
	 */
	private int REQUEST_CODE_CATEGORY					= 0;
	private int REQUEST_CODE_PURPOSE					= 1;
	private int REQUEST_CODE_DEPARTURE_ADDRESS			= 2;
	private int REQUEST_CODE_ARRIVAL_ADDRESS			= 3;
	private int REQUEST_CODE_ROUTE						= 4;
	private int REQUEST_CODE_PAYMENT					= 5;
	private int REQUEST_CODE_LENGTH						= 6;
	private int REQUEST_CODE_INFORMATION				= 7;
	private int REQUEST_CODE_ODOMETER_START 			= 8;
	private int REQUEST_CODE_ODOMETER_END 				= 9;	

	/**
	 * Loaded once in onCreate and then read and changed by the row renderer, every result branch,
	 * the pickers and the analysis task.
	 */
	Drive currentDrive;
	/**
	 * Overwritten in onCreate, which falls back to -1 when the extra is absent; if no row matches,
	 * the activity finishes.
	 */
	int driveId = 0;	
	
	/**
	 * When true, cancelling does not just close: the drive is marked deleted and saved.
	 */
	private boolean isNew = false;
	/**
	 * When true, onCreate starts the background task that guesses the arrival address, category,
	 * purpose and payment.
	 */
	private boolean analyze = false;
	
	ListView list;
	private ArrayAdapter<BasicNameValuePair> arrayAdapter;
	
	/**
	 * Only the titles here are drawn; each value stays empty because getView reads the shown
	 * values straight from currentDrive.
	 */
	private List<BasicNameValuePair> data;
	
    /**
     * Taken lazily by getHelper and released in onDestroy only if it was taken.
     */
    DatabaseHelper databaseHelper = null;
    
    /**
     * Day, month and four-digit year, then 24-hour hours and minutes, used for both date rows.
     */
    SimpleDateFormat dateFormat;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_drive_details);
	
	dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	
	// Replaces the action bar with a layout holding done and cancel buttons, which call save and
	// cancel.
	ActionBar actionBar = getActionBar();
	if (actionBar != null) {
		Context context = actionBar.getThemedContext();
		if (context != null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View actionbarLayout = inflater.inflate(R.layout.actionbar, null);
			if (actionbarLayout != null) {						
				actionbarLayout.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {save();}
				});	
				actionbarLayout.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {cancel();}
				});	
				// The mask clears home and title while the options turn on the custom view, so
				// only the custom layout is shown.
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
				actionBar.setCustomView(actionbarLayout, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
	}
	
	driveId = getIntent().getIntExtra("driveId", -1);
	isNew = getIntent().getBooleanExtra("isNew", false);
	analyze = getIntent().getBooleanExtra("analyze", false);	
			
	// On a query error or a missing drive the activity finishes and returns before any list is
	// built, so every later handler can use currentDrive without a null check.
	try {
		currentDrive = getHelper().getDriveDao().queryForId(driveId);
	} catch (SQLException e) {
		e.printStackTrace();
		finish();
		return;
	}
	if (currentDrive == null) {
		finish();
		return;
	}
	
	
	// The order of these rows is the contract with the switches in getView and onItemClick:
	// position 0 is category, 12 is remove. Inserting a row shifts every index after it in all
	// three places.
	data = new ArrayList<BasicNameValuePair>();
	data.add(new BasicNameValuePair(getString(R.string.Drive_category), ""));
	data.add(new BasicNameValuePair(getString(R.string.Drive_ekm), ""));
	data.add(new BasicNameValuePair(getString(R.string.Drive_purpose), ""));
	data.add(new BasicNameValuePair(getString(R.string.Drive_departureaddress), ""));
	data.add(new BasicNameValuePair(getString(R.string.Drive_arrivaladdress), ""));
	data.add(new BasicNameValuePair(getString(R.string.Drive_totallength), ""));	
	data.add(new BasicNameValuePair(getString(R.string.Drive_odometerstart), ""));
	data.add(new BasicNameValuePair(getString(R.string.Drive_odometerend), ""));
	data.add(new BasicNameValuePair(getString(R.string.Drive_departuredate), ""));	
	data.add(new BasicNameValuePair(getString(R.string.Drive_arrivaldate), ""));	
	data.add(new BasicNameValuePair(getString(R.string.Drive_information), ""));	
	data.add(new BasicNameValuePair(getString(R.string.Drive_route), ""));
	data.add(new BasicNameValuePair(getString(R.string.Universal_remove), ""));	
	
	
	list = (ListView) findViewById(R.id.drive_details_list_view);
	
	// Inflates a fresh row on every call, ignoring convertView, and picks the value text by row
	// position.
	arrayAdapter = new ArrayAdapter<BasicNameValuePair>(this, R.layout.list_item_drive_details, data) {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.list_item_drive_details, parent, false);
			if(rowView == null) return null;								
	    	TextView title = (TextView)rowView.findViewById(R.id.list_item_drive_details_title);
	    	TextView value = (TextView)rowView.findViewById(R.id.list_item_drive_details_value);
	    	// The value field is visible by default; only the route and remove rows hide it.
	    	value.setVisibility(View.VISIBLE);
	    	
	    	title.setText(data.get(position).getName());
	    	
	    	switch (position) {
	    		case 0:
	    			Category c = currentDrive.getCategory();
	    			if (c != null) {
	    				value.setText(c.getTitle());
	    			} else value.setText(getString(R.string.Drive_nocategory));
	    			break;
	    		case 1:
	    			// Two decimals and a euro sign, so a payment of 0.4 shows as 0.40€; the
	    			// default locale may print a comma as the separator.
	    			value.setText(String.format("%.2f€", currentDrive.getPayment()));
	    			break;
	    		case 2:
	    			Purpose p = currentDrive.getPurpose();
	    			if (p != null) {
	    				value.setText(p.getTitle());
	    			} else value.setText(getString(R.string.Drive_nopurpose));
	    			break;
	    		case 3:
	    			value.setText(currentDrive.getDepartureAddress());
	    			break;
	    		case 4:
	    			value.setText(currentDrive.getArrivalAddress());
	    			break;
	    		case 5:
		    		// Total length is stored in metres, so 12340 shows as 12.34 km.
		    		value.setText(String.format("%.2f km", currentDrive.getTotalLenght() / 1000));
	    			break;
	    		case 6:		    		
		    		// Odometer readings are shown with no decimals.
		    		value.setText(String.format("%.0f km", currentDrive.getOdometerStart()));
	    			break;
	    		case 7:		    		
		    		value.setText(String.format("%.0f km", currentDrive.getOdometerEnd()));
	    			break;
	    		case 8:
	    			if (currentDrive.getDepartureDate() != null) {
	    				value.setText(dateFormat.format(currentDrive.getDepartureDate()));
	    			} else value.setText("");
	    			break;
	    		case 9:
	    			if (currentDrive.getArrivalDate() != null) {
	    				value.setText(dateFormat.format(currentDrive.getArrivalDate()));
	    			} else value.setText("");
	    			break;
	    		case 10:
	    			if (currentDrive.getInformation() != null) {
	    				if (currentDrive.getInformation().length() > 0) {
		    				// Shows at most the first 10 characters: a 25-character note shows
		    				// only its first 10, while a 4-character one shows whole.
		    				value.setText(currentDrive.getInformation().substring(0, currentDrive.getInformation().length() > 10 ? 10 : currentDrive.getInformation().length()));
		    			} else value.setText("");
	    			} else value.setText("");
	    			break;
	    		case 11:
	    			value.setText("");
	    			value.setVisibility(View.GONE);
	    			// The route row is greyed when the drive has no recorded locations, but a tap
	    			// on it still opens the route screen.
	    			if (currentDrive.getLocations() == null || currentDrive.getLocations().size() == 0) {
	    				title.setTextColor(getResources().getColor(R.color.light_gray_text));
	    			}
	    			break;
	    		case 12:
	    			value.setText("");
	    			value.setVisibility(View.GONE);
	    			break;
	    	}
	    	return rowView;
		}
	};	
	list.setAdapter(arrayAdapter);	
	// Each position calls the editor for the field drawn at that same position in getView.
	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	switch (position) {
        		case 0: changeCategory(); break;
        		case 1: changeRate(); break;
        		case 2: changePurpose(); break;
        		case 3: changeDepartureAddress(); break;
        		case 4: changeArrivalAddress(); break;
        		case 5: changeLength(); break;
        		case 6: changeOdometerStart(); break;
        		case 7: changeOdometerEnd(); break;
        		case 8: changeDepartureDate(); break;
        		case 9: changeArrivalDate(); break;
        		case 10: changeInformation(); break;
        		case 11: changeRoute(); break;
        		case 12: removeDrive(); break;
        	}
        }
    });
	
	if (analyze) {
		// Not cancelable, so the list cannot be edited while the task changes currentDrive; it is
		// dismissed on the UI thread at the end of the task.
		final android.app.ProgressDialog dialog = new android.app.ProgressDialog(this);
		dialog.setMessage(getString(R.string.Drive_analyzing));
		dialog.setCancelable(false);
		dialog.show();
		
		// The task returns nothing and has no onPostExecute; its last step posts the UI work with
		// runOnUiThread.
		android.os.AsyncTask analyzeTask = new android.os.AsyncTask() {
			@Override
			protected Object doInBackground(Object[] arg0) {
				// Jos osoitetta ei saada, se haetaan Androidin Geocoderin kautta
				if (currentDrive.getArrivalLatitude() != -1 && currentDrive.getArrivalLongitude() != -1) {
					// A latitude or longitude of -1 means no arrival coordinates, and then the
					// address is left untouched. Otherwise the helper is asked first and the
					// Geocoder is used only for a null or empty reply.
					String resultAddress = getHelper().getAddressForLatLng(DriveDetailsActivity.this, new LatLng(currentDrive.getArrivalLatitude(), currentDrive.getArrivalLongitude()));
					if (resultAddress == null || resultAddress.isEmpty()) {
						Geocoder coder = new Geocoder(DriveDetailsActivity.this, new Locale("fi"));
						List<android.location.Address> addresses = null;
						try {
						    addresses = coder.getFromLocation(currentDrive.getArrivalLatitude() , currentDrive.getArrivalLongitude(), 1);
						    if (addresses != null && addresses.size() > 0) {
						    	android.location.Address a = addresses.get(0);
						        int maxAddressLineIndex = a.getMaxAddressLineIndex();
						        String address = "";
						        // Each non-null address line is appended with a leading space, so
						        // lines A and B with postal code P and country C give " A B P C".
						        for (int addressIndex = 0; addressIndex <= maxAddressLineIndex; addressIndex++) {
						        	String addressFragment = a.getAddressLine(addressIndex);
						        	if (addressFragment != null) address += " " + addressFragment;
						        }
						        String postalCode = a.getPostalCode();
						        String region = a.getAdminArea();
						        String country = a.getCountryName();
						        // Reached only when the Geocoder gives at least one result; on no
						        // result or an IOException, resultAddress keeps the helper's null
						        // or empty value.
						        resultAddress = "";
						        if (address.length() > 0) resultAddress = address;
						        if (postalCode != null && postalCode.length() > 0) resultAddress += " " + postalCode;
						        if (region != null && region.length() > 0) resultAddress += " " + region;
						        if (country != null && country.length() > 0) resultAddress += " " + country;						        		
						    }
						} catch (IOException e1) {
						    e1.printStackTrace();
						}
					 }
					// Runs whenever coordinates exist, so a stored arrival address is replaced
					// even by a null or empty result.
					currentDrive.setArrivalAddress(resultAddress);
				}
				
				if (currentDrive.getArrivalAddress() != null && !currentDrive.getArrivalAddress().isEmpty() && currentDrive.getDepartureAddress() != null && !currentDrive.getDepartureAddress().isEmpty()) {
					// Jos samat osoitteet löytyvät viideltä aiemmalta matkalta, kategoria, tarkoitus ja hinta otetaan niistä
					try {						
						// Up to five finished, non-deleted drives of the same user with the same
						// two addresses, newest departure first; and(5) joins the five clauses
						// before it with AND.
						QueryBuilder<Drive, Integer> queryBuilder = getHelper().getDriveDao().queryBuilder();
						queryBuilder.limit(5L);								
						queryBuilder.orderBy("departureDate", false);
						Where<Drive, Integer> where = queryBuilder.where();
						where.eq("user_hash", currentDrive.getUser().getHash());
						where.eq("recording", false);
						where.eq("deleted", false);
						where.eq("arrivalAddress", currentDrive.getArrivalAddress());
						where.eq("departureAddress", currentDrive.getDepartureAddress());
						where.and(5);				
						List<Drive> driveList = queryBuilder.query();							
						// Acts only when the limit of five is reached; with four matches nothing
						// is copied. The last element is the oldest of the five newest.
						if (driveList != null && driveList.size() >= 5) {
							Drive drive = driveList.get(driveList.size() - 1); // Hinta, luokka ja purpose vanhimmasta
							currentDrive.setCategory(drive.getCategory());
							currentDrive.setPurpose(drive.getPurpose());
							currentDrive.setPayment(drive.getPayment());
						}							
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				
				// Jos kategoriaa ei vielä ole, kategoria, purpose ja hinta otetaan aiemmalta matkalta
				if (currentDrive.getCategory() == null) {
					try {						
						QueryBuilder<Drive, Integer> queryBuilder = getHelper().getDriveDao().queryBuilder();
						// With two rows the older of the two newest drives is copied; with one
						// row, that one.
						queryBuilder.limit(2L);									
						queryBuilder.orderBy("departureDate", false);
						Where<Drive, Integer> where = queryBuilder.where();
						where.eq("user_hash", currentDrive.getUser().getHash());
						where.eq("recording", false);
						where.eq("deleted", false);
						where.and(3);				
						List<Drive> driveList = queryBuilder.query();	
						if (driveList != null && driveList.size() > 0) {
							Drive drive = driveList.get(driveList.size() - 1); // Hinta, luokka ja purpose vanhimmasta
							currentDrive.setCategory(drive.getCategory());
							currentDrive.setPurpose(drive.getPurpose());
							currentDrive.setPayment(drive.getPayment());
						}							
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				
				// The adapter reads currentDrive directly, so redrawing on the UI thread shows
				// every value the task filled in.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						arrayAdapter.notifyDataSetChanged();						
					}
				});
				return null;
			}
		};
		analyzeTask.execute();
	}
	
	
}

/**
 * Analytics start and stop are paired with onStart and onStop.
 */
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

/**
 * Back acts like the cancel button, so a new drive is marked deleted rather than left behind.
 */
@Override
public void onBackPressed() { cancel(); }

/**
 * Only the category and purpose branches check RESULT_OK; the other branches act on any result
 * that carries an intent.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	super.onActivityResult(requestCode, resultCode, intent);
		
	if (requestCode == REQUEST_CODE_CATEGORY) {
		if (resultCode == Activity.RESULT_OK) {		     
			Category newCategory = null;
			try {
				// A missing extra becomes id 0.
				newCategory = getHelper().getCategoryDao().queryForId(intent.getIntExtra("categoryId", 0));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (newCategory != null) {
				currentDrive.setCategory(newCategory);
				// Picking a category always resets the payment to that category's default rate,
				// replacing any rate typed earlier.
				currentDrive.setPayment(newCategory.getDefaultRate());
				if (currentDrive.getPurpose() == null) {
					// With no purpose yet, the first purpose in the category's collection order is
					// used; an empty collection leaves it null.
					Purpose[] purposes = newCategory.getPurposes().toArray(new Purpose[newCategory.getPurposes().size()]);
					if (purposes.length > 0) currentDrive.setPurpose(purposes[0]);
				} else {
					try {
						// An existing purpose is swapped for the helper's lookup by the same title
						// under the new category.
						currentDrive.setPurpose(getHelper().getPurpose(currentDrive.getPurpose().getTitle(), newCategory.getId()));
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				arrayAdapter.notifyDataSetChanged();
			}				
		}		
	} else if (requestCode == REQUEST_CODE_PURPOSE) {
		if (resultCode == Activity.RESULT_OK) {		     
			Purpose newPurpose = null;
			try {
				newPurpose = getHelper().getPurposeDao().queryForId(intent.getIntExtra("purposeId", 0));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (newPurpose != null) {
				// The purpose is marked as just used and not deleted, and written to the purpose
				// table at once, even if the drive is never saved.
				newPurpose.setLastUsed(new Date());
				newPurpose.setDeleted(false);
				try {
					getHelper().getPurposeDao().update(newPurpose);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				currentDrive.setPurpose(newPurpose);
				arrayAdapter.notifyDataSetChanged();
			}				
		}
		
	} else if (requestCode == REQUEST_CODE_DEPARTURE_ADDRESS) {
		if (intent != null) {
			// A result without an "address" extra keeps the current address.
			String newAddress = intent.getStringExtra("address");
			if (newAddress != null) {
				currentDrive.setDepartureAddress(newAddress);
				arrayAdapter.notifyDataSetChanged();
			}
		}
		
	} else if (requestCode == REQUEST_CODE_ARRIVAL_ADDRESS) {
		if (intent != null) {
			String newAddress = intent.getStringExtra("address");
			if (newAddress != null) {
				currentDrive.setArrivalAddress(newAddress);
				arrayAdapter.notifyDataSetChanged();
			}
		}
		
	} else if (requestCode == REQUEST_CODE_INFORMATION) {
		if (intent != null) {
			String information = intent.getStringExtra("value");
			if (information != null) {
				currentDrive.setInformation(information);
				arrayAdapter.notifyDataSetChanged();
			}
		}
		
	} else if (requestCode == REQUEST_CODE_PAYMENT) {
		if (intent != null) {
			String value = intent.getStringExtra("value");
			// The editor was prefilled by String.format, which may print a comma, so "12,50" is
			// turned into 12.5. A missing value becomes "", which fails to parse and sets the
			// payment to 0; a negative entry is stored as its absolute value.
			if (value != null) value = value.replace(",", "."); else value = ""; 
			try {
				currentDrive.setPayment(Math.abs(Float.parseFloat(value)));
			} catch (NumberFormatException e) {
				currentDrive.setPayment(0);
			}
			
			if (currentDrive.getCategory() != null) {			
				// The typed rate also becomes the category's default and is written at once, so a
				// later pick of this category (see the category branch) starts from it.
				currentDrive.getCategory().setDefaultRate(currentDrive.getPayment());
				try {
					getHelper().getCategoryDao().update(currentDrive.getCategory());
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}			
			arrayAdapter.notifyDataSetChanged();
		}
		
	} else if (requestCode == REQUEST_CODE_LENGTH) {		
		if (intent != null) {
			String value = intent.getStringExtra("value");
			if (value != null) value = value.replace(",", "."); else value = "";
			try {
				// Entered in kilometres, stored in metres: "3,5" becomes 3500; unparsable text
				// gives 0.
				currentDrive.setTotalLenght(Math.abs(Float.parseFloat(value)) * 1000);
			} catch (NumberFormatException e) {
				currentDrive.setTotalLenght(0.0);			
			}
			
			// Odometer end is derived from the start plus the length in km: a start of 1000 and
			// 3000 metres gives an end of 1003.
			currentDrive.setOdometerEnd(currentDrive.getOdometerStart() + currentDrive.getTotalLenght() / 1000);
			arrayAdapter.notifyDataSetChanged();
		}
		
	} else if (requestCode == REQUEST_CODE_ODOMETER_START) {
		if (intent != null) {
			String value = intent.getStringExtra("value");
			if (value != null) value = value.replace(",", "."); else value = "";
			try {
				// parseInt accepts whole numbers only, so "12.5" or "12,5" fails and sets 0. The
				// length and the other odometer reading are not adjusted.
				currentDrive.setOdometerStart(Math.abs(Integer.parseInt(value)));
			} catch (NumberFormatException e) {
				currentDrive.setOdometerStart(0);
			}
			
			arrayAdapter.notifyDataSetChanged();
		}		
		
	} else if (requestCode == REQUEST_CODE_ODOMETER_END) {
		if (intent != null) {
			String value = intent.getStringExtra("value");
			if (value != null) value = value.replace(",", "."); else value = "";
			try {
				// As with the start reading: whole kilometres only, unparsable text gives 0, and
				// the length is not recomputed.
				currentDrive.setOdometerEnd(Math.abs(Integer.parseInt(value)));
			} catch (NumberFormatException e) {
				currentDrive.setOdometerEnd(0);
			}
			
			arrayAdapter.notifyDataSetChanged();
		}					
	}
}

/**
 * A new drive is kept as a deleted row instead of being left as a live entry; an existing drive is
 * left unchanged and any edits are dropped.
 */
private void cancel() {
	if (isNew) {
		currentDrive.setDeleted(true);
		save();
	} else {
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		finish();	
	}
}

/**
 * Category and purpose are required only for a drive not marked deleted, where a null deleted flag
 * counts as not deleted; a removed or cancelled drive saves even if incomplete.
 */
private void save() {
	if (currentDrive.getDeleted() == null || !currentDrive.getDeleted()) {
		if (currentDrive.getCategory() == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);			
			alertDialogBuilder.setMessage(getString(R.string.Drive_entercategorytosavedrive)).setNegativeButton("OK", null).setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			return;
		}
		if (currentDrive.getPurpose() == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);			
			alertDialogBuilder.setMessage(getString(R.string.Drive_enterpurposetosavedrive)).setNegativeButton("OK", null).setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			return;	
		}		
	}
	
	try {
		// The sync flag is set on every save, deletions included. A failed update is only printed,
		// and the activity still finishes with RESULT_OK.
		currentDrive.setNeedSync(true);
		getHelper().getDriveDao().update(currentDrive);
	} catch (SQLException e) {
		e.printStackTrace();
	}
	Intent returnIntent = new Intent();
	setResult(RESULT_OK, returnIntent);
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
 * Takes the helper on first use, from the UI thread or the analysis task, and then reuses it.
 */
private DatabaseHelper getHelper() {
    if (databaseHelper == null) databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    return databaseHelper;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Home cancels; every item is reported as handled by returning true.
	switch (item.getItemId()) {
		case android.R.id.home:
			cancel(); 
		break;
   	}
	return true;
}

private void changeRate() {
	Intent intent = new Intent(DriveDetailsActivity.this, TextChangerActivity.class);
	intent.putExtra("title", getString(R.string.Drive_ekm));
	// A zero payment opens the editor with an empty field; otherwise two decimals in the default
	// locale, which the payment branch parses back.
	if (currentDrive.getPayment() == 0) {
		intent.putExtra("value", "");
	} else {
		intent.putExtra("value", String.format("%.2f", currentDrive.getPayment()));
	}	
	startActivityForResult(intent, REQUEST_CODE_PAYMENT);	
}

private void changeCategory() {
	Intent intent = new Intent(DriveDetailsActivity.this, CPChangerActivity.class);
	intent.putExtra("type", "category");
	// -1 is passed when the drive has no category yet.
	if (currentDrive.getCategory() != null) {
		intent.putExtra("categoryId", currentDrive.getCategory().getId());
	} else intent.putExtra("categoryId", -1);
	startActivityForResult(intent, REQUEST_CODE_CATEGORY);	
}

private void changePurpose() {
	// The purpose picker is scoped to the drive's category, so without one only a message is
	// shown.
	if (currentDrive.getCategory() != null) {
		Intent intent = new Intent(DriveDetailsActivity.this, CPChangerActivity.class);
		intent.putExtra("type", "purpose");
		intent.putExtra("categoryId", currentDrive.getCategory().getId());
		startActivityForResult(intent, REQUEST_CODE_PURPOSE);
	} else {
		AlertDialog.Builder alert = new AlertDialog.Builder(DriveDetailsActivity.this);
		alert.setMessage(getString(R.string.Drive_entercategorybeforepurpose));
		alert.show();					
	}
}

private void changeDepartureAddress() {	
	Intent intent = new Intent(DriveDetailsActivity.this, AddressChangerActivity.class);
	// The editor gets the stored coordinates and current address; its reply is read by the
	// departure branch of onActivityResult.
	intent.putExtra("latitude", currentDrive.getDepartureLatitude());
	intent.putExtra("longitude", currentDrive.getDepartureLongitude());
	intent.putExtra("title", getString(R.string.Drive_departureaddress));
	intent.putExtra("address", currentDrive.getDepartureAddress());
	startActivityForResult(intent, REQUEST_CODE_DEPARTURE_ADDRESS);
}

private void changeArrivalAddress() {
	Intent intent = new Intent(DriveDetailsActivity.this, AddressChangerActivity.class);
	intent.putExtra("latitude", currentDrive.getArrivalLatitude());
	intent.putExtra("longitude", currentDrive.getArrivalLongitude());
	intent.putExtra("title", getString(R.string.Drive_arrivaladdress));
	intent.putExtra("address", currentDrive.getArrivalAddress());
	startActivityForResult(intent, REQUEST_CODE_ARRIVAL_ADDRESS);
}

private void changeLength() {
	Intent intent = new Intent(DriveDetailsActivity.this, TextChangerActivity.class);
	intent.putExtra("title", getString(R.string.Drive_driveLenghthkm));
	// The editor shows kilometres with two decimals, matching the metres-to-km conversion in the
	// length branch.
	if (currentDrive.getTotalLenght() == 0.0) {
		intent.putExtra("value", "");
	} else {
		intent.putExtra("value", String.format("%.2f", currentDrive.getTotalLenght() / 1000));
	}
	startActivityForResult(intent, REQUEST_CODE_LENGTH);	
}

private void changeOdometerStart() {
	Intent intent = new Intent(DriveDetailsActivity.this, TextChangerActivity.class);
	intent.putExtra("title", getString(R.string.Drive_odometerstartkm));
	// A zero reading opens an empty field; otherwise whole kilometres.
	if (currentDrive.getOdometerStart() == 0.0) {
		intent.putExtra("value", "");
	} else {
		intent.putExtra("value", String.format("%.0f", currentDrive.getOdometerStart()));
	}
	startActivityForResult(intent, REQUEST_CODE_ODOMETER_START);	
}

private void changeOdometerEnd() {
	Intent intent = new Intent(DriveDetailsActivity.this, TextChangerActivity.class);
	intent.putExtra("title", getString(R.string.Drive_odometerEndkm));
	if (currentDrive.getOdometerEnd() == 0.0) {
		intent.putExtra("value", "");
	} else {
		intent.putExtra("value", String.format("%.0f", currentDrive.getOdometerEnd()));
	}
	startActivityForResult(intent, REQUEST_CODE_ODOMETER_END);	
}

private void changeInformation() {
	Intent intent = new Intent(DriveDetailsActivity.this, TextChangerActivity.class);
	intent.putExtra("title", getString(R.string.Drive_information));
	intent.putExtra("value", currentDrive.getInformation());
	// The note is edited in multiline mode and stored whole; only the list row truncates it.
	intent.putExtra("mode", TextChangerActivity.TEXT_CHANGER_MODE_MULTILINE);
	startActivityForResult(intent, REQUEST_CODE_INFORMATION);	
}


private void changeDepartureDate() {
	final Date originalDate = currentDrive.getDepartureDate();
	// The pickers start from the stored date, or from now when there is none. The drive changes
	// only after both date and time are set, because calendar is a local copy.
	final Calendar calendar = Calendar.getInstance();
	if (originalDate != null) calendar.setTime(originalDate);
	DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);				
			TimePickerDialog timePickerDialog = new TimePickerDialog(DriveDetailsActivity.this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {					                       
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                	// Only the hour and minute are set, so the seconds and milliseconds of the
                	// starting date, or of now, stay in the result.
                	calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					Date newDate = calendar.getTime();
					currentDrive.setDepartureDate(newDate);
					arrayAdapter.notifyDataSetChanged();
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
			timePickerDialog.show();
		}
	}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	datePickerDialog.show();
}

private void changeArrivalDate() {
	// Same flow as changeDepartureDate, for the arrival date; the drive changes only after both
	// pickers are confirmed.
	final Date originalDate = currentDrive.getArrivalDate();
	final Calendar calendar = Calendar.getInstance();
	if (originalDate != null) calendar.setTime(originalDate);
	DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);				
			TimePickerDialog timePickerDialog = new TimePickerDialog(DriveDetailsActivity.this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {					                       
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                	calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					Date newDate = calendar.getTime();
					currentDrive.setArrivalDate(newDate);
					arrayAdapter.notifyDataSetChanged();
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
			timePickerDialog.show();
		}
	}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	datePickerDialog.show();
}

/**
 * Opens the route screen for this drive's id.
 */
private void changeRoute() {
	Intent intent = new Intent(DriveDetailsActivity.this, RouteChangerActivity.class);
	intent.putExtra("driveId", currentDrive.getId());
	startActivityForResult(intent, REQUEST_CODE_ROUTE);		
}

/**
 * Yes marks the drive deleted and calls save, which skips the category and purpose checks and
 * finishes; No only closes the dialog.
 */
private void removeDrive() {
	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DriveDetailsActivity.this);
	alertDialogBuilder.setMessage(getString(R.string.Drive_doyouwanttoremovedrive)).setCancelable(true).setPositiveButton(getString(R.string.Universal_yes), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			currentDrive.setDeleted(true);
			save();
		}
	}).setNegativeButton(getString(R.string.Universal_no),new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}					
	});	
	AlertDialog alertDialog = alertDialogBuilder.create();
	alertDialog.show();
}

}
