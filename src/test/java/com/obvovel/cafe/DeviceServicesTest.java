/*
 * Robolectric tests that launch the cafe activity under the ShadowCafeMainActivity and
 * ShadowGameLoop shadows and check the platform helpers it exposes to the game: device and build
 * facts, memory, storage and connectivity queries, the clipboard, stored defaults, Base64, opening
 * a browser, and exporting the bundled data package. Each test calls launch() first so the
 * inherited activity field is ready, then sets platform state through Robolectric shadows and
 * compares the helper's answer with it.
 */
package com.obvovel.cafe;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.seldera.gear.AppTest;
import com.seldera.gear.ShadowGameLoop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class DeviceServicesTest extends AppTest
{
	@Test public void deviceAndAppFacts()
	{
		launch();
		DisplayMetrics real = new DisplayMetrics();
		// The real display size, not the app-visible one, is the reference, and getRealDimensions
		// must return it in width, height order.
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
		assertArrayEquals(new int[]{real.widthPixels, real.heightPixels}, activity.getRealDimensions());
		assertEquals("1.0", activity.getBuildVersion());
		assertEquals(1, activity.getBuildNr());
		assertEquals("Cafe", activity.getGameName());
		assertEquals(Build.MODEL, activity.getDeviceModel());
		assertEquals(Build.VERSION.RELEASE, activity.getAPIVersion());

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 3L << 30 is 3 × 2^30 = 3,221,225,472 bytes; a long shift is needed because the value is
		// past the int range, and the helper must pass MemoryInfo.totalMem through unchanged.
		memory.totalMem = 3L << 30;
		shadowOf((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(3L << 30, activity.getTotalDeviceMemory());
		// The last three arguments are total, free and available block counts; the expected value
		// uses the available count (1,000,000), not the free one (1,500,000). With Robolectric's
		// 4096-byte block that is 4,096,000,000 bytes, past the int range, so the helper must work
		// in long.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1500000, 1000000);
		assertEquals(1000000L * ShadowStatFs.BLOCK_SIZE, activity.getBytesAvailableInStorage());

		assertTrue(activity.isConnectedToInternet());
		// Robolectric starts with an active network; clearing it to null must make the helper
		// report offline rather than fail.
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(activity.isConnectedToInternet());
	}

	@Test public void clipboardSettingsBase64AndBrowser()
	{
		launch();
		activity.copyToClipboard("order #12");
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text must land as the first item of the primary clip.
		assertEquals("order #12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Keys never written read back as 0 and "", not null or an error.
		assertEquals(0, activity.getIntFromDefaults("coins"));
		assertEquals("", activity.getStringFromDefaults("name"));
		activity.saveToDefaultsInt("coins", 250);
		activity.saveToDefaultsString("name", "Ana");
		assertEquals(250, activity.getIntFromDefaults("coins"));
		assertEquals("Ana", activity.getStringFromDefaults("name"));

		// The zero and 0xff bytes check that non-text bytes survive an encode to String and a
		// decode from that string's bytes.
		byte[] data = {0, 1, 2, (byte)0xff, 'c', 'a', 'f', 'e'};
		assertArrayEquals(data, activity.decodeFromBase64(activity.encodeFromBase64(data).getBytes()));

		activity.openURL("https://example.com/cafe");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.com/cafe"), browser.getData());
		// The browser is started as a new task, so the flag bit must be set in the intent.
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test public void dataPackageIsExportedOncePerBuildUnlessForced() throws Exception
	{
		launch();
		// Both package files sit in a VFS folder under the app's external files directory.
		File pk2 = new File(activity.getExternalFilesDir(null), "VFS/Data.PK2");
		File p00 = new File(activity.getExternalFilesDir(null), "VFS/Data.P00");
		activity.ExportBigFile(false);
		String asset = "Placeholder for the game data package Data.PK2\n";
		assertEquals(asset, new String(Files.readAllBytes(pk2.toPath()), StandardCharsets.UTF_8));
		assertTrue(p00.length() > 0);
		// The first unforced export also stores the "version" default, here 1, equal to
		// getBuildNr().
		assertEquals(1, activity.getIntFromDefaults("version"));

		Files.write(pk2.toPath(), "changed".getBytes());
		// The stored version already matches the build, so an unforced export leaves the changed
		// file alone, while a forced one rewrites it from the asset.
		activity.ExportBigFile(false);
		assertEquals("changed", new String(Files.readAllBytes(pk2.toPath()), StandardCharsets.UTF_8));
		activity.ExportBigFile(true);
		assertEquals(asset, new String(Files.readAllBytes(pk2.toPath()), StandardCharsets.UTF_8));

		p00.delete();
		// With P00 deleted, an unforced export writes it again even though the stored version is
		// current.
		activity.ExportBigFile(false);
		assertTrue(p00.exists());
	}
}
