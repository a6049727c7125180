// Stand-in for the Tapjoy SDK (an ad service, not rebuilt): connect answers on the main thread,
// succeeding for any non-empty SDK key.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy
{
	private static boolean connected = false;

	public static boolean connect(Context context, final String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override public void run()
			{
				connected = sdkKey != null && !sdkKey.trim().isEmpty();
				if(connected) listener.onConnectSuccess();
				else listener.onConnectFailure();
			}
		});
		return true;
	}

	public static boolean isConnected() { return connected; }
	/**
	 * This returns fixed text, unlike Tapjoy's SDK version.
	 */
	public static String getVersion() { return "stand-in"; }
	public static void setUserID(String userId) { Log.i("Tapjoy", "user " + userId); }
	/**
	 * The flag is ignored here, while Tapjoy switches its debug logging.
	 */
	public static void setDebugEnabled(boolean enabled) {}
	public static void onActivityStart(Activity activity) { Log.i("Tapjoy", "activity start"); }
	public static void onActivityStop(Activity activity) { Log.i("Tapjoy", "activity stop"); }
}
