/*
 * Tests the game loop's work queue and the resume handshake. Runnables queued through
 * RunOnNextTick, before or after the loop thread exists, run in order on that thread. Exit ends
 * the thread and clears s_theLoop and GearView.s_loop. While s_bLocked is set, resume blocks until
 * another thread clears it, then moves the task to the back if s_bForceMinimizeOnResume is set.
 * unlock resets both static flags so they don't carry into later tests.
 */
package com.seldera.gear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.obvovel.cafe.ShadowCafeMainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class GameLoopTest extends AppTest
{
	@After public void unlock()
	{
		GameLoop.s_bLocked = false;
		GameLoop.s_bForceMinimizeOnResume = false;
	}

	@Test public void queuedWorkRunsInOrderOnTheLoopThreadAndExitEndsIt() throws Exception
	{
		launch();
		final List<String> ran = new ArrayList<>();
		final List<Thread> threads = new ArrayList<>();
		// These are queued before startLoop, so the queue must keep work handed over before any
		// loop thread exists.
		for(final String name : new String[]{"a", "b", "c"})
			GameLoop.RunOnNextTick(new Runnable() { public void run() { ran.add(name); threads.add(Thread.currentThread()); } });
		GameLoop loop = startLoop();
		GameLoop.RunOnNextTick(new Runnable() { public void run() { ran.add("d"); } });
		// tick queues a latch behind "d" and waits for it, so all four have run once it returns.
		tick();
		assertEquals(Arrays.asList("a", "b", "c", "d"), ran);
		// The three recorded threads must all be the loop thread itself, which startLoop returned.
		assertEquals(Arrays.asList(loop, loop, loop), threads);
		GameLoop.Exit();
		assertFalse(loop.isAlive());
		assertNull(GameLoop.s_theLoop);
		assertNull(GearView.s_loop);
	}

	@Test public void resumeWaitsWhileLockedThenMovesTheTaskBackWhenAsked() throws Exception
	{
		launch();
		controller.pause();
		GameLoop.s_bLocked = true;
		GameLoop.s_bForceMinimizeOnResume = true;
		// Clears the lock after 1.5 seconds from another thread. resume must block until then, so
		// at least 1000 ms has to pass, and the move to the back follows.
		new Thread(new Runnable() { public void run() { GameLoop.Sleep(1500); GameLoop.s_bLocked = false; } }).start();
		long start = System.currentTimeMillis();
		controller.resume();
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}
}
