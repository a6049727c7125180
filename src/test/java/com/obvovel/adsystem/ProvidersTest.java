/*
 * Tests the Provider registry. BuildAll is expected to pick the providers whose flags include
 * every requested module bit, return them in id order as the requested type, and reuse one
 * instance per provider. Tracked, registered under id 0, records the device id announcements and
 * lifecycle calls it receives.
 */
package com.obvovel.adsystem;

import com.obvovel.adsystem.modulesservices.IEventsService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest extends AdTest
{
	/**
	 * Records only the device id and OnStart, as events. Every other hook does nothing.
	 */
	class Tracked extends Provider implements AdSystem.IAdSystemNotification
	{
		Tracked() { super("Tracked"); }
		@Override protected JSONObject GetParameters(JSONObject info) { return info; }
		@Override protected boolean RespondsTo(String name) { return false; }
		@Override protected void OnDeviceIdGenerated(String id) { event("id " + id); }
		@Override public void OnCreate() {}
		@Override public void OnStart() { event("start"); }
		@Override public void OnResume() {}
		@Override public void OnStop() {}
		@Override public void OnPause() {}
		@Override public void OnDestroy() {}
		@Override public void OnActivityResult(int requestCode, int resultCode, android.content.Intent data) {}
		@Override public void OnAdvertisingIdReceived() {}
	}

	@Test public void defaultProvidersAreBuiltForTheirModulesInIdOrderAndShared()
	{
		params.put(Parameters.EKey.OBVOVEL_FLAGS, Parameters.EModule.EVENTS | Parameters.EModule.ADVERTISERS);
		params.put(Parameters.EKey.FLURRY_FLAGS, Parameters.EModule.EVENTS);
		params.put(Parameters.EKey.FLURRY_API_KEY, "flurry-key");
		params.put(Parameters.EKey.TAPJOY_FLAGS, Parameters.EModule.EVENTS);
		List<IEventsService> events = Provider.BuildAll(Parameters.EModule.EVENTS, params, IEventsService.class);
		// Flurry is expected before Obvovel, and Obvovel's id must equal the OBVOVEL enum's int.
		assertEquals(Arrays.asList("Flurry", "Obvovel"), Arrays.asList(((Provider)events.get(0)).GetName(), ((Provider)events.get(1)).GetName()));
		assertEquals(Parameters.EProviders.OBVOVEL.asInt(), ((Provider)events.get(1)).GetId());
		List<Provider> advertisers = Provider.BuildAll(Parameters.EModule.ADVERTISERS, params, Provider.class);
		assertEquals(1, advertisers.size());
		// The Obvovel provider built for EVENTS is the same object that is returned for
		// ADVERTISERS.
		assertSame(events.get(1), advertisers.get(0));
		// Providers that hold EVENTS still don't match EVENTS | BANNERS, so every requested bit
		// must be present.
		assertTrue(Provider.BuildAll(Parameters.EModule.EVENTS | Parameters.EModule.BANNERS, params, Provider.class).isEmpty());
	}

	@Test public void builtProvidersListenToTheLifecycleAndLearnTheDeviceId()
	{
		final Tracked[] built = new Tracked[1];
		Provider.Register(0, new Provider.Factory()
		{
			@Override public Provider Build(Map<Integer, Object> parameters, int flagsKey) { return built[0] = new Tracked(); }
		});
		// Flags of ANY under key 0 make the registered factory match an OFFERS request.
		params.put(0, Parameters.EModule.ANY);
		Provider.BuildAll(Parameters.EModule.OFFERS, params, Provider.class);
		// Only the first announced id is expected to reach the provider. Being built also made it
		// an AdSystem lifecycle listener, which is why "start" follows.
		Provider.AnnaunceGeneratedDeviceId("device-1");
		Provider.AnnaunceGeneratedDeviceId("device-2");
		adSystem.OnStart();
		assertEquals(Arrays.asList("id device-1", "start"), this.events);

		Provider.ClearInstances();
		this.events.clear();
		// When the id already exists, a newly built provider is expected to receive it during
		// BuildAll.
		Device.GENERATED_DEVICE_ID = "device-1";
		Provider.BuildAll(Parameters.EModule.OFFERS, params, Provider.class);
		assertEquals(Arrays.asList("id device-1"), this.events);
	}
}
