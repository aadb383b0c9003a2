/*
 * Edits one stored expense: it loads the row named by the launching intent's expenseId and shows
 * category, cost, date, information, receipt and a remove action as six fixed rows. Each tapped
 * row goes to an editor activity, a date and time picker pair or a confirm dialog. Edited values
 * live only in currentExpense, and each editor result is written into it in onActivityResult
 * before the adapter redraws. Nothing reaches the database until save, which flags the row for
 * sync, updates it and finishes with RESULT_OK. Cancelling an expense that is not new just
 * finishes and drops the edits.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Expense;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ExpenseDetailsActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult by the change methods and matched in
	 * onActivityResult to tell which field a result belongs to.
	 */
	static final int REQUEST_RECEIPT     = 1;
	static final int REQUEST_CATEGORY    = 2;
	static final int REQUEST_COST        = 3;
	static final int REQUEST_INFORMATION = 4;
	
	int expenseId = 0;
	/**
	 * True when the list screen created this row just before opening it; cancel then marks the row
	 * deleted instead of leaving it behind.
	 */
	boolean isNew = false;
	DatabaseHelper databaseHelper = null;
	
	SimpleDateFormat dateFormat;
	
	Expense currentExpense;
	
	/**
	 * Six name/value pairs whose order fixes row positions 0 to 5; only the names are shown, the
	 * values stay empty and each row's value is read from currentExpense, so getView and the click
	 * listener must keep the same position numbering.
	 */
	private List<BasicNameValuePair> data;
	private ArrayAdapter<BasicNameValuePair> arrayAdapter;
	
	ListView list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expense_details);
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			Context themedContext = actionBar.getThemedContext();
			if(themedContext != null)
			{
				LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(LAYOUT_INFLATER_SERVICE);
				View actionBarView = inflater.inflate(R.layout.actionbar, null);
				
				if(actionBarView != null)
				{
					actionBarView.findViewById(R.id.actionbar_done).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									save();
								}
							});
					actionBarView.findViewById(R.id.actionbar_cancel).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									cancel();
								}
							});
					// Show only the custom done/cancel view
					actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
							ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
					actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
		}
		
		dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		
		Intent intent = getIntent();
		// -1 if the extra is missing.
		expenseId = intent.getIntExtra("expenseId", -1);
		
		try {
			// Loaded through the lazily acquired helper; a query failure ends the activity before
			// any view is filled.
			currentExpense = getHelper().getExpenseDao().queryForId(expenseId);
		} catch (SQLException e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		if(currentExpense == null)
			finish();
		
		// Set by the list screen's openExpense, true only for an expense created there just before
		// opening.
		isNew = intent.getBooleanExtra("isNew", false); 
		
		data = new ArrayList<BasicNameValuePair>();
		data.add(new BasicNameValuePair(getString(R.string.Expense_category), ""));
		data.add(new BasicNameValuePair(getString(R.string.Expense_totale), ""));
		data.add(new BasicNameValuePair(getString(R.string.Expense_date), ""));
		data.add(new BasicNameValuePair(getString(R.string.Expense_information), ""));
		data.add(new BasicNameValuePair(getString(R.string.Drive_receipt), ""));
		data.add(new BasicNameValuePair(getString(R.string.Universal_remove), ""));
		
        list = (ListView) findViewById(R.id.expense_details_list_view);
        
        arrayAdapter = new ArrayAdapter<BasicNameValuePair>(this, R.layout.list_item_expense_details, data)
        {
	        @Override  
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	            LayoutInflater inflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // A fresh row is inflated on every call and visibility is reset just below, so
	            // each position sets only what differs from that default.
	            View rowView = inflater.inflate(R.layout.list_item_expense_details, parent, false);
	            if(rowView == null)
	            	return null;
	            
	            TextView titleValue = (TextView) rowView.findViewById(R.id.list_item_expense_details_title);
	            TextView valueView = (TextView) rowView.findViewById(R.id.list_item_expense_details_value);
	            ImageView imageView = (ImageView) rowView.findViewById(R.id.list_item_expense_details_image);
	            valueView.setVisibility(View.VISIBLE);
	            imageView.setVisibility(View.GONE);
	            
	            titleValue.setText(data.get(position).getName());
	            
	            switch(position)
	            {
	            	case 0:
	            		valueView.setText(currentExpense.getCategoryString());
	            		break;
	            	case 1:
	            		// Two decimals in the default locale, e.g. a cost of 12.5 shows as 12.50,
	            		// or 12,50 where the locale uses a decimal comma.
	            		valueView.setText(String.format("%.2f", currentExpense.getCost()));
	            		break;
	            	case 2:
	            		valueView.setText(dateFormat.format(currentExpense.getDate()));
	            		break;
	            	case 3:
	            		valueView.setText(currentExpense.getInformation());
	            		break;
	            	case 4:
	            		valueView.setVisibility(View.GONE);
	            		// The receipt is null or empty when there is none, or the marker "ok" when
	            		// an image file named receipt plus the expense id is expected; any other
	            		// value leaves the image hidden.
	            		if(currentExpense.getReceipt() == null || currentExpense.getReceipt().equals(""))
	            		{
	            			imageView.setVisibility(View.GONE);
	            		}
	            		else if(currentExpense.getReceipt().equals("ok"))
	            		{
	            			try {
								// Decoded with the arguments 70 and 70; if the file is missing the
								// exception is logged and the image stays hidden from the earlier
								// GONE.
								imageView.setImageBitmap(BitmapHelper.decodeSampledBitmapUsingFileName("receipt" + expenseId, 70, 70));
								imageView.setVisibility(View.VISIBLE);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
	            		}
	            		break;
	            	case 5:
	            		// The remove row shows only its title.
	            		valueView.setVisibility(View.GONE);
	            		break;
	            }
	            
	            return rowView;
	        }
	    };
	    
	    list.setAdapter(arrayAdapter);
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
	        	// Positions follow the order of data: 0 category, 1 cost, 2 date, 3 information, 4
	        	// receipt, 5 remove.
	        	switch(pos)
	        	{
	        		case 0:
	        			changeCategory();
	        			break;
	        		case 1:
	        			changeCost();
	        			break;
	        		case 2:
	        			changeDate();
	        			break;
	        		case 3:
	        			changeInformation();
	        			break;
	        		case 4:
	        			changeReceipt();
		        		break;
	        		case 5:
	        			removeExpense();
	        			break;
	        	}
	        }
	    });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.drive_details, menu);
		return super.onCreateOptionsMenu(menu);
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
	
	@Override
	public void onBackPressed()
	{
		// Back behaves like the cancel button, so a new expense is soft-deleted rather than left
		// as an empty row.
		cancel();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		if(requestCode == REQUEST_RECEIPT)
		{
			// Each branch returns on a null result intent, leaving the field unchanged.
			if(resultIntent == null)
				return;
			
			String receipt = "";
			
			String receiptResult = resultIntent.getStringExtra("receipt"); 
			// Only the exact string "ok" keeps a receipt; any other or missing value clears it to
			// empty, which getView shows as no image.
			if(receiptResult != null && receiptResult.equals("ok"))
				receipt = "ok";
			
			currentExpense.setReceipt(receipt);
			arrayAdapter.notifyDataSetChanged();
			return;
		}
		else if (requestCode == REQUEST_CATEGORY)
		{
			if(resultIntent == null)
				return;
			
			int category = resultIntent.getIntExtra("category", -1);
			// -1 means no category came back, so the current one is kept.
			if(category == -1)
				return;
			
			currentExpense.setCategory(category);
			arrayAdapter.notifyDataSetChanged();
		}
		else if (requestCode == REQUEST_COST)
		{
			if(resultIntent == null)
				return;
			
			String s = resultIntent.getStringExtra("value");
			if(s != null)
			{
				// comma -> dot
				s = s.replace(",", ".");
			}
			else
			{
				s = "";
			}
			
			try
			{
				// Example: "12,5" becomes "12.5" and parses to 12.5; "-3" is stored as 3.0 because
				// of the absolute value; empty or unparseable text throws, and the catch sets the
				// cost to 0.
				float cost = Math.abs(Float.parseFloat(s));
				currentExpense.setCost(cost);
			}
			catch(NumberFormatException nfe)
			{
				currentExpense.setCost(0.0f);
			}
			arrayAdapter.notifyDataSetChanged();
		}
		else if (requestCode == REQUEST_INFORMATION)
		{
			if(resultIntent == null)
				return;
			
			String s = resultIntent.getStringExtra("value");
			
			// Stored as returned, including null when the extra is absent.
			currentExpense.setInformation(s);
			arrayAdapter.notifyDataSetChanged();
		}
	}
	
	private void save()
	{
		// Every save marks the row as needing sync, including one that only sets the deleted flag.
		currentExpense.setNeedSync(true);
		
		try {
			getHelper().getExpenseDao().update(currentExpense);
		} catch (SQLException e) {
			// An update failure is only logged; the activity still finishes with RESULT_OK.
			e.printStackTrace();
		}
		
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void cancel()
	{
		// A new expense already exists as a row, so cancelling goes through save with the deleted
		// flag set; the list screen's query skips deleted rows.
		if (isNew)
		{
			currentExpense.setDeleted(true);
			save();
		}
		else
		{
			// Edits held in currentExpense are dropped because no update is made.
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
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
	      databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
	    }
	    return databaseHelper;
	  }

	private void changeCost()
	{
		Intent textChangerIntent = new Intent(this, TextChangerActivity.class);
		textChangerIntent.putExtra("title", getString(R.string.Expense_totale));
		
		// A zero cost opens the editor empty instead of showing 0.00.
		if(currentExpense.getCost() == 0.0f)
		{
			textChangerIntent.putExtra("value", ""); 
		}
		else
		{
			// Formatted in the default locale, which may give a comma; the REQUEST_COST branch
			// turns a comma back into a dot before parsing.
			textChangerIntent.putExtra("value", String.format("%.2f", currentExpense.getCost()));
		}
		startActivityForResult(textChangerIntent, REQUEST_COST);
	}
	
	private void changeCategory()
	{
		Intent changerIntent = new Intent(this, ExpenseCategoryChangerActivity.class);
		
		startActivityForResult(changerIntent, REQUEST_CATEGORY);
	}
	
	private void changeInformation()
	{
		Intent changerIntent = new Intent(this, TextChangerActivity.class);
		changerIntent.putExtra("title", getString(R.string.Expense_information));
		changerIntent.putExtra("value", currentExpense.getInformation());
		changerIntent.putExtra("mode", TextChangerActivity.TEXT_CHANGER_MODE_MULTILINE);
		startActivityForResult(changerIntent, REQUEST_INFORMATION);
	}
	
	private void changeReceipt()
	{
		Intent changerIntent = new Intent(this, ReceiptChangerActivity.class);
		// Passes the id and the current receipt marker; the answer comes back in the
		// REQUEST_RECEIPT branch.
		changerIntent.putExtra("expenseId", currentExpense.getId());
		changerIntent.putExtra("receipt", currentExpense.getReceipt());
		startActivityForResult(changerIntent, REQUEST_RECEIPT);
	}
	
	private void changeDate()
	{
		Date d = currentExpense.getDate();
		
		// One Calendar is shared by both dialog callbacks: the date picker sets the day and then
		// opens the time picker, which sets hour and minute on the same instance.
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		
		DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				c.set(Calendar.YEAR, year);
				// Calendar and DatePicker both count months from 0, so monthOfYear is stored
				// unchanged.
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				
				TimePickerDialog timePicker = new TimePickerDialog(ExpenseDetailsActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						c.set(Calendar.HOUR_OF_DAY, hourOfDay);
						c.set(Calendar.MINUTE, minute);
						Date newDate = c.getTime();
						// The expense date changes only here, after a time is chosen; dismissing
						// the time picker leaves the stored date as it was, and seconds and
						// milliseconds keep the original date's values.
						currentExpense.setDate(newDate);
						arrayAdapter.notifyDataSetChanged();
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
				timePicker.show();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		
		datePicker.show();
	}
	
	private void removeExpense()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(getString(R.string.Expense_doyourwanttoremoveexpense))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.Universal_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Removal is a soft delete saved at once, and save also finishes
								// the activity.
								currentExpense.setDeleted(true);
								save();
							}
						}
				)
				.setNegativeButton(getString(R.string.Universal_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Answering no keeps the expense and the screen open.
								dialog.cancel();
							}
						}
				);
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
