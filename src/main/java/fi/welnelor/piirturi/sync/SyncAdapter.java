/*
 * Runs a two-way sync between the local ORMLite database and the SOAP web service for the user
 * named in shared preferences. Both constructors call init, which prepares the database helper,
 * the SOAP client and a UTC date format that every method shares. onPerformSync refuses to run
 * twice within 30 seconds, resolves the current user, and then runs three steps in order: it
 * uploads pending drives, uploads pending expenses, and then downloads server changes since the
 * user's lastChecked time. Uploads come first so that rows which just got a hash ID are matched by
 * hashID, not duplicated, if the download returns them.
 */
package fi.welnelor.piirturi.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Base64;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.Global;
import fi.welnelor.piirturi.data.Category;
import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Drive;
import fi.welnelor.piirturi.data.Expense;
import fi.welnelor.piirturi.data.Location;
import fi.welnelor.piirturi.data.Purpose;
import fi.welnelor.piirturi.data.Stop;
import fi.welnelor.piirturi.data.User;
import fi.welnelor.piirturi.piirturiSoapV2Class.piirturiSoapV2Class;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync adapter that uploads local drives and expenses to the web service and
 * downloads changes made on the server.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Values for the "state" extra of broadcasts with action "PiirturiSyncService". State 2 is
	 * sent when a download holds more than five items, and state 1 is sent after a sync completes.
	 * Receivers must compare against these numbers.
	 */
	public static int SYNC_ADAPTER_STATE_WILL_TAKE_LONG_TIME = 2;
	public static int SYNC_ADAPTER_STATE_FINISHED = 1;

	/**
	 * Content resolver, for performing database operations.
	 */
	ContentResolver mContentResolver;

	/**
	 * Constructor. Obtains handle to content resolver for later use.
	 */
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContentResolver = context.getContentResolver();
		init();
	}

	/**
	 * Constructor. Obtains handle to content resolver for later use.
	 */
	public SyncAdapter(Context context, boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		mContentResolver = context.getContentResolver();
		init();
	}

	/**
	 * These fields are set by init and shared by all sync steps. dateFormat formats and parses
	 * every full timestamp exchanged with the server.
	 */
	DatabaseHelper databaseHelper;
	piirturiSoapV2Class soap;
	SimpleDateFormat dateFormat;
	/**
	 * Cache used by getCurrentUser. It is replaced whenever the stored preference no longer
	 * matches it.
	 */
	User _currentUser;

	/**
	 * Both constructors call this method, so every field is ready before onPerformSync runs. The
	 * format is fixed to UTC so that device time zones do not shift timestamps. For example, 12:00
	 * local time in a UTC+2 zone is sent as "… 10:00:00".
	 */
	private void init() {
		databaseHelper = OpenHelperManager.getHelper(getContext(),
				DatabaseHelper.class);
		soap = new piirturiSoapV2Class();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The account, extras, authority, provider and syncResult arguments are never read. Failures
	 * are only logged, so the framework is not told about them through syncResult.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {

		Global.log("PiirturiSync", "Sync requested");
		SharedPreferences preferences = getContext().getSharedPreferences(
				"Piirturi", Context.MODE_MULTI_PROCESS);
		// Defaults to -1 when no sync has run yet, which always passes the throttle check below.
		long lastSync = preferences.getLong("lastSync", -1);

		Date currentDate = new Date();
		// The cutoff is now minus 30,000 ms. For example, a last sync at 10:00:00 and a request at
		// 10:00:20 give a cutoff of 09:59:50. The stored value is later than the cutoff, so the
		// run returns at once.
		long diff = currentDate.getTime() - 30 * 1000;

		if (lastSync > diff) {
			Global.log("PiirturiSync",
					"Don't sync. Last sync is requested under 30s ago. Returning...");
			return;
		}

		// The timestamp is written before the user check and before any work. A run that finds no
		// user, or that fails part-way, still blocks new runs for 30 seconds. commit writes
		// synchronously, so a parallel run in another process sees the new value.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("lastSync", currentDate.getTime());
		editor.commit();

		// Returns null when no user hash is stored or when the user cannot be loaded. No uploads
		// or downloads happen in that case.
		User currentUser = getCurrentUser();

		if (currentUser == null) {
			Global.log("PiirturiSync",
					"We can't sync because there is not user. Returning...");
			return;
		}
		
		Global.log("PiirturiSync", "Syncing...");

		syncDrives(currentUser);
		syncExpenses(currentUser);

		checkUpdates(currentUser);

		Global.log("PiirturiSync", "Sync finished");
		
		// Notify
		Intent intent = new Intent("PiirturiSyncService");
		// The finish broadcast goes out only after all three steps. The early returns above send
		// no broadcast at all.
		intent.putExtra("state", SYNC_ADAPTER_STATE_FINISHED);
		getContext().sendBroadcast(intent);
	}

	/**
	 * Called from checkUpdates before a large download is processed, so that listeners can show
	 * that the sync will take a while.
	 */
	private void notifyThatSyncWillTakeLongTime() {
		Intent intent = new Intent("PiirturiSyncService");
		intent.putExtra("state", SYNC_ADAPTER_STATE_WILL_TAKE_LONG_TIME);
		getContext().sendBroadcast(intent);
	}

	/**
	 * Picks this user's finished drives that have needSync set. Each drive takes one of four
	 * paths. A new deleted drive only gets needSync cleared, with no server call. A new drive goes
	 * to driveAdd. An old deleted drive goes to driveDelete. An old drive goes to driveUpdate. On
	 * any failure needSync stays true, so the drive is tried again on the next sync.
	 */
	private void syncDrives(User currentUser) {
		List<Drive> drives = null;

		// Get finished drives that need sync
		try {
			drives = databaseHelper.getDriveDao().queryBuilder().where()
					.eq("needSync", true).and()
					.eq("user_hash", currentUser.getHash()).and()
					.eq("recording", false).query();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		// drives is null only when the query threw. An empty result still continues into the loop,
		// which then does nothing.
		if (drives == null) {
			return;
		}

		Global.log("PiirturiSync", drives.size() + " drives need sync");

		// Upload drives
		for (Drive drive : drives) {
			// A drive counts as new when hashID is null or empty, because the server assigns the
			// hash ID on add.
			boolean isNew = true;
			if (drive.getHashID() != null && drive.getHashID().length() > 0) {
				isNew = false;
			}

			if (isNew) {
				Global.log("PiirturiSync", "Drive id: " + drive.getId()
						+ " is new");

				// deleted is a nullable Boolean, and null is treated as not deleted.
				if (drive.getDeleted() != null && drive.getDeleted()) {
					Global.log("PiirturiSync", "Drive id: " + drive.getId()
							+ " is deleted. Continuing...");

					// The server never had this drive, so no call is made. The local row and its
					// locations stay in place, and only the pending flag is cleared.
					drive.setNeedSync(false);
					try {
						databaseHelper.getDriveDao().update(drive);
					} catch (SQLException e) {
						Global.log("PiirturiSync", "Drive id: " + drive.getId()
								+ " database got error while trying to save "
								+ "deleted drive: " + e.getMessage());
						e.printStackTrace();
					}

					continue;
				}

				// Get locations JSON
				JSONArray locs = new JSONArray();
				// Each location becomes a JSON object with UTC timestamps. A location that throws
				// while being serialized is logged and left out, and the remaining locations are
				// still sent.
				if (drive.getLocations() != null) {
					Global.log("PiirturiSync", "Drive has: "
							+ drive.getLocations().size() + " locations");

					for (Location l : drive.getLocations()) {
						try {
							JSONObject jsonLocation = new JSONObject();
							jsonLocation.put("altitude", l.getAltitude());
							jsonLocation.put("horizontalAccuracy",
									l.getHorizontalAccuracy());
							jsonLocation.put("latitude", l.getLatitude());
							jsonLocation.put("longitude", l.getLongitude());
							jsonLocation.put("speed", l.getSpeed());
							jsonLocation
									.put("verticalAccuracy", l.getVerticalAccuracy());
							jsonLocation.put("timestamp",
									dateFormat.format(l.getTimestamp()));
							locs.put(jsonLocation);
						} catch (Exception e1) {
							Global.log("PiirturiSync", "Drive id: "
									+ drive.getId() + " location loop got error:"
									+ e1.getMessage());
							e1.printStackTrace();
						}
					}
				} else {
					Global.log("PiirturiSync",
							"Drive don't have locations");
				}

				// Get stops JSON
				JSONArray stps = new JSONArray();
				// Stops are serialized with the camel-case keys startDate and endDate. The
				// download in checkUpdates reads start_date and end_date instead.
				if (drive.getStops() != null) {
					Global.log("PiirturiSync", "Drive has: "
							+ drive.getStops().size() + " stops");
					for (Stop s : drive.getStops()) {
						try {
							JSONObject jsonStop = new JSONObject();
							jsonStop.put("latitude", s.getLatitude());
							jsonStop.put("longitude", s.getLongitude());
							jsonStop.put("startDate",
									dateFormat.format(s.getStartDate()));
							jsonStop.put("endDate",
									dateFormat.format(s.getEndDate()));
							jsonStop.put("information", s.getInformation());
							stps.put(jsonStop);
						} catch (Exception e1) {
							Global.log(
									"PiirturiSync",
									"Drive id: " + drive.getId()
											+ " stop loop got error:"
											+ e1.getMessage());
							e1.printStackTrace();
						}
					}
				} else {
					Global.log("PiirturiSync",
							"Drive don't have stops");
				}

				// An empty array is sent as "" rather than "[]". For example, a drive with zero
				// locations sends locations = "".
				String locations = "";
				if (locs.length() > 0) {
					locations = locs.toString();
				}

				String stops = "";
				if (stps.length() > 0) {
					stops = stps.toString();
				}

				// Upload
				String result;
				// Any exception while building the arguments or calling the service skips this
				// drive and leaves needSync true. That includes a null date, a null category or a
				// null purpose, since getTitle is called on them.
				try {
					String arg0SessionHash = currentUser.getHash();
					String arg1DeparturedDate = dateFormat.format(drive
							.getDepartureDate());
					// Coordinates, length and odometer values are narrowed from double to float
					// for the SOAP call, which drops precision beyond about seven significant
					// digits.
					float arg2DeparturedLatitude = (float) drive
							.getDepartureLatitude();
					float arg3DeparturedLongitude = (float) drive
							.getDepartureLongitude();
					String arg4DeparturedAddress = drive
							.getDepartureAddress();
					String arg5ArrivalDate = dateFormat.format(drive
							.getArrivalDate());
					float arg6ArrivalLatitude = (float) drive
							.getArrivalLatitude();
					float arg7ArrivalLongitude = (float) drive
							.getArrivalLongitude();
					String arg8ArrivalAddress = drive.getArrivalAddress();

					float arg9TotalLength = (float) drive.getTotalLenght();
					float arg10Payment = drive.getPayment();
					String arg11Information = drive.getInformation();
					String arg12Category = drive.getCategory().getTitle();
					String arg13Purpose = drive.getPurpose().getTitle();
					float arg14OdometerStart = (float) drive
							.getOdometerStart();
					float arg15OdometerEnd = (float) drive.getOdometerEnd();

					result = soap.driveAdd(arg0SessionHash,
							arg1DeparturedDate, arg2DeparturedLatitude,
							arg3DeparturedLongitude, arg4DeparturedAddress,
							arg5ArrivalDate, arg6ArrivalLatitude,
							arg7ArrivalLongitude, arg8ArrivalAddress,
							arg9TotalLength, arg10Payment, arg11Information,
							arg12Category, arg13Purpose, arg14OdometerStart,
							arg15OdometerEnd, locations, stops);

					Global.log("PiirturiSync", "Drive id: " + drive.getId()
							+ " added with result: " + result);
				} catch (Exception e) {
					Global.log("PiirturiSync", "Drive id: " + drive.getId()
							+ " got error:" + e.getMessage());
					e.printStackTrace();
					continue;
				}

				// Check answer
				if (result.length() == 8) {
					// Only a reply of exactly eight characters is taken as the new hash ID.
					// Storing it turns the row into an old drive, so later edits go through
					// driveUpdate. Any other reply leaves the hash empty and needSync set, so the
					// next sync calls driveAdd again.
					Global.log("PiirturiSync", "Drive id: " + drive.getId()
							+ " got hashID: " + result);

					drive.setHashID(result);
					drive.setNeedSync(false);
					try {
						// If this save fails, the database row still has no hash ID, and the next
						// sync adds the drive a second time.
						databaseHelper.getDriveDao().update(drive);
					} catch (SQLException e) {
						Global.log("PiirturiSync", "Drive id: " + drive.getId()
								+ " hash update got error: " + e.getMessage());
						e.printStackTrace();
					}
				}
			} else {
				Global.log("PiirturiSync", "Drive id: " + drive.getId()
						+ " is old");

				if (drive.getDeleted() != null && drive.getDeleted()) {
					String result = soap.driveDelete(currentUser.getHash(),
							drive.getHashID());
					Global.log("PiirturiSync", "Drive id: " + drive.getId()
							+ " deleted with result: " + result);

					// Only the reply "YES" removes local data. Stops and locations are deleted
					// before the drive, so no child rows are left pointing to a removed drive. Any
					// other reply keeps the row and its needSync flag, so the deletion is retried.
					if (result.equals("YES")) {
						try {
							databaseHelper.getStopDao().delete(drive.getStops());
							databaseHelper.getLocationDao().delete(
									drive.getLocations());
							databaseHelper.getDriveDao().delete(drive);
						} catch (SQLException e) {
							Global.log("PiirturiSync", "Drive id: "
									+ drive.getId()
									+ " database delete got error: "
									+ e.getMessage());
							e.printStackTrace();
						}
					}

				} else {
					// This update path builds the same location and stop JSON as the add path and
					// sends the full drive again, keyed by hashID.
					Global.log("PiirturiSync", "Drive id: " + drive.getId()
							+ " will be updated");

					// Get locations JSON
					JSONArray locs = new JSONArray();
					if (drive.getLocations() != null) {
						Global.log("PiirturiSync", "Drive has: "
								+ drive.getLocations().size() + " locations");

						for (Location l : drive.getLocations()) {
							try {
								JSONObject jsonLocation = new JSONObject();
								jsonLocation.put("altitude", l.getAltitude());
								jsonLocation.put("horizontalAccuracy",
										l.getHorizontalAccuracy());
								jsonLocation.put("latitude", l.getLatitude());
								jsonLocation.put("longitude", l.getLongitude());
								jsonLocation.put("speed", l.getSpeed());
								jsonLocation.put("verticalAccuracy",
										l.getVerticalAccuracy());
								jsonLocation.put("timestamp",
										dateFormat.format(l.getTimestamp()));
								locs.put(jsonLocation);
							} catch (Exception e1) {
								Global.log("PiirturiSync", "Drive id: "
										+ drive.getId()
										+ " location loop got error:"
										+ e1.getMessage());
								e1.printStackTrace();
							}
						}
					} else {
						Global.log("PiirturiSync",
								"Drive don't have locations");
					}

					// Get stops JSON
					JSONArray stps = new JSONArray();
					if (drive.getStops() != null) {
						Global.log("PiirturiSync", "Drive has: "
								+ drive.getStops().size() + " stops");
						for (Stop s : drive.getStops()) {
							try {
								JSONObject jsonStop = new JSONObject();
								jsonStop.put("latitude", s.getLatitude());
								jsonStop.put("longitude", s.getLongitude());
								jsonStop.put("startDate",
										dateFormat.format(s.getStartDate()));
								jsonStop.put("endDate",
										dateFormat.format(s.getEndDate()));
								jsonStop.put("information", s.getInformation());
								stps.put(jsonStop);
							} catch (Exception e1) {
								Global.log(
										"PiirturiSync",
										"Drive id: " + drive.getId()
												+ " stop loop got error:"
												+ e1.getMessage());
								e1.printStackTrace();
							}
						}
					} else {
						Global.log("PiirturiSync",
								"Drive don't have locations");
					}

					String locations = "";
					if (locs.length() > 0) {
						locations = locs.toString();
					}

					String stops = "";
					if (stps.length() > 0) {
						stops = stps.toString();
					}

					// Upload
					String result;
					try {
						String arg0SessionHash = currentUser.getHash();
						String arg1HashID = drive.getHashID();
						String arg2DeparturedDate = dateFormat.format(drive
								.getDepartureDate());
						float arg3DeparturedLatitude = (float) drive
								.getDepartureLatitude();
						float arg4DeparturedLongitude = (float) drive
								.getDepartureLongitude();
						String arg5DeparturedAddress = drive
								.getDepartureAddress();
						String arg6ArrivalDate = dateFormat.format(drive
								.getArrivalDate());
						float arg7ArrivalLatitude = (float) drive
								.getArrivalLatitude();
						float arg8ArrivalLongitude = (float) drive
								.getArrivalLongitude();
						String arg9ArrivalAddress = drive.getArrivalAddress();

						float arg10TotalLength = (float) drive.getTotalLenght();
						float arg11Payment = drive.getPayment();
						String arg12Information = drive.getInformation();
						String arg13Category = drive.getCategory().getTitle();
						String arg14Purpose = drive.getPurpose().getTitle();
						float arg15OdometerStart = (float) drive
								.getOdometerStart();
						float arg16OdometerEnd = (float) drive.getOdometerEnd();

						// The server matches the record by arg1HashID. The two trailing "YES"
						// arguments are passed unchanged on every update.
						result = soap.driveUpdate(arg0SessionHash, arg1HashID,
								arg2DeparturedDate, arg3DeparturedLatitude,
								arg4DeparturedLongitude, arg5DeparturedAddress,
								arg6ArrivalDate, arg7ArrivalLatitude,
								arg8ArrivalLongitude, arg9ArrivalAddress,
								arg10TotalLength, arg11Payment,
								arg12Information, arg13Category, arg14Purpose,
								arg15OdometerStart, arg16OdometerEnd,
								locations, stops, "YES", "YES");

						Global.log("PiirturiSync", "Drive id: " + drive.getId()
								+ " updated with result: " + result);
					} catch (Exception e) {
						Global.log("PiirturiSync", "Drive id: " + drive.getId()
								+ " updated got error: " + e.getMessage());
						e.printStackTrace();
						continue;
					}

					// Check answer
					if (result.equals("YES")) {
						// Only "YES" clears needSync. Any other reply leaves the drive queued for
						// the next sync.
						drive.setNeedSync(false);
						try {
							databaseHelper.getDriveDao().update(drive);
						} catch (SQLException e) {
							Global.log("PiirturiSync", "Drive id: "
									+ drive.getId() + " database update got error: "
									+ e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Follows the same four-way split as syncDrives, but uses the fillup service calls and does
	 * not filter on a recording flag. Unlike drives, a deleted expense that was never uploaded is
	 * removed from the database at once. Receipts are stored in app-private storage as "receipt"
	 * followed by the local expense id.
	 */
	private void syncExpenses(User currentUser) {
		List<Expense> expenses = null;

		// Get expenses to sync
		try {
			expenses = databaseHelper.getExpenseDao().queryBuilder().where()
					.eq("needSync", true).and()
					.eq("user_hash", currentUser.getHash()).query();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		// expenses is null only when the query threw.
		if (expenses == null) {
			return;
		}

		Global.log("PiirturiSync", expenses.size() + " expenses need sync");

		for (Expense expense : expenses) {
			boolean isNew = true;
			if (expense.getHashID() != null && expense.getHashID().length() > 0) {
				isNew = false;
			}

			if (isNew) {
				Global.log("PiirturiSync", "Expense id: " + expense.getId()
						+ " is new");

				if (expense.getDeleted() != null && expense.getDeleted()) {
					Global.log("PiirturiSync", "Expense id: " + expense.getId()
							+ " is deleted. Continuing...");

					expense.setNeedSync(false);
					try {
						// Delete file
						getContext().deleteFile(
								"receipt" + expense.getId());

						// Update database
						databaseHelper.getExpenseDao().delete(expense);
					} catch (SQLException e) {
						Global.log("PiirturiSync", "Expense id: " + expense.getId()
								+ " database got error while trying to save "
								+ "deleted expense: " + e.getMessage());
						e.printStackTrace();
					}

					continue;
				}

				String result;
				try {
					String arg0SessionHash = currentUser.getHash();
					String arg1Date = dateFormat.format(expense.getDate());
					float arg2Cost = expense.getCost();
					String arg3Information = expense.getInformation();
					int arg4Category = expense.getCategory();
					// Distance is always sent as 0 for expenses.
					int arg5DistanceDriven = 0;
					// Stays empty when there is no receipt or when reading the receipt fails. In
					// that case the expense is still uploaded, just without an image.
					String arg6ReceiptBase64 = "";

					// A receipt field equal to "ok" marks that a receipt file exists for this
					// expense id.
					if (expense.getReceipt() != null
							&& expense.getReceipt().equals("ok")) {
						Global.log("PiirturiSync",
								"Expense id: " + expense.getId()
										+ " hash receipt");
						try {
							// Read receipt from internal storage
							InputStream is = getContext()
									.openFileInput(
											"receipt" + expense.getId());

							// Reads the whole file into memory in 1024-byte chunks. Base64.DEFAULT
							// wraps the encoded text with line breaks.
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int bytesRead = 0;
							while ((bytesRead = is.read(buffer)) != -1) {
								bos.write(buffer, 0, bytesRead);
							}
							is.close();
							byte[] arg6ReceiptBase = bos.toByteArray();

							arg6ReceiptBase64 = Base64.encodeToString(
									arg6ReceiptBase, Base64.DEFAULT);
						} catch (IOException e) {
							Global.log("PiirturiSync", "Expense id: "
									+ expense.getId()
									+ " receipt fetch got error: "
									+ e.getMessage());
							e.printStackTrace();
						}
					}

					result = soap.fillupAdd(arg0SessionHash, arg1Date, arg2Cost,
							arg3Information, arg4Category, arg5DistanceDriven,
							arg6ReceiptBase64);

					Global.log("PiirturiSync", "Expense id: " + expense.getId()
							+ " is added with result: " + result);

				} catch (Exception e) {
					Global.log("PiirturiSync", "Expense id: " + expense.getId()
							+ " adding got error: " + e.getMessage());
					e.printStackTrace();
					continue;
				}

				// Check
				if (result.length() == 8) {
					// An eight-character reply is stored as the hash ID, as for drives. Any other
					// reply keeps the expense queued.
					expense.setHashID(result);
					expense.setNeedSync(false);

					try {
						databaseHelper.getExpenseDao().update(expense);
					} catch (SQLException e) {
						Global.log("PiirturiSync", "Expense id: "
								+ expense.getId() + " database update got "
								+ "error: " + e.getMessage());
						e.printStackTrace();
					}
				}
			} else {
				Global.log("PiirturiSync", "Expense id: " + expense.getId()
						+ " is old");

				if (expense.getDeleted() != null && expense.getDeleted()) {
					// On "YES" the receipt file and the row are both removed. Any other reply
					// keeps them, so the deletion is retried.
					String result = soap.fillupDelete(currentUser.getHash(),
							expense.getHashID());

					Global.log("PiirturiSync", "Expense id: " + expense.getId()
							+ " deleted with result: " + result);

					if (result.equals("YES")) {
						try {
							// Delete receipt
							getContext().deleteFile(
									"receipt" + expense.getId());

							// Update database
							databaseHelper.getExpenseDao().delete(expense);
						} catch (SQLException e) {
							Global.log("PiirturiSync", "Expense id: "
									+ expense.getId() + " delete database "
									+ "update got error: " + e.getMessage());
							e.printStackTrace();
						}
					}
				} else {
					String result;
					try {
						// The update sends the full expense again, keyed by arg1HashID. The
						// receipt is re-read and re-encoded on every update.
						String arg0SessionHash = currentUser.getHash();
						String arg1HashID = expense.getHashID();
						String arg2Date = dateFormat
								.format(expense.getDate());
						float arg3Cost = expense.getCost();
						String arg4Information = expense.getInformation();
						int arg5Category = expense.getCategory();
						int arg6DistanceDriven = 0;
						String arg7ReceiptBase64 = "";

						if (expense.getReceipt() != null
								&& expense.getReceipt().equals("ok")) {
							Global.log("PiirturiSync",
									"Expense id: " + expense.getId()
											+ " has receipt");

							try {
								// Read receipt from internal storage
								InputStream is = getContext().openFileInput(
										"receipt" + expense.getId());

								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								byte[] buffer = new byte[1024];
								int bytesRead = 0;
								while ((bytesRead = is.read(buffer)) != -1) {
									bos.write(buffer, 0, bytesRead);
								}
								is.close();
								byte[] arg7ReceiptBase = bos.toByteArray();

								arg7ReceiptBase64 = Base64.encodeToString(
										arg7ReceiptBase, Base64.DEFAULT);
							} catch (IOException e) {
								Global.log("PiirturiSync", "Expense id: "
										+ expense.getId()
										+ " receipt fetch got error: "
										+ e.getMessage());
								e.printStackTrace();
							}
						}
						result = soap.fillupUpdate(arg0SessionHash, arg1HashID,
								arg2Date, arg3Cost, arg4Information, arg5Category,
								arg6DistanceDriven, arg7ReceiptBase64);

						Global.log("PiirturiSync", "Expense id: " + expense.getId()
								+ " updated with result: " + result);

					} catch (Exception e) {
						Global.log("PiirturiSync", "Expense id: " + expense.getId()
								+ " updating got error: " + e.getMessage());
						e.printStackTrace();
						continue;
					}

					// Check
					if (result.equals("YES")) {
						// Only "YES" clears needSync.
						expense.setNeedSync(false);

						try {
							databaseHelper.getExpenseDao().update(expense);
						} catch (SQLException e) {
							Global.log("PiirturiSync", "Expense id: "
									+ expense.getId() + " database update got "
									+ "error: " + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the server for changes since the user's lastChecked time, or for everything when
	 * lastChecked is null. The reply is one JSON object with "drives", "fillups" and "user"
	 * entries. Each downloaded item is merged into the local database by hashID. The user's
	 * lastChecked time is then set to now.
	 */
	private void checkUpdates(User currentUser) {
		// Check the last sync and check from piirturi-webservice updates which
		// have happed after last sync
		String lastSync = "ALL";
		if (currentUser.getLastChecked() != null) {
			lastSync = dateFormat.format(currentUser
					.getLastChecked());
		}

		Global.log("PiirturiSync",
				"Check updates from the server. Last sync: " + lastSync);

		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		// The device's current UTC offset, including daylight saving, in whole hours. For example,
		// UTC+2 gives 7,200,000 ms, which becomes 2. UTC+5:30 gives 19,800,000 ms, which becomes 5
		// because integer division drops the half hour.
		int offsetFromUTC = tz.getOffset(now.getTime()) / 1000 / 60 / 60;

		String resultString = soap.checkUpdatesWithTimeZone(
				currentUser.getHash(), lastSync, offsetFromUTC);

		JSONObject resultObject;
		try {
			// A reply that is not valid JSON returns before lastChecked is updated, so the next
			// sync asks again from the same time.
			resultObject = new JSONObject(resultString);
		} catch (JSONException e1) {
			Global.log("PiirturiSync", "Check updates got error: "
					+ e1.getMessage());
			e1.printStackTrace();
			return;
		}

		JSONArray drives;
		try {
			drives = resultObject.getJSONArray("drives");
		} catch (JSONException e1) {
			Global.log("PiirturiSync", "Check updates got error while "
					+ "parsing drives: " + e1.getMessage());
			e1.printStackTrace();

			// A missing drives array is treated as empty, so expenses and user data are still
			// processed.
			drives = new JSONArray();
		}

		JSONArray expenses;
		try {
			expenses = resultObject.getJSONArray("fillups");
		} catch (JSONException e1) {
			Global.log("PiirturiSync", "Check updates got error while "
					+ "parsing expenses: " + e1.getMessage());

			expenses = new JSONArray();
		}

		// For example, 4 drives and 2 expenses give 6, so the long-sync broadcast is sent before
		// any item is processed.
		if (drives.length() + expenses.length() > 5) {
			notifyThatSyncWillTakeLongTime();
		}

		Global.log("PiirturiSync", "Check updates got " + drives.length()
				+ " drives");

		// Each drive has its own try block, so an error skips only the rest of that drive. The
		// drive row may already have been saved before a later location or stop failed.
		for (int i = 0; i < drives.length(); i++) {
			try {
				Object obj = drives.get(i);

				// Entries that are not JSON objects are skipped.
				if (obj.getClass() != JSONObject.class) {
					continue;
				}
				JSONObject dr = (JSONObject) obj;

				// Check if it is already in the database
				Drive drive;
				// A drive is matched by its server hash and by the user. When several rows match,
				// the first one is used.
				List<Drive> drs = databaseHelper.getDriveDao()
						.queryBuilder()
						.where()
						.eq("hashID",
								dr.getString("hash"))
						.and()
						.eq("user_hash", currentUser.getHash()).query();

				if (drs.size() > 0) {
					drive = drs.get(0);

					Global.log("PiirturiSync",
							"Check drives says drive: "
									+ dr.getString("hash")
									+ " is already in the database");

				} else {
					drive = new Drive();

					Global.log("PiirturiSync",
							"Check drives says drive: "
									+ dr.getString("hash")
									+ " is new in the database");
				}

				// Check if it is deleted in the server
				String deleted = dr.getString("deleted");
				if (deleted.equals("yes")) {
					Global.log("PiirturiSync",
							"Check drives sais drive: "
									+ dr.getString("hash")
									+ " will be deleted if it appers in the "
									+ "database. Continuing...");

					// A server-deleted drive is removed locally only if it exists here. Otherwise
					// the unsaved new Drive is discarded.
					if (drs.size() > 0) {
						databaseHelper.getDriveDao().delete(drive);
					}

					continue;
				}
				
				// needSync is set to false so that downloaded data is not uploaded back on the
				// next sync.
				drive.setUser(currentUser);
				drive.setNeedSync(false);

				// All server timestamps are parsed as UTC, and numeric fields arrive as strings
				// that are parsed here.
				drive.setArrivalDate(dateFormat.parse(dr
						.getString("arrival_date")));
				drive.setArrivalAddress(dr.getString("arrival_address"));
				drive.setArrivalLatitude(Double.parseDouble(dr
						.getString("arrival_latitude")));
				drive.setArrivalLongitude(Double.parseDouble(dr
						.getString("arrival_longitude")));

				drive.setDepartureDate(dateFormat.parse(dr
						.getString("departure_date")));
				drive.setDepartureAddress(dr.getString("departure_address"));
				drive.setDepartureLatitude(Double.parseDouble(dr
						.getString("departure_latitude")));
				drive.setDepartureLongitude(Double.parseDouble(dr
						.getString("departure_longitude")));

				drive.setHashID(dr.getString("hash"));
				drive.setChangedDate(dateFormat.parse(dr.getString("modified")));
				drive.setRecording(false);
				drive.setDeleted(false);
				drive.setInformation(dr.getString("information"));
				drive.setOdometerEnd(Double.parseDouble(dr
						.getString("odometer_end")));
				drive.setOdometerStart(Double.parseDouble(dr
						.getString("odometer_start")));
				drive.setPayment(Float.parseFloat(dr.getString("payment")));
				drive.setTotalLenght(Double.parseDouble(dr
						.getString("total_length")));

				// The category is looked up or created by title for the current user. The purpose
				// is then looked up or created under that category's id.
				Category c = getCategoryForTitle(dr.getString("category"));
				drive.setCategory(c);
				Purpose p = getPurpose(dr.getString("purpose"),
						c.getId());
				drive.setPurpose(p);
				
				// The existing row is updated or a new one is created, based on the query above. A
				// new drive gets its id from create, and the locations and stops below refer to
				// that id.
				if (drs.size() > 0) {
					databaseHelper.getDriveDao().update(drive);
				} else {
					databaseHelper.getDriveDao().create(drive);
				}

				// Remove old locations
				databaseHelper.getLocationDao().delete(drive.getLocations());

				// Update locations
				JSONArray locations = dr.getJSONArray("locations");

				// The server's list replaces the local one completely: the old locations were
				// deleted above, and each location sent by the server is created again.
				for (int e = 0; e < locations.length(); e++) {
					JSONObject loc = locations.getJSONObject(e);

					Location location = new Location();
					location.setAltitude(Double.parseDouble(loc.getString("altitude")));
					location.setHorizontalAccuracy(Double.parseDouble(loc
							.getString("horizontalAccuracy")));
					location.setLatitude(Double.parseDouble(loc.getString("latitude")));
					location.setLongitude(Double.parseDouble(loc.getString("longitude")));
					location.setSpeed(Double.parseDouble(loc.getString("speed")));
					location.setVerticalAccuracy(Double.parseDouble(loc
							.getString("verticalAccuracy")));

					location.setTimestamp(dateFormat.parse(loc.getString("timestamp")));

					location.setDrive(drive);

					databaseHelper.getLocationDao().create(location);
				}

				// Remove old stops
				databaseHelper.getStopDao().delete(drive.getStops());

				// Update stops
				JSONArray stops = dr.getJSONArray("stops");

				// Stops are replaced the same way. The server sends start_date and end_date,
				// unlike the startDate and endDate keys used on upload.
				for (int e = 0; e < stops.length(); e++) {
					JSONObject sto = stops.getJSONObject(e);

					Stop stop = new Stop();
					stop.setInformation(sto.getString("information"));
					stop.setStartDate(dateFormat.parse(sto
							.getString("start_date")));
					stop.setEndDate(dateFormat.parse(sto.getString("end_date")));
					stop.setLatitude(Double.parseDouble(sto.getString("latitude")));
					stop.setLongitude(Double.parseDouble(sto
							.getString("longitude")));

					stop.setDrive(drive);

					databaseHelper.getStopDao().create(stop);
				}
			} catch (JSONException e) {
				// Errors are only logged, and the loop goes on with the next drive.
				Global.log(
						"PiirturiSync",
						"Check drives got JSONException while handling last "
								+ "last drive: " + e.getMessage());
			} catch (SQLException e) {
				Global.log(
						"PiirturiSync",
						"Check drives got SQLException while handling last "
								+ "last drive: " + e.getMessage());
			} catch (ParseException e) {
				Global.log(
						"PiirturiSync",
						"Check drives got ParseException while handling last "
								+ "last drive: " + e.getMessage());
			}
		}

		Global.log("PiirturiSync", "Check updates got " + expenses.length()
				+ " expenses");

		// Expenses are merged the same way as drives: matched by hash and user, deleted when the
		// server marks them deleted, and otherwise updated or created.
		for (int i = 0; i < expenses.length(); i++) {
			try {
				Object obj = expenses.get(i);

				if (obj.getClass() != JSONObject.class) {
					continue;
				}
				JSONObject dr = (JSONObject) obj;

				// Check if it is already in the database
				List<Expense> exps = databaseHelper.getExpenseDao()
						.queryBuilder()
						.where()
						.eq("hashID",
								dr.getString("hash")).and()
						.eq("user_hash", currentUser.getHash())
						.query();
				Expense expense;
				if (exps.size() > 0) {
					Global.log("PiirturiSync", "Check expenses says expense: "
							+ dr.getString("hash")
							+ " is already in the database");
					expense = exps.get(0);
				} else {
					Global.log("PiirturiSync", "Check expenses says expense: "
							+ dr.getString("hash")
							+ " is new in the database");
					expense = new Expense();
				}

				String deleted = dr.getString("deleted");
				if (deleted.equals("yes")) {
					Global.log("PiirturiSync",
							"Check expenses says expense: "
									+ dr.getString("hash")
									+ " will be deleted if it is in the "
									+ "database. Continuing...");

					// The receipt file is removed only for an expense that exists locally, because
					// a new Expense has no stored file.
					if (exps.size() > 0) {
						// Delete file
						getContext().deleteFile(
								"receipt" + expense.getId());
					}

					// Update database
					databaseHelper.getExpenseDao().delete(expense);

					continue;
				}

				expense.setUser(currentUser);
				expense.setNeedSync(false);

				expense.setDate(dateFormat.parse(dr
						.getString("date")));
				expense.setDeleted(false);
				expense.setHashID(dr.getString("hash"));
				expense.setCost(Float.parseFloat(dr.getString("cost")));
				expense.setInformation(dr
						.getString("information"));
				expense.setCategory(Integer.parseInt(dr
						.getString("category")));
				
				// The row is saved before the receipt is written, because the file name needs the
				// local id, and a new row has that id only after create.
				if (exps.size() > 0) {
					databaseHelper.getExpenseDao().update(expense);
				} else {
					databaseHelper.getExpenseDao().create(expense);
				}

				// A non-empty receipt is decoded and written over any existing file. receipt is
				// set to "ok" and saved only when the write succeeds. When the server sends an
				// empty string, the existing local file and flag are left as they are.
				String receiptBase64 = dr.getString("receipt");
				if (receiptBase64 != null && receiptBase64.length() > 0) {
					Global.log("PiirturiSync", "Check expenses says expense: "
							+ dr.getString("hash")
							+ " has receipt");

					byte[] decodedString = Base64.decode(receiptBase64,
							Base64.DEFAULT);

					boolean success = true;
					try {
						FileOutputStream fos = getContext().openFileOutput(
								"receipt" + expense.getId(),
								Context.MODE_PRIVATE);
						Global.log("PiirturiSync", "Saved receipt" + expense.getId());
						fos.write(decodedString);
						fos.flush();
						fos.close();
					} catch (Exception e) {
						Global.log(
								"PiirturiSync",
								"Check expenses says expense: "
										+ dr.getString("hash")
										+ " receipt write got error: "
										+ e.getMessage());
						success = false;
						e.printStackTrace();
					}

					// Update database
					if (success) {
						Global.log("PiirturiSync", "Check expenses says expense: "
								+ dr.getString("hash")
								+ " receipt write got is ok and database "
								+ "will be updated");

						expense.setReceipt("ok");
						databaseHelper.getExpenseDao().update(expense);
					}
				}
			} catch (JSONException e) {
				Global.log("PiirturiSync",
						"Check expenses got JSONException: " + e.getMessage());
			} catch (SQLException e) {
				Global.log("PiirturiSync", "Check expenses got SQLException: "
						+ e.getMessage());
			} catch (ParseException e) {
				Global.log("PiirturiSync", "Check expenses got ParseException: "
						+ e.getMessage());
			} catch (Exception e) {
				Global.log("PiirturiSync", "Check expenses got Exception: "
						+ e.getMessage());
			}
		}

		// User
		String subscriptionEnds = "";
		// If the "user" object or one of its keys is missing, both strings stay empty and the
		// user's subscription and id are left unchanged.
		String wsId = "";

		try {
			JSONObject userData = resultObject.getJSONObject("user");
			subscriptionEnds = userData
					.getString("subscriptionEnds");
			wsId = userData.getString("id");
		} catch (JSONException e1) {
			Global.log("PiirturiSync", "Check updates got error while "
					+ "parsing user data: " + e1.getMessage());
			e1.printStackTrace();
		}

		if (subscriptionEnds.length() > 0) {
			try {
				// Uses a local date-only format in the device's default time zone, not the shared
				// UTC format. For example, "2030-01-31" becomes local midnight.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				currentUser.setWsExpires(dateFormat.parse(subscriptionEnds));
			} catch (ParseException e) {
				Global.log("PiirturiSync", "Check updates got error while "
						+ "setting wsexpires: " + e.getMessage());

				e.printStackTrace();
			}
		}

		if (wsId.length() > 0) {
			currentUser.setWsId(Integer.parseInt(wsId));
		}

		// Update user's lastSync
		try {
			// lastChecked is set to now even when some items failed above, so the next sync asks
			// only for changes after this moment.
			currentUser.setLastChecked(new Date());
			databaseHelper.getUserDao().update(currentUser);
		} catch (SQLException e) {
			Global.log("PiirturiSync", "Check updates got error while "
					+ "updating user: " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Returns the first category with this title for the current user, creating a non-default one
	 * with rate 0 when none exists. Returns null when there is no current user.
	 */
	public Category getCategoryForTitle(String title) throws SQLException {

		User currentUser = getCurrentUser();
		if (currentUser != null) {
			List<Category> categories;

			categories = databaseHelper.getCategoryDao().queryBuilder()
					.where().eq("title", title).and()
					.eq("user_hash", currentUser.getHash())
					.query();

			if (categories.size() > 0) {
				return categories.get(0);
			} else {
				Category category = new Category();
				category.setDefaultCategory(false);
				category.setDefaultRate(0f);
				category.setLastUsed(new Date());
				category.setTitle(title);
				category.setUser(getCurrentUser());

				databaseHelper.getCategoryDao().create(category);

				return category;
			}
		} else {
			return null;
		}
	}

	/**
	 * Matches a purpose by title and category id, not by user. An existing match is marked as used
	 * now and not deleted, and then saved. Otherwise a new purpose is created under the category
	 * loaded by category_id.
	 */
	public Purpose getPurpose(String title, Integer category_id)
			throws SQLException {
		Purpose purpose;
		List<Purpose> purposes = databaseHelper.getPurposeDao()
				.queryBuilder().where().eq("title", title)
				.and().eq("category_id", category_id).query();

		if (purposes != null && purposes.size() > 0) {
			purpose = purposes.get(0);
			purpose.setLastUsed(new Date());
			purpose.setDeleted(false);
			databaseHelper.getPurposeDao().update(purpose);
		} else {
			purpose = new Purpose();
			purpose.setCategory(databaseHelper.getCategoryDao().queryForId(
					category_id));
			purpose.setLastUsed(new Date());
			purpose.setDeleted(false);
			purpose.setTitle(title);

			databaseHelper.getPurposeDao().create(purpose);
		}

		return purpose;
	}

	/**
	 * Reads currentUserHash on every call, so a user switch in another process is picked up. The
	 * cached user is returned only when its email equals the stored value. Otherwise the user is
	 * loaded with that value as the id. The result is null, and the cache is cleared, when nothing
	 * is stored or the query fails.
	 */
	public User getCurrentUser() {
		SharedPreferences preferences = getContext().getSharedPreferences(
				"Piirturi", Context.MODE_MULTI_PROCESS);
		String currentUserHash = preferences.getString(
				"currentUserHash", null);

		if (_currentUser != null && _currentUser.getEmail().equals(currentUserHash)) {
			return _currentUser;
		} else {
			if (currentUserHash != null) {
				try {
					_currentUser = databaseHelper.getUserDao()
							.queryForId(currentUserHash);
				} catch (SQLException e) {
					_currentUser = null;
				}
			} else {
				_currentUser = null;
			}
			return _currentUser;
		}
	}
}
