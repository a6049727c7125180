// Stand-in for Google Play services' AdvertisingIdClient (the services are not rebuilt). As on a
// device without Google Play services, the lookup fails.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient
{
	public static class Info
	{
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking)
		{
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() { return id; }
		public boolean isLimitAdTrackingEnabled() { return limitAdTracking; }
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException
	{
		throw new IOException("Google Play services are not available");
	}
}
