/*
 * Lists the current user's expenses, at most 100, newest first and without deleted ones, and opens
 * the details screen for a tapped row or a freshly created one. The expenses list is one object
 * shared with the adapter and refilled in place by refresh. Each start reloads the list, asks the
 * application to sync and registers a receiver that reloads again when a sync-finished broadcast
 * arrives. Stopping unregisters that receiver.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import fi.welnelor.piirturi.data.Expense;
import fi.welnelor.piirturi.data.User;
import fi.welnelor.piirturi.sync.SyncAdapter;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpenseListActivity extends Activity {

	SimpleDateFormat dateFormat;
	
	private List<Expense> expenses;
	private ArrayAdapter<Expense> arrayAdapter;
	
	ListView list;
	
	private BroadcastReceiver syncReceiver;
	
	private User currentUser = null;
	private DatabaseHelper databaseHelper = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expense_list);
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#14bb2a")));
		}
		
		dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		
		// Fills expenses before the adapter exists, so notify must be false here; the adapter is
		// then built on that same list.
		refresh(false);
		
        list = (ListView) findViewById(R.id.expense_list_list_view);
        
        arrayAdapter = new ArrayAdapter<Expense>(this, R.layout.list_item_expense_list, expenses)
        {
	        @Override  
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	            LayoutInflater inflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            View rowView = inflater.inflate(R.layout.list_item_expense_list, parent, false);
	            if(rowView == null)
	            	return null;
	            
	            TextView titleView = (TextView) rowView.findViewById(R.id.list_item_expense_list_title);
	            TextView dateView = (TextView) rowView.findViewById(R.id.list_item_expense_list_date);
	            TextView costView = (TextView) rowView.findViewById(R.id.list_item_expense_list_cost);
	            
	            Expense expense = expenses.get(position);
	            // Rows without a date show a placeholder string.
	            if(expense.getDate() != null)
	            	dateView.setText(dateFormat.format(expense.getDate()));
	            else
	            	dateView.setText(getString(R.string.Expense_notime));
	            
	            titleView.setText(expense.getCategoryString());
	            // Two decimals plus a euro sign, e.g. 7.5 shows as 7.50€.
	            costView.setText(String.format("%.2f€", expense.getCost()));
	            
	            return rowView;
	        }
	    };
	    
	    list.setAdapter(arrayAdapter);
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
	        	Expense expense = expenses.get(pos);
	        	openExpense(expense, false);
	        }
	    });
	    
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		EasyTracker.getInstance(this).activityStart(this);

		refresh(true);
		
		((PiirturiApplication)getApplication()).sync();
		
		// A fresh receiver is made on each start and dropped in onStop, so registration and
		// unregistration stay paired.
		syncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without a state extra counts as finished and triggers a reload.
				int state = intent.getIntExtra("state", SyncAdapter.SYNC_ADAPTER_STATE_FINISHED);
				if(state == SyncAdapter.SYNC_ADAPTER_STATE_FINISHED)
					refresh(true);
			}
		};
		
		registerReceiver(syncReceiver, new IntentFilter("PiirturiSyncService"));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);
		
		if(syncReceiver != null)
			unregisterReceiver(syncReceiver);
		syncReceiver = null;
	}
	
	private void refresh(boolean notify)
	{
		try {
			// Also refreshes currentUser, which addNewExpense assigns to new expenses.
			currentUser = getHelper().getCurrentUser(this);
			
			if(expenses == null)
				expenses = new ArrayList<Expense>();
			// Empties the list in place instead of replacing it, because the adapter holds this
			// same list object.
			expenses.removeAll(expenses);
			// Matches the current user's hash and deleted false, orders by date descending and
			// caps at 100 rows; a query failure is logged and leaves the list as cleared.
			expenses.addAll(getHelper().getExpenseDao().queryBuilder().orderBy("date", false).limit(100L).where().eq("user_hash", currentUser.getHash()).and().eq("deleted", false).query());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if(notify)
			arrayAdapter.notifyDataSetChanged();
	}
	
	private void openExpense(Expense expense, boolean isNew)
	{
		Intent intent = new Intent(this, ExpenseDetailsActivity.class);
		intent.putExtra("expenseId", expense.getId());
		intent.putExtra("isNew", isNew);
		startActivity(intent);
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
	
	private void addNewExpense()
	{
		// The row is stored with the current time, category 0 and needSync before the details
		// screen opens, so that screen can load it by id; isNew true makes its cancel soft-delete
		// it.
		Expense expense = new Expense();
		expense.setDate(new Date());
		expense.setCategory(0);
		expense.setDeleted(false);
		expense.setUser(currentUser);
		expense.setNeedSync(true);
		
		try {
			getHelper().getExpenseDao().create(expense);
		} catch (SQLException e) {
			e.printStackTrace();
			// Stop here so an expense that was never stored is not opened.
			return;
		}
		
		openExpense(expense, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	case android.R.id.home:
	    		this.finish();
	    		break;
	        case R.id.expense_list_action_add:
	        	addNewExpense();
	        	break;
		}
		// Every item counts as handled, including ids not matched above.
		return true;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.expense_list, menu);
		return true;
	}

}
