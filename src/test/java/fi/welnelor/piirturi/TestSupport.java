package fi.welnelor.piirturi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.welnelor.piirturi.data.DatabaseHelper;
import fi.welnelor.piirturi.piirturiSoapV2Class.piirturiSoapV2Class;
import fi.welnelor.piirturi.sync.SyncService;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.PiirturiWebService;

/**
 * Base of the tests: the app under Robolectric, the web service stand-in in this process, and a
 * fresh database helper for every test (ORMLite and the sync service keep theirs in statics).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

	static PiirturiWebService server;
	protected DatabaseHelper helper;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = PiirturiWebService.start(0);
		}
		piirturiSoapV2Class.URL = "http://localhost:" + server.getPort() + "/piirturiSoapV2";
		helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
	}

	@After
	public void resetStatics() throws Exception {
		helper.removeCurrentDrive();
		helper.close();
		OpenHelperManager.setHelper(null);
		Field adapter = SyncService.class.getDeclaredField("syncAdapter");
		adapter.setAccessible(true);
		adapter.set(null, null);
		com.facebook.Session.setActiveSession(null);
		TimeZone.setDefault(null);
	}

	/** Registers (or logs in) a user with the web service and stores it as the app's current user. */
	protected String signIn(String email) throws Exception {
		String hash = new piirturiSoapV2Class().register(email, "secret1");
		if (hash.length() != 32) {
			hash = new piirturiSoapV2Class().login(email, "secret1");
		}
		helper.setCurrentUser(email, hash, "kontrol");
		return hash;
	}

	/** Runs the main looper until the condition holds, letting background tasks finish. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not met in 5 s");
	}

	/** Opens the screen that from started, as Android would. */
	protected static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands a finished screen's result back to the screen that opened it. */
	protected static void back(Activity from, Activity editor) {
		assertTrue(editor.isFinishing());
		shadowOf(from).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
