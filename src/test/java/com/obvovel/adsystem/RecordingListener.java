/*
 * Records each AdSystem lifecycle callback as a short string in events, in the order received, for
 * tests to compare. attach registers the listener and returns it so it can be chained.
 */
package com.obvovel.adsystem;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** An AdSystem lifecycle listener that records what reaches it. */
public class RecordingListener implements AdSystem.IAdSystemNotification
{
	public final List<String> events = new ArrayList<>();

	public RecordingListener attach(AdSystem adSystem)
	{
		adSystem.AddListener(this);
		return this;
	}

	@Override public void OnCreate() { events.add("create"); }
	@Override public void OnStart() { events.add("start"); }
	@Override public void OnResume() { events.add("resume"); }
	@Override public void OnStop() { events.add("stop"); }
	@Override public void OnPause() { events.add("pause"); }
	@Override public void OnDestroy() { events.add("destroy"); }
	/**
	 * Only the request code is kept. The result code and the intent are not recorded.
	 */
	@Override public void OnActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
	@Override public void OnAdvertisingIdReceived() { events.add("advertisingId"); }
}
