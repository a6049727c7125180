package com.seldera.gear;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import com.obvovel.cafe.CafeMainActivity;
import com.obvovel.cafe.ShadowCafeMainActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launches CafeMainActivity as Android would, on a device with OpenGL ES 2.0, and ends its loop after each test. */
public abstract class AppTest
{
	protected ActivityController<CafeMainActivity> controller;
	protected CafeMainActivity activity;

	/**
	 * These records and flags are static; reset them so one test's calls and choices do not reach
	 * the next.
	 */
	@Before public void clearRecords()
	{
		ShadowCafeMainActivity.calls.clear();
		ShadowCafeMainActivity.acceptPurchase = true;
		ShadowGameLoop.calls.clear();
		ShadowGameLoop.backHandled = false;
	}

	/**
	 * reqGlEsVersion holds the major version in the high 16 bits and the minor in the low 16, so
	 * 0x00020000 is 2.0.
	 */
	protected static void setGlEs(int version)
	{
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = version;
		ActivityManager am = (ActivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setDeviceConfigurationInfo(info);
	}

	/** Starts the app without the store, as on a phone without it. */
	protected CafeMainActivity launch()
	{
		// Binding the billing action then fails, as on a phone without the store.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		return launchAsIs();
	}

	protected CafeMainActivity launchAsIs()
	{
		setGlEs(0x00020000);
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(CafeMainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Calls the surface callback that the display would, and waits for the loop thread. */
	protected GameLoop startLoop()
	{
		GearView view = GearActivity.getView();
		// Creating the surface starts the loop thread; s_theLoop is polled for up to 5 s until it
		// appears.
		view.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
		long end = System.currentTimeMillis() + 5000;
		while(GameLoop.s_theLoop == null && System.currentTimeMillis() < end) GameLoop.Sleep(5);
		assertTrue(GameLoop.s_theLoop != null);
		return GameLoop.s_theLoop;
	}

	/** Waits until everything queued for the loop so far has run. */
	protected static void tick() throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		// Queued work runs in order, so once this runnable has run, everything queued before it
		// has run too.
		GameLoop.RunOnNextTick(new Runnable() { public void run() { done.countDown(); } });
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Waits for a condition that background work makes true, running the main looper meanwhile. */
	protected static void until(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while(!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After public void endLoop()
	{
		// Tears down the activity only if the test has not already done so. Then ends the loop so
		// no loop thread outlives the test.
		if(controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
		GameLoop.Exit();
	}
}
