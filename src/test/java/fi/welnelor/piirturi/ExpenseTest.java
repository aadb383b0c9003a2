/*
 * Runs the expense screens under Robolectric. addExpense signs in, goes from the home screen to
 * the expense list and adds an expense, returning the new expense's details screen. Details rows
 * are addressed by position: 0 category, 1 cost, 2 date, 3 information, 4 receipt and 5 remove.
 * Each row is edited through the screen it starts, which open builds and back returns from.
 * Results are checked both on screen and in the Expense read again through helper's DAO.
 */
package fi.welnelor.piirturi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fi.welnelor.piirturi.data.Expense;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ExpenseTest extends TestSupport {

	/**
	 * List view ids shared by the row helpers.
	 */
	static final int DETAILS = R.id.expense_details_list_view;
	static final int LIST = R.id.expense_list_list_view;

	/** Home screen -> expense list -> menu add -> the new expense's details. */
	private ExpenseDetailsActivity addExpense() throws Exception {
		// Each test signs in the same address.
		signIn("expenses@example.com");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.expensesAction(null);
		ExpenseListActivity list = open(main, ExpenseListActivity.class);
		// The add menu item starts the details screen that open builds.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.expense_list_action_add));
		return open(list, ExpenseDetailsActivity.class);
	}

	private static View row(Activity activity, int listId, int pos) {
		ListView list = (ListView) activity.findViewById(listId);
		// Builds a fresh row view from the adapter, independent of what is on screen.
		return list.getAdapter().getView(pos, null, list);
	}

	private static String text(Activity activity, int listId, int pos, int textId) {
		return ((TextView) row(activity, listId, pos).findViewById(textId)).getText().toString();
	}

	private static void tap(Activity activity, int listId, int pos) {
		((ListView) activity.findViewById(listId)).performItemClick(row(activity, listId, pos), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String detail(Activity details, int pos) {
		// Value text of a details row.
		return text(details, DETAILS, pos, R.id.list_item_expense_details_value);
	}

	private static ImageView thumbnail(Activity details) {
		// Image in the receipt row, position 4.
		return (ImageView) row(details, DETAILS, 4).findViewById(R.id.list_item_expense_details_image);
	}

	private static void clickBar(Activity activity, int id) {
		// The done and cancel buttons live in the action bar's custom view.
		activity.getActionBar().getCustomView().findViewById(id).performClick();
	}

	private static void clickButton(DialogInterface dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row, types into the text changer it opens and goes back. */
	private static void typeInto(Activity details, int pos, String value) {
		tap(details, DETAILS, pos);
		TextChangerActivity changer = open(details, TextChangerActivity.class);
		((EditText) changer.findViewById(R.id.text_changer_edit_text_value)).setText(value);
		// Back on the changer passes the typed text to the details screen.
		changer.onBackPressed();
		back(details, changer);
	}

	private Expense stored(ExpenseDetailsActivity details) throws Exception {
		// Reads the database rather than the screen's in-memory copy, so it shows what was saved.
		return helper.getExpenseDao().queryForId(details.currentExpense.getId());
	}

	/** Take action, then camera (0) or gallery (1). */
	private static Intent chooseSource(ReceiptChangerActivity receipt, int which) {
		receipt.onOptionsItemSelected(new RoboMenuItem(R.id._receipt_changer_action_take));
		shadowOf(Looper.getMainLooper()).idle();
		// Picks camera or gallery from the chooser; the returned intent is the request that the
		// test answers.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return shadowOf(receipt).getNextStartedActivity();
	}

	@Test
	public void listAddsOpensAndShowsNewestFirst() throws Exception {
		ExpenseDetailsActivity details = addExpense();
		// A new expense defaults to Fuel with zero cost.
		assertTrue(details.isNew);
		assertEquals("Fuel", detail(details, 0));
		// Formatted with the default locale, as the screen formats it.
		assertEquals(String.format("%.2f", 0f), detail(details, 1));
		typeInto(details, 1, "7");
		clickBar(details, R.id.actionbar_done);

		Expense older = new Expense();
		older.setUser(helper.getCurrentUser(null));
		// 86400000 ms is one day after the epoch, far older than the new expense.
		older.setDate(new Date(86400000L));
		older.setCategory(1);
		older.setDeleted(false);
		helper.getExpenseDao().create(older);

		ExpenseListActivity list = Robolectric.buildActivity(ExpenseListActivity.class).setup().get();
		// Both expenses are listed, newest first.
		assertEquals(2, ((ListView) list.findViewById(LIST)).getAdapter().getCount());
		assertEquals("Fuel", text(list, LIST, 0, R.id.list_item_expense_list_title));
		assertEquals(String.format("%.2f€", 7f), text(list, LIST, 0, R.id.list_item_expense_list_cost));
		assertEquals("Food", text(list, LIST, 1, R.id.list_item_expense_list_title));
		assertEquals("02.01.1970 00:00", text(list, LIST, 1, R.id.list_item_expense_list_date));

		tap(list, LIST, 1);
		ExpenseDetailsActivity opened = open(list, ExpenseDetailsActivity.class);
		assertEquals(older.getId(), opened.currentExpense.getId());
		// Opening an existing expense gives isNew false.
		assertFalse(opened.isNew);
	}

	@Test
	public void detailsEditEveryRowAndSave() throws Exception {
		ExpenseDetailsActivity details = addExpense();

		tap(details, DETAILS, 0);
		ExpenseCategoryChangerActivity picker = open(details, ExpenseCategoryChangerActivity.class);
		// Position 2 picks category 2, shown as Other; the picker closes on its own.
		tap(picker, R.id.expense_category_changer_list, 2);
		assertTrue(picker.isFinishing());
		back(details, picker);
		assertEquals("Other", detail(details, 0));

		// Comma decimal "12,50" is expected as 12.5.
		typeInto(details, 1, "12,50");
		assertEquals(String.format("%.2f", 12.5f), detail(details, 1));

		tap(details, DETAILS, 2);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 2, 15);
		// Confirming the date opens the time picker.
		clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 45);
		clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("15.03.2024 08:45", detail(details, 2));

		typeInto(details, 3, "Lunch with client");
		assertEquals("Lunch with client", detail(details, 3));

		// Saving must set needSync again.
		details.currentExpense.setNeedSync(false); // as after a sync
		clickBar(details, R.id.actionbar_done);

		Expense saved = stored(details);
		assertEquals(2, saved.getCategory());
		assertEquals(12.5f, saved.getCost(), 0f);
		// Compared through the details screen's own format.
		assertEquals("15.03.2024 08:45", details.dateFormat.format(saved.getDate()));
		assertEquals("Lunch with client", saved.getInformation());
		assertTrue(saved.getNeedSync());
		assertFalse(saved.getDeleted());
	}

	@Test
	public void costParsing() throws Exception {
		ExpenseDetailsActivity details = addExpense();
		// A minus sign is dropped; unparsable text gives 0.
		typeInto(details, 1, "-3");
		assertEquals(3f, details.currentExpense.getCost(), 0f);
		typeInto(details, 1, "abc");
		assertEquals(0f, details.currentExpense.getCost(), 0f);
	}

	@Test
	public void softDelete() throws Exception {
		// Remove asks; "no" keeps, "yes" marks deleted
		ExpenseDetailsActivity details = addExpense();
		tap(details, DETAILS, 5);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to remove this expense?", shadowOf(ask).getMessage().toString());
		// No keeps the screen open and the expense undeleted.
		clickButton(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(details.isFinishing());
		tap(details, DETAILS, 5);
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(stored(details).getDeleted());
		assertTrue(stored(details).getNeedSync());

		// Cancel of a new expense soft-deletes it
		ExpenseListActivity list = Robolectric.buildActivity(ExpenseListActivity.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.expense_list_action_add));
		Intent next = shadowOf(list).getNextStartedActivity();
		// The details screen is built by hand from the started intent.
		ExpenseDetailsActivity fresh = Robolectric.buildActivity(ExpenseDetailsActivity.class, next).setup().get();
		// Cancelling a new expense soft-deletes the row that adding created.
		clickBar(fresh, R.id.actionbar_cancel);
		Expense old = stored(fresh);
		assertTrue(old.getDeleted());

		// Cancel of an old one drops the edits
		old.setDeleted(false);
		old.setCost(5f);
		helper.getExpenseDao().update(old);
		// The same intent with isNew false opens the expense as existing.
		next.putExtra("isNew", false);
		ExpenseDetailsActivity edit = Robolectric.buildActivity(ExpenseDetailsActivity.class, next).setup().get();
		typeInto(edit, 1, "99");
		// Back without done keeps the stored cost of 5, not the typed 99.
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
		assertEquals(5f, stored(edit).getCost(), 0f);
		assertFalse(stored(edit).getDeleted());

		// The list leaves deleted expenses out
		list = Robolectric.buildActivity(ExpenseListActivity.class).setup().get();
		// The first expense is deleted and the second restored, so one row remains.
		assertEquals(1, ((ListView) list.findViewById(LIST)).getAdapter().getCount());
	}

	@Test
	public void receiptFromCameraShowsThumbnailAndRemoveClears() throws Exception {
		ExpenseDetailsActivity details = addExpense();
		// No receipt, so the thumbnail is hidden.
		assertEquals(View.GONE, thumbnail(details).getVisibility());
		tap(details, DETAILS, 4);
		ReceiptChangerActivity receipt = open(details, ReceiptChangerActivity.class);
		Intent camera = chooseSource(receipt, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Camera result: a 2000x1000 bitmap in the data extra.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
		shadowOf(receipt).receiveResult(camera, Activity.RESULT_OK, photo);
		// The image loads asynchronously; waits until it is shown.
		waitFor(() -> receipt.imageView.getVisibility() == View.VISIBLE);
		receipt.onBackPressed();
		back(details, receipt);
		// The receipt field holds the marker "ok" once a receipt is stored.
		assertEquals("ok", details.currentExpense.getReceipt());
		ImageView thumb = thumbnail(details);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		// Stored at 1024x512, sampled by 4 for the 70x70 thumbnail
		assertEquals(256, thumb.getDrawable().getIntrinsicWidth());

		tap(details, DETAILS, 4);
		ReceiptChangerActivity again = open(details, ReceiptChangerActivity.class);
		waitFor(() -> again.imageView.getVisibility() == View.VISIBLE);
		again.onOptionsItemSelected(new RoboMenuItem(R.id._receipt_changer_action_remove));
		again.onBackPressed();
		back(details, again);
		// Remove empties the marker, hides the thumbnail and deletes the file named "receipt" plus
		// the expense id.
		assertEquals("", details.currentExpense.getReceipt());
		assertEquals(View.GONE, thumbnail(details).getVisibility());
		assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("receipt" + details.expenseId).exists());
	}

	@Test
	public void receiptFromGalleryShowsThumbnail() throws Exception {
		ExpenseDetailsActivity details = addExpense();
		tap(details, DETAILS, 4);
		ReceiptChangerActivity receipt = open(details, ReceiptChangerActivity.class);
		Intent gallery = chooseSource(receipt, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 300x200 PNG is served for the content URI that the gallery result names.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/1");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(receipt).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		waitFor(() -> receipt.imageView.getVisibility() == View.VISIBLE);
		receipt.onBackPressed();
		back(details, receipt);
		assertEquals("ok", details.currentExpense.getReceipt());
		assertEquals(View.VISIBLE, thumbnail(details).getVisibility());
		// 150 is the 300-pixel width halved.
		assertEquals(150, thumbnail(details).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void receiptWithMissingFileIsCleared() throws Exception {
		ExpenseDetailsActivity details = addExpense();
		// Marks a receipt without any file stored.
		details.currentExpense.setReceipt("ok");
		tap(details, DETAILS, 4);
		ReceiptChangerActivity receipt = open(details, ReceiptChangerActivity.class);
		// Waits for loading to end.
		waitFor(() -> receipt.progress.getVisibility() == View.GONE);
		receipt.onBackPressed();
		back(details, receipt);
		// The missing file clears the marker and leaves no thumbnail image.
		assertEquals("", details.currentExpense.getReceipt());
		assertNull(thumbnail(details).getDrawable());
	}
}
