package fi.welnelor.piirturi.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the SyncAdapter to Android. The adapter is created once and shared by every bind.
 */
public class SyncService extends Service {

	private static SyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();

		if (syncAdapter == null) {
			syncAdapter = new SyncAdapter(getApplicationContext(), true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
