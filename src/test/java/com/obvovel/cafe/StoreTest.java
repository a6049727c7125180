/*
 * Exercises in-app purchases against StandInBillingService, which is bound as the Play billing
 * service with one product, and a StandInServer on port 3000 that answers receipt checks. A buy
 * starts an intent with request code BUNDLE_RESPONSE, and the test completes it through paid. The
 * activity then posts the receipt to /verifyReceiptAndroid and, depending on the verdict, calls
 * nativeTransactionComplete or nativeTransactionFailed. Consuming follows only when native code
 * accepts. All outcomes are read from ShadowCafeMainActivity's records.
 */
package com.obvovel.cafe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.android.vending.billing.StandInBillingService;
import com.obvovel.adsystem.AdSystem;
import com.seldera.gear.AppTest;
import com.seldera.gear.ShadowGameLoop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class StoreTest extends AppTest
{
	private static final ComponentName PLAY = new ComponentName("com.android.vending", "InAppBillingService");
	private StandInServer shop;
	private StandInBillingService store;

	// The host property, the billing binding and the product must all be in place before
	// launchAsIs, so that the activity binds to this store and posts receipts to this server.
	// startLoop and idle then let the connection finish.
	@Before public void openStore() throws Exception
	{
		System.setProperty("shop.backend.host", "127.0.0.1");
		shop = new StandInServer(3000);
		store = new StandInBillingService(RuntimeEnvironment.getApplication());
		store.addProduct("gd_tokens_10", "1,39 €", "10 tokens", 1390000, "EUR");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(PLAY, store);
		launchAsIs();
		startLoop();
		idle();
	}

	@After public void closeShop()
	{
		shop.close();
		System.clearProperty("shop.backend.host");
	}

	// Builds purchase data in the JSON shape the activity reads. The order id is derived from the
	// token, and state is the purchaseState value.
	private static String purchase(String token, int state) throws Exception
	{
		return new JSONObject().put("orderId", "o-" + token).put("packageName", "com.obvovel.cafe").put("productId", "gd_tokens_10")
			.put("purchaseState", state).put("purchaseToken", token).toString();
	}

	// Stands for Play's reply to the buy intent: RESULT_OK, response code 0, the purchase data and
	// the signature "sig".
	private void paid(String data)
	{
		shadowOf(activity).callOnActivityResult(CafeMainActivity.BUNDLE_RESPONSE, Activity.RESULT_OK, new Intent()
			.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig"));
	}

	// Sets the reply the shop gives to the next receipt checks. status selects the outcome and msg
	// is the reason text.
	private void verdict(int status, String message) { shop.answer("POST /verifyReceiptAndroid", 200, "{\"status\":" + status + ",\"msg\":\"" + message + "\"}"); }

	@Test public void aPurchaseIsCheckedByTheShopCompletedAndConsumed() throws Exception
	{
		activity.sendRequestForProducts();
		// The test expects native code to receive the sku as "gd_Tokens_10", with 1390000 micros
		// and the formatted price, while the store holds "gd_tokens_10".
		assertArrayEquals(new Object[]{"product", "10 tokens", "gd_Tokens_10", 1390000, "1,39 €"}, ShadowCafeMainActivity.await("product"));
		assertTrue(activity.isBillingSupported());
		assertSame(store, AdSystem.GetInstance().GetInAppBillingService());

		// The upper-case id is expected to reach the store as "gd_tokens_10" in the buy intent's
		// extras.
		activity.purchaseProduct("GD_TOKENS_10");
		ShadowActivity.IntentForResult buy = null;
		// Polls for up to 5 seconds, taking every started activity off the queue and keeping the
		// one with BUNDLE_RESPONSE. buy stays null if none arrives.
		for(long end = System.currentTimeMillis() + 5000; buy == null && System.currentTimeMillis() < end; sleepBriefly())
			for(ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
				if(next.requestCode == CafeMainActivity.BUNDLE_RESPONSE) buy = next;
		assertEquals("gd_tokens_10", buy.intent.getStringExtra("productId"));

		String data = purchase("t1", 0);
		store.addPurchase(data, "sig");
		verdict(0, "ok");
		paid(data);
		assertArrayEquals(new Object[]{"complete", "gd_Tokens_10", "t1"}, ShadowCafeMainActivity.await("complete"));
		// The receipt goes out under "receipt-data", with the exact purchase JSON as data and the
		// signature beside it.
		JSONObject receipt = shop.requests("/verifyReceiptAndroid").get(0).json().getJSONObject("receipt-data");
		assertEquals(data, receipt.getString("data"));
		assertEquals("sig", receipt.getString("signature"));
		// Waits until the store lists no owned purchases, that is, until the activity has consumed
		// t1.
		until(() -> store.getPurchases(3, "com.obvovel.cafe", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
		// A purchase also logs a measureEvent line under the "Tune" tag, read here through
		// ShadowLog.
		String tune = ShadowLog.getLogsForTag("Tune").get(0).msg;
		assertTrue(tune, tune.startsWith("measureEvent purchase revenue=1.38") && tune.contains("currency=EUR receipt=" + data + " signature=sig"));
	}

	private static void sleepBriefly() { try { Thread.sleep(20); } catch(InterruptedException ignored) {} }

	@Test public void failuresReachNativeWithTheirReason() throws Exception
	{
		// A product the store doesn't know fails with the response code in the reason text.
		activity.purchaseProduct("gd_coins_5000");
		assertEquals("Error in response code: 4", ShadowCafeMainActivity.await("failed")[1]);
		ShadowCafeMainActivity.calls.clear();
		// purchaseState 1 fails with an empty reason.
		paid(purchase("t2", 1));
		assertEquals("", ShadowCafeMainActivity.await("failed")[1]);
		ShadowCafeMainActivity.calls.clear();
		// A result whose response code isn't 0 fails with an empty reason as well.
		shadowOf(activity).callOnActivityResult(CafeMainActivity.BUNDLE_RESPONSE, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals("", ShadowCafeMainActivity.await("failed")[1]);
		ShadowCafeMainActivity.calls.clear();
		// A cancelled result and a result with no data must produce nothing.
		shadowOf(activity).callOnActivityResult(CafeMainActivity.BUNDLE_RESPONSE, Activity.RESULT_CANCELED, new Intent());
		shadowOf(activity).callOnActivityResult(CafeMainActivity.BUNDLE_RESPONSE, Activity.RESULT_OK, null);
		// tick waits until all queued loop work has run, so the empty records and the shop with no
		// requests show that no call is still pending.
		tick();
		assertTrue(ShadowCafeMainActivity.calls.isEmpty());
		assertTrue(shop.requests.isEmpty());
	}

	@Test public void theShopsVerdictDecidesAndNativeMayRefuse() throws Exception
	{
		// A status 6 verdict gives native code an empty reason.
		store.addPurchase(purchase("t6", 0), "sig");
		verdict(6, "not confirmed");
		paid(purchase("t6", 0));
		assertEquals("", ShadowCafeMainActivity.await("failed")[1]);
		// Polls consumePurchase for t6 until it answers 8; handling the status 6 verdict must
		// bring that about.
		until(() -> store.consumePurchase(3, "", "t6") == 8);

		ShadowCafeMainActivity.calls.clear();
		verdict(3, "bad receipt");
		paid(purchase("t3", 0));
		// For status 3 the shop's msg is put into the reason shown to the player.
		assertEquals("There was some problems with your purchase (bad receipt), we will try to resolve the issue later. Sorry.", ShadowCafeMainActivity.await("failed")[1]);

		ShadowCafeMainActivity.calls.clear();
		// Native code now refuses. The test's own consume of t4 then answers 0, so the activity
		// must not have consumed it.
		ShadowCafeMainActivity.acceptPurchase = false;
		store.addPurchase(purchase("t4", 0), "sig");
		verdict(0, "ok");
		paid(purchase("t4", 0));
		ShadowCafeMainActivity.await("complete");
		assertEquals(0, store.consumePurchase(3, "", "t4"));

		ShadowCafeMainActivity.calls.clear();
		// With the shop closed, the reason is the same sentence but without a message in brackets.
		shop.close();
		paid(purchase("t5", 0));
		assertEquals("There was some problems with your purchase, we will try to resolve the issue later. Sorry.", ShadowCafeMainActivity.await("failed")[1]);
	}

	@Test public void recheckSendsEveryOwnedPurchaseAndDisconnectTakesTheServiceBack() throws Exception
	{
		store.addPurchase(purchase("a", 0), "sig-a");
		store.addPurchase(purchase("b", 0), "sig-b");
		verdict(0, "ok");
		// recheckPurchases must send each owned purchase, two here, for its own receipt check and
		// completion.
		activity.recheckPurchases();
		until(() -> ShadowCafeMainActivity.all("complete").size() == 2);
		assertEquals(2, shop.requests("/verifyReceiptAndroid").size());

		ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
		// Disconnecting clears the service held by AdSystem and turns billing support off. A
		// products request made afterwards must not leave a refresh running.
		connection.onServiceDisconnected(PLAY);
		assertNull(AdSystem.GetInstance().GetInAppBillingService());
		assertFalse(activity.isBillingSupported());
		activity.sendRequestForProducts();
		sleepBriefly();
		assertFalse(activity.isRefreshingProducts());
	}
}
