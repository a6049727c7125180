/*
 * Each entry in calls holds the call's name first and any argument after it; KeysTest reads the
 * names and TouchTest reads the touch arrays.
 */
package com.seldera.gear;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the game loop's calls into the game's native library. */
@Implements(GameLoop.class)
public class ShadowGameLoop
{
	/**
	 * The loop thread adds to this list too, so every add is synchronized on it.
	 */
	public static final List<Object[]> calls = new ArrayList<>();
	/**
	 * The answer nativeProcessBack gives; tests set it to true when native code should claim back.
	 */
	public static boolean backHandled = false;

	@Implementation protected boolean nativeProcessBack() { synchronized(calls) { calls.add(new Object[]{"back"}); } return backHandled; }
	@Implementation protected void nativeShouldPause() { synchronized(calls) { calls.add(new Object[]{"shouldPause"}); } }
	@Implementation protected void nativeUpdateTouchData(float[] xy) { synchronized(calls) { calls.add(new Object[]{"touch", xy}); } }
}
