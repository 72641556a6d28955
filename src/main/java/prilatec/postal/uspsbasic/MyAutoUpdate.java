/*
 * Holds an activity reference and offers a static check for a connected active network.
 */
package prilatec.postal.uspsbasic;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyAutoUpdate {
	
	public Activity activity = null;
	
	public MyAutoUpdate(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Returns true only when the connectivity service reports an active network that is connected;
	 * null network info or any exception gives false.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		boolean b = false;
        try {
        	ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo info = cm.getActiveNetworkInfo();  
            if (info != null && info.isConnected()) b = true;  
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

}
