/*
 * Tests ObvovelInterstitial, which shows two kinds of ad over the root view set on AdSystem. The
 * classic ad is built from the Feature fields of a refresh answer. The custom ad is unpacked from
 * a zip package holding a JSON layout, with a separate package for a language patch. Setup serves
 * the image, sets the languages and creates the module. Helpers walk the view tree for buttons and
 * text, switch connectivity off and on, and build packages. The tests check Show and Hide results,
 * what each button does, and the reasons reported when an ad is removed: USED, LANGUAGE_CHANGED
 * and EXPIRED.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets png() encode real image data, and lets the shown ImageView hold a
 * decoded drawable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObvovelInterstitialTest extends AdTest
{
	private RelativeLayout root;
	private ObvovelInterstitial interstitial;

	private final ObvovelInterstitial.IObvovelInterstitial listener = new ObvovelInterstitial.IObvovelInterstitial()
	{
		@Override public void OnObvovelInterstitialShow() { event("show"); }
		@Override public void OnObvovelInterstitialReloaded() { event("reloaded"); }
		@Override public void OnObvovelInterstitialClose(ObvovelInterstitial.EButton button) { event("close " + button); }
		@Override public void OnObvovelInterstitialRemoved(ObvovelInterstitial.ERemoveReason reason) { event("removed " + reason); }
		@Override public void OnObvovelInterstitialButtonWithError(ObvovelInterstitial.EButton button, ObvovelInterstitial.EInterstitialError error) { event("error " + button + " " + error); }
		@Override public void OnObvovelInterstitialCustomShow() { event("custom show"); }
		@Override public void OnObvovelInterstitialCustomReloaded() { event("custom reloaded"); }
		@Override public void OnObvovelInterstitialCustomClose(ObvovelInterstitial.EButton button) { event("custom close " + button); }
		@Override public void OnObvovelInterstitialCustomButtonWithError(ObvovelInterstitial.EButton button, ObvovelInterstitial.EInterstitialError error) { event("custom error " + button + " " + error); }
		@Override public void OnObvovelInterstitialCustomRemoved(ObvovelInterstitial.ERemoveReason reason) { event("custom removed " + reason); }
	};

	/**
	 * A 4×4 solid blue PNG, served both as the feature image and inside packages.
	 */
	private static byte[] png()
	{
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Before public void showOverTheRootView() throws Exception
	{
		root = new RelativeLayout(activity);
		activity.setContentView(root);
		adSystem.SetRootView(root);
		// Two interstitial languages; switching the communicator to "de" below exercises the
		// language change.
		params.put(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES, "en,de");
		server.answer("GET /feature.png", 200, png(), 0);
		communicator();
		interstitial = held(new ObvovelInterstitial(communicator, listener, params));
		interstitial.SetButtonTexts("Get it", "Later");
	}

	private String classic(int id)
	{
		// A refresh answer with a feature id, text, link and image URL; the same id is reused to
		// reload the ad.
		return "{\"Refresh\":3600,\"FeatureID\":" + id + ",\"FeatureText\":\"Try the soup\",\"FeatureLink\":\"http://example.com/soup\",\"FeatureImage\":\"" + server.url("/feature.png") + "\"}";
	}

	/**
	 * Runs pending main-thread work. Show returns at once, but the ad's views are added only when
	 * the looper runs.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Depth-first, parent before children, so results follow layout order; the tests index into
	 * it, for example the second TextView.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found)
	{
		if(type.isInstance(view)) found.add(type.cast(view));
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) find(((ViewGroup)view).getChildAt(i), type, found);
		return found;
	}

	private Button button(String text)
	{
		// First button whose label matches, or null.
		for(Button b : find(root, Button.class, new ArrayList<>())) if(b.getText().toString().equals(text)) return b;
		return null;
	}

	private NetworkInfo network;

	/**
	 * Going offline saves the current NetworkInfo and clears it; going online restores the saved
	 * one, so call online(false) before online(true).
	 */
	private void online(boolean online)
	{
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(!online) network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	@Test public void theClassicAdShowsOverTheRootViewAndItsButtonsWork() throws Exception
	{
		// Until a refresh carries a feature, there is nothing to show.
		assertFalse(interstitial.Show());
		refresh(classic(9));
		until(() -> seen("reloaded"));
		assertTrue(interstitial.Show());
		// A second Show while the ad is already showing returns false.
		assertFalse(interstitial.Show());
		idle();
		assertEquals(1, root.getChildCount());
		assertTrue(seen("show"));
		// Index 1 is the feature text among the collected TextViews.
		assertEquals("Try the soup", find(root, TextView.class, new ArrayList<>()).get(1).getText().toString());
		assertNotNull(find(root, ImageView.class, new ArrayList<>()).get(0).getDrawable());

		button("Later").performClick();
		idle();
		assertEquals(0, root.getChildCount());
		assertTrue(seen("close CLOSE"));
		// "Later" closes with CLOSE but keeps the ad, so it can be shown again.
		assertFalse("kept for the next show", seen("removed USED"));

		assertTrue(interstitial.Show());
		idle();
		online(false);
		button("Get it").performClick();
		// Offline, "Get it" reports an INSTALL error and leaves the ad open, so the same button
		// can be clicked again.
		assertTrue(seen("error INSTALL NO_INTERNET_CONNECTION"));
		online(true);
		button("Get it").performClick();
		idle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/soup", browser.getDataString());
		assertTrue(seen("close INSTALL") && seen("removed USED"));
		assertEquals(0, root.getChildCount());
		// After INSTALL the ad is removed as USED and cannot be shown.
		assertFalse(interstitial.Show());
	}

	@Test public void hideClosesAndExpiredOrRelanguagedAdsAreReported() throws Exception
	{
		refresh(classic(9));
		until(() -> seen("reloaded"));
		assertTrue(interstitial.Show());
		idle();
		interstitial.Hide();
		idle();
		// Hide closes with button NONE.
		assertTrue(seen("close NONE"));
		assertEquals(0, root.getChildCount());
		assertTrue(interstitial.Show());
		// Hiding before the looper runs means nothing is ever added to the root.
		interstitial.Hide();
		idle();
		assertEquals("hidden before it was drawn", 0, root.getChildCount());

		communicator.SetLanguage("de");
		// Changing the communicator language removes the current ad as LANGUAGE_CHANGED.
		until(() -> seen("removed LANGUAGE_CHANGED"));
		assertFalse(interstitial.Show());
		refresh(classic(9));
		until(() -> count("reloaded") == 2);
		assertTrue(interstitial.Show());
		idle();
		// Starting an activity with no match now throws, yet the click still closes with INSTALL.
		shadowOf(activity.getApplication()).checkActivities(true);
		button("Get it").performClick();
		assertTrue("no app for the link", seen("close INSTALL"));

		// A refresh without the feature fields removes the ad as EXPIRED.
		refresh("{\"Refresh\":3600}");
		until(() -> seen("removed EXPIRED"));
		assertFalse(interstitial.Show());
	}

	/**
	 * Entries sit under "promo/"; the layout JSON is always included and the background image only
	 * when asked. Checked exceptions are rethrown unchecked so the helper fits into expressions.
	 */
	private static byte[] zip(String adJson, boolean withImage)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try(ZipOutputStream zip = new ZipOutputStream(bytes))
			{
				zip.putNextEntry(new ZipEntry("promo/ad.json"));
				zip.write(adJson.getBytes(StandardCharsets.UTF_8));
				if(withImage)
				{
					zip.putNextEntry(new ZipEntry("promo/back.png"));
					zip.write(png());
				}
			}
			return bytes.toByteArray();
		}
		catch(Exception e) { throw new IllegalStateException(e); }
	}

	private static String adJson(String language, String title)
	{
		// Box values are fractions of the screen.
		String box = "\"X\":0.1,\"Y\":0.1,\"Width\":0.3,\"Height\":0.2";
		// The layout lists "de" under LocalizationFiles, which the test at the end serves as a
		// separate promo_de.zip. The text element's Value "title" is looked up in the Dictionary
		// entry for the given language. Elements are a full-screen background sprite, a container
		// with the title, then Close and Install buttons, each with idle and click sprites.
		return "{\"Localizations\":[\"en\",\"de\"],\"LocalizationFiles\":[\"de\"],\"Dictionary\":{\"" + language + "\":{\"title\":\"" + title + "\"}},"
			+ "\"Elements\":[{\"Type\":\"Sprite\",\"Image\":\"back.png\",\"X\":0,\"Y\":0,\"Width\":1,\"Height\":1,\"Color\":{\"A\":255}},"
			+ "{\"Type\":\"Container\",\"Children\":[{\"Type\":\"Text\"," + box + ",\"Size\":0.05,\"Value\":\"title\",\"Font\":{\"File\":\"none.ttf\"},"
			+ "\"AlignX\":\"Center\",\"AlignY\":\"Center\",\"Color\":{\"R\":255,\"G\":255,\"B\":255,\"A\":255}}]},"
			+ "{\"Type\":\"Button\",\"Command\":\"Close\",\"HitBox\":{" + box + "},\"Idle\":{\"Type\":\"Sprite\"," + box + ",\"Color\":{\"R\":200,\"A\":255}},\"Click\":{\"Type\":\"Sprite\"," + box + ",\"Color\":{\"R\":100,\"A\":255}}},"
			+ "{\"Type\":\"Button\",\"Command\":\"Install\",\"HitBox\":{" + box + "},\"Idle\":{\"Type\":\"Sprite\"," + box + ",\"Color\":{\"G\":200,\"A\":255}},\"Click\":{\"Type\":\"Sprite\"," + box + ",\"Color\":{\"G\":100,\"A\":255}}}]}";
	}

	private String title()
	{
		List<String> texts = new ArrayList<>();
		// Button extends TextView, so buttons are skipped to leave only plain text.
		for(TextView t : find(root, TextView.class, new ArrayList<>())) if(!(t instanceof Button)) texts.add(t.getText().toString());
		return texts.toString();
	}

	@Test public void anAdPackageIsUnpackedWithItsLocalePatchAndShownFromItsJson() throws Exception
	{
		server.answer("GET /pkg/promo.zip", 200, zip(adJson("en", "Hot soup"), true), 0);
		// The German patch has no image and is delayed by 3000 ms, which lets the test show that
		// ShowCustom does not wait for it.
		server.answer("GET /pkg/promo_de.zip", 200, zip(adJson("de", "Heisse Suppe"), false), 3000);
		String custom = "{\"Refresh\":3600,\"AdPkg\":\"" + server.url("/pkg/promo.zip") + "\",\"AdPkgMD5\":\"m1\",\"FeatureLink\":\"http://example.com/soup\"}";
		refresh(custom);
		until(() -> seen("custom reloaded"));
		assertTrue(interstitial.ShowCustom());
		assertFalse(interstitial.ShowCustom());
		idle();
		assertTrue(seen("custom show"));
		assertEquals("[Hot soup]", title());
		assertNotNull(find(root, ImageView.class, new ArrayList<>()).get(0).getDrawable());

		// Buttons come in layout order, so index 0 is Close and index 1 is Install.
		find(root, Button.class, new ArrayList<>()).get(0).performClick();
		// Advances the main looper by one second so delayed work after the click runs.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(events.toString(), seen("custom close CLOSE"));
		assertEquals(0, root.getChildCount());
		assertFalse("kept for the next show", seen("custom removed USED"));

		communicator.SetLanguage("de");
		// The language change makes the module fetch the "_de" package.
		until(() -> server.requests("/pkg/promo_de.zip").size() == 1);
		long asked = System.nanoTime();
		// While the patch is still downloading, ShowCustom returns false at once instead of
		// blocking.
		assertFalse(interstitial.ShowCustom());
		assertTrue("the screen waits for no download", System.nanoTime() - asked < 1_000_000_000L);
		// The old ad is removed for the language change and reloaded a second time once the patch
		// arrives.
		until(() -> seen("custom removed LANGUAGE_CHANGED") && count("custom reloaded") == 2);
		assertTrue(interstitial.ShowCustom());
		idle();
		assertEquals("[Heisse Suppe]", title());
		find(root, Button.class, new ArrayList<>()).get(1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// Install opens the package's FeatureLink, and the ad is then used up.
		assertEquals("http://example.com/soup", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(events.toString(), seen("custom close INSTALL") && seen("custom removed USED"));
		assertFalse(interstitial.ShowCustom());
	}
}
