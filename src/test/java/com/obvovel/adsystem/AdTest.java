package com.obvovel.adsystem;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the library as the game's native code does: an AdSystem made from the activity, a
 * Communicator with the app id, secret key and language, and modules with listeners, against the
 * stand-in ad server.
 */
public abstract class AdTest
{
	protected static final String KEY = "secret-key";
	protected ActivityController<Activity> controller;
	protected Activity activity;
	protected AdSystem adSystem;
	protected StandInServer server;
	/**
	 * Keyed by Parameters.EKey values. Provider keys must be added before communicator() is
	 * called.
	 */
	protected final Map<Integer, Object> params = new HashMap<>();
	protected Communicator communicator;
	private final List<Communicator> communicators = new ArrayList<>();
	protected final List<String> events = new ArrayList<>();
	/** The Communicator holds its modules weakly; native keeps them, and so does a test. */
	private final List<Object> modules = java.util.Collections.synchronizedList(new ArrayList<>());

	/**
	 * Returns its argument, so a module can be made and held in one expression.
	 */
	protected <T> T held(T module) { modules.add(module); return module; }

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception
	{
		Field f = owner.getDeclaredField(name);
		// These fields are private, so reflection resets them between tests.
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The library keeps process-wide state; each test starts as a fresh process would. */
	protected static void freshProcess() throws Exception
	{
		Provider.UnregisterDefault();
		Provider.ClearInstances();
		setStatic(Provider.class, "deviceIdGenerated", false);
		// PermissionRequest is a nested class, so it is looked up by its binary name.
		setStatic(Class.forName("com.obvovel.adsystem.AdSystem$PermissionRequest"), "reqInstance", null);
		AdSystem.PermissionRequestFragment.fragment = null;
		Request.Data.ResetDefaultData(null);
		Device.IMEI = Device.ADVERTISING_ID = Device.ANDROID_ID = Device.DEVICE_ID = null;
		Device.GENERATED_DEVICE_ID = "";
	}

	@Before public void joinLibrary() throws Exception
	{
		freshProcess();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
		server = new StandInServer(0);
		server.adKey = KEY;
		// Points the library at the local server before any AdSystem or Communicator exists.
		System.setProperty("adsystem.server.url", server.url(StandInServer.AD_PATH));
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		adSystem = makeAdSystem();
		// The Communicator reads these when communicator() builds it, so a test must change them
		// before that call.
		params.put(Parameters.EKey.COMMUNICATOR_APP_ID, "cafe");
		params.put(Parameters.EKey.COMMUNICATOR_SECRET_KEY, KEY);
		params.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, "en");
	}

	protected AdSystem makeAdSystem()
	{
		return AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
	}

	@After public void leaveLibrary()
	{
		// Every Communicator made is released, so none keeps running into the next test.
		for(Communicator c : communicators) c.Release();
		server.close();
		System.clearProperty("adsystem.server.url");
	}

	/**
	 * Synchronized because library threads record events while the test thread reads them.
	 */
	protected void event(String event) { synchronized(events) { events.add(event); } }

	protected boolean seen(String event) { synchronized(events) { return events.contains(event); } }

	protected int count(String event)
	{
		int n = 0;
		synchronized(events) { for(String e : events) if(e.equals(event)) ++n; }
		return n;
	}

	/** A Communicator as native makes it, with a listener that records into events. */
	protected Communicator communicator()
	{
		communicator = new Communicator(new Communicator.ICommunicator()
		{
			@Override public void OnCommunicatorDeviceIdLoaded() { event("deviceId"); }
			@Override public void OnCommunicatorResponseReceived() { event("received"); }
			@Override public void OnCommunicatorResponseReceiveFailed() { event("failed"); }
		}, params);
		communicators.add(communicator);
		return communicator;
	}

	/** The ad server's answer to a refresh, with a stamp newer than any before. */
	private static long stamp = 1000;

	/**
	 * Stamps rise by one per answer from 1000 and keep rising across tests. An answer stamped 0 is
	 * rejected, as the stale-answer test shows.
	 */
	protected void answerRefresh(String json) throws Exception
	{
		JSONObject answer = new JSONObject(json);
		if(!answer.has("Stamp")) answer.put("Stamp", ++stamp);
		server.answerAd("ss", answer.toString());
	}

	/** A refresh answered with json: the first starts the Communicator, each later one follows the app coming back to the front. */
	protected void refresh(String json) throws Exception
	{
		int received = count("received");
		answerRefresh(json);
		// The first refresh needs Start. Later ones go through OnStop then OnStart, the way the
		// app returns to the front.
		if(received == 0) communicator.Start();
		else { adSystem.OnStop(); adSystem.OnStart(); }
		// Compared with the count taken beforehand, so an earlier answer cannot end the wait.
		until(() -> count("received") > received);
		// Runs the work posted to the main thread so the answer's effects are in place for the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void until(Callable<Boolean> condition) throws Exception
	{
		// Gives up after 8 s and checks every 10 ms.
		long end = System.currentTimeMillis() + 8000;
		while(!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Only the main thread idles the main looper. Any other thread just sleeps.
			if(Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** A module that records what the Communicator hands it, as native's Module binding would. */
	protected class RecordingModule extends Module
	{
		final List<JSONObject> refreshes = new ArrayList<>();
		final List<JSONObject> cached = new ArrayList<>();
		final List<Integer> failed = new ArrayList<>();
		final List<String> languages = new ArrayList<>();

		/**
		 * PostInit runs after the super constructor. held keeps the module reachable, since the
		 * Communicator holds it weakly.
		 */
		RecordingModule() { super(communicator, "Recording"); PostInit(); held(this); }

		@Override protected void Refresh(int id, JSONObject data) { synchronized(this) { refreshes.add(data); } }
		@Override protected void RefreshFailed(int id) { synchronized(this) { failed.add(id); } }
		@Override protected void RefreshFromCache(JSONObject data, long saved, long uptime) { synchronized(this) { cached.add(data); } }
		@Override protected void OnLanguageChanged(String language) { synchronized(this) { languages.add(language); } }
		@Override protected JSONObject BuildRefreshQuery(int id, JSONObject base, boolean test)
		{
			// Marks each query so a test can tell test-mode queries from live ones.
			Utils.JSONPut(base, "recording", test ? "test" : "live");
			return base;
		}
	}
}
