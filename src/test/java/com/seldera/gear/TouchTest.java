/*
 * Sends touch and surface events straight to the game view and checks what reaches the loop.
 * Touches are read through ShadowGameLoop, where the second element of each touch call is the
 * float array handed to native code. Surface events are checked on the loop's size and render
 * fields.
 */
package com.seldera.gear;

import android.view.MotionEvent;

import com.obvovel.cafe.ShadowCafeMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class TouchTest extends AppTest
{
	// Builds two pointers with ids 0 and 1 at (10,20) and (110,120).
	private static MotionEvent twoFingers(int action)
	{
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for(int i = 0; i < 2; ++i)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + i * 100;
			coords[i].y = 20 + i * 100;
		}
		// The action is passed as given, so callers use plain actions such as ACTION_MOVE with no
		// pointer index in it.
		return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test public void pointersReachNativeAndLiftingSendsAnEmptyArray()
	{
		launch();
		startLoop();
		GearView view = GearActivity.getView();
		assertTrue(view.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE)));
		// The pointers are flattened as x0, y0, x1, y1.
		assertArrayEquals(new float[]{10, 20, 110, 120}, (float[])ShadowGameLoop.calls.get(0)[1], 0);
		// Lifting the last finger sends an empty array instead of the last position, and a cancel
		// does the same.
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0)));
		assertEquals(0, ((float[])ShadowGameLoop.calls.get(1)[1]).length);
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 20, 0)));
		assertEquals(0, ((float[])ShadowGameLoop.calls.get(2)[1]).length);
	}

	@Test public void beforeTheLoopTheViewHandlesTouches()
	{
		launch();
		GearView view = GearActivity.getView();
		// Made unclickable so the view's own handling returns false; with no loop running, no
		// native call is made.
		view.setClickable(false);
		assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		assertTrue(ShadowGameLoop.calls.isEmpty());
	}

	@Test public void surfaceChangesReachTheLoopAndANewSurfaceReusesIt()
	{
		launch();
		GameLoop loop = startLoop();
		GearView view = GearActivity.getView();
		// The width and height given to surfaceChanged are stored on the loop unchanged.
		view.surfaceChanged(shadowOf(view).getFakeSurfaceHolder(), 0, 640, 480);
		assertEquals(640, loop.m_width);
		assertEquals(480, loop.m_height);
		// Losing the surface stops rendering; a new surface reattaches the same loop through
		// GearView.s_loop and allows rendering again.
		view.surfaceDestroyed(shadowOf(view).getFakeSurfaceHolder());
		assertFalse(loop.m_bCanRender);
		view.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
		assertSame(loop, GearView.s_loop);
		assertTrue(loop.m_bCanRender);
	}
}
