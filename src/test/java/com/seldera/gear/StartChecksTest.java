/*
 * Checks decisions the activity makes at creation: a device without OpenGL ES 2.0 gets a fatal
 * dialog and no game view, and the debug flag, screen diagonal and portrait orientation are read
 * when it starts.
 */
package com.seldera.gear;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import com.obvovel.cafe.CafeMainActivity;
import com.obvovel.cafe.ShadowCafeMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class StartChecksTest extends AppTest
{
	@Test public void withoutOpenGlEs2AFatalDialogShowsAndNoView()
	{
		// setGlEs is given a version the activity must reject.
		setGlEs(0x00010001);
		// Binding to the billing action is declared to fail for this test.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		// The activity is only created, not started, because creation alone must show the dialog
		// and leave getView null.
		controller = Robolectric.buildActivity(CafeMainActivity.class).create();
		activity = controller.get();
		assertNull(activity.getView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This device has no support for OpenGL ES 2.0", shadowOf(dialog).getMessage().toString());
		// Clicking the neutral button must finish the activity.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(activity.isFinishing());
		controller = null;
	}

	@Test public void screenDebugFlagAndOrientationAreReadAtStart()
	{
		// Set before launch because the debug flag is read at start.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		launch();
		android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The expected diagonal in inches comes from the display metrics; a screen 3 by 4 inches
		// gives 5.
		float w = dm.widthPixels / dm.xdpi, h = dm.heightPixels / dm.ydpi;
		assertEquals(Math.sqrt(w * w + h * h), GearActivity.diagonalInInches(), 0.01);
		assertTrue(GearActivity.isDebuggable());
		assertTrue(activity.IsPortrait());
		// The sensor variant allows both upright and upside-down portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
	}
}
