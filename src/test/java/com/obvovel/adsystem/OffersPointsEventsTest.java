/*
 * Covers three Communicator modules. Offers reports the current and the next offer from a live or
 * cached refresh answer. Points reports rewards and asks the server to consume those the listener
 * accepts. Events forwards named events to providers and sends counted events with the refresh
 * query. Refreshes are forced by stopping and starting the AdSystem. The tests check state through
 * the stored preferences and the requests the server recorded.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OffersPointsEventsTest extends AdTest
{
	private Offers.IOffers offersListener = new Offers.IOffers()
	{
		// OfferUID arrives as id and OfferID as type, so the answer below yields "offer 7 3 120
		// half".
		@Override public void OnOffersUpdate(int id, int type, int time, String data) { event("offer " + id + " " + type + " " + time + " " + data); }
		@Override public void OnOffersUpdateNext(int type, int start) { event("next " + type + " " + start); }
		@Override public void OnOffersExpired() { event("expired"); }
	};

	/** The forced refresh that follows the app coming back to the foreground. */
	private void refreshAgain(int refreshes) throws Exception
	{
		// Stopping and then starting the AdSystem forces a refresh. The wait counts every received
		// and failed refresh so far, including earlier ones, so callers pass the running total.
		adSystem.OnStop();
		adSystem.OnStart();
		until(() -> count("received") + count("failed") >= refreshes);
	}

	@Test public void offersComeAndExpireWithTheRefreshes() throws Exception
	{
		answerRefresh("{\"Refresh\":3600,\"OfferUID\":7,\"OfferID\":3,\"OfferTime\":120,\"OfferData\":\"half\",\"NextOfferID\":4,\"NextOfferTime\":30}");
		communicator();
		held(new Offers(communicator, offersListener));
		communicator.Start();
		until(() -> seen("received"));
		assertTrue(seen("offer 7 3 120 half"));
		assertTrue(seen("next 4 30"));
		// An answer without offer fields is expected to end the running offer with an expired
		// callback.
		answerRefresh("{\"Refresh\":3600}");
		refreshAgain(2);
		until(() -> seen("expired"));
	}

	@Test public void cachedOffersCountDownByTheMinutesSinceTheyWereSaved() throws Exception
	{
		SharedPreferences.Editor cache = activity.getPreferences(Context.MODE_PRIVATE).edit();
		// This answer was saved ten minutes ago. OfferTime 30 and NextOfferTime 15 are expected to
		// arrive as 20 and 5, so the times count down in minutes.
		cache.putString("AdSystemResponse", "{\"OfferUID\":7,\"OfferID\":3,\"OfferTime\":30,\"OfferData\":\"half\",\"NextOfferID\":4,\"NextOfferTime\":15}");
		cache.putLong("AdSystemResponseSavedOn", ShadowSystem.currentTimeMillis() - 10 * 60000L).commit();
		communicator();
		held(new Offers(communicator, offersListener));
		communicator.Start();
		until(() -> seen("offer 7 3 20 half") && seen("next 4 5"));

		events.clear();
		// Saved 40 minutes ago, both times have run out (30 - 40 and 15 - 40 are below zero), so
		// neither an offer nor a next callback may appear. No answer is set up, so the refresh
		// reports a failure.
		cache.putLong("AdSystemResponseSavedOn", ShadowSystem.currentTimeMillis() - 40 * 60000L).commit();
		communicator.Release();
		communicator();
		held(new Offers(communicator, offersListener));
		communicator.Start();
		until(() -> seen("failed"));
		assertFalse(events.toString(), events.toString().contains("offer") || events.toString().contains("next"));
	}

	@Test public void handledRewardsAreConsumedOnTheServer() throws Exception
	{
		answerRefresh("{\"Refresh\":3600,\"rewards\":[{\"name\":\"coins\",\"count\":50,\"type\":0},{\"name\":\"gems\",\"count\":5,\"type\":1}]}");
		communicator();
		held(new Points(communicator, new Points.IPoints()
		{
			// The return value decides which rewards are consumed: only coins is accepted here.
			@Override public boolean OnPointsReceived(String name, int count, int type) { event(name + " " + count + " " + type); return name.equals("coins"); }
		}));
		communicator.Start();
		// The first ss request is the refresh and the second is the consume call, which lists only
		// the accepted reward.
		until(() -> server.requests("cm=ss").size() == 2);
		assertTrue(seen("coins 50 0") && seen("gems 5 1"));
		JSONObject consume = server.requests("cm=ss").get(1).json();
		assertEquals(1, consume.getJSONArray("consume").length());
		assertEquals("coins", consume.getJSONArray("consume").getJSONObject(0).getString("name"));

		// With no rewards in the next answer, only the forced refresh goes out. That makes three
		// ss requests in all, with no second consume.
		answerRefresh("{\"Refresh\":3600,\"rewards\":[]}");
		refreshAgain(2);
		Thread.sleep(200);
		assertEquals(3, server.requests("cm=ss").size());
	}

	@Test public void eventsReachTheProvidersAndObvovelsCountsAreSentAndConsumed() throws Exception
	{
		params.put(Parameters.EKey.OBVOVEL_FLAGS, Parameters.EModule.EVENTS);
		params.put(Parameters.EKey.FLURRY_FLAGS, Parameters.EModule.EVENTS);
		params.put(Parameters.EKey.FLURRY_API_KEY, "flurry-key");
		// Counts from an earlier run are stored as a Java-serialized map {5: 2}, Base64 encoded,
		// under AdSystem_Events.
		ByteArrayOutputStream old = new ByteArrayOutputStream();
		HashMap<Integer, Integer> stored = new HashMap<>();
		stored.put(5, 2);
		new ObjectOutputStream(old).writeObject(stored);
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("AdSystem_Events", Base64.encode(old.toByteArray())).commit();

		communicator();
		Events events = held(new Events(communicator, params)
		{
			// Turns refresh failures into an event, so the test can wait for the "Stamp":0 answer
			// to be handled.
			@Override protected void RefreshFailed(int id) { super.RefreshFailed(id); event("events failed"); }
		});
		events.SendEvent("dish_cooked");
		events.SendEvent("dish_sold", Collections.singletonMap("dish", "soup"));
		// Numeric events are counted: 5 goes from its stored 2 to 3, and 9 starts at 4.
		events.SendEvent(5, 1);
		events.SendEvent(9, 4);
		events.SetStoreLocale("de_DE");
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("event dish_cooked"));
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("event dish_sold {dish=soup}"));
		adSystem.OnStop();
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("session end"));

		server.answerAd("ss", "{\"Stamp\":0}");
		adSystem.OnStart();
		communicator.Start();
		until(() -> seen("events failed"));
		JSONObject query = server.requests("cm=ss").get(0).json();
		// The failed refresh still sent the merged counts and the store locale set above.
		assertEquals("{\"5\":3,\"9\":4}", query.getJSONObject("events").toString());
		assertEquals("de_DE", query.getString("sc"));
		// The counts survive the failed refresh, so 9 is sent as 4 + 1 = 5. Only after a received
		// answer are the stored counts expected to become {}.
		events.SendEvent(9, 1);
		answerRefresh("{\"Refresh\":3600}");
		adSystem.OnStop();
		adSystem.OnStart();
		until(() -> seen("received"));
		JSONObject last = server.requests("cm=ss").get(server.requests("cm=ss").size() - 1).json();
		assertEquals("{\"5\":3,\"9\":5}", last.getJSONObject("events").toString());
		until(() -> activity.getPreferences(Context.MODE_PRIVATE).getString("AdSystem_Events", "").equals("{}"));
	}
}
