// Stand-in for the Heyzap social check-in service, which can't be had here: it only logs that a
// check-in was asked.
package com.heyzap.sdk;

import android.content.Context;
import android.util.Log;

public class HeyzapLib
{
	public static void load(Context context)
	{
	}

	public static void checkin(Context context)
	{
		Log.i("HeyzapLib", "check-in asked by " + context.getPackageName());
	}
}
