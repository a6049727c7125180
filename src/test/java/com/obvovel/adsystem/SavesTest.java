/*
 * Tests the Saves module: connecting a player, reading the stored save, batching writes into
 * uploads, blocking on conflicts and recovering from bad answers. saves() points the refresh
 * answer's SV list at the test server and waits for the module to be ready. later() moves the main
 * looper forward so the module's timers fire. lastSave returns the body of the newest save
 * request.
 */
package com.obvovel.adsystem;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavesTest extends AdTest
{
	/**
	 * Deflates the text into a 1 KB buffer in a single call, which is enough for the short texts
	 * here. The result is then Base64 encoded, as the save field carries it.
	 */
	private static String zlib(String text)
	{
		Deflater deflater = new Deflater();
		deflater.setInput(text.getBytes());
		deflater.finish();
		byte[] buffer = new byte[1024];
		int n = deflater.deflate(buffer);
		return Base64.encode(java.util.Arrays.copyOf(buffer, n));
	}

	/**
	 * Same as zlib but with GZIP framing. The conflict test uses it to show that GZIP saves are
	 * read too.
	 */
	private static String gzip(String text) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(text.getBytes()); }
		return Base64.encode(out.toByteArray());
	}

	private Saves saves() throws Exception
	{
		// SV carries the server address Base64 encoded, so save requests go to the test server.
		answerRefresh("{\"Refresh\":3600,\"SV\":[\"" + Base64.encode(server.url("").getBytes()) + "\"]}");
		communicator();
		Saves saves = held(new Saves(communicator, new Saves.ISaves()
		{
			@Override public void OnPlayerConnectionError() { event("player error"); }
			@Override public void OnSavesConnectionError() { event("saves error"); }
			@Override public void OnPlayerConnect(String pid) { event("connect " + pid); }
			@Override public void OnPlayerDisconnect() { event("disconnect"); }
			@Override public void OnSavesConflict(int sid, byte[] remote, int timestamp, String did) { event("conflict " + sid + " " + new String(remote) + " " + timestamp + " " + did); }
			@Override public void OnSavesModuleReady() { event("ready"); }
			@Override public void OnSavesStateChanged(Saves.ESaveState state) { event("state " + state); }
		}));
		communicator.Start();
		until(() -> seen("ready"));
		return saves;
	}

	/** Lets the module's timers run: the batch delay and the minimum time between uploads. */
	private static void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

	private JSONObject lastSave() throws Exception { return server.requests("cm=save").get(server.requests("cm=save").size() - 1).json(); }

	@Test public void aPlayerConnectsReadsWritesAndLogsOut() throws Exception
	{
		Saves saves = saves();
		// A fail status on login carries the existing save: sid 3, timestamp 1700, device dev2.
		server.answerAd("save", "{\"status\":\"fail\",\"sid\":3,\"save\":\"" + zlib("old game") + "\",\"t\":1700,\"did\":\"dev2\"}");
		saves.SetPlayerId("p1");
		until(() -> seen("connect p1"));
		assertEquals("old game", new String(saves.Read()));
		assertEquals("dev2", saves.GetDeviceId());
		JSONObject login = lastSave();
		assertEquals("p1", login.getString("uid"));
		// Login sends the player id with an empty save.
		assertEquals("", login.getString("save"));

		server.answerAd("save", "{\"status\":\"OK\",\"sid\":4,\"t\":1800}");
		// Two quick writes are expected to become one upload of the last data once the timers have
		// run.
		saves.Write("first".getBytes());
		saves.Write("new game".getBytes());
		assertTrue(saves.IsSavePending());
		later(16);
		until(() -> saves.GetTimestamp() == 1800);
		JSONObject write = lastSave();
		// The upload names the sid it replaces (3). sh is the MD5 hex of the Base64 save text.
		assertEquals("3", write.getString("sid"));
		assertEquals("new game", new String(new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(Base64.decode(write.getString("save")))).readAllBytes()));
		assertEquals(Utils.AsHex(MessageDigest.getInstance("MD5").digest(write.getString("save").getBytes())), write.getString("sh"));

		// Flushing after unsetting the player still uploads "last" before disconnecting, which
		// makes three save requests in all.
		saves.Write("last".getBytes());
		saves.UnsetPlayerId();
		saves.Flush();
		later(16);
		until(() -> seen("disconnect"));
		assertEquals(3, server.requests("cm=save").size());
		assertFalse(saves.IsPlayerSet());
		// WRITE_PENDING must have been reported before the last WRITING.
		assertTrue(events.indexOf("state WRITE_PENDING") < events.lastIndexOf("state WRITING"));
	}

	@Test public void aConflictBlocksWritesUntilItIsResolved() throws Exception
	{
		Saves saves = saves();
		server.answerAd("save", "{\"status\":\"OK\",\"sid\":1,\"t\":100}");
		saves.SetPlayerId("p1");
		until(() -> seen("connect p1"));
		assertEquals(0, saves.Read().length);
		// The next upload gets a fail with sid 5, which is expected to arrive as a conflict
		// carrying the remote data.
		server.answerAd("save", "{\"status\":\"fail\",\"sid\":5,\"save\":\"" + gzip("their game") + "\",\"t\":1900,\"did\":\"dev2\"}");
		saves.Write("my game".getBytes());
		saves.Flush();
		until(() -> seen("conflict 5 their game 1900 dev2"));
		assertTrue(saves.IsConflictPending());
		// While the conflict is pending, Write is expected to throw, and so is resolving with a
		// sid other than the conflict's 5.
		try { saves.Write("more".getBytes()); fail(); } catch(RuntimeException expected) {}
		try { saves.ResolveConflict(4, "merged".getBytes(), false, true); fail(); } catch(RuntimeException expected) {}
		server.answerAd("save", "{\"status\":\"OK\",\"sid\":6,\"t\":2000}");
		saves.ResolveConflict(5, "merged".getBytes(), false, true);
		saves.Flush();
		until(() -> server.requests("cm=save").size() == 3 && !saves.IsSavePending());
		// The resolved upload is flagged with conflict 1 and names sid 5.
		assertEquals("1", lastSave().getString("conflict"));
		assertEquals("5", lastSave().getString("sid"));
	}

	@Test public void failuresReportConnectionErrorsAndRetry() throws Exception
	{
		Saves saves = saves();
		// An unknown status on login counts as a player connection error. The login is retried
		// after the timers run, once the server answers OK.
		server.answerAd("save", "{\"status\":\"nope\"}");
		saves.SetPlayerId("p1");
		until(() -> seen("player error"));
		assertFalse(saves.IsPlayerSet());
		server.answerAd("save", "{\"status\":\"OK\",\"sid\":1,\"t\":100}");
		later(16);
		until(() -> seen("connect p1"));

		// an answer the module does not know keeps the save for the next upload
		server.answerAd("save", "{\"status\":\"nope\"}");
		saves.Write("kept".getBytes());
		saves.Flush();
		until(() -> events.lastIndexOf("state WRITE_PENDING") > events.lastIndexOf("state WRITING") && seen("state WRITING"));
		assertTrue(saves.IsSavePending());

		// With the server answering under another key, a saves connection error is expected while
		// the save stays pending.
		server.adKey = "other";
		saves.Flush();
		until(() -> seen("saves error"));
		assertTrue(saves.IsSavePending());
	}

	@Test public void withNothingToDoTheWorkerRests() throws Exception
	{
		Saves saves = saves();
		saves.UnsetPlayerId();
		saves.Flush();
		// Reads the private worker thread and requires it to use under 100 ms of CPU in half a
		// second once there is nothing left to do.
		java.lang.reflect.Field worker = Saves.class.getDeclaredField("thread");
		worker.setAccessible(true);
		long id = ((Thread)worker.get(saves)).getId();
		java.lang.management.ThreadMXBean cpu = java.lang.management.ManagementFactory.getThreadMXBean();
		Thread.sleep(100);
		long before = cpu.getThreadCpuTime(id);
		Thread.sleep(500);
		assertTrue("the worker spins", cpu.getThreadCpuTime(id) - before < 100_000_000L);
	}
}
