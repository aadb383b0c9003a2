/*
 * Runs the mileage app's driving flow under Robolectric. Robolectric only records the activities
 * and services a screen starts, so each test builds the next screen or service from the recorded
 * intent by hand. startDriving builds the driving screen and the tracking service, fix feeds GPS
 * locations through the shadow LocationManager, and endDriving stops the service and hands the
 * driving screen's result back to the setup screen. The service and drivingRequest fields carry
 * state between these helpers, so startDriving must run before endDriving. Each test then checks
 * the screens' text and the Drive read back through helper's DAOs.
 */
package fi.welnelor.piirturi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import fi.welnelor.piirturi.data.Category;
import fi.welnelor.piirturi.data.Drive;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DrivingTest extends TestSupport {

	/**
	 * Application context used for strings, the Piirturi preferences and the location service.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by startDriving, or directly in the service test; the asserts on the finished drive run
	 * only after it is destroyed.
	 */
	private ServiceController<PiirturiTrackingService> service;
	/**
	 * Kept so endDriving can deliver the driving screen's result against the same request.
	 */
	private Intent drivingRequest;
	/**
	 * Fixed once per test; fix times and expected dates are offsets from it, e.g. the first road
	 * fix is at now - 180000.
	 */
	private final long now = System.currentTimeMillis();

	@Test
	public void newDriveIsSetUpThroughItsEditorsAndStarted() throws Exception {
		signIn("setup@example.com");
		Category work = pastDrive().getCategory();
		NewDriveActivity setup = openNewDrive();
		// Before any edit, the odometer row shows 12003 km, pastDrive's end reading.
		assertEquals("12003 km", row(setup, 0));

		// Purpose is row 3; before a category is chosen it only warns. answer takes the next
		// started intent, so no editor may start here.
		click(setup, 3);
		assertEquals(app.getString(R.string.Drive_entercategorybeforepurpose), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(setup, 0);
		answer(setup, "value", "12345");
		click(setup, 1);
		// The category editor answers with an int id; the rate row then reads 0.45€.
		answer(setup, "categoryId", work.getId());
		assertEquals("Työ", row(setup, 1));
		assertEquals("0.45€", row(setup, 2));
		click(setup, 2);
		// The comma decimal "0,38" must come out as 0.38.
		answer(setup, "value", "0,38");
		click(setup, 3);
		answer(setup, "purposeId", helper.getPurpose("Kokous", work.getId()).getId());
		assertEquals("12345 km", row(setup, 0));
		assertEquals("0.38€", row(setup, 2));
		assertEquals("Kokous", row(setup, 3));

		startDriving(setup);
		Drive drive = helper.getCurrentDrive(app);
		assertEquals(12345, drive.getOdometerStart(), 0);
		assertEquals(0.38f, drive.getPayment(), 0.001);
		assertEquals("Kokous", drive.getPurpose().getTitle());
	}

	@Test
	public void drivingFollowsTheFixes() throws Exception {
		signIn("driving@example.com");
		DrivingActivity driving = startDriving(openNewDrive());
		// Waiting dialog shown before any fix; it must be closed once fixes arrive.
		Dialog waiting = ShadowDialog.getLatestDialog();
		GoogleMap map = ((MapFragment) driving.getFragmentManager().findFragmentById(R.id.map)).getMap();
		driveAlongRoad();
		assertFalse(waiting.isShowing());
		// One polyline with one point per fix.
		assertEquals(4, map.getPolylines().get(0).getPoints().size());
		// The fixes report 18.5 m/s, which is 66.6 km/h, shown as 67. The average is 3.34 km in
		// 180 s, which is 66.8 km/h, and 180 s reads as 0 h 3 min.
		assertEquals("67 km/h", label(driving, R.id.driving_view_label_speed));
		assertEquals("66.8 km/h", label(driving, R.id.driving_view_label_average_speed));
		assertEquals("3.34 km", label(driving, R.id.driving_view_label_distance));
		assertEquals("0 h 3 min", label(driving, R.id.driving_view_label_duration));

		// Pausing and resuming with no purpose typed stores no stop. The third tap pauses again so
		// a purpose can be typed.
		tap(driving, R.id.driving_view_button_pause);
		tap(driving, R.id.driving_view_button_pause);
		assertEquals(0, helper.getStopDao().countOf());
		tap(driving, R.id.driving_view_button_pause);
		((EditText) driving.findViewById(R.id.driving_view_edit_text_pause_purpose)).setText("Tankkaus");
		// Start/stop pressed while paused saves the stop with the typed text and shows it as a map
		// marker's snippet.
		tap(driving, R.id.driving_view_button_startStop);
		assertEquals("Tankkaus", helper.getStopDao().queryForAll().get(0).getInformation());
		assertEquals("Tankkaus", map.getMarkers().get(0).getSnippet());

		ImageButton locate = (ImageButton) driving.findViewById(R.id.driving_view_button_locate);
		// Locate toggles between the located and plain drawables on each tap.
		tap(driving, R.id.driving_view_button_locate);
		assertEquals(R.drawable.driving_view_button_located, shadowOf(locate.getDrawable()).getCreatedFromResId());
		tap(driving, R.id.driving_view_button_locate);
		assertEquals(R.drawable.drivingview_button_locate, shadowOf(locate.getDrawable()).getCreatedFromResId());
		tap(driving, R.id.driving_view_button_fuel);
		assertEquals(ExpenseListActivity.class.getName(), shadowOf(driving).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(shadows = FinnishGeocoder.class)
	public void stoppedDriveIsAnalysedSavedAndListed() throws Exception {
		signIn("stop@example.com");
		// Home totals count this month in the device's time zone; in one where it is noon now,
		// the drives from five minutes ago fall in this month at any hour of any day.
		TimeZone.setDefault(new SimpleTimeZone(43200000 - (int) (now % 86400000), "Noon"));
		pastDrive();
		NewDriveActivity setup = openNewDrive();
		DrivingActivity driving = recordDrive(setup);

		DriveDetailsActivity details = open(setup, DriveDetailsActivity.class);
		// Waits until the details screen's latest dialog has closed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		details.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		// The driving screen's result carries the new drive's id as driveId.
		Drive drive = helper.getDriveDao().queryForId(shadowOf(driving).getResultIntent().getIntExtra("driveId", 0));
		// Expected is pastDrive's departure address; that drive's departure point lies 0.0001
		// degrees from the first road fix.
		assertEquals("Kamppi", drive.getDepartureAddress());
		// Built from FinnishGeocoder's line, postal code, area and country, with a leading space.
		assertEquals(" Mannerheimintie 172 00250 Uusimaa Suomi", drive.getArrivalAddress());
		// Purpose and rate are the same as pastDrive's.
		assertEquals("Asiakaskäynti", drive.getPurpose().getTitle());
		assertEquals(0.45f, drive.getPayment(), 0.001);

		DriveListActivity list = Robolectric.buildActivity(DriveListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.drive_list_list_view);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("3.34km", label(row, R.id.list_item_drive_list_length));
		assertEquals("3 min", label(row, R.id.list_item_drive_list_duration));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Two drives: pastDrive and the recorded one.
		assertEquals("2", label(main, R.id.main_view_label_drive_count));
		assertEquals("3", label(main, R.id.main_view_label_drive_lenght));
	}

	@Test
	public void recordedDriveOutlivesTheSetupScreenSavingItsState() throws Exception {
		signIn("covered@example.com");
		NewDriveActivity setup = openNewDrive();
		recordDrive(setup);
		setup.onSaveInstanceState(new Bundle()); // the details screen it opened covers it
		DriveDetailsActivity details = open(setup, DriveDetailsActivity.class);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Three legs of 0.01 degrees give 3340 m, within 5 m. Departure is the first fix, 180 s
		// before now.
		assertEquals(3340, details.currentDrive.getTotalLenght(), 5);
		assertEquals(now - 180000, details.currentDrive.getDepartureDate().getTime());

		Robolectric.buildActivity(MainActivity.class).setup();
		// The home screen then offers to finish the unfinished drive.
		assertEquals(app.getString(R.string.Universal_youhaveunfinisheddrivesdoyouwanttofinishthemnow), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void stopWithoutFixSoftDeletesTheDrive() throws Exception {
		signIn("nofix@example.com");
		NewDriveActivity setup = openNewDrive();
		DrivingActivity driving = startDriving(setup);
		// With no fix recorded, stopping ends at once, without the Yes dialog that recordDrive
		// answers.
		tap(driving, R.id.driving_view_button_startStop);
		endDriving(setup, driving);
		assertTrue(setup.isFinishing());
		Drive drive = helper.getDriveDao().queryForAll().get(0);
		// Soft delete: the row stays, flagged as deleted.
		assertTrue(drive.getDeleted());
		assertFalse(drive.getRecording());
	}

	@Test
	public void serviceStoresUnpausedFixesAndFinishesTheDrive() throws Exception {
		signIn("rules@example.com");
		openNewDrive();
		Drive drive = helper.getCurrentDrive(app);
		// A known start reading makes the end reading checkable.
		drive.setOdometerStart(1000);
		helper.getDriveDao().update(drive);
		// Built without an intent, unlike in startDriving.
		service = Robolectric.buildService(PiirturiTrackingService.class).create();
		fix(60.1700, 24.9400, 120);
		// While the paused flag is set in the Piirturi preferences, the arriving fix must not be
		// stored.
		app.getSharedPreferences("Piirturi", 0).edit().putBoolean("paused", true).commit();
		fix(60.1800, 24.9600, 60);
		app.getSharedPreferences("Piirturi", 0).edit().putBoolean("paused", false).commit();
		fix(60.1900, 24.9400, 0);
		service.destroy();

		helper.getDriveDao().refresh(drive);
		assertEquals(2, drive.getLocations().size());
		// Only the first and third fixes count: 0.02 degrees of latitude, about 2228 m.
		assertEquals(2228, drive.getTotalLenght(), 5);
		// End reading is the start plus kilometres: 1000 + 2.228.
		assertEquals(1000 + drive.getTotalLenght() / 1000, drive.getOdometerEnd(), 0);
		// Arrival is the last stored fix.
		assertEquals(60.1900, drive.getArrivalLatitude(), 0);
		assertFalse(drive.getRecording());
	}

	/** Android's geocoder answering for Helsinki; Robolectric's own gives no address. */
	@Implements(Geocoder.class)
	public static class FinnishGeocoder {
		/**
		 * Ignores coordinates and count; every lookup returns the same single address.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(new Locale("fi"));
			address.setAddressLine(0, "Mannerheimintie 172");
			address.setPostalCode("00250");
			address.setAdminArea("Uusimaa");
			address.setCountryName("Suomi");
			return Arrays.asList(address);
		}
	}

	/** A finished drive from Kamppi, five minutes ago, with category, purpose and rate. */
	private Drive pastDrive() throws Exception {
		// get(0) throws if the signed-in user has no category titled Työ.
		Category work = helper.getCategoryDao().queryForEq("title", "Työ").get(0);
		Drive drive = new Drive();
		drive.setUser(helper.getCurrentUser(app));
		drive.setRecording(false);
		drive.setDeleted(false);
		drive.setOdometerStart(12000);
		drive.setOdometerEnd(12003);
		drive.setCategory(work);
		drive.setPurpose(helper.getPurpose("Asiakaskäynti", work.getId()));
		drive.setPayment(0.45f);
		// 300000 ms is five minutes ago, before the recorded drive's first fix at 180 s ago.
		drive.setDepartureDate(new Date(now - 300000));
		drive.setDepartureLatitude(60.1701);
		drive.setDepartureLongitude(24.9400);
		drive.setDepartureAddress("Kamppi");
		helper.getDriveDao().create(drive);
		return drive;
	}

	private NewDriveActivity openNewDrive() {
		// A fresh home screen each time; its new-drive action starts the setup screen that open
		// builds.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.newDriveAction(null);
		return open(main, NewDriveActivity.class);
	}

	/** The start button, then what Android would do: the driving screen and the service it starts. */
	private DrivingActivity startDriving(NewDriveActivity setup) {
		setup.startDriveAction(null);
		// getNextStartedActivity consumes the intent, so it is read once and kept for endDriving.
		drivingRequest = shadowOf(setup).getNextStartedActivity();
		DrivingActivity driving = Robolectric.buildActivity(DrivingActivity.class, drivingRequest).setup().get();
		// The service is built from the intent the driving screen started.
		service = Robolectric.buildService(PiirturiTrackingService.class, shadowOf(driving).getNextStartedService()).create();
		return driving;
	}

	/** Drives along the road and stops with Yes. */
	private DrivingActivity recordDrive(NewDriveActivity setup) {
		DrivingActivity driving = startDriving(setup);
		driveAlongRoad();
		tap(driving, R.id.driving_view_button_startStop);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the Yes click before endDriving checks that the screen is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		endDriving(setup, driving);
		return driving;
	}

	/** The driving screen has closed: the service it stopped ends, its result reaches the setup screen. */
	private void endDriving(NewDriveActivity setup, DrivingActivity driving) {
		assertTrue(driving.isFinishing());
		assertEquals(PiirturiTrackingService.class.getName(), shadowOf(driving).getNextStoppedService().getComponent().getClassName());
		// Destroying the service runs its end-of-drive work before the result reaches the setup
		// screen.
		service.destroy();
		shadowOf(setup).receiveResult(drivingRequest, shadowOf(driving).getResultCode(), shadowOf(driving).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Four fixes a minute apart north along Mannerheimintie, about 67 km/h. */
	private void driveAlongRoad() {
		// Each step of 0.01 degrees north is about 1.11 km in one minute.
		fix(60.1700, 24.9400, 180);
		fix(60.1800, 24.9400, 120);
		fix(60.1900, 24.9400, 60);
		fix(60.2000, 24.9400, 0);
	}

	private void fix(double latitude, double longitude, int secondsAgo) {
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setSpeed(18.5f);
		// 1000L keeps the product in long arithmetic.
		fix.setTime(now - secondsAgo * 1000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Delivery is queued; idling runs the listeners before the next fix.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(Activity screen, int id) {
		View button = screen.findViewById(id);
		long time = SystemClock.uptimeMillis();
		// Down and up at the same time, so the view's click handling runs as for a finger tap.
		button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String label(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String label(Activity screen, int id) {
		// Looks the label up under the activity's content root.
		return label(screen.findViewById(android.R.id.content), id);
	}

	private static String row(Activity screen, int position) {
		// Setup rows: 0 odometer, 1 category, 2 rate, 3 purpose.
		ListView list = (ListView) screen.findViewById(R.id.lvNdList);
		return label(list.getAdapter().getView(position, null, list), R.id.list_item_drive_details_value);
	}

	private static void click(Activity screen, int position) {
		((ListView) screen.findViewById(R.id.lvNdList)).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The editor the setup screen opened returns this value. */
	private static void answer(Activity screen, String name, Object value) {
		// Strings go as String extras and anything else is unboxed to int, so only String or
		// Integer values work.
		Intent data = value instanceof String ? new Intent().putExtra(name, (String) value) : new Intent().putExtra(name, (int) (Integer) value);
		// Answers the next started intent with RESULT_OK, consuming it.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
