/*
 * Covers app start: a first launch sending a new user to the login screen, a later launch
 * requesting a sync of the existing account, and opening a database left at schema version 1.
 */
package fi.welnelor.piirturi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.data.Purpose;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public class StartTest extends TestSupport {

	@Test
	public void freshInstallOpensLoginScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.email));
		assertNotNull(login.findViewById(R.id.login_view_button_facebook));
	}

	@Test
	public void secondStartSyncsTheExistingAccount() {
		// The first start made the sync account; a later start of the app finds it there.
		PiirturiApplication app = (PiirturiApplication) RuntimeEnvironment.getApplication();
		// Robolectric already called onCreate when it built the application, so this call is the
		// second start.
		app.onCreate();
		Robolectric.buildActivity(MainActivity.class).setup();
		Account account = new Account(PiirturiApplication.ACCOUNT, PiirturiApplication.ACCOUNT_TYPE);
		// Exactly one sync request must be recorded for the account under the app's authority.
		assertEquals(1, ShadowContentResolver.getStatus(account, PiirturiApplication.AUTHORITY).syncRequests);
	}

	@Test
	public void upgradeFromVersionOneKeepsPurposesVisible() throws Exception {
		helper.close();
		// Clearing ORMLite's shared helper makes the next getHelper open the database file afresh
		// instead of reusing the closed helper.
		OpenHelperManager.setHelper(null);
		RuntimeEnvironment.getApplication().deleteDatabase("Piirturi.db");
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Piirturi.db", 0, null);
		db.execSQL("CREATE TABLE `Purpose` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` VARCHAR, `hashID` VARCHAR, `lastUsed` VARCHAR, `category_id` INTEGER)");
		db.execSQL("INSERT INTO `Purpose` (`title`) VALUES ('Asiakaskäynti')");
		// Version 1 makes opening through DatabaseHelper run its upgrade on this table, which has
		// no deleted column.
		db.setVersion(1);
		db.close();

		// Reassigned so the base class's teardown closes this helper.
		helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		// SQL equality never matches NULL, so the old row is found only if the upgrade gives
		// existing rows a deleted value of false.
		List<Purpose> purposes = helper.getPurposeDao().queryForEq("deleted", false);
		assertEquals(1, purposes.size());
		assertEquals("Asiakaskäynti", purposes.get(0).getTitle());
		assertFalse(purposes.get(0).getDeleted());
	}
}
