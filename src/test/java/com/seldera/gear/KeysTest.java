/*
 * Drives key events through the launched activity under Robolectric, with ShadowGameLoop recording
 * the game loop's native calls, and checks back handling and on-screen keyboard editing. The back
 * tests join the recorded call names into one string, so they assert the exact order of native
 * back and pause calls. GameLoop keeps the keyboard text in static fields, which clearText resets
 * after every test.
 */
package com.seldera.gear;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.obvovel.cafe.ShadowCafeMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class KeysTest extends AppTest
{
	// Both fields are static, so text typed in one test would still be there in the next one
	// without this reset.
	@After public void clearText()
	{
		GameLoop.s_strTextOSK = "";
		GameLoop.s_strLastUnicode = "";
	}

	// Sends a key-down with a repeat count of zero and returns whether the activity reports the
	// key as handled.
	private boolean press(int code)
	{
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	// Keeps only the first element of each recorded call; a back followed by a pause request reads
	// "back shouldPause".
	private static String names() { StringBuilder b = new StringBuilder(); for(Object[] c : ShadowGameLoop.calls) b.append(c[0]).append(' '); return b.toString().trim(); }

	@Test public void unhandledBackPausesAndItsExitDialogFinishesOnYes() throws Exception
	{
		launch();
		startLoop();
		press(KeyEvent.KEYCODE_BACK);
		// The key-up is sent as well, so the test also shows that releasing back does not finish
		// the activity by itself.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse("the dialog asks first", activity.isFinishing());
		// backHandled is still false, so native code does not claim back; the expected calls are
		// that back and then a pause request.
		assertEquals("back shouldPause", names());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit game?", shadowOf(dialog).getMessage().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The test idles and ticks before it checks finishing, so the finish is expected on a
		// later loop tick rather than inside the click.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		tick();
		assertTrue(activity.isFinishing());
	}

	@Test public void noLeavesTheGameRunningAndRepeatsOrHandledBacksOpenNothing() throws Exception
	{
		launch();
		startLoop();
		press(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		tick();
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.reset();
		ShadowGameLoop.calls.clear();
		// Repeat count 1 makes this an auto-repeat of a held back key; it must be reported as
		// handled yet reach no native call.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)));
		assertEquals("", names());
		// Native code now claims back, so no pause request and no dialog should follow.
		ShadowGameLoop.backHandled = true;
		press(KeyEvent.KEYCODE_BACK);
		assertEquals("back", names());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Power adds a pause request without a back call, which turns the earlier "back" into
		// "back shouldPause".
		press(KeyEvent.KEYCODE_POWER);
		assertEquals("back shouldPause", names());
	}

	@Test public void beforeTheLoopBackIsSwallowed()
	{
		launch();
		// Before the loop starts, back is reported as handled but makes no native call, opens no
		// dialog and does not finish the activity.
		assertTrue(press(KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowGameLoop.calls.isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
	}

	@Test public void keysEditTheTextWhileTheKeyboardShowsAndBackHidesIt()
	{
		launch();
		GameLoop loop = startLoop();
		// While the keyboard is hidden, letters and delete leave the text empty.
		press(KeyEvent.KEYCODE_A);
		press(KeyEvent.KEYCODE_DEL);
		assertEquals("", GameLoop.s_strTextOSK);
		loop.m_bOSKVisible = true;
		// Once m_bOSKVisible is set, keys edit s_strTextOSK: delete on empty text leaves it empty,
		// a and b append, and enter appends a newline.
		press(KeyEvent.KEYCODE_DEL);
		press(KeyEvent.KEYCODE_A);
		press(KeyEvent.KEYCODE_B);
		press(KeyEvent.KEYCODE_ENTER);
		// Pressing C while s_strLastUnicode holds "c" must add nothing, so the text stays "ab\n".
		GameLoop.s_strLastUnicode = "c";
		press(KeyEvent.KEYCODE_C);
		assertEquals("ab\n", GameLoop.s_strTextOSK);
		// Delete removes the last character, which here is the newline.
		press(KeyEvent.KEYCODE_DEL);
		assertEquals("ab", GameLoop.s_strTextOSK);
		// Back seen before the input method is consumed and hides the keyboard.
		assertTrue(GearActivity.getView().onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(loop.IsOSKVisible());
	}
}
