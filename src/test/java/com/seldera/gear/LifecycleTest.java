/*
 * Runs the activity through its lifecycle under Robolectric and checks that each step reaches the
 * ad listener, the game loop's pause flag and the billing helper in the right order. A recording
 * Billing is put into the static Billing.s_instance before launch and removed after each test. A
 * StandInBillingService holding one product is bound to the Play billing component, so the product
 * query can be answered.
 */
package com.seldera.gear;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StandInBillingService;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.RecordingListener;
import com.obvovel.cafe.ShadowCafeMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class LifecycleTest extends AppTest
{
	// Each lifecycle hook only adds a word to events, so the test can compare the order in which
	// Billing was called as a plain list.
	static class RecordingBilling extends Billing
	{
		final List<String> events = new ArrayList<>();

		@Override public void onCreate(Bundle savedInstanceState) { events.add("create"); }
		@Override public void onResume() { events.add("resume"); }
		@Override public void onPause() { events.add("pause"); }
		@Override public void onDestroy() { events.add("destroy"); }
		@Override public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
	}

	// s_instance is static, so clearing it keeps the recorder out of later tests.
	@After public void noBilling() { Billing.s_instance = null; }

	@Test public void lifecycleReachesListenersNativeLoopAndBilling() throws Exception
	{
		RecordingBilling billing = new RecordingBilling();
		Billing.s_instance = billing;
		StandInBillingService store = new StandInBillingService(RuntimeEnvironment.getApplication());
		store.addProduct("gd_tokens_10", "1,39 €", "10 tokens", 1390000, "EUR");
		// Any bind to this component name receives the store as its binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName("com.android.vending", "InAppBillingService"), store);
		launchAsIs();
		GameLoop loop = startLoop();
		// The listener is attached after launch, so its list begins at the first pause; an
		// "advertisingId" entry is removed before the comparison.
		RecordingListener listener = new RecordingListener().attach(AdSystem.GetInstance());
		tick();
		assertTrue(ShadowCafeMainActivity.names().contains("resume"));
		assertFalse(activity.isPausedWithoutStop());

		// pause() sets isPausedWithoutStop and the loop's m_abPaused at once, while the "pause"
		// entry in the cafe shadow is only checked after a tick.
		controller.pause();
		assertTrue(activity.isPausedWithoutStop());
		assertTrue(loop.m_abPaused.get());
		tick();
		assertTrue(ShadowCafeMainActivity.names().contains("pause"));
		// After stop the activity no longer counts as paused without stop, and no product answer
		// has arrived yet.
		controller.stop();
		assertFalse(activity.isPausedWithoutStop());
		assertFalse(ShadowCafeMainActivity.names().contains("product"));

		controller.restart();
		// The test waits for a "product" entry after restart, so the restart is expected to query
		// the bound store.
		ShadowCafeMainActivity.await("product");
		controller.resume();
		assertFalse(loop.m_abPaused.get());
		shadowOf(activity).callOnActivityResult(7, 0, null);
		controller.pause().stop().destroy();
		// Destroying the activity must end the loop thread.
		assertFalse(loop.isAlive());
		listener.events.remove("advertisingId");
		assertEquals(Arrays.asList("pause", "stop", "start", "resume", "result 7", "pause", "stop", "destroy"), listener.events);
		// Billing received create and resume at launch, before the listener existed, so its list
		// starts earlier; it records no stop or start.
		assertEquals(Arrays.asList("create", "resume", "pause", "resume", "result 7", "pause", "destroy"), billing.events);
	}

	// isPausedWithoutStop is cleared by the loop tick that delivers the resume, not by onResume itself
	@Test public void pausedWithoutStopClearsOnTheResumeTick() throws Exception
	{
		launch();
		controller.pause();
		assertTrue(activity.isPausedWithoutStop());
		controller.resume();
		assertTrue(activity.isPausedWithoutStop());
		startLoop();
		tick();
		assertFalse(activity.isPausedWithoutStop());
	}
}
