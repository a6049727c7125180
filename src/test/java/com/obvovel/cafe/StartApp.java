/*
 * Binds StandInBillingService as the billing service and launches the activity with its real
 * native methods, since no shadows are configured. It then starts the game loop, gives its surface
 * a size and lets it run for a second. Afterwards it prints the view tree and whether the loop
 * thread is alive, and writes a PNG of the decor view to target/screenshot.png. Native graphics
 * mode is what lets draw produce real pixels.
 */
package com.obvovel.cafe;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.StandInBillingService;
import com.seldera.gear.AppTest;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app in its host, Robolectric, as Android would, and shows
 * what its screen holds. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest
{
	@Test public void run() throws Exception
	{
		// The binding has to be registered before launch so that the activity's bind reaches the
		// StandInBillingService.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName("com.android.vending", "InAppBillingService"), new StandInBillingService(RuntimeEnvironment.getApplication()));
		Activity app = launchAsIs();
		GearView view = GearActivity.getView();
		startLoop();
		// startLoop has already called surfaceCreated; this supplies the size callback that
		// follows it, using the view's own laid-out size.
		view.surfaceChanged(shadowOf(view).getFakeSurfaceHolder(), 0, view.getWidth(), view.getHeight());
		GameLoop.Sleep(1000);
		// Sleeps one second on this thread so the loop can run, then runs what it posted to the
		// main looper.
		idle();

		View root = app.getWindow().getDecorView();
		System.out.println("Screen of " + app.getTitle() + " (" + root.getWidth() + "x" + root.getHeight() + "):");
		print(root, "  ");
		System.out.println("Game loop running: " + (GameLoop.s_theLoop != null && GameLoop.s_theLoop.isAlive()));

		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The try-with-resources block closes the file even if compress throws. The target
		// directory must already exist.
		try(FileOutputStream out = new FileOutputStream("target/screenshot.png"))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot written to target/screenshot.png");
	}

	/**
	 * Prints depth-first, indenting two spaces per level. A view that is INVISIBLE or GONE is
	 * marked hidden.
	 */
	private static void print(View v, String indent)
	{
		System.out.println(indent + v.getClass().getSimpleName() + " id=" + v.getId() + " " + v.getWidth() + "x" + v.getHeight()
			+ (v.getVisibility() == View.VISIBLE ? "" : " hidden"));
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); ++i) print(((ViewGroup)v).getChildAt(i), indent + "  ");
	}
}
