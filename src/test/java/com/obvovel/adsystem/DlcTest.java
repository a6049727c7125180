/*
 * Drives the DLC module end to end. A refresh answer names the download server as a Base64-encoded
 * base URL under DLC1. The DLC command returns the file list with each file's MD5, folder and
 * size, and each file is then fetched by GET from base URL plus folder plus name. dlc() registers
 * these answers, sets the version range and the free blocks StatFs reports for the DLC folder,
 * starts the communicator and waits until the list arrives. The tests then cover download,
 * up-to-date checks, a failed hash, the cached list, resuming with a Range header, falling back to
 * a second server, low storage, cancels and a closed server.
 */
package com.obvovel.adsystem;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DlcTest extends AdTest
{
	/**
	 * The bytes follow i * 7, so they vary across the file and a copy taken from the wrong offset
	 * does not match.
	 */
	private static final byte[] LEVEL = new byte[5000];
	static { for(int i = 0; i < LEVEL.length; ++i) LEVEL[i] = (byte)(i * 7); }

	private DLC dlc;

	/**
	 * Hex MD5 in the form the list's "h" field uses; the downloaded file is checked against it.
	 */
	private static String md5(byte[] data) throws Exception { return Utils.AsHex(MessageDigest.getInstance("MD5").digest(data)); }

	/** A DLC module whose list comes from the server that the refresh names. */
	private DLC dlc(int freeBlocks) throws Exception
	{
		// The module sends the upper bound as "vcode"; the first test expects "5".
		params.put(Parameters.EKey.DLC_MIN_VERSION, 1);
		params.put(Parameters.EKey.DLC_MAX_VERSION, 5);
		answerRefresh("{\"Refresh\":3600,\"DLCV\":\"3\",\"DLC1\":\"" + Base64.encode(server.url("/dlc/").getBytes()) + "\"}");
		// level1.pak lists size 5 while its content is 5000 bytes. DlcFileSize returns the listed
		// 5, and the start event reports the 5000 bytes actually downloaded. The hash listed for
		// broken.pak does not match the bytes served for it.
		server.answerAd("DLC", new JSONObject().put("dataResponce", 1).put("DLCV", "3").put("Files", new JSONObject()
			.put("level1.pak", new JSONObject().put("h", md5(LEVEL)).put("p", "maps").put("s", 5))
			.put("broken.pak", new JSONObject().put("h", "0000").put("p", "maps").put("s", 1))).toString());
		server.answer("GET /dlc/maps/level1.pak", 200, LEVEL, 0);
		server.answer("GET /dlc/maps/broken.pak", 200, "corrupt".getBytes(), 0);
		communicator();
		dlc = held(new DLC(communicator, new DLC.IDLC()
		{
			@Override public void OnDlcFileUpdateComplete(int id, String path) { event("complete " + path); }
			@Override public void OnDlcFileUpdateUpToDate(int id) { event("up to date"); }
			@Override public void OnDlcFileUpdateStart(int id, long total) { event("start " + total); }
			// Only the final progress call is recorded, which keeps the event list short while
			// still showing that all 5000 bytes arrived.
			@Override public void OnDlcFileUpdateProgress(int id, long done, long total) { if(done == LEVEL.length) event("progress " + done); }
			@Override public void OnDlcFileUpdateFailed(int id, DLC.EDlcError error) { event("failed " + error); }
			@Override public void OnDlcFileUpdateCanceled(int id) { event("canceled"); }
			@Override public void OnDlcIsFileUpToDate(int id, boolean upToDate) { event("is up to date " + upToDate); }
			@Override public void OnDlcListUpdated() { event("list"); }
			@Override public void OnDlcListLoadedFromCache() { event("cached list"); }
		}, params));
		// Total, free and available blocks. Passing 0 free blocks makes downloads fail with
		// INSUFFICIENT_STORAGE_AVAILABLE.
		ShadowStatFs.registerStats(dlc.GetPathToDlcFolder(), 100000, freeBlocks, freeBlocks);
		communicator.Start();
		until(() -> seen("list"));
		return dlc;
	}

	@Test public void filesAreListedDownloadedCheckedAndKept() throws Exception
	{
		dlc(100000);
		assertEquals("5", server.requests("cm=DLC").get(0).json().getString("vcode"));
		assertTrue(dlc.DlcFileExists("level1.pak"));
		assertEquals(5, dlc.DlcFileSize("level1.pak"));
		// A name missing from the list gives -1 both as a size and as an update id.
		assertEquals(-1, dlc.DlcFileSize("nothing.pak"));
		assertEquals(-1, dlc.UpdateDlcFile("nothing.pak", false));

		String path = dlc.GetPathToDlcFolder() + "level1.pak";
		dlc.UpdateDlcFile("level1.pak", false);
		until(() -> seen("complete " + path));
		assertTrue(seen("start 5000") && seen("progress 5000"));
		assertArrayEquals(LEVEL, Files.readAllBytes(new File(path).toPath()));
		// A second update of an intact file reports "up to date" without another GET; the check
		// two lines below expects one request.
		dlc.UpdateDlcFile("level1.pak", false);
		until(() -> seen("up to date"));
		assertEquals(1, server.requests("/dlc/maps/level1.pak").size());
		dlc.DlcFileUpToDate("level1.pak");
		until(() -> seen("is up to date true"));

		// A hash mismatch ends as UNKNOWN, and the bad download is not left in the folder.
		dlc.UpdateDlcFile("broken.pak", false);
		until(() -> seen("failed UNKNOWN"));
		assertFalse(new File(dlc.GetPathToDlcFolder() + "broken.pak").exists());

		// A new communicator and DLC reload the list from the cache. Its callback has already
		// fired when the constructor returns, so no wait is needed.
		communicator.Release();
		communicator();
		events.clear();
		DLC cached = held(new DLC(communicator, new DLC.IDLC()
		{
			public void OnDlcFileUpdateComplete(int id, String path) {} public void OnDlcFileUpdateUpToDate(int id) {}
			public void OnDlcFileUpdateStart(int id, long total) {} public void OnDlcFileUpdateProgress(int id, long done, long total) {}
			public void OnDlcFileUpdateFailed(int id, DLC.EDlcError error) {} public void OnDlcFileUpdateCanceled(int id) {}
			public void OnDlcIsFileUpToDate(int id, boolean upToDate) {} public void OnDlcListUpdated() {}
			public void OnDlcListLoadedFromCache() { event("cached list"); }
		}, params));
		assertTrue(seen("cached list"));
		assertTrue(cached.DlcFileExists("level1.pak"));
	}

	@Test public void aPartialDownloadResumesWithARange() throws Exception
	{
		dlc(100000);
		String path = dlc.GetPathToDlcFolder() + "level1.pak";
		// A ".tmp" file next to the target counts as a partial download, and its 2000 bytes make
		// the next GET ask for "bytes=2000-".
		Files.write(new File(path + ".tmp").toPath(), Arrays.copyOf(LEVEL, 2000));
		dlc.UpdateDlcFile("level1.pak", false);
		until(() -> seen("complete " + path));
		assertEquals("bytes=2000-", server.requests("/dlc/maps/level1.pak").get(0).range);
		assertArrayEquals(LEVEL, Files.readAllBytes(new File(path).toPath()));

		// the first server's copy fails its check and is dropped: the next one starts from the beginning
		refresh("{\"Refresh\":3600,\"DLCV\":\"3\",\"DLC1\":\"" + Base64.encode(server.url("/bad/").getBytes())
			+ "\",\"DLC2\":\"" + Base64.encode(server.url("/dlc/").getBytes()) + "\"}");
		server.answer("GET /bad/maps/level1.pak", 200, "corrupt".getBytes(), 0);
		Files.write(new File(path + ".tmp").toPath(), Arrays.copyOf(LEVEL, 2000));
		events.clear();
		dlc.UpdateDlcFile("level1.pak", true);
		// Waiting for either outcome ends the wait on failure too, so the assertion below reports
		// it instead of timing out.
		until(() -> seen("complete " + path) || seen("failed UNKNOWN"));
		assertTrue(seen("complete " + path));
		assertNull(server.requests("/dlc/maps/level1.pak").get(1).range);
		assertArrayEquals(LEVEL, Files.readAllBytes(new File(path).toPath()));
	}

	/** A device without external storage. */
	public static class NoExternalStorage extends android.app.Activity
	{
		/**
		 * With no external files folder, the module must fall back to the app's own folder; the
		 * test checks that the file still lands at the reported path.
		 */
		@Override public File getExternalFilesDir(String type) { return null; }
	}

	@Test public void withoutExternalStorageTheAppsOwnFolderServes() throws Exception
	{
		adSystem = AdSystem.CreateAdSystemInstance(org.robolectric.Robolectric.buildActivity(NoExternalStorage.class).setup().get(), AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
		dlc(100000);
		String path = dlc.GetPathToDlcFolder() + "level1.pak";
		dlc.UpdateDlcFile("level1.pak", false);
		until(() -> seen("complete " + path) || seen("failed NO_INTERNET_CONNECTION"));
		assertArrayEquals(LEVEL, Files.readAllBytes(new File(path).toPath()));
	}

	@Test public void failuresAndCancelsReportTheirReason() throws Exception
	{
		dlc(0);
		dlc.UpdateDlcFile("level1.pak", false);
		until(() -> seen("failed INSUFFICIENT_STORAGE_AVAILABLE"));
		// Space is restored and the answer is delayed by 500 ms, so the cancel issued with the
		// returned id arrives mid-download.
		ShadowStatFs.registerStats(dlc.GetPathToDlcFolder(), 100000, 100000, 100000);
		server.answer("GET /dlc/maps/level1.pak", 200, LEVEL, 500);
		dlc.CancelDlcUpdate(dlc.UpdateDlcFile("level1.pak", true));
		until(() -> seen("canceled"));
		assertFalse(new File(dlc.GetPathToDlcFolder() + "level1.pak").exists());

		// the first server lacks the file; a cancel while the second one answers still holds
		refresh("{\"Refresh\":3600,\"DLCV\":\"3\",\"DLC1\":\"" + Base64.encode(server.url("/gone/").getBytes())
			+ "\",\"DLC2\":\"" + Base64.encode(server.url("/dlc/").getBytes()) + "\"}");
		events.clear();
		// Counting earlier requests lets the wait below see the new GET to the second server
		// before cancelling.
		int asked = server.requests("/dlc/maps/level1.pak").size();
		int id = dlc.UpdateDlcFile("level1.pak", true);
		until(() -> server.requests("/dlc/maps/level1.pak").size() > asked);
		dlc.CancelDlcUpdate(id);
		until(() -> seen("canceled"));
		// /gone has no answer registered, so one attempt there is followed by the second server.
		assertEquals(1, server.requests("/gone/maps/level1.pak").size());
		assertFalse(new File(dlc.GetPathToDlcFolder() + "level1.pak").exists());
		// With the server closed, the update reports NO_INTERNET_CONNECTION.
		server.close();
		dlc.UpdateDlcFile("level1.pak", true);
		until(() -> seen("failed NO_INTERNET_CONNECTION"));
	}
}
