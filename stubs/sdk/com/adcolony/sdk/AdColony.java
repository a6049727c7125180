// Stand-in for the AdColony SDK (an ad service, not rebuilt): configure records the app and
// zones, and a zone is valid when it was configured.
package com.adcolony.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony
{
	private static final Set<String> zones = new HashSet<>();

	public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds)
	{
		// Always returns true; the AdColony SDK gives false when configuring fails.
		zones.clear();
		for(String zone : zoneIds) if(zone != null) zones.add(zone);
		Log.i("AdColony", "configure " + appId + " zones " + Arrays.toString(zoneIds) + " version " + options.appVersion + " store " + options.originStore);
		return true;
	}

	public static AdColonyZone getZone(String zoneId) { return new AdColonyZone(zones.contains(zoneId)); }
}
