/*
 * Edits one text value. The caller passes "title", "value" and an optional "mode" extra, and the
 * edited text comes back as the "value" extra with RESULT_OK. The done key in single-line mode,
 * the home button and back each go through close, so the result is OK even when nothing changed.
 */
package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

//TEXT CHANGER ACTIVITY CLASS
//This class shows a title and allows changing a text value

public class TextChangerActivity extends Activity {

	/**
	 * These are the values of the "mode" extra. A missing extra means standard, and any other
	 * number leaves the input settings from the layout unchanged.
	 */
	static int TEXT_CHANGER_MODE_STANDARD = 1;
	static int TEXT_CHANGER_MODE_MULTILINE = 2;
	

	EditText valueView;
	TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_changer);
		
		//Setup activity
		ActionBar bar = getActionBar();
		if (bar != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#14bb2a")));
		}

		titleView = (TextView) findViewById(R.id.text_changer_text_view_title);
		valueView = (EditText) findViewById(R.id.text_changer_edit_text_value);

		//Get title and value from intent
		String title = getIntent().getStringExtra("title");
		String value = getIntent().getStringExtra("value");
		
		valueView.setText(value);
		titleView.setText(title);
		
		final int mode = getIntent().getIntExtra("mode", TEXT_CHANGER_MODE_STANDARD);
		
		
		if(mode == TEXT_CHANGER_MODE_STANDARD)
		{
			valueView.setInputType(InputType.TYPE_CLASS_TEXT);
			valueView.setSingleLine(true);
			// Only single-line mode gets this listener. In multiline mode the done key is not
			// handled here, so back or home ends editing.
			valueView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE)
					{
						close();
						return true;
					}
					return false;
				}
			});
		
		}
		else if(mode == TEXT_CHANGER_MODE_MULTILINE)
		{
			valueView.setInputType(InputType.TYPE_CLASS_TEXT);
			valueView.setSingleLine(false);
		}

	}

	//Return the edited value as the result and close
	private void close() {

		Intent intent = new Intent();
		
		// This keeps the "value" extra non-null, falling back to an empty string.
		if(valueView.getText() != null)
			intent.putExtra("value", valueView.getText().toString());
		else
			intent.putExtra("value", "");

		setResult(RESULT_OK, intent);
		finish();

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		
		//Request focus to edit text
		valueView.requestFocus();
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home saves and closes. True is returned for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			close();
		}

		return true;
	}
	
	@Override
	public void onBackPressed() {
		close();
	}

}
