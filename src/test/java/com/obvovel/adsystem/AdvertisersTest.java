/*
 * Checks the advertisers module with its providers. It configures Tune, AdColony and others
 * through the shared params map, then checks the providers' parameters that the refresh query
 * carries in test mode. It also checks when Tune measures a purchase forwarded through
 * OnActivityResult and the in-app billing service, and how AdColony is configured from a thread
 * other than the UI thread.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The advertisers module and its providers: test mode, Tune and AdColony. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisersTest extends AdTest
{
	/**
	 * Turns Tune on for the advertisers module and gives it both the advertiser ID and the
	 * conversion key.
	 */
	private void tune()
	{
		params.put(Parameters.EKey.TUNE_FLAGS, Parameters.EModule.ADVERTISERS);
		params.put(Parameters.EKey.TUNE_ADVERTISER_ID, "adv-1");
		params.put(Parameters.EKey.TUNE_CONVERSION_KEY, "conv-1");
	}

	/**
	 * Turns AdColony on for the advertisers module with its app ID and a video zone.
	 */
	private void adColony()
	{
		params.put(Parameters.EKey.ADCOLONY_FLAGS, Parameters.EModule.ADVERTISERS);
		params.put(Parameters.EKey.ADCOLONY_APP_ID, "ac-app");
		params.put(Parameters.EKey.ADCOLONY_VIDEO_ZONE_ID, "ac-zone");
	}

	/**
	 * Providers' parameters go out only once the server has switched test mode on, so only the
	 * second query carries them.
	 */
	@Test public void inTestModeEveryQueryCarriesItsProvidersParameters() throws Exception
	{
		adColony();
		tune();
		params.put(Parameters.EKey.FLURRY_FLAGS, Parameters.EModule.ADVERTISERS);
		params.put(Parameters.EKey.FLURRY_API_KEY, "fl-key");
		params.put(Parameters.EKey.FLURRY_APP_ID, "fl-app");
		params.put(Parameters.EKey.FLURRY_AD_SPACE, "fl-space");
		params.put(Parameters.EKey.TAPJOY_FLAGS, Parameters.EModule.ADVERTISERS);
		params.put(Parameters.EKey.TAPJOY_SDK_KEY, "tj-key");
		params.put(Parameters.EKey.OBVOVEL_FLAGS, Parameters.EModule.ADVERTISERS);
		params.put(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID, "market-1");
		communicator();
		held(new Advertisers(communicator, params));
		held(new ObvovelOfferwall(communicator, null, params));
		// Refresh only after the device ID is known and the providers' UI-thread work has run.
		until(() -> seen("deviceId"));
		shadowOf(Looper.getMainLooper()).idle();
		refresh("{\"Refresh\":3600,\"TestMode\":1}");
		// The first query is sent before any answer has set test mode, so it carries no providers.
		assertFalse(server.requests("cm=ss").get(0).json().has("providers"));
		refresh("{\"Refresh\":3600,\"TestMode\":1}");

		// AdColony, Flurry, Tapjoy and Tune send their parameters as JSON text under their name,
		// while Obvovel sends a JSON object.
		JSONObject providers = server.requests("cm=ss").get(1).json().getJSONObject("providers");
		assertEquals("{\"App ID\":\"ac-app\",\"Video Zone ID\":\"ac-zone\",\"Status\":\"active\"}", providers.getString("AdColony"));
		assertEquals("{\"Api Key\":\"fl-key\",\"App ID\":\"fl-app\",\"Ad Space\":\"fl-space\",\"Version\":\"stand-in\",\"Status\":\"initialized\"}", providers.getString("Flurry"));
		assertEquals("{\"SDK Key\":\"tj-key\",\"Version\":\"stand-in\",\"Status\":\"connected\"}", providers.getString("Tapjoy"));
		assertEquals("{\"Advertiser ID\":\"adv-1\",\"Conversation Key\":\"conv-1\",\"Version\":\"stand-in\",\"Status\":\"initialized\"}", providers.getString("Tune"));
		JSONObject obvovel = providers.getJSONObject("Obvovel");
		assertEquals("market-1", obvovel.getString("Market ID"));
		assertEquals("initialized", obvovel.getString("Status"));
	}

	/**
	 * Builds the result a billing purchase returns: response code 0 for success, the signature,
	 * and purchase data naming the product.
	 */
	private static Intent purchase(String productId, String signature)
	{
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", signature)
			.putExtra("INAPP_PURCHASE_DATA", "{\"packageName\":\"com.obvovel.cafe\",\"productId\":\"" + productId + "\"}");
	}

	/**
	 * Tune turns a completed purchase into a measured event whose revenue and currency come from
	 * the billing service's product details.
	 */
	@Test public void tuneMeasuresAPurchaseWithTheRevenueOfItsProduct() throws Exception
	{
		tune();
		communicator();
		held(new Advertisers(communicator, params));
		// Wait until Tune has started its session before purchasing.
		until(() -> ShadowLog.getLogsForTag("Tune").toString().contains("session resume"));
		StandInBillingService billing = new StandInBillingService(activity);
		// The price is given in micros: 1990000 / 1000000 gives the revenue 1.99 seen in the log.
		billing.addProduct("coins", "1,99 EUR", "Coins", 1990000, "EUR");
		adSystem.SetInAppBillingService(billing);
		ShadowLog.clear();
		adSystem.OnActivityResult(1002, Activity.RESULT_OK, purchase("coins", "sig"));
		// The receipt and signature pass through unchanged, with the advertiser ID, package and
		// device IDs; the advertising ID is null here.
		assertEquals("measureEvent purchase revenue=1.99 currency=EUR receipt={\"packageName\":\"com.obvovel.cafe\",\"productId\":\"coins\"}"
			+ " signature=sig advertiser=adv-1 package=com.obvovel.cafe gaid=null androidId=aid-1", ShadowLog.getLogsForTag("Tune").get(0).msg);
	}

	/**
	 * Each purchase below lacks one thing Tune needs, and none may be measured.
	 */
	@Test public void tuneMeasuresNothingWhenAPartIsMissing() throws Exception
	{
		// Tune has no conversion key here, so the purchase just after it is not measured.
		params.put(Parameters.EKey.TUNE_FLAGS, Parameters.EModule.ADVERTISERS);
		params.put(Parameters.EKey.TUNE_ADVERTISER_ID, "adv-1");
		communicator();
		held(new Advertisers(communicator, params));
		StandInBillingService billing = new StandInBillingService(activity);
		billing.addProduct("coins", "1,99 EUR", "Coins", 1990000, "EUR");
		billing.addProduct("free", "0", "Free", 0, "EUR");
		adSystem.SetInAppBillingService(billing);
		adSystem.OnActivityResult(1002, Activity.RESULT_OK, purchase("coins", "sig"));

		tune();
		adSystem.SetInAppBillingService(null);
		// A new Advertisers with complete Tune settings, first without a billing service.
		held(new Advertisers(communicator, params));
		adSystem.OnActivityResult(1002, Activity.RESULT_OK, purchase("coins", "sig"));
		adSystem.SetInAppBillingService(billing);
		// No measurement for an unknown product, a zero-priced one, no signature, a cancelled
		// result, or a non-zero response code.
		adSystem.OnActivityResult(1002, Activity.RESULT_OK, purchase("other", "sig"));
		adSystem.OnActivityResult(1002, Activity.RESULT_OK, purchase("free", "sig"));
		adSystem.OnActivityResult(1002, Activity.RESULT_OK, purchase("coins", null));
		adSystem.OnActivityResult(1002, Activity.RESULT_CANCELED, purchase("coins", "sig"));
		adSystem.OnActivityResult(1002, Activity.RESULT_OK, purchase("coins", "sig").putExtra("RESPONSE_CODE", 1));
		assertFalse(ShadowLog.getLogsForTag("Tune").toString().contains("measureEvent"));
		// The same purchase with every part present is measured, which shows each case above was
		// refused for its own gap.
		adSystem.OnActivityResult(1002, Activity.RESULT_OK, purchase("coins", "sig"));
		assertTrue(ShadowLog.getLogsForTag("Tune").toString().contains("measureEvent"));
	}

	/**
	 * The module is built on a separate thread, yet AdColony's configure call runs on the UI
	 * thread with the app version and the market as the store.
	 */
	@Test public void adColonyIsConfiguredOnTheUiThreadWithTheAppVersionAndStore() throws Exception
	{
		adColony();
		communicator();
		Thread nativeThread = new Thread(() -> held(new Advertisers(communicator, params)));
		nativeThread.start();
		// until idles the main looper, which runs the configure call posted from the other thread.
		until(() -> !nativeThread.isAlive());
		assertEquals("configure ac-app zones [ac-zone] version " + Device.APP_VERSION + " store google", ShadowLog.getLogsForTag("AdColony").get(0).msg);

		// ClearInstances drops the built providers, so the next Advertisers configures AdColony
		// again, now with the Amazon market.
		Provider.ClearInstances();
		adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.AMAZON, AdSystem.EXECUTE_CALLBACK_NONE);
		held(new Advertisers(communicator, params));
		assertTrue(ShadowLog.getLogsForTag("AdColony").get(1).msg.endsWith(" store amazon"));
	}
}
