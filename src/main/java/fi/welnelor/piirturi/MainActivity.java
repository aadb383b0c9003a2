/*
 * Shows the home screen for the signed-in user. On each start it requests a sync and loads the
 * current user, then either opens LoginActivity or fills in this month's drive count, length and
 * payment totals and asks about the oldest unfinished drive. A BroadcastReceiver registered in
 * onCreate and removed in onDestroy follows the sync adapter's state: it shows a progress dialog
 * for long syncs and refreshes the totals when one ends while the screen is resumed. The database
 * helper is taken lazily and released in onDestroy.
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
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Drive;
import fi.welnelor.piirturi.data.User;
import fi.welnelor.piirturi.sync.SyncAdapter;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {

	private DatabaseHelper databaseHelper = null;
	private User currentUser = null;
	private TextView driveCount;
	private TextView drivesLength;
	private TextView drivesPayment;
	private BroadcastReceiver syncReceiver;
	/**
	 * True between onResume and onPause; the sync receiver refreshes the totals only then, and
	 * onStart refreshes them when the screen comes back.
	 */
	private boolean visible = true;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );

		// hide action bar
		final ActionBar bar = getActionBar();
		if( bar != null ) {
			bar.hide();
		}

		setupLayout();

		driveCount = (TextView) findViewById( R.id.main_view_label_drive_count );
		drivesLength = (TextView) findViewById( R.id.main_view_label_drive_lenght );
		drivesPayment = (TextView) findViewById( R.id.main_view_label_drive_payment );

		final ProgressDialog dialog = new ProgressDialog( this ); // we need to show progress when syncing
		dialog.setMessage( getString( R.string.Universal_syncronizing ) );

		syncReceiver = new BroadcastReceiver() { // broadcast receiver is listening for sync service events
			@Override
			public void onReceive( Context context, Intent intent ) {
				// A broadcast without a state extra counts as finished, so it still dismisses the
				// dialog and refreshes. States other than the two checked below are ignored.
				int state = intent.getIntExtra( "state", SyncAdapter.SYNC_ADAPTER_STATE_FINISHED );
				if( state == SyncAdapter.SYNC_ADAPTER_STATE_WILL_TAKE_LONG_TIME ) {
					dialog.show();
				}
				if( state == SyncAdapter.SYNC_ADAPTER_STATE_FINISHED ) {
					if( visible ) {
						updateTop(); // we want to update latest driving data after syncing
					}
					dialog.dismiss();
				}
			}
		};
		// Registered for the whole life of the activity, not only while visible, so a sync that
		// ends in the background still dismisses the dialog.
		registerReceiver( syncReceiver, new IntentFilter( "PiirturiSyncService" ) );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		visible = false;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		Crashlytics.start( this );
		EasyTracker.getInstance( this ).activityStart( this );
		PiirturiApplication app = (PiirturiApplication) getApplication();
		// Every start requests a sync, including the return from LoginActivity after it finishes,
		// which runs this method again.
		app.sync(); // one sync request called here
		try {
			currentUser = getHelper().getCurrentUser( this );
		} catch( SQLException e ) {
			e.printStackTrace();
		}
		// Without a current user the login screen opens on top; when it finishes after a
		// successful login, this screen comes back through onStart.
		if( currentUser == null ) {
			// move to login activity
			Intent intent = new Intent( this, LoginActivity.class );
			startActivity( intent );
		}
		else {
			updateTop();
			checkUnfinishedDrives();
		}
		
		// checking google play services
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( this );
		if( resultCode != ConnectionResult.SUCCESS ) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
			alertDialogBuilder
			.setMessage( getString(R.string.Universal_errorGMSNotAvailable) )
			.setCancelable( true );
			alertDialogBuilder.setNegativeButton( getString( R.string.Universal_ok ), null );
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreate.
		unregisterReceiver( syncReceiver );
		// Released only if getHelper took it, so acquire and release stay paired.
		if( databaseHelper != null ) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance( this ).activityStop( this );
	}

	/**
	 * The five action methods take a View, the signature Android uses for onClick handlers
	 * declared in layouts; each one only opens its screen.
	 */
	public void drivesAction( View v ) {
		Intent intent = new Intent( MainActivity.this, DriveListActivity.class );
		startActivity( intent );
	}

	public void expensesAction( View v ) {
		Intent intent = new Intent( MainActivity.this, ExpenseListActivity.class );
		startActivity( intent );
	}

	public void newDriveAction( View v ) {
		Intent intent = new Intent( MainActivity.this, NewDriveActivity.class );
		startActivity( intent );
	}

	public void reportsAction( View v ) {
		Intent intent = new Intent( MainActivity.this, ReportListActivity.class );
		startActivity( intent );
	}

	public void settingsAction( View v ) {
		Intent intent = new Intent( MainActivity.this, SettingsActivity.class );
		startActivity( intent );
	}

	private DatabaseHelper getHelper() {
		if( databaseHelper == null ) {
			databaseHelper = OpenHelperManager.getHelper( this, DatabaseHelper.class );
		}
		return databaseHelper;
	}

	/**
	 * Sums the current user's drives that are not recording or deleted and whose departureDate
	 * falls between the first of this month at 00:00:00 and now. Each length is divided by 1000,
	 * and payment adds getPayment times that value. Example: lengths 12300 and 7700 with payments
	 * 0.5 and 0.4 give 20 and 6.15 + 3.08 = 9.23, shown as "20" and "9". With no user or a query
	 * error all three labels show 0.
	 */
	private void updateTop() {
		// display latest driving data
		List<Drive> drives;
		int driveCountNumber = 0;
		double driveLength = 0;
		double drivePaymentNumber = 0.0;

		if( currentUser != null ) {
			try {
				// let's take only current month drives
				Date toDate = new Date(); // now
				Calendar c = Calendar.getInstance();
				c.setTime( toDate );
				c.set( Calendar.DAY_OF_MONTH, 1 ); // first day of this month
				c.set( Calendar.HOUR_OF_DAY, 0 );
				c.set( Calendar.MINUTE, 0 );
				c.set( Calendar.SECOND, 0 );
				Date fromDate = c.getTime();
				drives = getHelper().getDriveDao().queryBuilder().where().eq( "user_hash", currentUser.getHash() ).
						and().eq( "recording", false ).and().eq( "deleted", false ).
						and().between( "departureDate", fromDate, toDate ).query();
				if( drives != null ) {
					driveCountNumber = drives.size();
					for( Drive drive : drives ) {
						double driveRowLength = drive.getTotalLenght() / 1000.0;
						driveLength += driveRowLength;
						drivePaymentNumber += drive.getPayment() * driveRowLength;
					}
				}
			} catch( SQLException e ) {
				e.printStackTrace();
			}
		}
		driveCount.setText( String.format( "%d", driveCountNumber ) );
		drivesLength.setText( String.format( "%.0f", driveLength ) );
		drivesPayment.setText( String.format( "%.0f", drivePaymentNumber ) );
	}

	/**
	 * Looks for the user's drives that are not recording or deleted and lack a category or a
	 * purpose, and if any exist offers to open the oldest in DriveDetailsActivity. onStart calls
	 * it only when currentUser is non-null.
	 */
	private void checkUnfinishedDrives() {
		// check if some drive is still missing its category or purpose
		QueryBuilder<Drive, Integer> qb;
		try {
			qb = getHelper().getDriveDao().queryBuilder();
			qb.orderBy( "departureDate", true );
			Where<Drive, Integer> w = qb.where();
			w.eq( "recording", false );
			w.eq( "user_hash", currentUser.getHash() );
			w.eq( "deleted", false );
			// and(3) joins the three preceding eq clauses, or(2) then joins the two isNull
			// clauses, and the final and(2) joins the two groups, so each count must match the
			// clauses added before it.
			w.and( 3 );
			w.isNull( "category_id" );
			w.isNull( "purpose_id" );
			w.or( 2 );
			w.and( 2 ); // (a and b and c) and (d or e)
			List<Drive> drives = qb.query();
			if( drives.size() > 0 ) {
				// unfinished drives found
				final Drive drive = drives.get( 0 ); // first one
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
				alertDialogBuilder
						.setMessage( getString( R.string.Universal_youhaveunfinisheddrivesdoyouwanttofinishthemnow ) )
						.setCancelable( true )
						.setPositiveButton( getString( R.string.Universal_yes ), new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int id ) {
								Intent intent = new Intent( MainActivity.this, DriveDetailsActivity.class );
								// DriveDetailsActivity receives the drive by its id under the
								// "driveId" extra.
								intent.putExtra( "driveId", drive.getId() );
								startActivity( intent );
							}
						} )
						.setNegativeButton( getString( R.string.Universal_no ), new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int id ) {
								dialog.cancel();
							}
						} );
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		} catch( SQLException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the top RelativeLayout as tall as the background image by applying the image's
	 * measured height on each global layout pass. The cast assumes the top view sits in a
	 * LinearLayout.
	 */
	private void setupLayout() {
		final ImageView topImage = (ImageView) findViewById( R.id.main_view_top_background );
		ViewTreeObserver vto = topImage.getViewTreeObserver();
		if( vto != null ) {
			vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if( topImage != null ) {
						int height = topImage.getHeight();
						RelativeLayout top = (RelativeLayout) findViewById( R.id.main_view_top );
						LinearLayout.LayoutParams params = (LinearLayout.
								LayoutParams) top.getLayoutParams();
						if( params != null ) {
							params.height = height;
						}
					}
				}
			} );
		}
	}
}
