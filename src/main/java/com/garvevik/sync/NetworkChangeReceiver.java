/*
 * Reacts to each broadcast it receives by asking NetworkUtils for a connectivity message, and
 * shows a toast only when that message is non-null.
 */
package com.garvevik.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvevik.utils.Utils;

public class NetworkChangeReceiver extends BroadcastReceiver 
{

	  @Override
	  public void onReceive(final Context context, final Intent intent) 
	  {
	      String status = NetworkUtils.getConnectivityStatusString(context);
	      
	      if (status!=null) 
	      {
				Utils.showToast(context,status);
	      } 
	  }
}
