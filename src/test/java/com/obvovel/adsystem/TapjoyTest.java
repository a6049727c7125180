/*
 * Drives the Offerwalls and Interstitials modules with the Tapjoy provider. A refresh answer
 * chooses the provider, content shows at most once until it is dismissed, failed loads are
 * retried, and the provider connects only after the device id arrives. Tapjoy listener callbacks
 * are called directly on the provider built from the same parameters, and the main looper is idled
 * so posted work runs. runTaskDueIn takes a delayed task out of the Communicator's executor and
 * runs it at once.
 */
package com.obvovel.adsystem;

import android.os.Looper;

import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

import java.lang.reflect.Field;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Offerwalls and interstitials through the Tapjoy provider, as native joins them. */
@RunWith(RobolectricTestRunner.class)
public class TapjoyTest extends AdTest
{
	/**
	 * Each callback is recorded with the provider's name, e.g. "wall show TAPJOY".
	 */
	private final Offerwalls.IOfferwalls offerwallsListener = new Offerwalls.IOfferwalls()
	{
		@Override public void OnOfferwallsShow(Parameters.EProviders offerwall) { event("wall show " + offerwall); }
		@Override public void OnOfferwallsHide(Parameters.EProviders offerwall) { event("wall hide " + offerwall); }
		@Override public void OnOfferwallsPointsReceived(Parameters.EProviders offerwall, int amount) { event("wall points " + amount); }
	};

	private final Interstitials.IInterstitials interstitialsListener = new Interstitials.IInterstitials()
	{
		@Override public void OnInterstitialsLoadStarted(Parameters.EProviders provider) { event("started " + provider); }
		@Override public void OnInterstitialsLoadCompleted(Parameters.EProviders provider) { event("loaded " + provider); }
		@Override public void OnInterstitialsLoadFailed(Parameters.EProviders provider) { event("failed " + provider); }
		@Override public void OnInterstitialsShow(Parameters.EProviders provider) { event("show " + provider); }
		@Override public void OnInterstitialsHide(Parameters.EProviders provider) { event("hide " + provider); }
	};

	/**
	 * Turns on offerwalls and interstitials for Tapjoy, with the placement names "wall" and
	 * "inter".
	 */
	private void tapjoyParameters(String sdkKey)
	{
		params.put(Parameters.EKey.TAPJOY_FLAGS, Parameters.EModule.OFFERWALLS | Parameters.EModule.INTERSTITIALS);
		params.put(Parameters.EKey.TAPJOY_SDK_KEY, sdkKey);
		params.put(Parameters.EKey.TAPJOY_OFFERWALL_NAME, "wall");
		params.put(Parameters.EKey.TAPJOY_INTERSTITIAL_NAME, "inter");
	}

	/** Tapjoy connects on the main thread once the Communicator has the device id. */
	private void connectOnDeviceId() throws Exception
	{
		until(() -> seen("deviceId"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call is expected to return the instance the modules use, so callbacks sent to it reach
	 * them.
	 */
	private TJPlacementListener tapjoy()
	{
		return Provider.Build(Parameters.EProviders.TAPJOY.asInt(), Parameters.EModule.OFFERWALLS, params, TJPlacementListener.class);
	}

	/**
	 * Reads a private placement of the provider, so it can be passed to the listener callbacks.
	 */
	private TJPlacement placement(String field) throws Exception
	{
		Field f = tapjoy().getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (TJPlacement)f.get(tapjoy());
	}

	/** Runs now the Communicator's task that is due in about the given seconds. */
	private void runTaskDueIn(long seconds) throws Exception
	{
		// Picks a queued task whose remaining delay lies in (seconds - 3, seconds]. A 15 s retry
		// therefore still matches after up to 3 s have passed. It is removed before running so it
		// can't also run on schedule.
		Field f = Communicator.class.getDeclaredField("executor");
		f.setAccessible(true);
		ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor)f.get(communicator);
		for(Runnable r : executor.getQueue())
		{
			RunnableScheduledFuture<?> task = (RunnableScheduledFuture<?>)r;
			long due = task.getDelay(TimeUnit.SECONDS);
			if(due > seconds - 3 && due <= seconds && executor.remove(task)) { task.run(); return; }
		}
		fail("nothing due in " + seconds + " s");
	}

	@Test public void theRefreshPicksTheTapjoyOfferwallWhichShowsOnceItsContentIsReady() throws Exception
	{
		tapjoyParameters("tj-key");
		communicator();
		Offerwalls offerwalls = held(new Offerwalls(communicator, offerwallsListener, params));
		// Nothing can show before a refresh has chosen a provider.
		assertFalse(offerwalls.Show());
		connectOnDeviceId();
		// The name is matched with spaces and case ignored: " TAPJOY " here, "tapjoy" and "Tapjoy"
		// elsewhere.
		refresh("{\"Refresh\":3600,\"Offerwall\":\" TAPJOY \"}");
		assertTrue(offerwalls.Show());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seen("wall show TAPJOY"));
		// A second Show fails while the wall is open. After the dismiss callback, Show succeeds
		// exactly once more.
		assertFalse(offerwalls.Show());

		tapjoy().onContentDismiss(placement("offerwallPlacement"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seen("wall hide TAPJOY"));
		assertTrue(offerwalls.Show());
		assertFalse(offerwalls.Show());

		// An unknown provider name keeps the earlier choice.
		refresh("{\"Refresh\":3600,\"Offerwall\":\"Nobody\"}");
		assertTrue("the earlier pick is kept and refreshed", offerwalls.Show());
	}

	@Test public void offerwallEventsWaitForTheCallbackQueue() throws Exception
	{
		// This AdSystem instance holds listener callbacks until ExecuteCallbacks runs them, so
		// "wall show" is absent until that call.
		adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, 5);
		tapjoyParameters("tj-key");
		communicator();
		Offerwalls offerwalls = held(new Offerwalls(communicator, offerwallsListener, params));
		until(() -> adSystem.ExecuteCallbacks() >= 0 && seen("deviceId"));
		shadowOf(Looper.getMainLooper()).idle();
		offerwalls.Refresh(0, new JSONObject("{\"Offerwall\":\"tapjoy\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(offerwalls.Show());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(seen("wall show TAPJOY"));
		adSystem.ExecuteCallbacks();
		assertTrue(seen("wall show TAPJOY"));
	}

	@Test public void theRefreshLoadsTheTapjoyInterstitialWhichShowsOnceAndReloadsWhenHidden() throws Exception
	{
		tapjoyParameters("tj-key");
		communicator();
		Interstitials interstitials = held(new Interstitials(communicator, interstitialsListener, params));
		assertFalse(interstitials.Show());
		connectOnDeviceId();
		refresh("{\"Refresh\":3600,\"Feature\":\"Tapjoy\"}");
		assertTrue(seen("started TAPJOY") && seen("loaded TAPJOY"));
		refresh("{\"Refresh\":3600,\"Feature\":\"Tapjoy\"}");
		// A refresh naming the provider that is already loaded must not start a second load.
		assertEquals("the same provider is not loaded twice", 1, count("started TAPJOY"));

		assertTrue(interstitials.Show());
		assertFalse(interstitials.Show());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seen("show TAPJOY"));
		tapjoy().onContentDismiss(placement("interstitialPlacement"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seen("hide TAPJOY"));
		assertTrue(interstitials.Show());
	}

	@Test public void aFailedInterstitialLoadIsReportedAndRetriedFifteenSecondsLater() throws Exception
	{
		tapjoyParameters("tj-key");
		communicator();
		Interstitials interstitials = held(new Interstitials(communicator, interstitialsListener, params));
		connectOnDeviceId();
		refresh("{\"Refresh\":3600,\"Feature\":\"Tapjoy\"}");
		events.clear();
		// A failed request is reported at once and leaves nothing to show until the retry, queued
		// for 15 s, runs.
		tapjoy().onRequestFailure(placement("interstitialPlacement"), new TJError(-1, "no fill"));
		assertEquals("[failed TAPJOY]", events.toString());
		assertFalse(interstitials.Show());
		runTaskDueIn(15);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seen("started TAPJOY") && seen("loaded TAPJOY"));
		assertTrue(interstitials.Show());
	}

	@Test public void tapjoyConnectsWithTheDeviceIdRetriesAfterAFailureAndThenFollowsTheActivity() throws Exception
	{
		ShadowLog.clear();
		// A blank SDK key makes the first connect fail. The retry uses the key set afterwards and
		// is expected at 15 s: there is no Tapjoy log at 14 s and a log at 15 s.
		tapjoyParameters(" ");
		communicator();
		Offerwalls offerwalls = held(new Offerwalls(communicator, offerwallsListener, params));
		connectOnDeviceId();
		adSystem.OnStart();
		assertFalse(offerwalls.Show());
		JSONObject unconnected = new JSONObject();
		// While unconnected, GetParameters returns the object it was given, unchanged.
		assertSame(unconnected, ((Provider)tapjoy()).GetParameters(unconnected));

		params.put(Parameters.EKey.TAPJOY_SDK_KEY, "tj-key");
		shadowOf(Looper.getMainLooper()).idleFor(14, TimeUnit.SECONDS);
		assertTrue(ShadowLog.getLogsForTag("Tapjoy").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// On connect, the user id is sent, and the OnStart that came before connecting is passed
		// on afterwards. Stop is passed on directly.
		assertEquals("user aid-1", ShadowLog.getLogsForTag("Tapjoy").get(0).msg);
		assertEquals("activity start", ShadowLog.getLogsForTag("Tapjoy").get(1).msg);
		JSONObject status = ((Provider)tapjoy()).GetParameters(new JSONObject());
		assertEquals("wall", status.getString("Offerwall Placement Name"));
		assertEquals("connected", status.getString("Status"));
		adSystem.OnStop();
		assertEquals("activity stop", ShadowLog.getLogsForTag("Tapjoy").get(2).msg);
	}
}
