package fi.welnelor.piirturi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

public class PiirturiApplication extends Application {
	/**
	 * The account type and the authority must match the sync adapter configuration.
	 */
	public static final String ACCOUNT_TYPE = "fi.welnelor.piirturi";
	public static final String ACCOUNT = "dummyaccount";
	public static final String AUTHORITY = "fi.welnelor.piirturi.sync.provider";
	
	Account mAccount;
	ContentResolver mResolver;
	
	@Override
	public void onCreate(){
		super.onCreate();
		// The global context is set before anything else, so later code can use it.
		Global.getInstance().setContext(getApplicationContext());
		
		mAccount = CreateSyncAccount(this);
        mResolver = getContentResolver();
        if (mAccount != null) {
        	 ContentResolver.setSyncAutomatically(mAccount, AUTHORITY, true);
    	}
		
	}
	
	// helpers
	public static Account CreateSyncAccount(Context context) {
		// create the sync account
	    Account newAccount = new Account(ACCOUNT, ACCOUNT_TYPE);
	    AccountManager accountManager =
	        (AccountManager) context.getSystemService(ACCOUNT_SERVICE);
	    // addAccountExplicitly returns false when the account already exists, as on every start
	    // after the first. That account is the same one, so it is returned as well, for automatic
	    // sync and for sync().
	    accountManager.addAccountExplicitly(newAccount, null, null);
	    return newAccount;
	}

	public void sync() {
		Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        
        ContentResolver.requestSync(mAccount, AUTHORITY, settingsBundle);
	}
}
