/*
 * A picker activity that shows either the current user's categories or the non-deleted purposes of
 * one category, depending on the "type" extra and, for purposes, the "categoryId" extra. refresh()
 * refills the list the adapter is bound to, ordered by lastUsed with the newest first, and appends
 * a placeholder entry that the adapter draws as an "add new" row. Tapping an ordinary row returns
 * its id as "categoryId" or "purposeId" with RESULT_OK. Tapping the placeholder opens a text
 * dialog that finds or creates the entry through DatabaseHelper and returns its id. In purpose
 * mode a long press can mark a purpose deleted and reload. The database helper is fetched lazily
 * and released in onDestroy.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fi.welnelor.piirturi.data.Category;
import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Purpose;
import fi.welnelor.piirturi.data.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CPChangerActivity extends Activity {

	/**
	 * Defaults to -1 when the extra is missing; in purpose mode refresh() then finds no category
	 * and finishes.
	 */
	private int categoryId;
	private ListView list;
	private List<Purpose> purposes;
	private List<Category> categories;
	private String type;
	private DatabaseHelper databaseHelper = null;
	/**
	 * The row last highlighted by a tap, kept so that only one row is highlighted at a time.
	 */
	View selectedRow;
	
	ArrayAdapter<Category> arrayAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gpchanger);
		type = "category";
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#14bb2a")));
		}

		// Expected to be "category" or "purpose"; the same string picks the backing list, the row
		// layouts, the click result key and the query in refresh().
		type = getIntent().getStringExtra("type");
		categoryId = getIntent().getIntExtra("categoryId", -1);

		purposes = new ArrayList<Purpose>();
		categories = new ArrayList<Category>();
		// Kept so the anonymous listeners below can build dialogs and views on this activity.
		final CPChangerActivity activity = this;

		list = (ListView) findViewById(R.id.lvGPCList);
		// The adapter is bound to the list chosen here, so refresh() must refill that same object
		// in place. It is built with a raw type, which is why onCreate suppresses unchecked
		// warnings.
		arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, type.equals("category") ? categories : purposes) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TwoLineListItem row = null;

				if (type.equals("purpose")) {
					// Add newpurpose
					if (position == purposes.size() - 1) {
						LayoutInflater inflater = (LayoutInflater) getApplicationContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						row = (TwoLineListItem) inflater.inflate(R.layout.list_item_new_item, null);
						row.setBackgroundColor(getResources().getColor(R.color.list_item_background));
						TextView t1 = row.getText1();
						t1.setText(getString(R.string.CPChanger_addnewpurpose));
					} else {
						if (convertView == null) {
							// Else define new view
							row = (TwoLineListItem) ((LayoutInflater) getApplicationContext()
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
									.inflate(R.layout.list_item_purpose_changer, null);
						} else {
							row = (TwoLineListItem) convertView;
						}
						row.setBackgroundColor(getResources().getColor(R.color.list_item_background));
						Purpose purposeItem = purposes.get(position);
						TextView t1 = row.getText1();
						t1.setText(purposeItem.getTitle());
					}
				} else if (type.equals("category")) {
					// Add new category
					if (position == categories.size() - 1) {
						LayoutInflater inflater = (LayoutInflater) getApplicationContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						row = (TwoLineListItem) inflater.inflate(R.layout.list_item_new_item, null);
						row.setBackgroundColor(getResources().getColor(R.color.list_item_background));
						TextView t1 = row.getText1();
						t1.setText(getString(R.string.CPChanger_addnewcategory));
					} else {
						if (convertView == null) {
							// Else define new view
							row = (TwoLineListItem) ((LayoutInflater) getApplicationContext()
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
									.inflate(R.layout.list_item_category_changer, null);
						} else {
							row = (TwoLineListItem) convertView;
						}

						if (row != null) {
							row.setBackgroundColor(getResources().getColor(R.color.list_item_background));
						}

						Category categoryItem = categories.get(position);
						TextView t1 = row.getText1();
						if (t1 != null) {
							t1.setText(categoryItem.getTitle());
						}
						TextView t2 = row.getText2();
						if (t2 != null) {
							// The second line shows the category's default rate through the
							// Drive_payment format string.
							t2.setText(String.format(getString(R.string.Drive_payment), categoryItem.getDefaultRate()));	
						}
					}
				}

				// Rows are reused, so the highlight is set again from the list's checked state on
				// every bind.
				if (list.isItemChecked(position)) {
					highlightCurrentRow(row);
				} else {
					unhighlightCurrentRow(row);
				}

				return row;	
				
			}
			
		};
		list.setAdapter(arrayAdapter);
		
		if (type.equals("purpose")) {
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					
					// The last row is the "add new purpose" item and cannot be hidden
					if (position != purposes.size() - 1) {
						final Purpose purpose = purposes.get(position);
	
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPChangerActivity.this);
						alertDialogBuilder.setMessage(getString(R.string.Drive_hideresource))
								.setCancelable(true)
								.setPositiveButton(getString(R.string.Universal_yes),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// A soft delete: the purpose stays in the table with
												// its flag set, and refresh() leaves out rows with
												// deleted true, so it vanishes from the list.
												purpose.setDeleted(true);

												try {
													getHelper().getPurposeDao().update(purpose);
												} catch (SQLException e) {
													e.printStackTrace();
												}

												// Reloads even if the update threw, so the list then
												// shows whatever the database holds.
												refresh();
											}
										})
								.setNegativeButton(getString(R.string.Universal_no),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											}
										});
						AlertDialog alertDialog = alertDialogBuilder.create();
	
						alertDialog.show();
					}
					
					// Consumed, so lifting the finger does not also pick the purpose.
					return true;
				}
				
			});	
		}
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// True only for the placeholder row, which is always at size() - 1 of the list in
				// use.
				boolean last = false;

				if (type.equals("category")) {
					if (position == categories.size() - 1) {
						last = true;
					}
				} else if (type.equals("purpose")) {
					if (position == purposes.size() - 1) {
						last = true;
					}
				}

				if (last) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);

					if (type.equals("category")) {
						alert.setTitle(getString(R.string.CPChanger_addnewcategory));
					} else if (type.equals("purpose")) {
						alert.setTitle(getString(R.string.CPChanger_addnewpurpose));
					}

					final EditText input = new EditText(activity);
					// Single-line input that capitalises the first letter of sentences.
					input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					input.setSingleLine(true);
						
					input.requestFocus();
					alert.setView(input);


					 alert.setPositiveButton(getString(R.string.Universal_add), new DialogInterface.OnClickListener() {
						 
						 public void onClick(DialogInterface dialog, int whichButton) {
							 if (type.equals("category")) {
								 Category category = null;
								 
								try {
									// Finds or creates a category with this title. On an SQL error
									// the activity finishes without setResult, so the caller
									// receives RESULT_CANCELED.
									category = getCategoryForTitle(input.getText().toString());
								} catch (SQLException e) {
									e.printStackTrace();
									finish();
									return;
								}
								 
								Intent intent = new Intent();
								intent.putExtra("categoryId", category.getId());
								setResult(Activity.RESULT_OK, intent);

								finish();
							 } else {
								 Purpose purpose = null;

								try {
									// The new or found purpose is tied to the category passed in
									// the intent.
									purpose = getHelper().getPurpose(input.getText().toString(), categoryId);
								} catch (SQLException e) {
									e.printStackTrace();
									finish();
									return;
								}

								Intent intent = new Intent();
								intent.putExtra("purposeId", purpose.getId());
								setResult(Activity.RESULT_OK, intent);	
								
								finish();
							 }
						 }
					 });

					 alert.setNegativeButton(getString(R.string.Universal_cancel), new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int whichButton) {

						 }
					 });

					 AlertDialog dialog = alert.create();
					 // Opens the soft keyboard once the dialog is visible; requestFocus on its own
					 // does not show it.
					 dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface arg0) {
							InputMethodManager input_manager = (InputMethodManager)
									 getSystemService(Context.INPUT_METHOD_SERVICE);
									 
									input_manager.showSoftInput(input,InputMethodManager.SHOW_IMPLICIT);
							
						}
					 });
					 dialog.show();
				} else {
					// Clears the previous highlight first, so a second tap on another row does not
					// leave two rows marked.
					if (selectedRow != null 
							&& selectedRow != view) {
						unhighlightCurrentRow(selectedRow);
					}

					selectedRow = view;
					highlightCurrentRow(selectedRow);


					Intent intent = new Intent();
					if (type.equals("category")) {
						// Returns the database id of the tapped entry under the key that matches
						// the mode.
						intent.putExtra("categoryId", categories.get(position).getId().intValue());	
					} else {
						intent.putExtra("purposeId", purposes.get(position).getId().intValue());
					}

					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			
			}
		});

		refresh();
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
	public boolean onOptionsItemSelected(MenuItem action) {
		switch (action.getItemId()) {
		case android.R.id.home:
			// Finishing without setResult hands the caller RESULT_CANCELED.
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases only if getHelper() acquired one, keeping getHelper and releaseHelper calls
		// balanced.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	private DatabaseHelper getHelper() {
		// Acquired on first use and reused until onDestroy releases it.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	private void unhighlightCurrentRow(View rowView) {
		rowView.setSelected(false);
	}
	
	private void highlightCurrentRow(View rowView) {
		rowView.setSelected(true);
	}
	
	private void refresh() {
		try {
			// Load list
			if (type.equals("category")) {
				User currentUser = getHelper().getCurrentUser(this);

				QueryBuilder<Category, Integer> qb = getHelper().getCategoryDao()
						.queryBuilder();
				// Descending lastUsed puts the most recently used entries at the top.
				qb.orderBy("lastUsed", false);
				Where<Category, Integer> w = qb.where();
				w.eq("user_hash", currentUser.getHash());
				List<Category> cats = qb.query();
				
				// Cleared in place, because the adapter is bound to this list object.
				categories.removeAll(categories);
				categories.addAll(cats);
				
				// Add new category fake value
				Category newCategoryRow = new Category();
				newCategoryRow.setTitle(getString(R.string.CPChanger_newcategory));
				// The placeholder must stay last: getView, the click handlers and the long-press
				// check all treat size() - 1 as the "add new" row.
				categories.add(newCategoryRow);

			} else {
				// ORMLite's queryForId returns null when no row has this id, which leads to
				// finish() below.
				Category cat = getHelper().getCategoryDao().queryForId(categoryId);

				if (cat != null) {
					QueryBuilder<Purpose, Integer> qb = getHelper().getPurposeDao()
							.queryBuilder();
					qb.orderBy("lastUsed", false);
					Where<Purpose, Integer> w = qb.where();
					w.eq("category_id", cat.getId());
					// Excludes soft-deleted purposes; and(2) joins this with the category test.
					w.not(w.eq("deleted", true));
					w.and(2);
					List<Purpose> purps = qb.query();
					
					purposes.removeAll(purposes);
					purposes.addAll(purps);
					
					// Add new purpose fake value
					Purpose newPurposeRow = new Purpose();
					newPurposeRow.setTitle(getString(R.string.CPChanger_newpurpose));
					purposes.add(newPurposeRow);
				} else {
					finish();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Closes the picker on a database error; notifyDataSetChanged below still runs with
			// the lists as they were.
			finish();
		}
		
		arrayAdapter.notifyDataSetChanged();
	}

	/**
	 * The current user's category with this title, as DatabaseHelper.getCategoryForTitle finds or
	 * creates it.
	 */
	public Category getCategoryForTitle(String title) throws SQLException {
		return getHelper().getCategoryForTitle(title, this);
	}
}
