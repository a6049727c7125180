/*
 * Tests the activity's dialogs and system spinner: message dialogs report to the game which button
 * closed them, the exit dialog and exitGame finish the activity only on a later game-loop tick,
 * and the progress spinner shows once from any thread and holds off purchases while visible.
 * Button results are read from the calls that ShadowCafeMainActivity records under "dialog", whose
 * second element holds the button value.
 */
package com.obvovel.cafe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.seldera.gear.AppTest;
import com.seldera.gear.GameLoop;
import com.seldera.gear.ShadowGameLoop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class DialogsAndSpinnerTest extends AppTest
{
	private List<Object> clicked() throws Exception
	{
		// Ticks the game loop before reading, so results posted to it by the dialogs are recorded.
		tick();
		List<Object> buttons = new ArrayList<>();
		for(Object[] c : ShadowCafeMainActivity.all("dialog")) buttons.add(c[1]);
		return buttons;
	}

	private static void click(int which)
	{
		// Clicks a button on the newest alert, then idles the main looper so the click listener
		// runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	@Test public void messageDialogsTellNativeWhichButton() throws Exception
	{
		launch();
		startLoop();
		activity.showDialogMsg("Title", "Body", "OK");
		assertEquals("Body", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		activity.showDialogMsg("Title", "Body", "OK");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		activity.showDialogMsg("Title", "Text", "First", "Second");
		click(DialogInterface.BUTTON_POSITIVE);
		activity.showDialogMsg("Title", "Text", "First", "Second");
		click(DialogInterface.BUTTON_NEGATIVE);
		activity.showDialogMsg("Title", "Text", "First", "Second");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		// The expected 1, 1, 1, 0, 0 shows that cancelling a one-button dialog reports the same as
		// its button, and cancelling a two-button dialog reports the same as the second button.
		assertEquals(Arrays.<Object>asList(1, 1, 1, 0, 0), clicked());
	}

	@Test public void exitDialogAndExitGameFinishOnTheNextTick() throws Exception
	{
		launch();
		startLoop();
		activity.openExitDialog("Leave?", "Leave", "Stay");
		// Pressing "Stay" must not finish the activity, even after a tick.
		click(DialogInterface.BUTTON_NEGATIVE);
		tick();
		assertFalse(activity.isFinishing());
		activity.openExitDialog("Leave?", "Leave", "Stay");
		click(DialogInterface.BUTTON_POSITIVE);
		tick();
		assertTrue(activity.isFinishing());

		shadowOf(activity).resetIsFinishing();
		activity.exitGame();
		// exitGame does not finish at once; the finish happens on the next tick.
		assertFalse(activity.isFinishing());
		tick();
		assertTrue(activity.isFinishing());
	}

	@Test public void spinnerShowsOnceFromAnyThreadAndBlocksPurchases() throws Exception
	{
		launch();
		// Two calls from a non-UI thread must leave exactly one spinner dialog shown.
		Thread other = new Thread(new Runnable() { public void run() { activity.enableSystemSpinner(true); activity.enableSystemSpinner(true); } });
		other.start();
		other.join();
		idle();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog);
		assertTrue(spinner.isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		activity.purchaseProduct("GD_TOKENS_10");
		// While the spinner is up, a purchase must open no other dialog, checked after an 800 ms
		// wait and idle.
		GameLoop.Sleep(800);
		idle();
		assertSame(spinner, ShadowDialog.getLatestDialog());

		activity.enableSystemSpinner(false);
		idle();
		assertFalse(spinner.isShowing());
		// without the store, a purchase reconnects the Google client, which reports its error
		activity.purchaseProduct("GD_TOKENS_10");
		GameLoop.Sleep(800);
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}
}
