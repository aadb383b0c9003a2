/*
 * Returns the chosen expense category to the screen that started this one: a tap sets RESULT_OK
 * with the row index and closes, while the Up button closes without setting a result, so the
 * caller gets RESULT_CANCELED. The list is built once in onCreate, and screen views are reported
 * to EasyTracker between onStart and onStop.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Lists the three expense categories. The row position is the category number stored in Expense
 * (0 fuel, 1 food, 2 other) and goes back as the int extra "category".
 */
public class ExpenseCategoryChangerActivity extends Activity {

	ListView list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expense_category_changer);
		
		ActionBar bar = getActionBar();
		// getActionBar gives null when the theme has no action bar, and the styling is then
		// skipped.
		if (bar != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#14bb2a")));
		}
		
		// Order must match the category numbers
		String[] categories = new String[] {
				getString(R.string.Expense_fuel),
				getString(R.string.Expense_food),
				getString(R.string.Expense_other) };
		
		list = (ListView) findViewById(R.id.expense_category_changer_list);
		// simple_list_item_1 shows each string as one text row, so the row position equals the
		// array index.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories));
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				Intent intent = new Intent();
				// pos is zero based, so a tap on the second row (food) sends 1.
				intent.putExtra("category", pos);
				setResult(RESULT_OK, intent);
				// The result must be set before finish so the caller's onActivityResult receives
				// it.
				finish();
			}
		});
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// No result, so the category is kept
			finish();
		}
		// Every item is reported as handled, including ones the switch does not match.
		return true;
	}
}
