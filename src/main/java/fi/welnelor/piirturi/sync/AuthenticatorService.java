/*
 * Creates one Authenticator in onCreate and returns its binder on every bind, so onBind relies on
 * onCreate having run first.
 */
package fi.welnelor.piirturi.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Authenticator to Android's account manager.
 */
public class AuthenticatorService extends Service {

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
