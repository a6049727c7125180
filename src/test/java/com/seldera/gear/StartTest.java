/*
 * Launches the activity with a bound billing store and checks the layout, the ad system's view of
 * that layout and of the billing service, and that a task queued with RunOnNextTick runs on the
 * loop thread.
 */
package com.seldera.gear;

import android.content.ComponentName;

import com.android.vending.billing.StandInBillingService;
import android.widget.RelativeLayout;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.cafe.ShadowCafeMainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class StartTest extends AppTest
{
	@Test public void startShowsTheGameViewAndRunsTheLoop() throws Exception
	{
		StandInBillingService store = new StandInBillingService(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName("com.android.vending", "InAppBillingService"), store);
		launchAsIs();
		RelativeLayout root = GearActivity.getRoot();
		assertTrue(root.getChildAt(0) instanceof GearView);
		assertSame(root, AdSystem.GetInstance().GetRootView());
		// The cafe shadow records a "created" event, and its second element must be the ad system
		// instance.
		assertSame(AdSystem.GetInstance(), ShadowCafeMainActivity.await("created")[1]);
		idle();
		// After idling there must be exactly one bound connection, and the ad system must hold the
		// store itself as the billing service.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertSame(store, AdSystem.GetInstance().GetInAppBillingService());

		final Thread[] ranOn = new Thread[1];
		final CountDownLatch ran = new CountDownLatch(1);
		// The task is queued before the loop starts; the latch lets the test wait up to five
		// seconds for it to run.
		GameLoop.RunOnNextTick(new Runnable() { public void run() { ranOn[0] = Thread.currentThread(); ran.countDown(); } });
		GameLoop loop = startLoop();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// The loop is itself the thread, so identity with the recorded thread shows where the task
		// ran.
		assertSame(loop, ranOn[0]);
	}
}
