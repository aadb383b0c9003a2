/*
 * Exercises the two-way sync between the local database and the web service. Each test signs in a
 * fresh user and changes data either locally, marking rows as needing sync, or through a second
 * service client. It then runs the adapter the sync service creates and reads back both the
 * server's full JSON state and the local rows and receipt files. Syncs normally clear the stored
 * time of the last sync first; the last test checks that a sync soon after another, or with no
 * current user, changes nothing.
 */
package fi.welnelor.piirturi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import fi.welnelor.piirturi.data.Category;
import fi.welnelor.piirturi.data.Drive;
import fi.welnelor.piirturi.data.Expense;
import fi.welnelor.piirturi.data.Location;
import fi.welnelor.piirturi.data.Stop;
import fi.welnelor.piirturi.data.User;
import fi.welnelor.piirturi.piirturiSoapV2Class.piirturiSoapV2Class;
import fi.welnelor.piirturi.sync.SyncAdapter;
import fi.welnelor.piirturi.sync.SyncService;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SyncTest extends TestSupport {

	private final Application app = RuntimeEnvironment.getApplication();
	/** A second client of the same user, as another phone or the web site would be. */
	private final piirturiSoapV2Class other = new piirturiSoapV2Class();
	/**
	 * Receipt content that is uploaded and downloaded, compared as text after each round trip.
	 */
	private final byte[] photo = "receipt photo bytes".getBytes();
	private String hash;

	@Before
	public void signInUser() throws Exception {
		// The nanosecond suffix gives every test its own account, since the service keeps running
		// across tests.
		hash = signIn("sync" + System.nanoTime() + "@example.com");
	}

	/** Performs a sync as Android does: through the adapter the sync service creates. */
	private void syncNow() throws Exception {
		// Creating the service fills its static syncAdapter field, which is then read by
		// reflection and run directly with the app's account and authority.
		Robolectric.buildService(SyncService.class).create();
		Field field = SyncService.class.getDeclaredField("syncAdapter");
		field.setAccessible(true);
		((SyncAdapter) field.get(null)).onPerformSync(new Account(PiirturiApplication.ACCOUNT,
				PiirturiApplication.ACCOUNT_TYPE), new Bundle(), PiirturiApplication.AUTHORITY, null, new SyncResult());
		// Anything the sync posted to the main thread has run before the test checks the screens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A sync later than 30 s after the previous one. */
	private void sync() throws Exception {
		// Without the stored last-sync time the adapter sees no recent sync, so this one is not
		// skipped.
		app.getSharedPreferences("Piirturi", Context.MODE_PRIVATE).edit().remove("lastSync").commit();
		syncNow();
	}

	private JSONObject server() throws Exception {
		// Asks the service for all of the user's data from time 0; the result holds drives and
		// fillups arrays.
		return new JSONObject(other.checkUpdatesWithTimeZone(hash, "ALL", 0));
	}

	private long syncBroadcasts() {
		// Counts every recorded broadcast with the sync action since the app started, so tests
		// compare counts taken before and after.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "PiirturiSyncService".equals(i.getAction())).count();
	}

	/** A finished drive as recording and the details screen leave it, waiting for sync. */
	private Drive finishedDrive() throws Exception {
		Category category = helper.getCategoryForTitle("Työ", app);
		Drive drive = new Drive();
		drive.setUser(helper.getCurrentUser(app));
		drive.setCategory(category);
		drive.setPurpose(helper.getPurpose("Asiakaskäynti", category.getId()));
		// Departure is a minute ago and arrival now; the two locations at 62.24 and 62.25 and the
		// stop all lie between them.
		drive.setDepartureDate(new Date(System.currentTimeMillis() - 60000));
		drive.setArrivalDate(new Date());
		drive.setDepartureAddress("Kauppakatu 1, Jyväskylä");
		drive.setArrivalAddress("Yliopistonkatu 9, Jyväskylä");
		drive.setTotalLenght(12500);
		drive.setPayment(0.45f);
		drive.setRecording(false);
		drive.setDeleted(false);
		// Not recording and needing sync, the drive is picked up by the next upload.
		drive.setNeedSync(true);
		helper.getDriveDao().create(drive);
		for (int i = 0; i < 2; i++) {
			Location location = new Location();
			location.setDrive(drive);
			location.setLatitude(62.24 + i / 100.0);
			location.setLongitude(25.74);
			location.setTimestamp(new Date(System.currentTimeMillis() - 50000 + i * 1000));
			helper.getLocationDao().create(location);
		}
		Stop stop = new Stop();
		stop.setDrive(drive);
		stop.setStartDate(new Date(System.currentTimeMillis() - 40000));
		stop.setEndDate(new Date(System.currentTimeMillis() - 30000));
		stop.setInformation("Tankkaus");
		helper.getStopDao().create(stop);
		// Refreshing reloads the drive, so its locations and stops collections include the rows
		// just made.
		helper.getDriveDao().refresh(drive);
		return drive;
	}

	private void save(Drive drive) throws Exception {
		drive.setNeedSync(true);
		helper.getDriveDao().update(drive);
	}

	@Test
	public void uploadsNewChangedAndRemovedDrives() throws Exception {
		Drive drive = finishedDrive();
		Drive removedUnsent = finishedDrive();
		// Deleted before it was ever sent, this drive must not reach the server, hence one drive
		// there below.
		removedUnsent.setDeleted(true);
		save(removedUnsent);
		sync();

		helper.getDriveDao().refresh(drive);
		// The 8-character hash is given during the upload, and needSync is cleared with it.
		assertEquals(8, drive.getHashID().length());
		assertFalse(drive.getNeedSync());
		JSONArray drives = server().getJSONArray("drives");
		assertEquals(1, drives.length());
		JSONObject sent = drives.getJSONObject(0);
		assertEquals(drive.getHashID(), sent.getString("hash"));
		assertEquals("Työ", sent.getString("category"));
		assertEquals("Asiakaskäynti", sent.getString("purpose"));
		assertEquals(2, sent.getJSONArray("locations").length());
		assertEquals("Tankkaus", sent.getJSONArray("stops").getJSONObject(0).getString("information"));

		drive.setInformation("Asiakas Oy");
		save(drive);
		sync();
		assertEquals("Asiakas Oy", server().getJSONArray("drives").getJSONObject(0).getString("information"));
		helper.getDriveDao().refresh(drive);
		assertFalse(drive.getNeedSync());

		// Deleting a synced drive removes it on the server and then removes the local row together
		// with its locations and stops.
		drive.setDeleted(true);
		save(drive);
		sync();
		assertEquals(0, server().getJSONArray("drives").length());
		assertNull(helper.getDriveDao().queryForId(drive.getId()));
		assertEquals(0, helper.getLocationDao().queryForEq("drive_id", drive.getId()).size());
		assertEquals(0, helper.getStopDao().queryForEq("drive_id", drive.getId()).size());
	}

	@Test
	public void uploadsNewChangedAndRemovedExpensesWithReceipt() throws Exception {
		Expense expense = new Expense();
		expense.setUser(helper.getCurrentUser(app));
		expense.setDate(new Date());
		expense.setCategory(1);
		expense.setCost(12.5f);
		expense.setDeleted(false);
		expense.setNeedSync(true);
		helper.getExpenseDao().create(expense);
		// The receipt photo lives in a private file named receipt plus the expense id; the receipt
		// field set to ok says one exists.
		FileOutputStream out = app.openFileOutput("receipt" + expense.getId(), Context.MODE_PRIVATE);
		out.write(photo);
		out.close();
		expense.setReceipt("ok");
		helper.getExpenseDao().update(expense);
		sync();

		helper.getExpenseDao().refresh(expense);
		assertEquals(8, expense.getHashID().length());
		assertFalse(expense.getNeedSync());
		JSONObject sent = server().getJSONArray("fillups").getJSONObject(0);
		assertEquals("1", sent.getString("category"));
		// The service returns the receipt Base64-encoded; the MIME decoder also accepts line
		// breaks within it.
		assertEquals(new String(photo), new String(Base64.getMimeDecoder().decode(sent.getString("receipt"))));

		expense.setCost(20f);
		expense.setNeedSync(true);
		helper.getExpenseDao().update(expense);
		sync();
		assertEquals(20f, Float.parseFloat(server().getJSONArray("fillups").getJSONObject(0).getString("cost")), 0);

		expense.setDeleted(true);
		expense.setNeedSync(true);
		helper.getExpenseDao().update(expense);
		sync();
		assertEquals(0, server().getJSONArray("fillups").length());
		assertNull(helper.getExpenseDao().queryForId(expense.getId()));
		// Removing the expense also deletes its receipt file.
		assertFalse(app.getFileStreamPath("receipt" + expense.getId()).exists());
	}

	@Test
	public void downloadsWhatAnotherClientStoredAndRemoved() throws Exception {
		// Made through the other client, these exist only on the server until the sync downloads
		// them.
		String driveHash = otherDriveAdd("Asiakas Oy");
		String fillupHash = other.fillupAdd(hash, utc(new Date()), 30.5f, "Lounas", 1, 0,
				Base64.getEncoder().encodeToString(photo));
		sync();

		Drive drive = helper.getDriveDao().queryForEq("hashID", driveHash).get(0);
		// Category and purpose are resolved from the titles sent, and the locations and stops from
		// the JSON strings.
		assertEquals("Työajo", drive.getCategory().getTitle());
		assertEquals("Asiakaskäynti", drive.getPurpose().getTitle());
		assertEquals("Asiakas Oy", drive.getInformation());
		assertEquals(1, drive.getLocations().size());
		assertEquals("Lounas", drive.getStops().iterator().next().getInformation());
		Expense expense = helper.getExpenseDao().queryForEq("hashID", fillupHash).get(0);
		assertEquals(30.5f, expense.getCost(), 0);
		// A downloaded receipt is written to the receipt file and flagged ok, like one taken on
		// the phone.
		assertEquals("ok", expense.getReceipt());
		assertEquals(new String(photo), new String(Files.readAllBytes(app.getFileStreamPath("receipt" + expense.getId()).toPath())));
		User user = helper.getUserDao().queryForId(hash);
		// The sync also fills the user's WsId and WsExpires, on the row keyed by the hash.
		assertNotNull(user.getWsId());
		assertNotNull(user.getWsExpires());

		assertEquals("YES", other.driveDelete(hash, driveHash));
		assertEquals("YES", other.fillupDelete(hash, fillupHash));
		// Removals made on the server delete the local rows and the receipt file at the next sync.
		sync();
		assertEquals(0, helper.getDriveDao().queryForEq("hashID", driveHash).size());
		assertEquals(0, helper.getExpenseDao().queryForEq("hashID", fillupHash).size());
		assertFalse(app.getFileStreamPath("receipt" + expense.getId()).exists());
	}

	private static String utc(Date date) {
		// Formats in UTC whatever the default time zone is, e.g. a date at 09:30:00 in UTC+2 gives
		// 07:30:00.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private String otherDriveAdd(String information) {
		String now = utc(new Date());
		// Departure and arrival are both now, with a length of 8000; the one location and the stop
		// Lounas are passed as JSON array strings.
		return other.driveAdd(hash, now, 62.24f, 25.74f, "Kauppakatu 1", now, 62.25f, 25.75f, "Yliopistonkatu 9",
				8000f, 0.45f, information, "Työajo", "Asiakaskäynti", 1000f, 1008f,
				"[{\"altitude\":100,\"horizontalAccuracy\":5,\"latitude\":62.24,\"longitude\":25.74,\"speed\":10,"
						+ "\"verticalAccuracy\":5,\"timestamp\":\"" + now + "\"}]",
				"[{\"latitude\":62.245,\"longitude\":25.745,\"startDate\":\"" + now + "\",\"endDate\":\"" + now
						+ "\",\"information\":\"Lounas\"}]");
	}

	@Test
	public void syncRefreshesHomeScreenAndListsAndShowsLongSync() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DriveListActivity driveList = Robolectric.buildActivity(DriveListActivity.class).setup().get();
		ExpenseListActivity expenseList = Robolectric.buildActivity(ExpenseListActivity.class).setup().get();
		TextView count = main.findViewById(R.id.main_view_label_drive_count);
		assertEquals("0", count.getText().toString());
		for (int i = 0; i < 3; i++) {
			otherDriveAdd("Ajo " + i);
			other.fillupAdd(hash, utc(new Date()), 10f, "Kulu " + i, 0, 0, "");
		}
		long before = syncBroadcasts();
		sync();

		// One sync sends exactly two sync broadcasts.
		assertEquals(before + 2, syncBroadcasts());
		assertEquals("3", count.getText().toString());
		// Three downloaded drives of 8000 each total 24000, shown as 24.
		assertEquals("24", ((TextView) main.findViewById(R.id.main_view_label_drive_lenght)).getText().toString());
		assertEquals(3, ((ListView) driveList.findViewById(R.id.drive_list_list_view)).getAdapter().getCount());
		assertEquals(3, ((ListView) expenseList.findViewById(R.id.expense_list_list_view)).getAdapter().getCount());
		// The sync that downloaded three drives and three expenses left its progress dialog with
		// the syncing message.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.Universal_syncronizing), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void syncWithin30SecondsOrWithoutUserDoesNothing() throws Exception {
		// Records a sync now, so the next one within 30 seconds is skipped: the new server drive
		// stays away and no broadcast is sent.
		syncNow();
		String driveHash = otherDriveAdd("Asiakas Oy");
		long before = syncBroadcasts();
		syncNow();
		assertEquals(0, helper.getDriveDao().queryForEq("hashID", driveHash).size());
		assertEquals(before, syncBroadcasts());

		Drive drive = finishedDrive();
		// With no current user, a sync, even with the last-sync time cleared, neither uploads the
		// waiting drive nor downloads the server one.
		helper.removeCurrentUser();
		sync();
		assertEquals(before, syncBroadcasts());
		helper.getDriveDao().refresh(drive);
		assertTrue(drive.getNeedSync());
		assertEquals(0, helper.getDriveDao().queryForEq("hashID", driveHash).size());
		// Only the drive the other client added is on the server.
		assertEquals(1, server().getJSONArray("drives").length());
	}
}
