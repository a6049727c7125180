/*
 * Checks that ObvovelOfferwall fetches the market's ad list through the Communicator, stores each
 * ad's icon in a cache folder per ad and per language, and lists only the ads whose icon loaded as
 * PNG or JPEG. Every test starts from startWithTheWall, which sets up the server answers and waits
 * for the listener to report two ads. The tests then restart without answers, change the language,
 * or send two refreshes, to check the cache, the reload and cancellation.
 */
package com.obvovel.adsystem;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObvovelOfferwallTest extends AdTest
{
	private ObvovelOfferwall wall;

	/**
	 * Each callback becomes an event string such as "loaded 2", so tests can check both what
	 * arrived and its order.
	 */
	private final ObvovelOfferwall.IObvovelOfferwall listener = new ObvovelOfferwall.IObvovelOfferwall()
	{
		@Override public void OnObvovelOfferwallLoaded(int adCount) { event("loaded " + adCount); }
		@Override public void OnObvovelOfferwallLoadFailed() { event("load failed"); }
	};

	/**
	 * Encodes a solid red 4x4 bitmap at quality 100, so the server returns real PNG or JPEG bytes.
	 */
	private static byte[] icon(Bitmap.CompressFormat format)
	{
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	private String ad(int id, String icon)
	{
		return "{\"AppID\":" + id + ",\"Name\":\"Game " + id + "\",\"Desc\":\"About " + id + "\",\"Link\":\"http://example.com/" + id
			+ "\",\"Icon\":\"" + server.url("/icons/" + icon) + "\",\"h\":\"h" + id + "\"}";
	}

	/** The market's wall: a PNG ad, a JPEG ad, one with an icon of another type and one whose icon is missing. */
	private void startWithTheWall() throws Exception
	{
		// Only a.png and b.jpg get answers. Nothing answers c.gif or gone.png, so ads 7 and 8 are
		// expected to drop out.
		params.put(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID, "market-1");
		server.answer("GET /icons/a.png", 200, icon(Bitmap.CompressFormat.PNG), 0);
		server.answer("GET /icons/b.jpg", 200, icon(Bitmap.CompressFormat.JPEG), 0);
		server.answerAd("appsWall", "[" + ad(5, "a.png") + "," + ad(6, "b.jpg") + "," + ad(7, "c.gif") + "," + ad(8, "gone.png") + "]");
		communicator();
		// The Communicator must exist before the wall, because the constructor takes it. Start
		// comes after, so the wall is already attached.
		wall = held(new ObvovelOfferwall(communicator, listener, params));
		communicator.Start();
		until(() -> seen("loaded 2"));
	}

	@Test public void theMarketsWallIsFetchedCachedAndListed() throws Exception
	{
		startWithTheWall();
		assertEquals("market-1", server.requests("cm=appsWall").get(0).json().getString("market"));
		assertEquals(2, wall.GetAdCount());
		ObvovelOfferwall.GameAd ad = wall.GetAdByIndex(0);
		assertEquals("Game 5", ad.gameTitle);
		assertEquals("About 5", ad.gameDescription);
		assertEquals("http://example.com/5", ad.link.toString());
		// The expected layout is <external cache>/ObvovelOfferwall/<AppID>/<language>. It holds
		// the icon under its URL name, a <h>.hash file and cache.json.
		File folder = new File(activity.getExternalCacheDir(), "ObvovelOfferwall/5/en");
		assertEquals(new File(folder, "a.png").getPath(), ad.texturePath);
		assertTrue(new File(ad.texturePath).length() > 0 && new File(folder, "h5.hash").exists() && new File(folder, "cache.json").exists());
		assertEquals(ObvovelOfferwall.GameAd.TEXTURE_TYPE_PNG, ad.textureType);
		assertEquals(ObvovelOfferwall.GameAd.TEXTURE_TYPE_JPEG, wall.GetAdByIndex(1).textureType);
		// Index 2 is past the two listed ads, so null is expected. Ad 8 must not leave a folder
		// behind.
		assertNull(wall.GetAdByIndex(2));
		assertFalse(new File(activity.getExternalCacheDir(), "ObvovelOfferwall/8/en").exists());
	}

	@Test public void withoutAnAnswerTheCachedWallIsListed() throws Exception
	{
		startWithTheWall();
		// The new wall's list request fails and its icon download gets a 404, so two ads can only
		// come from the files the first run left.
		communicator.Release();
		server.answer("cm=appsWall", 500, "");
		server.answer("GET /icons/a.png", 404, "");
		events.clear();
		communicator();
		wall = held(new ObvovelOfferwall(communicator, listener, params));
		communicator.Start();
		until(() -> seen("loaded 2"));
		assertTrue(seen("load failed"));
		assertEquals("Game 6", wall.GetAdByIndex(1).gameTitle);
	}

	@Test public void aLanguageChangeEmptiesTheWallAndLoadsItAgain() throws Exception
	{
		startWithTheWall();
		events.clear();
		// The language change first empties the list ("loaded 0") and then fills it again, with
		// the icons under the de folder.
		communicator.SetLanguage("de");
		until(() -> seen("loaded 2"));
		assertEquals("[loaded 0, loaded 2]", events.toString());
		assertTrue(wall.GetAdByIndex(0).texturePath.endsWith("/5/de/a.png"));
	}

	@Test public void aNewerRefreshCancelsTheOneBeforeIt() throws Exception
	{
		startWithTheWall();
		events.clear();
		// This answer is delayed 300 ms, so the first refresh is still running when the second
		// starts.
		server.answer("cm=appsWall", 200, ("[" + ad(5, "a.png") + "]").getBytes(StandardCharsets.UTF_8), 300);
		wall.RefreshAdsList();
		wall.RefreshAdsList();
		until(() -> seen("loaded 1"));
		// Waits until the first request's delay has passed. Only one "loaded 1" may appear, so the
		// cancelled refresh must not report.
		Thread.sleep(700);
		assertEquals("[loaded 1]", events.toString());
	}
}
