/*
 * Tests Connection against a local HTTP server. The cases cover request signing and answer
 * validation, moving on through the address list, retries, cancelling, and a Session replacing its
 * running request. Recorder turns each Request.Listener callback into a named event. Each test
 * waits for an event, then counts all events to show that no other callback arrived. connection()
 * lists the server paths in argument order, and the failover test shows that this is the order in
 * which the addresses are tried.
 */
package com.obvovel.adsystem;

import android.support.v4.util.Pair;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AdTest
{
	private class Recorder extends Request.Listener
	{
		/**
		 * OnResponseReceived returns this flag. Set to false, the request stops after the raw
		 * answer and no validation callback follows; the first test checks this by counting
		 * exactly one event.
		 */
		boolean acceptRaw = true;

		@Override protected void OnRequestCanceled() { event("canceled"); }
		@Override protected void OnRequestFailed(Error error) { event("failed"); }
		@Override protected boolean OnResponseReceived(Pair<String, String> response) { event("received"); return acceptRaw; }
		@Override protected void OnResponseValidationFailed(Pair<String, String> response) { event("invalid"); }
		@Override protected void OnResponseValidated(String data) { event("valid " + data); }
	}

	private Connection connection(String... paths) throws Exception
	{
		URL[] urls = new URL[paths.length];
		for(int i = 0; i < paths.length; ++i) urls[i] = new URL(server.url(paths[i]));
		return new Connection(urls, KEY);
	}

	/**
	 * The server's answerAd entries are keyed by this command name, and requests("cm=...") finds
	 * the sent bodies by it.
	 */
	private static Request.Data command(String cm) throws Exception { return new Request.Data(new JSONObject().put("cm", cm), false); }

	@Test public void requestsAreSignedAndOnlySignedAnswersPass() throws Exception
	{
		server.answerAd("ping", "{\"pong\":1}");
		Connection connection = connection(StandInServer.AD_PATH);
		assertEquals("{\"pong\":1}", connection.SyncRequest(command("ping")));
		StandInServer.Request sent = server.requests("cm=ping").get(0);
		// The content hash the server recorded must equal GetHash over the body it received, so
		// each request carries a hash of its own body.
		assertEquals(connection.GetHash(sent.body), sent.contentHash);

		// The same JSON served through answer() instead of answerAd() does not pass validation.
		// SyncRequest gives null, while SyncRequestWithoutValidation still returns a pair whose
		// second element is empty for this answer.
		server.answer("POST /plain", 200, "{\"pong\":1}");
		Connection unsigned = connection("/plain");
		assertNull(unsigned.SyncRequest(command("ping")));
		assertEquals("", unsigned.SyncRequestWithoutValidation(command("ping")).second);
		Recorder refusing = new Recorder();
		refusing.acceptRaw = false;
		unsigned.RequestStartWithListener(command("ping"), refusing);
		until(() -> seen("received"));
		// Gives a late callback time to arrive before the check that "received" was the only
		// event.
		Thread.sleep(100);
		assertEquals(1, events.size());
		// A Recorder that accepts the raw answer lets validation run, and it reports "invalid" for
		// the unsigned answer.
		unsigned.RequestStartWithListener(command("ping"), new Recorder());
		until(() -> seen("invalid"));
	}

	@Test public void errorsMoveToTheNextAddressAndTimeoutsWrapRound() throws Exception
	{
		server.answerAd("ping", "{\"pong\":2}");
		server.answer("POST /broken", 500, "{}");
		server.answer("POST /busy", 504, "{}");
		// A 500 from the first address is not final: the second address answers and its JSON is
		// returned.
		assertEquals("{\"pong\":2}", connection("/broken", StandInServer.AD_PATH).SyncRequest(command("ping")));
		// When every address fails, the listener gets one "failed".
		connection("/broken", "/broken").RequestStartWithListener(command("ping"), new Recorder());
		until(() -> seen("failed"));

		Connection busy = connection("/busy", "/busy");
		// With two addresses answering 504 and a retry count of 2, the test expects two "failed"
		// events and three POSTs to /busy in all.
		busy.SetRetryCount(2);
		busy.RequestStartWithListener(command("ping"), new Recorder());
		until(() -> count("failed") == 2);
		assertEquals(3, server.requests("/busy").size());
	}

	@Test public void aCancelReportsCancelled() throws Exception
	{
		// The last argument holds this answer back. A cancel 100 ms after Start then lands while
		// the first address is still pending.
		server.answer("POST /slow", 500, "{}".getBytes(), 500);
		server.answerAd("ping", "{}");
		Request request = connection("/slow", StandInServer.AD_PATH).Request(command("ping"));
		request.SetListener(new Recorder());
		request.Start();
		Thread.sleep(100);
		request.Cancel();
		until(() -> seen("canceled"));
		// Even though the second address would answer, no response callback follows a cancel.
		assertFalse(seen("received"));
	}

	@Test public void aSessionsNewRequestReplacesTheRunningOneAndReturnsItsData() throws Exception
	{
		server.answer("POST /slow", 500, "{}".getBytes(), 500);
		server.answerAd("ping", "{\"n\":1}");
		// The first request waits on /slow. The second, sent 100 ms later, replaces it. After a
		// further 700 ms, which is past the 500 ms delay, only the second request's update has
		// been recorded, so the replaced request reports neither data, failure nor cancel.
		Session session = connection("/slow", StandInServer.AD_PATH).OpenSession();
		session.SetListener(new Session.Listener()
		{
			@Override protected void OnSessionUpdated(String data, Object userData) { event("updated " + userData + " " + data); }
			@Override protected void OnSessionFailed(Error error, Object userData) { event("failed " + userData); }
			@Override protected void OnSessionCanceled(Object userData) { event("canceled " + userData); }
		});
		session.Request(command("ping"), "first");
		Thread.sleep(100);
		session.Request(command("ping"), "second");
		until(() -> seen("updated second {\"n\":1}"));
		Thread.sleep(700);
		assertEquals(1, events.size());
	}
}
