/*
 * Fetches the current user's reports from the SOAP client as a JSON array, shows each as a row
 * with a type icon, title and local time, and on a tap downloads that report's Base64 PDF into a
 * file and starts a viewer for it. The user hash is read once in onCreate through the lazily
 * acquired database helper, which onDestroy releases. Both network calls run in AsyncTasks behind
 * a ProgressDialog, and the list and views are touched only in onPostExecute on the main thread.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.piirturiSoapV2Class.piirturiSoapV2Class;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the current user's reports from the web service. Tapping one saves its PDF to the app's
 * external files directory and opens it with a PDF viewer.
 */
public class ReportListActivity extends Activity {

	/**
	 * Formats in the device's default time zone, so a service time of 10:00:00 UTC shows as 12:00
	 * on a device two hours ahead of UTC.
	 */
	SimpleDateFormat dateFormat;
	SimpleDateFormat serviceDateFormat;

	/**
	 * The same list object backs the adapter, so loadReports refills it in place and then calls
	 * notifyDataSetChanged.
	 */
	private List<JSONObject> reports;
	private ArrayAdapter<JSONObject> arrayAdapter;

	ListView list;

	/**
	 * Stays null when the user lookup throws, and is then passed to the service as it is.
	 */
	private String hash;
	private DatabaseHelper databaseHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_list);

		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#14bb2a")));
		}

		dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// The web service gives its dates in UTC
		serviceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		serviceDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			// Read once here; both service calls later reuse this value.
			hash = getHelper().getCurrentUser(this).getHash();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		reports = new ArrayList<JSONObject>();

		list = (ListView) findViewById(R.id.report_list_list_view);

		// The adapter holds the reports list itself, so clear and add in onPostExecute show in the
		// list after the change notification.
		arrayAdapter = new ArrayAdapter<JSONObject>(this, R.layout.list_item_report_list, reports)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A new row is inflated on each call; convertView is not reused.
				LayoutInflater inflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.list_item_report_list, parent, false);
				if(rowView == null)
					return null;

				ImageView imageView = (ImageView) rowView.findViewById(R.id.list_item_report_list_image);
				TextView titleView = (TextView) rowView.findViewById(R.id.list_item_report_list_title);
				TextView dateView = (TextView) rowView.findViewById(R.id.list_item_report_list_date);

				JSONObject report = reports.get(position);

				// A drive journal or an expense account
				if(report.optString("type").equals("account")) {
					// Any other type, including a missing one that optString reads as an empty
					// string, gets the drives icon and journal description.
					imageView.setImageResource(R.drawable.mainview_button_expenses);
					imageView.setContentDescription(getString(R.string.Report_account));
				} else {
					imageView.setImageResource(R.drawable.mainview_button_drives);
					imageView.setContentDescription(getString(R.string.Report_journal));
				}

				titleView.setText(report.optString("title"));

				// A missing date reads as an empty string, which fails to parse and is then shown
				// as it is.
				String date = report.optString("date");
				try {
					dateView.setText(dateFormat.format(serviceDateFormat.parse(date)));
				} catch (ParseException e) {
					dateView.setText(date);
				}

				return rowView;
			}
		};

		list.setAdapter(arrayAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// pos indexes reports directly, which holds because the list has no header rows.
				openReport(reports.get(pos));
			}
		});

		loadReports();
	}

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
	 * Asks the web service for the reports while the loading dialog shows. A failed answer leaves
	 * the list empty.
	 */
	private void loadReports()
	{
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.Report_loadingreports));
		dialog.show();

		AsyncTask<Void, Void, String> loadTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return new piirturiSoapV2Class().getReports(hash);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();

				// Cleared before parsing; if an element is not an object, getJSONObject throws
				// partway and the reports added before it stay in the list.
				reports.clear();
				try {
					JSONArray array = new JSONArray(result);
					for(int i = 0; i < array.length(); i++) {
						reports.add(array.getJSONObject(i));
					}
				} catch (JSONException e) {
					Global.log("ReportListActivity", "No reports: " + result);
				}
				arrayAdapter.notifyDataSetChanged();
			}
		};
		loadTask.execute();
	}

	/**
	 * Fetches the report's PDF, saves it as <title>.pdf in the app's external files directory and
	 * asks Android to open it.
	 */
	private void openReport(JSONObject report)
	{
		// Without mounted external storage nothing is fetched and only the message is shown.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			showMessage(R.string.Report_nosdcard);
			return;
		}

		final String reportId = report.optString("id");
		// The title is the file name, so a report with the same title as an earlier one overwrites
		// its file.
		final File file = new File(getExternalFilesDir(null), report.optString("title") + ".pdf");

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.Report_loadingreports));
		dialog.show();

		AsyncTask<Void, Void, Boolean> pdfTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				String pdf = new piirturiSoapV2Class().getReportPdf(hash, reportId);
				// An empty answer counts as a failure and writes no file.
				if(pdf.length() == 0)
					return false;

				try {
					FileOutputStream out = new FileOutputStream(file);
					// The whole PDF is decoded in memory and then written in one call.
					out.write(Base64.decode(pdf, Base64.DEFAULT));
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				dialog.dismiss();

				// saved is false after an empty answer or a write error, and the viewer is not
				// started.
				if(!saved) {
					showMessage(R.string.Universal_unknownerrortryagain);
					return;
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file URI, so the viewer reads the path in the app's external files directory.
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No installed app handles application/pdf.
					showMessage(R.string.Report_nopdfreader);
				}
			}
		};
		pdfTask.execute();
	}

	private void showMessage(int message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(message));
		// The null listener means the button only closes the dialog.
		alert.setNegativeButton(getText(R.string.Universal_ok), null);
		alert.show();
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
	 * Acquired on first use only; onDestroy releases it once when it was taken.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
		}
		// Every item is reported as handled, including ones the switch does not match.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_list, menu);
		return true;
	}

}
