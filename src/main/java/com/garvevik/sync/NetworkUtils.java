/*
 * Classifies the active network as Wi-Fi, mobile or none, then combines that with the
 * SYNC_USE_DATA preference and the shared syncStatus flag. The result is an optional message for
 * the user. While syncStatus is "sync", a mobile or lost connection may change the flag and return
 * a message; otherwise null is returned.
 */
package com.garvevik.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvevik.habitx.R;
import com.garvevik.utils.Utils;

public class NetworkUtils 
{
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;

	/**
	 * Static, so its value persists across receiver calls; compared against "sync" and reset to
	 * "fail" or "ready" below.
	 */
	public static String syncStatus="ready";
	
	public static int getConnectivityStatus(Context context) 
	{
	    ConnectivityManager cm = (ConnectivityManager) context
	        .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // A null active network, or any other type, yields TYPE_NOT_CONNECTED.
	    if (null != activeNetwork) {
	        if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
	            return TYPE_WIFI;
	        if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
	            return TYPE_MOBILE;
	     } 
	    return TYPE_NOT_CONNECTED;
	}

	public static String getConnectivityStatusString(Context context) 
	{
		// Must precede the Utils.pref read.
		Utils.initPreferences(context);
		boolean sync_dataBtn = Utils.pref.getBoolean("SYNC_USE_DATA",false);
	    
	    int conn = NetworkUtils.getConnectivityStatus(context);
	    
	    String status = null;
	    // Wi-Fi leaves status null, so nothing is shown.
	    if (conn == NetworkUtils.TYPE_WIFI) 
	    {
	    } 
	    else if (conn == NetworkUtils.TYPE_MOBILE) 
	    {
			// 자동동기화 중이면
			if(syncStatus.equals("sync") && sync_dataBtn==false)
			{
				// 중지
				syncStatus="fail";
				status = context.getString(R.string.sync_07);
			}
	    } 
	    else if (conn == NetworkUtils.TYPE_NOT_CONNECTED) 
	    {
			// 자동동기화 중이면
			if(syncStatus.equals("sync"))
			{
				// 중지
				syncStatus="ready";
				// Sync stops either way; only the message depends on the data preference.
				if(sync_dataBtn==false)
				{
					status = context.getString(R.string.sync_07);
				}
				else
				{
					status = context.getString(R.string.sync_16);
				}
			}
	    }
	    
	    return status;
	}
}
