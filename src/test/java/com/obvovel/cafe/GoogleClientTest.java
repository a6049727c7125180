/*
 * Tests how CafeMainActivity reacts to a Google sign-in connection failure and to a billing
 * reconnect when Google Play services is absent. The activity runs under the recording shadows
 * that AppTest sets up. resolutionsStarted counts the sign-in resolutions the activity has
 * launched.
 */
package com.obvovel.cafe;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.seldera.gear.AppTest;
import com.seldera.gear.ShadowGameLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class GoogleClientTest extends AppTest
{
	// Takes entries off the shadow's queue of activities started for a result, so each call counts
	// only the starts made since the previous call. Only entries with request code 1001 and the
	// sign-in action are counted.
	private int resolutionsStarted()
	{
		int count = 0;
		for(ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
			if(started.requestCode == 1001 && "com.google.SIGN_IN".equals(started.intent.getAction())) ++count;
		return count;
	}

	@Test public void aFailureWithAResolutionStartsItOnce()
	{
		launch();
		PendingIntent signIn = PendingIntent.getActivity(activity, 0, new Intent("com.google.SIGN_IN"), PendingIntent.FLAG_IMMUTABLE);
		ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn, null);
		activity.onConnectionFailed(result);
		// The same failure reported twice in a row must launch the resolution only once.
		activity.onConnectionFailed(result);
		assertEquals(1, resolutionsStarted());
		// Hands back a cancelled result for request 1001; the earlier count already emptied the
		// queue.
		shadowOf(activity).callOnActivityResult(1001, android.app.Activity.RESULT_CANCELED, null);
		activity.onConnectionFailed(result);
		// A count of 1 here is a fresh start, so a failure after the result came back launches the
		// resolution again.
		assertEquals(1, resolutionsStarted());
	}

	@Test public void withoutGooglePlayServicesReconnectingShowsTheErrorDialog()
	{
		launch();
		activity.reconnectToBilling();
		// Runs the main looper so the dialog that the reconnect posts is showing before it is
		// read.
		idle();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The test expects the dialog's message to carry the SERVICE_MISSING code after the word
		// "error".
		assertTrue(shadowOf(dialog).getMessage().toString().contains("error " + ConnectionResult.SERVICE_MISSING));
	}
}
