/*
 * Drives the reports screen end to end. Each test signs a user in against the web service,
 * optionally stores one drive and one expense there, opens the report list from the home screen
 * and waits for it to load. The tests then check the two rows the list shows, the PDF that a
 * tapped row writes and opens through a view intent, and the alert shown when storage is unmounted
 * or no app can view a PDF.
 */
package fi.welnelor.piirturi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import fi.welnelor.piirturi.piirturiSoapV2Class.piirturiSoapV2Class;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class ReportTest extends TestSupport {

	/** A new user with one drive and one expense synced, on the reports screen opened from home. */
	private ListView openReports(String email, boolean synced) throws Exception {
		// A phone with its storage mounted (Robolectric starts with it removed)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String hash = signIn(email);
		if (synced) {
			piirturiSoapV2Class soap = new piirturiSoapV2Class();
			soap.driveAdd(hash, "2024-03-04 07:30:00", 60.17f, 24.94f, "Mannerheimintie 1", "2024-03-04 08:00:00",
					60.2f, 24.9f, "Tietotie 5", 12345f, 5.3f, "", "Työ", "Asiakaskäynti", 1000f, 1012f, "", "");
			soap.fillupAdd(hash, "2024-03-05 10:00:00", 54.9f, "Tankkaus", 0, 0, "");
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.reportsAction(null);
		Intent next = shadowOf(main).getNextStartedActivity();
		ReportListActivity reports = Robolectric.buildActivity(ReportListActivity.class, next).setup().get();
		// The report list shows a dialog while it loads; looping until the latest dialog is no
		// longer showing lets the background load fill the adapter before the caller reads it.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return (ListView) reports.findViewById(R.id.report_list_list_view);
	}

	private static String rowText(ListView list, int pos, int id) {
		// Builds a fresh row view with nothing to reuse, so each call reflects the adapter's
		// current data for that position.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	private static void tap(ListView list, int pos) {
		// The position is passed as the row id too.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	@Test
	public void reportsScreenListsJournalAndAccountWithDates() throws Exception {
		ListView empty = openReports("empty@example.com", false);
		assertEquals(0, empty.getAdapter().getCount());

		ListView list = openReports("reports@example.com", true);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Ajopäiväkirja", rowText(list, 0, R.id.list_item_report_list_title));
		assertEquals("Kulutili", rowText(list, 1, R.id.list_item_report_list_title));
		// Dates are day.month.year with a 24-hour time, e.g. 05.03.2024 10:00.
		assertTrue(rowText(list, 0, R.id.list_item_report_list_date).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Report_account),
				list.getAdapter().getView(1, null, list).findViewById(R.id.list_item_report_list_image)
						.getContentDescription());
	}

	@Test
	public void tappingReportSavesPdfOfRowsAndOpensIt() throws Exception {
		ListView list = openReports("pdf@example.com", true);
		ReportListActivity activity = (ReportListActivity) list.getContext();
		// The drive row joins the departure and arrival addresses, then the purpose, then the
		// length: the 12345 given to driveAdd shows as 12.35 km. The expense of category 0 shows
		// as Polttoaine and 54.90 EUR.
		String[] rows = { "Mannerheimintie 1 - Tietotie 5  Asiakaskäynti  12.35 km", "Polttoaine  54.90 EUR" };
		for (int i = 0; i < 2; i++) {
			tap(list, i);
			// Peeking leaves the queued start in place, so the next line can take it.
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("application/pdf", view.getType());
			// ISO-8859-1 maps every byte to one char, so the raw PDF bytes become a searchable
			// string without decoding failures.
			String pdf = new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()),
					StandardCharsets.ISO_8859_1);
			assertTrue(pdf.startsWith("%PDF-"));
			assertTrue(pdf.contains(rows[i]));
		}
	}

	@Test
	public void withoutExternalStorageShowsNoSdCard() throws Exception {
		ListView list = openReports("nosd@example.com", true);
		// Storage goes away only after the list has loaded, so only the tap meets it; the alert is
		// already up when the tap returns.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(list, 0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Report_nosdcard),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void withoutPdfAppShowsNoPdfReader() throws Exception {
		ListView list = openReports("noreader@example.com", true);
		// Makes starting an activity fail when no registered activity matches the intent, as on a
		// phone without a PDF viewer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(list, 1);
		String message = RuntimeEnvironment.getApplication().getString(R.string.Report_nopdfreader);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}
}
