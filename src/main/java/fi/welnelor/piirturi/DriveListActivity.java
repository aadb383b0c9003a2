/*
 * Lists the current user's finished, non-deleted drives, newest departure first and at most 100,
 * and lets the user open, copy or add one. refresh fills one shared drives list in place. The
 * ArrayAdapter wraps that same list, so later refreshes only need notifyDataSetChanged. onStart
 * reloads, asks PiirturiApplication to sync and registers a receiver that reloads again when a
 * sync-finished broadcast arrives; onStop unregisters it. A tap opens DriveDetailsActivity for
 * that drive, a long press offers to copy it, and the add menu item creates a blank drive; new and
 * copied drives open with isNew set to true.
 */
package fi.welnelor.piirturi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Drive;
import fi.welnelor.piirturi.data.Location;
import fi.welnelor.piirturi.data.Stop;
import fi.welnelor.piirturi.data.User;
import fi.welnelor.piirturi.sync.SyncAdapter;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DriveListActivity extends Activity {
    ListView list;
    private User currentUser = null;
    /**
     * Created by the first refresh and from then on only cleared and refilled, never replaced,
     * because the adapter holds this exact list.
     */
    private List<Drive> drives;
    private ArrayAdapter<Drive> arrayAdapter;
    private DatabaseHelper databaseHelper = null;
    private BroadcastReceiver syncReceiver;
    /**
     * Pattern is day.month.year with 24-hour time, used for the departure date in each row.
     */
    SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_list);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar()
                    .setBackgroundDrawable(
                            new ColorDrawable(Color.parseColor("#14bb2a")));

        }
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Must run before the adapter is built so that drives exists. false skips
        // notifyDataSetChanged, because arrayAdapter is still null here.
        refresh(false);

        // Getting reference to listView
        list = (ListView) findViewById(R.id.drive_list_list_view);

        arrayAdapter = new ArrayAdapter<Drive>(this, R.layout.list_item_drive_list, drives) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent){

                // A new row is inflated on every call and convertView is not reused, so each row
                // is rebuilt from drives at that position.
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.list_item_drive_list, parent, false);
                if (rowView == null){
                    return null;
                }
                else{
                    TextView purposeView = (TextView) rowView.findViewById(R.id.list_item_drive_list_purpose);
                    TextView dateView = (TextView) rowView.findViewById(R.id.list_item_drive_list_departure_date);
                    TextView lengthView = (TextView) rowView.findViewById(R.id.list_item_drive_list_length);
                    TextView durationView = (TextView) rowView.findViewById(R.id.list_item_drive_list_duration);

                    // position indexes drives directly, which holds because the adapter was built
                    // on that same list.
                    Drive selectedDrive = drives.get(position);

                    if (selectedDrive.getPurpose() != null) {
                        purposeView.setText(selectedDrive.getPurpose().getTitle());
                    } else {
                        purposeView.setText(getString(R.string.Drive_nopurpose));
                    }

                    if (selectedDrive.getDepartureDate() != null) {
                        dateView.setText(dateFormat.format(selectedDrive.getDepartureDate()));
                    } else {
                        dateView.setText(getString(R.string.Drive_nostartdate));
                    }

                    // The stored length is divided by 1000 and shown with two decimals in the
                    // default locale. For example, 15250 becomes 15.25km where the locale uses a
                    // decimal point.
                    lengthView.setText(String.format("%.2fkm", (selectedDrive.getTotalLenght() / 1000.0)));

                    if (selectedDrive.getDepartureDate() != null && selectedDrive.getArrivalDate() != null) {
                        // The duration is split into whole hours and leftover minutes. Example:
                        // 5400 seconds gives hours 1 and minutes 30, so the hours-and-minutes text
                        // is used; 1500 seconds gives hours 0 and minutes 25, so only minutes are
                        // shown. The minute division is on longs, so Math.floor changes nothing
                        // there.
                        long seconds = (selectedDrive.getArrivalDate().getTime() - selectedDrive.getDepartureDate().getTime()) / 1000;
                        double hours = Math.floor(seconds / 60.0 / 60.0);
                        double minutes = Math.floor((seconds - ((long) hours * 60 * 60)) / 60);

                        if (hours > 0) {
                            durationView.setText(String.format(getString(R.string.Drive_zerohzeromin), hours, minutes));
                        } else {
                            durationView.setText(String.format(getString(R.string.Drive_zeromin), minutes));
                        }
                    } else {
                        // Without both dates there is no duration, and the field is blanked.
                        durationView.setText("");
                    }
                }
                return rowView;
            }
        };
        list.setAdapter(arrayAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Gets the selected drive
                Drive selectedDrive = drives.get(position);
                // Open it in DriveDetailsActivity
                openDrive(selectedDrive, false);
            }
        });

        // The position is final so the dialog's copy button can look up the same drive later.
        list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        DriveListActivity.this);
                // set dialog message
                alertDialogBuilder
                        .setMessage(
                                getString(R.string.Drive_doyouwanttocopydrive))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.Universal_copy),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Copy drive
                                        Drive selectedDrive = drives.get(position);
                                        copyDrive(selectedDrive);
                                    }
                                })
                        .setNegativeButton(getText(R.string.Universal_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show alert
                alertDialog.show();
                return true;
            }
        });

    }
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        refresh(true);
        ((PiirturiApplication)getApplication()).sync();

        // Check for sync updates
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a state extra counts as finished, so it also triggers a
                // reload.
                int state = intent.getIntExtra("state", SyncAdapter.SYNC_ADAPTER_STATE_FINISHED);
                if(state == SyncAdapter.SYNC_ADAPTER_STATE_FINISHED) {
                    // Refresh view
                    refresh(true);
                }
            }
        };
        // Only broadcasts with the action PiirturiSyncService reach the receiver. A new receiver
        // is made on every start, and onStop unregisters and clears it.
        registerReceiver(syncReceiver, new IntentFilter("PiirturiSyncService"));
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        if(syncReceiver!=null) {
            unregisterReceiver(syncReceiver);
        }
        syncReceiver = null;
    }

    private void refresh(boolean onlyRefresh) {
        // Refresh content from database

        try {
            // The user is read again on every refresh, so the list follows whichever user is
            // current at that moment.
            currentUser = getHelper().getCurrentUser(this);
            if (drives == null) {
                drives = new ArrayList<Drive>();
            }
            // Calling removeAll with the list itself empties it in place, which keeps the
            // adapter's reference valid.
            drives.removeAll(drives);
            // Loads at most 100 drives with this user's hash that are neither recording nor
            // deleted, newest departure first.
            drives.addAll(getHelper()
                    .getDriveDao()
                    .queryBuilder()
                    .orderBy("departureDate", false)
                    .limit(100L)
                    .where()
                    .eq("recording", false)
                    .and()
                    .eq("user_hash", currentUser.getHash())
                    .and()
                    .eq("deleted", false)
                    .query());

        } catch (SQLException e) {
            // If the drive query throws after the clear, the list stays empty until the next
            // successful refresh.
            e.printStackTrace();
        }
        // true only after onCreate, once arrayAdapter exists.
        if (onlyRefresh) {
            arrayAdapter.notifyDataSetChanged();
        }
    }

    private void openDrive(Drive drive, boolean isNew) {
        // Creates intent and opens it
        Intent i = new Intent(this, DriveDetailsActivity.class);
        // DriveDetailsActivity receives the drive's id under driveId, along with the isNew flag.
        i.putExtra("driveId", drive.getId());
        i.putExtra("isNew", isNew);
        startActivity(i);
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

    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this,
                    DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Creates a blank drive that starts and ends now. Its odometer start is taken from the end of the
     * user's latest finished drive, and its end equals its start.
     */
    private void addNewDrive() {
        // Creates a new drive
        Drive drive = new Drive();

        // Sets account
        drive.setUser(currentUser);

        // Creates some default values
        drive.setDeleted(false);
        drive.setDepartureDate(new Date());
        drive.setArrivalDate(new Date());
        drive.setRecording(false);
        drive.setDepartureLongitude(-1);
        drive.setDepartureLatitude(-1);
        drive.setArrivalLatitude(-1);
        drive.setArrivalLongitude(-1);

        try {
            // Get previous odometer values
            List<Drive> drs = getHelper().getDriveDao().queryBuilder().limit(1L).orderBy("departureDate", false).where().eq("user_hash", currentUser.getHash()).and().eq("deleted", false).and().eq("recording", false).query();
            if (drs.size() == 1) {
                Drive lastDrive = drs.get(0);
                drive.setOdometerStart(lastDrive.getOdometerEnd());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        drive.setOdometerEnd(drive.getOdometerStart());

        try {
            //  Store drive to database
            getHelper().getDriveDao().create(drive);
        } catch (SQLException e) {
            e.printStackTrace();
            // If storing fails, the method returns without opening anything.
            return;
        }

        // Open drive
        openDrive(drive, true);

    }

    /**
     * Builds a new drive row from the old drive's user, category, payment, purpose, dates,
     * addresses, coordinates, odometer values, length and information, then copies its locations
     * and stops onto it. The recording flag and arrival longitude set first are replaced by the
     * old values a few lines later, and needSync is set to false.
     */
    public void copyDrive(Drive old) {
        // Creates a new drive
        Drive drive = new Drive();

        // Sets account
        drive.setUser(old.getUser());

        // Creates some default values
        drive.setDeleted(false);
        drive.setRecording(false);
        drive.setArrivalLongitude(-1);
        drive.setCategory(old.getCategory());
        drive.setPayment(old.getPayment());
        drive.setPurpose(old.getPurpose());
        drive.setRecording(old.getRecording());
        drive.setArrivalLongitude(old.getArrivalLongitude());
        drive.setArrivalLatitude(old.getArrivalLatitude());
        drive.setArrivalDate(old.getArrivalDate());
        drive.setArrivalAddress(old.getArrivalAddress());

        drive.setDepartureAddress(old.getDepartureAddress());
        drive.setDepartureLatitude(old.getDepartureLatitude());
        drive.setDepartureLongitude(old.getDepartureLongitude());
        drive.setDepartureDate(old.getDepartureDate());
        drive.setChangedDate(old.getChangedDate());
        drive.setInformation(old.getInformation());
        drive.setNeedSync(false);
        drive.setTotalLenght(old.getTotalLenght());
        drive.setOdometerEnd(old.getOdometerEnd());
        drive.setOdometerStart(old.getOdometerStart());
        // The drive is stored before its children so each copied location and stop can point at
        // the saved row. If this insert fails, no children are copied and nothing opens.
        try {
            //  Store drive to database
            getHelper().getDriveDao().create(drive);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        // Copy locations
        if (old.getLocations() != null) {
            // Each location is copied field by field with deleted forced to false. A failed insert
            // is logged, and the loop goes on to the next location.
            for (Location locationOld : old.getLocations()) {
                Location location = new Location();
                location.setDrive(drive);
                location.setTimestamp(locationOld.getTimestamp());
                location.setSpeed(locationOld.getSpeed());
                location.setLatitude(locationOld.getLatitude());
                location.setLongitude(locationOld.getLongitude());
                location.setAltitude(locationOld.getAltitude());
                location.setHorizontalAccuracy(locationOld.getHorizontalAccuracy());
                location.setVerticalAccuracy(locationOld.getVerticalAccuracy());
                location.setDeleted(false);
                try {
                    getHelper().getLocationDao().create(location);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        // Copy stops
        if (old.getStops() != null) {
            // Stops are copied the same way, with their dates, position and information; no
            // deleted flag is set on them.
            for (Stop stopOld : old.getStops()) {
                Stop stop = new Stop();
                stop.setDrive(drive);
                stop.setEndDate(stopOld.getEndDate());
                stop.setLatitude(stopOld.getLatitude());
                stop.setLongitude(stopOld.getLongitude());
                stop.setStartDate(stopOld.getStartDate());
                stop.setInformation(stopOld.getInformation());
                try {
                    getHelper().getStopDao().create(stop);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        // Open drive
        openDrive(drive, true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Creates a blank drive and opens it in DriveDetailsActivity with isNew true.
            case R.id.drive_list_action_add:
                // Add a new drive manually
                this.addNewDrive();
                break;
        }
        // Every item is reported as handled, including ones not matched above.
        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get menu items from xml file
        getMenuInflater().inflate(R.menu.drive_list, menu);
        return true;
    }

}
