package com.obvovel.adsystem;

import android.Manifest;
import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example (README): the calls the game's native code makes, run in Robolectric
 * against the stand-in ad server. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample
{
	@Test public void run() throws Exception
	{
		try(StandInServer adServer = new StandInServer(0))
		{
			// Must equal COMMUNICATOR_SECRET_KEY below; the answers are signed with this key.
			adServer.adKey = "example-secret";
			// The answer carries one offer of 120 and a reward of 50 coins, which reach Offers and
			// Points.
			adServer.answerAd("ss", "{\"Stamp\":1700000000,\"Refresh\":600,\"OfferUID\":7,\"OfferID\":3,\"OfferTime\":120,"
				+ "\"OfferData\":\"half price\",\"rewards\":[{\"name\":\"coins\",\"count\":50,\"type\":0}]}");
			// Points the library at the local server instead of its default address.
			System.setProperty("adsystem.server.url", adServer.url(StandInServer.AD_PATH));

			// the user has granted the permissions the library asks for
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// With EXECUTE_CALLBACK_ALL, module callbacks are delivered from ExecuteCallbacks on
			// the caller's thread.
			AdSystem adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL);

			Map<Integer, Object> parameters = new HashMap<>();
			parameters.put(Parameters.EKey.COMMUNICATOR_APP_ID, "cafe");
			parameters.put(Parameters.EKey.COMMUNICATOR_SECRET_KEY, "example-secret");
			parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, "en");
			Communicator communicator = new Communicator(new Communicator.ICommunicator()
			{
				public void OnCommunicatorDeviceIdLoaded() { System.out.println("device id loaded"); }
				public void OnCommunicatorResponseReceived() { System.out.println("ad server answered"); }
				public void OnCommunicatorResponseReceiveFailed() { System.out.println("ad server failed"); }
			}, parameters);
			Offers offers = new Offers(communicator, new Offers.IOffers()
			{
				public void OnOffersUpdate(int id, int type, int minutes, String data) { System.out.println("offer " + id + " of type " + type + " for " + minutes + " min: " + data); }
				public void OnOffersUpdateNext(int type, int start) { System.out.println("next offer of type " + type + " in " + start + " min"); }
				public void OnOffersExpired() { System.out.println("offer expired"); }
			});
			Points points = new Points(communicator, new Points.IPoints()
			{
				// Returning true accepts the reward.
				public boolean OnPointsReceived(String name, int count, int type) { System.out.println("reward: " + count + " " + name); return true; }
			});
			communicator.Start();

			// native calls this once a frame; here the example polls until the consume is sent
			for(int i = 0; i < 100 && adServer.requests.size() < 2; ++i)
			{
				// The loop waits at most 100 × 50 ms, about 5 s, for the refresh and the consume.
				adSystem.ExecuteCallbacks();
				Thread.sleep(50);
			}
			// One more call delivers callbacks queued after the last poll.
			adSystem.ExecuteCallbacks();
			System.out.println("requests sent to the ad server: " + adServer.requests.size());
			// the Communicator holds its modules weakly: the caller keeps them until it releases them
			offers.Release();
			points.Release();
			communicator.Release();
		}
	}
}
