/*
 * Checks the banner module with providers the test registers itself. A Banner object records each
 * show, hide and refresh call, and the test fires its listener callbacks by hand. The checks cover
 * the order taken from the server's Banner list, switching to the first available banner as loads
 * succeed or fail, and asking for content only while banners are shown and the activity is
 * started.
 */
package com.obvovel.adsystem;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Banners with providers that the caller registers, as the game does through Provider.Register. */
@RunWith(RobolectricTestRunner.class)
public class BannersTest extends AdTest
{
	/**
	 * A banner provider that records what the module asks of it; the test sets availability and
	 * fires its listeners.
	 */
	class Banner extends Provider implements IBannersService
	{
		final List<Banners.IBanners> listeners = new ArrayList<>();
		final TextView view = new TextView(activity);
		volatile boolean available;
		volatile int refreshes;

		Banner(String name, boolean available) { super(name); this.available = available; }

		@Override protected JSONObject GetParameters(JSONObject info) { return info; }
		/**
		 * Names match case-insensitively after trimming, so spaces in the server's list do not
		 * matter.
		 */
		@Override protected boolean RespondsTo(String name) { return name.trim().equalsIgnoreCase(GetName()); }
		@Override protected void OnDeviceIdGenerated(String id) {}
		@Override public void BannersAddListener(Banners.IBanners listener) { listeners.add(listener); }
		@Override public void BannersRemoveListener(Banners.IBanners listener) { listeners.remove(listener); }
		@Override public View BannersGetView() { return view; }
		@Override public boolean BannersAvailable() { return available; }
		@Override public void BannersShow() { event("show " + GetName()); }
		@Override public void BannersHide() { event("hide " + GetName()); }
		@Override public void BannersRefresh() { ++refreshes; }
	}

	/**
	 * The factory returns the same Banner each time, so the test keeps a handle on the provider
	 * the module uses.
	 */
	private Banner register(final Parameters.EProviders id, String name, boolean available)
	{
		final Banner banner = new Banner(name, available);
		Provider.Register(id.asInt(), new Provider.Factory()
		{
			@Override public Provider Build(Map<Integer, Object> parameters, int flagsKey) { return banner; }
		});
		// A provider's flags key is its id shifted left by 8 bits; the value names the module it
		// serves.
		params.put(id.asInt() << 8, Parameters.EModule.BANNERS);
		return banner;
	}

	private final Banners.IBanners listener = new Banners.IBanners()
	{
		@Override public void OnBannersOpen(Parameters.EProviders source) { event("open " + source); }
		@Override public void OnBannersClose(Parameters.EProviders source) { event("close " + source); }
		@Override public void OnBannersLoaded(Parameters.EProviders source) { event("loaded " + source); }
		@Override public void OnBannersLoadFailed(Parameters.EProviders source) { event("failed " + source); }
	};

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * The server's list sets the order: AdMob, then InMobi, and Unknown matches no provider.
	 */
	@Test public void theRefreshOrdersTheBannersAndShowShowsTheFirstAvailable() throws Exception
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setVisibility(View.GONE);
		activity.setContentView(layout);
		adSystem.SetBannersLayout(layout);
		Banner admob = register(Parameters.EProviders.ADMOB, "AdMob", false);
		Banner inmobi = register(Parameters.EProviders.INMOBI, "InMobi", true);
		communicator();
		Banners banners = held(new Banners(communicator, listener, params));
		idle();
		// Each registered provider's view is added to the banners layout when the module is built.
		assertEquals(2, layout.getChildCount());
		refresh("{\"Refresh\":3600,\"Banner\":\"AdMob, InMobi,Unknown\"}");

		// AdMob is not available, so Show makes the layout visible and shows InMobi, the first
		// available, with AdMob's view hidden; each provider is refreshed once.
		banners.Show();
		idle();
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals(View.VISIBLE, inmobi.view.getVisibility());
		assertEquals(View.GONE, admob.view.getVisibility());
		assertTrue(seen("show InMobi"));
		until(() -> admob.refreshes == 1 && inmobi.refreshes == 1);

		admob.available = true;
		// AdMob comes first in the order, so when it loads it replaces InMobi, and the load is
		// passed on to the module's listener.
		admob.listeners.get(0).OnBannersLoaded(Parameters.EProviders.ADMOB);
		idle();
		assertTrue(seen("hide InMobi") && seen("show AdMob") && seen("loaded ADMOB"));
		assertEquals(View.VISIBLE, admob.view.getVisibility());
		assertEquals(View.GONE, inmobi.view.getVisibility());

		admob.available = false;
		// When AdMob fails, the module falls back to InMobi, the next available banner.
		admob.listeners.get(0).OnBannersLoadFailed(Parameters.EProviders.ADMOB);
		idle();
		assertTrue(seen("failed ADMOB"));
		assertEquals(View.GONE, admob.view.getVisibility());
		assertEquals(View.VISIBLE, inmobi.view.getVisibility());

		// Hide hides the layout and the banner that was showing.
		banners.Hide();
		idle();
		assertEquals(View.GONE, layout.getVisibility());
		assertEquals(View.GONE, inmobi.view.getVisibility());
	}

	/**
	 * Providers are refreshed only while banners are shown and the activity is started.
	 */
	@Test public void contentIsAskedForOnlyWhileShownAndStarted() throws Exception
	{
		LinearLayout layout = new LinearLayout(activity);
		adSystem.SetBannersLayout(layout);
		Banner admob = register(Parameters.EProviders.ADMOB, "AdMob", true);
		communicator();
		Banners banners = held(new Banners(communicator, listener, params));
		banners.Refresh(1, new JSONObject("{\"Banner\":\"AdMob\"}"));
		// Stopped while shown: no refresh until OnStart.
		adSystem.OnStop();
		banners.Show();
		Thread.sleep(100);
		assertEquals(0, admob.refreshes);
		adSystem.OnStart();
		until(() -> admob.refreshes == 1);
		// Once hidden, a stop and start no longer cause a refresh, so the count stays at 1.
		banners.Hide();
		adSystem.OnStop();
		adSystem.OnStart();
		Thread.sleep(100);
		assertEquals(1, admob.refreshes);
	}
}
