/*
 * Checks AdSystem, the activity-bound core, against the setup the base class builds. The tests
 * cover how lifecycle calls reach listeners and stop once a listener is removed, and how queued
 * callbacks are run in batches of the count chosen at creation. They also cover how permission
 * requests run one at a time, with the rationale dialog shown before the system asks, and how the
 * static device facts are read whenever an instance is created.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdSystemTest extends AdTest
{
	/**
	 * A listener hears the advertising ID once it is known, then every lifecycle call in the order
	 * made, with the request code of an activity result.
	 */
	@Test public void lifecycleReachesLiveListenersAndLateOnesHearTheAdvertisingId() throws Exception
	{
		RecordingListener listener = new RecordingListener().attach(adSystem);
		until(() -> listener.events.contains("advertisingId"));
		adSystem.OnCreate();
		adSystem.OnStart();
		adSystem.OnResume();
		adSystem.OnPause();
		adSystem.OnStop();
		adSystem.OnActivityResult(3, 0, null);
		adSystem.OnDestroy();
		assertEquals(Arrays.asList("advertisingId", "create", "start", "resume", "pause", "stop", "result 3", "destroy"), listener.events);
		// A listener attached late gets only the advertising ID, and gets it during attach, since
		// its events are read straight after.
		assertEquals(Arrays.asList("advertisingId"), new RecordingListener().attach(adSystem).events);
		adSystem.RemoveListener(listener);
		adSystem.OnStart();
		// After RemoveListener the OnStart call no longer reaches it, so the count stays at the 8
		// entries recorded above.
		assertEquals(8, listener.events.size());
	}

	/**
	 * The count given at creation caps how many queued callbacks one ExecuteCallbacks call runs.
	 */
	@Test public void callbacksWaitForExecuteCallbacksWhichRunsAtMostTheCount()
	{
		adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, 2);
		final List<Integer> ran = new ArrayList<>();
		for(int i = 0; i < 3; ++i)
		{
			final int n = i;
			// AddCallback returns true when it queues the task rather than running it; task 0
			// throws to show that a failing task does not stop the batch.
			assertTrue(adSystem.AddCallback(new Runnable() { public void run() { ran.add(n); if(n == 0) throw new IllegalStateException("boom"); } }));
		}
		assertTrue(ran.isEmpty());
		// With a cap of 2 and three queued, the first call runs tasks 0 and 1 and still counts the
		// one that threw; the next runs task 2, and a third finds nothing.
		assertEquals(2, adSystem.ExecuteCallbacks());
		assertEquals(Arrays.asList(0, 1), ran);
		assertEquals(1, adSystem.ExecuteCallbacks());
		assertEquals(0, adSystem.ExecuteCallbacks());

		adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL);
		for(int i = 0; i < 3; ++i) adSystem.AddCallback(new Runnable() { public void run() { ran.add(9); } });
		assertEquals(3, adSystem.ExecuteCallbacks());

		// With EXECUTE_CALLBACK_NONE nothing is queued: AddCallback runs the task at once and
		// returns false, so the 7 is already recorded and ExecuteCallbacks finds none.
		adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
		assertFalse(adSystem.AddCallback(new Runnable() { public void run() { ran.add(7); } }));
		assertEquals(7, (int)ran.get(ran.size() - 1));
		assertEquals(0, adSystem.ExecuteCallbacks());
	}

	/**
	 * CAMERA and RECORD_AUDIO are denied, and only RECORD_AUDIO asks for a rationale, so the
	 * listener is called for that permission alone.
	 */
	@Test public void permissionsAreAskedOneAtATimeWithTheRationaleFirst() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		final List<String> asked = new ArrayList<>();
		adSystem.SetPermissionDialogListener(new AdSystem.PermissionDialogListener()
		{
			@Override public void OnRequestPermissionDialog(String name, Runnable continueCallback, Runnable cancelCallback)
			{
				asked.add(name);
				continueCallback.run();
			}
		});
		// Requests go through a fragment, so the test waits until it is resumed before asking.
		until(() -> AdSystem.PermissionRequestFragment.fragment != null && AdSystem.PermissionRequestFragment.fragment.isResumed());
		// READ_PHONE_STATE was granted in setup, so its success callback runs at once.
		adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable() { public void run() { event("phone"); } }, null);
		assertTrue(seen("phone"));
		adSystem.RequestPermission(Manifest.permission.CAMERA, new Runnable() { public void run() { event("camera"); } }, new Runnable() { public void run() { event("no camera"); } });
		adSystem.RequestPermission(Manifest.permission.RECORD_AUDIO, new Runnable() { public void run() { event("audio"); } }, null);
		// The CAMERA request is still open, so RECORD_AUDIO waits in the queue and its rationale
		// is not shown yet.
		assertTrue(asked.isEmpty());
		AdSystem.PermissionRequestFragment fragment = AdSystem.PermissionRequestFragment.fragment;
		// Deny CAMERA through the fragment's result, using the request code the fragment uses; the
		// fail callback runs and the queue moves to RECORD_AUDIO.
		fragment.onRequestPermissionsResult(15867, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(seen("no camera"));
		// The rationale for RECORD_AUDIO is now shown and continued, but success waits for the
		// system's answer, which is granted next.
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), asked);
		assertFalse(seen("audio"));
		fragment.onRequestPermissionsResult(15867, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(seen("audio"));
	}

	/**
	 * Cancelling the rationale for READ_CALENDAR runs its fail callback and frees the queue, so
	 * the granted CAMERA request succeeds right after, in that order.
	 */
	@Test public void aCancelledRationaleMovesTheQueueOn() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
		adSystem.SetPermissionDialogListener(new AdSystem.PermissionDialogListener()
		{
			@Override public void OnRequestPermissionDialog(String name, Runnable continueCallback, Runnable cancelCallback) { cancelCallback.run(); }
		});
		until(() -> AdSystem.PermissionRequestFragment.fragment != null && AdSystem.PermissionRequestFragment.fragment.isResumed());
		adSystem.RequestPermission(Manifest.permission.READ_CALENDAR, null, new Runnable() { public void run() { event("no calendar"); } });
		adSystem.RequestPermission(Manifest.permission.CAMERA, new Runnable() { public void run() { event("camera"); } }, null);
		assertEquals(Arrays.asList("no calendar", "camera"), events);
	}

	/**
	 * Creating an AdSystem fills Device's static fields; each new instance reads them again from
	 * the activity, telephony and market given.
	 */
	@Test public void deviceFactsAreFilledFromTheActivity() throws Exception
	{
		// The Android ID is the value setup wrote to Settings.Secure.
		assertEquals("aid-1", Device.ANDROID_ID);
		assertEquals("1.0", Device.APP_VERSION);
		assertEquals(1, Device.APP_CODE);
		assertEquals(Locale.getDefault().getLanguage(), Device.LOCALE_LANG);
		// Operator name and network country read "-" until the telephony shadow is given values.
		assertEquals("-", Device.OPERATOR_NAME);
		assertEquals("-", Device.NETWORK_COUNTRY_ISO);
		assertEquals(AdSystem.EMarket.GOOGLE, Device.MARKET);
		assertFalse(Device.ROOTED);
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperatorName("Cafe Telecom");
		shadowOf(tm).setNetworkCountryIso("si");
		// A second instance, for another market, picks up the new operator, country and market.
		adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.AMAZON, 0);
		assertEquals("Cafe Telecom", Device.OPERATOR_NAME);
		assertEquals("si", Device.NETWORK_COUNTRY_ISO);
		assertEquals(AdSystem.EMarket.AMAZON, Device.MARKET);
		RecordingListener listener = new RecordingListener().attach(adSystem);
		until(() -> listener.events.contains("advertisingId"));
		// Here the advertising ID is reported to listeners but remains null.
		assertNull(Device.ADVERTISING_ID);
	}
}
