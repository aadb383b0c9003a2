/*
 * Drives the drive list, the drive details screen and its editor activities with Robolectric,
 * using drives written straight into the database by drive(). Every test starts from user(), which
 * signs in and backdates the Työ category. The static helpers locate each screen's ListView, read
 * row texts, tap rows and press dialog buttons. Each action is followed by idling the main looper
 * so that clicks, dialogs and started activities take effect before assertions run. After a save,
 * stored rereads the drive from the database so the checks see what was persisted.
 */
package fi.welnelor.piirturi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.welnelor.piirturi.data.Category;
import fi.welnelor.piirturi.data.Drive;
import fi.welnelor.piirturi.data.Location;
import fi.welnelor.piirturi.data.Purpose;
import fi.welnelor.piirturi.data.Stop;
import fi.welnelor.piirturi.data.User;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DriveScreensTest extends TestSupport {

	/**
	 * Fixed base time in epoch milliseconds. Tests offset it by whole seconds to order drives by
	 * departure.
	 */
	static final long T = 1_700_000_000_000L;
	Category work;
	Purpose customer;

	/**
	 * Runs before each test. Setting Työ's last-used date to the epoch puts any category used
	 * later ahead of it in the newest-first picker, as the test expecting Henkilökohtainen first
	 * relies on.
	 */
	@Before
	public void user() throws Exception {
		signIn("driver@example.com");
		work = helper.getCategoryForTitle("Työ", RuntimeEnvironment.getApplication());
		customer = helper.getPurpose("Asiakas", work.getId());
		work.setLastUsed(new Date(0));
		helper.getCategoryDao().update(work);
	}

	/** A finished 12.34 km drive as recording leaves it: a fix per point, a stop at the first. */
	Drive drive(String from, String to, long departure, int minutes, double... p) throws Exception {
		Drive d = new Drive();
		d.setUser(helper.getCurrentUser(null));
		d.setRecording(false);
		d.setDeleted(false);
		d.setCategory(work);
		d.setPurpose(customer);
		d.setDepartureAddress(from);
		d.setArrivalAddress(to);
		d.setDepartureLatitude(p[0]);
		d.setDepartureLongitude(p[1]);
		d.setArrivalLatitude(p[p.length - 2]);
		d.setArrivalLongitude(p[p.length - 1]);
		d.setDepartureDate(new Date(departure));
		// minutes * 60000L is computed in long. For example 90 minutes adds 5,400,000 ms, shown in
		// the list as "1 h 30 min".
		d.setArrivalDate(new Date(departure + minutes * 60000L));
		d.setTotalLenght(12340);
		d.setOdometerStart(5000);
		d.setOdometerEnd(5012);
		helper.getDriveDao().create(d);
		for (int i = 0; i < p.length; i += 2) {
			Location l = new Location();
			l.setDrive(d);
			// Adding the array index keeps location timestamps increasing in point order: 0, 2, 4
			// ms after departure.
			l.setTimestamp(new Date(departure + i));
			l.setLatitude(p[i]);
			l.setLongitude(p[i + 1]);
			helper.getLocationDao().create(l);
		}
		Stop s = new Stop();
		s.setDrive(d);
		s.setLatitude(p[0]);
		s.setLongitude(p[1]);
		s.setInformation("Tankkaus");
		helper.getStopDao().create(s);
		return d;
	}

	/**
	 * Reloads by id so assertions see the saved row, not the in-memory object the screen changed.
	 */
	Drive stored(Drive d) throws Exception { return helper.getDriveDao().queryForId(d.getId()); }

	static DriveDetailsActivity details(Drive d) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DriveDetailsActivity.class);
		return Robolectric.buildActivity(DriveDetailsActivity.class, i.putExtra("driveId", d.getId())).setup().get();
	}

	static DriveListActivity driveList() { return Robolectric.buildActivity(DriveListActivity.class).setup().get(); }

	/**
	 * Selects the add action from the options menu, then builds the details screen from the intent
	 * the list started.
	 */
	static DriveDetailsActivity addDrive(DriveListActivity list) {
		list.onOptionsItemSelected(new RoboMenuItem(R.id.drive_list_action_add));
		return open(list, DriveDetailsActivity.class);
	}

	/**
	 * Runs all tasks queued on the main looper, so click handlers, dialogs and started activities
	 * are in place before the next step.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static ListView list(Activity a) {
		View v = a.findViewById(android.R.id.content);
		// Descends through the last child at each level until a ListView is reached. The list must
		// therefore be the last child along that path, or the cast throws.
		while (!(v instanceof ListView)) {
			v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
		}
		return (ListView) v;
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading the on-screen child, so rows off
	 * screen can be read too.
	 */
	static View rowView(Activity a, int row) { return list(a).getAdapter().getView(row, null, list(a)); }

	/** The texts a list row shows, joined by "|". */
	static String row(Activity a, int row) { return texts(rowView(a, row)).substring(1); }

	static String texts(View v) {
		// Depth-first: a view's own text comes before its children's.
		String s = v instanceof TextView ? "|" + ((TextView) v).getText() : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	/**
	 * The greedy pattern removes everything up to the last "|" on the first line, leaving the
	 * row's final text: "A|B|C" gives "C".
	 */
	static String value(Activity details, int row) { return row(details, row).replaceFirst(".*\\|", ""); }

	static void tap(Activity a, int row) {
		// Position and id are both passed as the row index.
		list(a).performItemClick(rowView(a, row), row, row);
		idle();
	}

	/** Holds a finger on the row past the long-press timeout, then lifts it. */
	static void longPress(Activity a, int row) {
		// The y offset comes from the on-screen child at index row, which matches the adapter
		// position only while the list is scrolled to the top.
		int y = list(a).getChildAt(row).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		list(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		// Holding for one second passes the long-press timeout, so the long-click fires before the
		// finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The up event keeps the down time t so the two events form one gesture.
		list(a).dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, y, 0));
		idle();
	}

	static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

	static String message() { return shadowOf(dialog()).getMessage().toString(); }

	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void type(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		yes();
	}

	static void bar(Activity details, int button) {
		// Done and cancel live in the action bar's custom view, not in the menu.
		details.getActionBar().getCustomView().findViewById(button).performClick();
		idle();
	}

	/** Opens the row's value editor, types, and leaves by Done (single-line) or else by back. */
	static void edit(Activity details, int row, String typed) {
		// Done closes a single-line editor. When the text has a line break it stays open, as
		// valueEditorReturnsFieldOnDoneOrBack shows, and back returns the value instead.
		// Afterwards back hands the editor's result to the details screen.
		tap(details, row);
		TextChangerActivity editor = open(details, TextChangerActivity.class);
		editor.valueView.setText(typed);
		editor.valueView.onEditorAction(EditorInfo.IME_ACTION_DONE);
		if (!editor.isFinishing()) {
			editor.onBackPressed();
		}
		back(details, editor);
	}

	@Test
	public void listShowsOpensCopiesAndAdds() throws Exception {
		// Four drives are stored, but the recording one and the deleted one must not be listed,
		// giving a count of 2. The one-second-later drive comes first, and its cleared purpose
		// shows as "No purpose".
		drive("Koti", "Asiakas Oy", T, 90, 60.17, 24.94, 60.18, 24.95);
		Drive recent = drive("Koti", "Kauppa", T + 1000, 30, 60.17, 24.94);
		recent.setPurpose(null);
		helper.getDriveDao().update(recent);
		Drive recording = drive("A", "B", T + 2000, 5, 60.1, 24.9);
		recording.setRecording(true);
		helper.getDriveDao().update(recording);
		Drive deleted = drive("A", "B", T + 3000, 5, 60.1, 24.9);
		deleted.setDeleted(true);
		helper.getDriveDao().update(deleted);
		DriveListActivity list = driveList();

		assertEquals(2, list(list).getCount());
		// Both rows are expected to show T's date to the minute.
		String date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(T));
		assertEquals("No purpose|" + date + "|12.34km|30 min", row(list, 0));
		assertEquals("Asiakas|" + date + "|12.34km|1 h 30 min", row(list, 1));
		tap(list, 1);
		// Row 4 of the details screen shows the arrival address.
		assertEquals("Asiakas Oy", value(open(list, DriveDetailsActivity.class), 4));

		// A long press asks whether to copy the drive. The copy must keep the purpose, both
		// locations and the stop's text.
		longPress(list, 1);
		assertEquals("No", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		yes();
		Drive copy = open(list, DriveDetailsActivity.class).currentDrive;
		assertEquals("Asiakas", copy.getPurpose().getTitle());
		assertEquals(2, copy.getLocations().size());
		assertEquals("Tankkaus", copy.getStops().iterator().next().getInformation());

		DriveDetailsActivity added = addDrive(list);
		assertEquals("No category", value(added, 0));
		// Row 6 is the odometer start. A new drive starts at 5012 km, the odometer end of the
		// drives stored above.
		assertEquals("5012 km", value(added, 6));
	}

	@Test
	public void detailsRowsOpenTheirEditorsAndShowNewValues() throws Exception {
		Drive d = drive("Koti", "Oy", T, 30, 60.17, 24.94);
		// Dates are cleared so the date rows below are set from an empty state.
		d.setDepartureDate(null);
		d.setArrivalDate(null);
		helper.getDriveDao().update(d);
		DriveDetailsActivity details = details(d);
		tap(details, 0);
		CPChangerActivity picker = open(details, CPChangerActivity.class);
		tap(picker, 0);
		back(details, picker);
		assertEquals("Henkilökohtainen", value(details, 0));
		assertEquals("0.00€", value(details, 1));
		assertEquals("Asiakas", value(details, 2));
		assertEquals("Henkilökohtainen", details.currentDrive.getPurpose().getCategory().getTitle());

		// A comma decimal is accepted: "0,43" shows as "0.43€" and is saved as 0.43f.
		edit(details, 1, "0,43");
		assertEquals("0.43€", value(details, 1));
		// Start 1000 plus length 12,5 km gives 1012.5, which row 7, the odometer end, shows as
		// "1013 km".
		edit(details, 6, "1000");
		edit(details, 5, "12,5");
		assertEquals("12.50 km", value(details, 5));
		assertEquals("1013 km", value(details, 7));
		edit(details, 10, "Asiakastapaaminen Espoossa");
		// Row 10 shows only the first ten characters of the information text.
		assertEquals("Asiakastap", value(details, 10));
		for (int row = 8; row <= 9; row++) {
			tap(details, row);
			((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 0, 15);
			yes();
			((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 5);
			yes();
			assertEquals("15.01.2024 08:05", value(details, row));
		}
		tap(details, 4);
		AddressChangerActivity address = open(details, AddressChangerActivity.class);
		address.valueView.setText("Mannerheimintie 1");
		address.onBackPressed();
		back(details, address);
		assertEquals("Mannerheimintie 1", value(details, 4));

		// Done saves the drive marked for sync. The 12,5 km length is stored as 12500.
		bar(details, R.id.actionbar_done);
		Drive saved = stored(d);
		assertTrue(saved.getNeedSync());
		assertEquals(0.43f, saved.getPayment(), 1e-6);
		assertEquals(12500, saved.getTotalLenght(), 1e-6);
		assertEquals("Mannerheimintie 1", saved.getArrivalAddress());
	}

	@Test
	public void saveChecksRemoveAndCancel() throws Exception {
		DriveDetailsActivity details = addDrive(driveList());
		// With no category chosen, Done shows a message and does not close the screen.
		bar(details, R.id.actionbar_done);
		assertEquals("Choose a category to save the drive.", message());
		tap(details, 0);
		CPChangerActivity picker = open(details, CPChangerActivity.class);
		tap(picker, 0);
		back(details, picker);
		bar(details, R.id.actionbar_done);
		assertEquals("Choose a purpose to save the drive.", message());
		assertFalse(details.isFinishing());
		tap(details, 2);
		picker = open(details, CPChangerActivity.class);
		// With a category that has no purposes, the test expects row 0 to be the add entry. Typing
		// "Mökki" creates that purpose.
		tap(picker, 0);
		type("Mökki");
		back(details, picker);
		bar(details, R.id.actionbar_done);
		assertTrue(details.isFinishing());
		Drive saved = stored(details.currentDrive);
		assertTrue(saved.getNeedSync());
		assertEquals("Mökki", saved.getPurpose().getTitle());

		details = details(saved);
		// Row 12 removes the drive. Confirming it sets the deleted flag on the stored row.
		tap(details, 12);
		assertEquals("Do you want to remove this drive?", message());
		yes();
		assertTrue(stored(saved).getDeleted());
		details = addDrive(driveList());
		// Leaving a new drive by back marks it deleted.
		details.onBackPressed();
		assertTrue(stored(details.currentDrive).getDeleted());

		Drive old = drive("Koti", "Oy", T, 30, 60.17, 24.94);
		details = details(old);
		edit(details, 10, "Muutettu");
		// Cancel discards edits: the information stays null and the drive is not deleted.
		bar(details, R.id.actionbar_cancel);
		assertTrue(details.isFinishing());
		assertEquals(null, stored(old).getInformation());
		assertFalse(stored(old).getDeleted());
	}

	@Test
	public void pickerListsNewestFirstPicksAddsAndHides() throws Exception {
		// Another user already owns a category named "Vapaa". Adding "Vapaa" below must create one
		// owned by the current user instead of reusing it.
		User other = new User();
		other.setHash("other");
		helper.getUserDao().create(other);
		Category othersVapaa = new Category();
		othersVapaa.setTitle("Vapaa");
		othersVapaa.setUser(other);
		helper.getCategoryDao().create(othersVapaa);
		DriveDetailsActivity details = details(drive("Koti", "Oy", T, 30, 60.17, 24.94));
		// Created after the drive's purpose, so the newest-first picker lists it above "Asiakas".
		helper.getPurpose("Toimisto", work.getId());

		tap(details, 2);
		CPChangerActivity picker = open(details, CPChangerActivity.class);
		assertEquals("Toimisto;Asiakas;Add a new purpose;", rows(picker));
		// A long press asks to hide the purpose. Confirming it removes the row from the list while
		// the picker stays open.
		longPress(picker, 0);
		assertEquals("Do you want to hide this purpose?", message());
		assertFalse(picker.isFinishing());
		yes();
		assertEquals("Asiakas;Add a new purpose;", rows(picker));
		tap(picker, 0);
		back(details, picker);
		assertEquals("Asiakas", value(details, 2));

		tap(details, 0);
		picker = open(details, CPChangerActivity.class);
		// Category rows show the title and the per-kilometre rate, with the add entry last.
		assertEquals("Henkilökohtainen|0.00 €/km;Työ|0.45 €/km;Add a new category;", rows(picker));
		tap(picker, 2);
		type("Vapaa");
		back(details, picker);
		assertEquals("Vapaa", value(details, 0));
		assertEquals(helper.getCurrentUser(null).getHash(), details.currentDrive.getCategory().getUser().getHash());
	}

	static String rows(Activity a) {
		String s = "";
		for (int i = 0; i < list(a).getCount(); i++) {
			s += row(a, i) + ";";
		}
		return s;
	}

	@Test
	public void addressEditorSuggestsNearbyAddressesNearestFirstOnce() throws Exception {
		// 0.001 degrees of latitude is about 111 m; "Liian kaukana" is about 1055 m away.
		Drive home = drive("Koti", "Oy", T, 30, 60.17, 24.94, 60.1745, 24.94);
		// Measured from Koti at 60.17: Kahvila lies about 200 m away, Oy about 500 m and Satama
		// about 890 m. All of them must be suggested, nearest first, and Koti only once.
		drive("Kahvila", "Kaukana", T, 30, 60.1718, 24.94, 60.2, 24.94);
		drive("Koti", "Satama", T, 30, 60.17, 24.94, 60.178, 24.94);
		drive("Liian kaukana", "Koti", T, 30, 60.1795, 24.94, 60.17, 24.94);
		// A deleted drive's addresses must not be suggested, even at about 11 m.
		Drive gone = drive("Poistettu", "Koti", T, 30, 60.1701, 24.94, 60.17, 24.94);
		gone.setDeleted(true);
		helper.getDriveDao().update(gone);
		DriveDetailsActivity details = details(home);

		tap(details, 3);
		AddressChangerActivity address = open(details, AddressChangerActivity.class);
		assertEquals("Koti", address.valueView.getText().toString());
		assertEquals("Koti;Kahvila;Oy;Satama;", rows(address));
		tap(address, 1);
		back(details, address);
		assertEquals("Kahvila", value(details, 3));
	}

	@Test
	public void routeShowsPathAndStopsOrClosesWithoutLocations() throws Exception {
		// Three points give a three-point polyline. The camera is expected at the centre of their
		// bounds: latitude (60.17 + 60.19) / 2 = 60.18 and longitude (24.94 + 24.96) / 2 = 24.95.
		DriveDetailsActivity details = details(drive("Koti", "Oy", T, 30, 60.17, 24.94, 60.18, 24.96, 60.19, 24.95));
		tap(details, 11);
		RouteChangerActivity route = open(details, RouteChangerActivity.class);
		waitFor(() -> route.mapContainer.getVisibility() == View.VISIBLE);
		assertEquals(3, route.map.getPolylines().get(0).getPoints().size());
		// The single stop appears as a marker titled "Stop", with the stop's text as its snippet.
		assertEquals("Stop", route.map.getMarkers().get(0).getTitle());
		assertEquals("Tankkaus", route.map.getMarkers().get(0).getSnippet());
		assertEquals(60.18, route.map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(24.95, route.map.getCameraPosition().target.longitude, 1e-9);

		// A new drive has no locations, so its route screen must close by itself.
		DriveDetailsActivity blank = addDrive(driveList());
		tap(blank, 11);
		RouteChangerActivity empty = open(blank, RouteChangerActivity.class);
		waitFor(() -> empty.isFinishing());
	}

	@Test
	public void valueEditorReturnsFieldOnDoneOrBack() throws Exception {
		DriveDetailsActivity details = details(drive("Koti", "Oy", T, 30, 60.17, 24.94));
		tap(details, 5);
		TextChangerActivity editor = open(details, TextChangerActivity.class);
		// Done without typing returns the field's current text, the length 12.34 km as "12.34".
		editor.valueView.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("12.34", shadowOf(editor).getResultIntent().getStringExtra("value"));
		tap(details, 10);
		editor = open(details, TextChangerActivity.class);
		// With a line break in the text, Done leaves the editor open, and back returns the
		// multi-line value.
		editor.valueView.setText("Rivi 1\nRivi 2");
		editor.valueView.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(editor.isFinishing());
		editor.onBackPressed();
		assertEquals("Rivi 1\nRivi 2", shadowOf(editor).getResultIntent().getStringExtra("value"));
	}

	@Test
	public void homeScreenOffersToFinishDriveLeftWithoutCategory() throws Exception {
		// A drive added and left without a category makes the home screen prompt to finish it.
		// Confirming opens that same drive.
		int left = addDrive(driveList()).currentDrive.getId();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("You have unfinished drives. Do you want to finish them now?", message());
		yes();
		DriveDetailsActivity details = open(main, DriveDetailsActivity.class);
		assertEquals(left, details.currentDrive.getId().intValue());
		assertEquals("No category", value(details, 0));
	}
}
