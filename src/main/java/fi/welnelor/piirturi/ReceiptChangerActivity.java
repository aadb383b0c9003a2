package fi.welnelor.piirturi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows, takes, picks or removes the receipt photo of the expense given by the "expenseId" extra.
 * The photo is kept as the internal JPEG file "receipt" plus the id, at most RECEIPT_MAX_SIZE
 * pixels on its longer side. Leaving returns "receipt": "ok" when a photo is stored, "" when not.
 */
public class ReceiptChangerActivity extends Activity {

	static final int REQUEST_TAKE_PHOTO   = 1;
	static final int REQUEST_SELECT_PHOTO = 2;
	
	static final int RECEIPT_MAX_SIZE = 1024;
	
	int expenseId;
	String receipt;
	
	ProgressBar progress;
	ImageView imageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt_changer);
		
		ActionBar bar = getActionBar();
		if (bar != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#14bb2a")));
		}
		
		progress = (ProgressBar) findViewById(R.id.receipt_changer_proggress_bar);
		imageView = (ImageView) findViewById(R.id.receipt_changer_image_view_receipt);
		
		expenseId = getIntent().getIntExtra("expenseId", -1);
		// A null receipt (never set) means no receipt
		receipt = getIntent().getStringExtra("receipt");
		if(receipt == null)
			receipt = "";
		
		progress.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		
		if(receipt.equals("ok"))
			loadReceipt();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.receipt_changer, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			close();
			break;
		case R.id._receipt_changer_action_take:
			takeReceipt();
			break;
		case R.id._receipt_changer_action_remove:
			removeReceipt();
			break;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		close();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		// Cancelled camera or gallery keeps the old receipt
		if(resultCode != RESULT_OK || resultIntent == null)
			return;
		
		Bitmap bitmap = null;
		if(requestCode == REQUEST_TAKE_PHOTO)
		{
			// The camera returns its picture as the "data" extra
			bitmap = resultIntent.getParcelableExtra("data");
		}
		else if(requestCode == REQUEST_SELECT_PHOTO)
		{
			Uri uri = resultIntent.getData();
			if(uri != null)
			{
				try {
					bitmap = decodeUri(uri);
				} catch (IOException e) {
					Global.log("ReceiptChangerActivity", "Reading " + uri + " got error: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		
		if(bitmap != null)
			storeReceipt(bitmap);
	}
	
	/**
	 * Asks whether to take a photo with the camera or to pick one from the gallery.
	 */
	private void takeReceipt()
	{
		String[] items = new String[] { getString(R.string.takephoto), getString(R.string.selectphoto) };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Drive_receipt))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0)
						{
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent, REQUEST_TAKE_PHOTO);
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(intent, REQUEST_SELECT_PHOTO);
						}
					}
				});
		builder.create().show();
	}
	
	private void removeReceipt()
	{
		deleteFile("receipt" + expenseId);
		receipt = "";
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.GONE);
	}
	
	/**
	 * Reads the picked image twice: first its size, then sampled down near RECEIPT_MAX_SIZE.
	 * Returns null when it is not an image.
	 */
	private Bitmap decodeUri(Uri uri) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(is, null, options);
		is.close();
		
		options.inSampleSize = BitmapHelper.calculateInSampleSize(options, RECEIPT_MAX_SIZE, RECEIPT_MAX_SIZE);
		options.inJustDecodeBounds = false;
		is = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		is.close();
		return bitmap;
	}
	
	/**
	 * Scales the picture to at most RECEIPT_MAX_SIZE on its longer side and writes it as JPEG over
	 * the old receipt file.
	 */
	private void storeReceipt(Bitmap bitmap)
	{
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if(max > RECEIPT_MAX_SIZE)
		{
			float scale = (float) RECEIPT_MAX_SIZE / max;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		
		try {
			FileOutputStream fos = openFileOutput("receipt" + expenseId, MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			receipt = "ok";
		} catch (IOException e) {
			Global.log("ReceiptChangerActivity", "Saving receipt" + expenseId + " got error: " + e.getMessage());
			e.printStackTrace();
		}
		
		if(receipt.equals("ok"))
			loadReceipt();
	}
	
	/**
	 * Shows the progress bar while the stored file is decoded in the background. A missing file
	 * leaves no receipt.
	 */
	private void loadReceipt()
	{
		progress.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		
		AsyncTask<Void, Void, Bitmap> loadTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					return BitmapHelper.decodeSampledBitmapUsingFileName("receipt" + expenseId, RECEIPT_MAX_SIZE, RECEIPT_MAX_SIZE);
				} catch (FileNotFoundException e) {
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				progress.setVisibility(View.GONE);
				if(bitmap != null)
				{
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				}
				else
				{
					receipt = "";
				}
			}
		};
		loadTask.execute();
	}
	
	private void close()
	{
		Intent intent = new Intent();
		intent.putExtra("receipt", receipt);
		setResult(RESULT_OK, intent);
		finish();
	}
}
