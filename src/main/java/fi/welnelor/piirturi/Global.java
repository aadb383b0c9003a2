/*
 * Holds a DEBUG flag that gates verbose logging through log, and a lazily created singleton whose
 * setter and getter share one static Context.
 */
package fi.welnelor.piirturi;

import android.content.Context;
import android.util.Log;

/*
 * Global variables are stored in here.
 */

public class Global {

	// Debug mode, enables verbose logging
	public static boolean DEBUG = true;
	
	public static void log(String tag, String m)
	{
		if(DEBUG)
		{
			Log.v(tag, m);
		}
	}
	
	private static Global mInstance = null;
	
	private static Context globalContext = null;
	
	// Private Constructor
	private Global(){
		
	}
	
	public static Global getInstance(){
		if(mInstance == null){
			mInstance = new Global();
		}
		return mInstance;
	}
	
	public void setContext(Context ctx)
	{
		globalContext = ctx;
	}
	
	public Context getContext()
	{
		return globalContext;
	}
	
}
