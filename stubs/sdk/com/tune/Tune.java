// Stand-in for the Tune SDK (an analytics service, not rebuilt): one instance, set up or not,
// that logs each event it would send.
package com.tune;

import android.content.Context;
import android.util.Log;

public class Tune
{
	private static final Tune instance = new Tune();

	private String advertiserId;
	private String packageName;
	private String advertisingId;
	private String androidId;

	/**
	 * conversionKey is ignored here, unlike in the real SDK.
	 */
	public static void init(Context context, String advertiserId, String conversionKey)
	{
		instance.advertiserId = advertiserId;
		instance.packageName = context.getPackageName();
	}

	public static Tune getInstance() { return instance; }

	public String getSDKVersion() { return "stand-in"; }
	public void setDebugMode(boolean debug) {}
	public void setPackageName(String packageName) { this.packageName = packageName; }
	public void setGoogleAdvertisingId(String id, boolean limitAdTracking) { advertisingId = id; }
	public void setAndroidId(String id) { androidId = id; }

	public void measureEvent(TuneEvent event)
	{
		Log.i("Tune", "measureEvent " + event + " advertiser=" + advertiserId + " package=" + packageName
			+ " gaid=" + advertisingId + " androidId=" + androidId);
	}
}
