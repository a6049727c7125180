/*
 * Checks the Communicator against the test server. The tests cover how a refresh query is built
 * and signed with the secret key, how the answer is passed to modules and cached in the activity's
 * preferences for the next Communicator, and how stale answers are reported. They also cover which
 * device ID is chosen, how refreshes wait for a network or for the activity to start, language
 * changes, and error reports.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest extends AdTest
{
	/**
	 * The answer is queued before Start so the first refresh gets it.
	 */
	@Test public void refreshSendsQueriesAcceptsTheSignedAnswerAndReplaysItFromTheCache() throws Exception
	{
		answerRefresh("{\"TestMode\":1,\"Refresh\":3600,\"Offer\":\"x\"}");
		communicator();
		RecordingModule module = new RecordingModule();
		communicator.Start();
		until(() -> seen("received"));
		assertTrue(seen("deviceId"));
		assertEquals("aid-1", communicator.GetDeviceID());
		JSONObject sent = server.requests("cm=ss").get(0).json();
		assertEquals("cafe", sent.getString("app"));
		assertEquals("en", sent.getString("lang"));
		assertEquals("aid-1", sent.getString("did"));
		// The module builds the query with test false, since no answer has yet turned test mode
		// on.
		assertEquals("live", sent.getString("recording"));
		// The content hash is SHA-1 over the secret key followed by the body.
		assertEquals(StandInServer.sha1(KEY + server.requests("cm=ss").get(0).body), server.requests("cm=ss").get(0).contentHash);
		assertEquals("x", module.refreshes.get(0).getString("Offer"));
		assertTrue(communicator.IsTestMode());
		assertTrue(communicator.GetServerTime() >= communicator.GetTimeStamp());
		// The accepted answer is saved in the activity's preferences under AdSystemResponse.
		until(() -> activity.getPreferences(Context.MODE_PRIVATE).getString("AdSystemResponse", "").contains("\"Offer\":\"x\""));

		// A new Communicator first replays the saved answer to its modules through
		// RefreshFromCache, and keeps the same device ID.
		communicator.Release();
		communicator();
		RecordingModule next = new RecordingModule();
		communicator.Start();
		until(() -> next.cached.size() == 1);
		assertEquals("x", next.cached.get(0).getString("Offer"));
		assertEquals("aid-1", communicator.GetDeviceID());
	}

	@Test public void staleOrFailedAnswersTellTheListenerAndTheModules() throws Exception
	{
		// An answer with Stamp 0 is not accepted: the listener and each module hear of a failure,
		// no refresh is given, and server time stays 0.
		server.answerAd("ss", "{\"Stamp\":0}");
		communicator();
		RecordingModule module = new RecordingModule();
		communicator.Start();
		until(() -> seen("failed") && module.failed.size() == 1);
		assertTrue(module.refreshes.isEmpty());
		assertEquals(0, communicator.GetServerTime());
	}

	/**
	 * When telephony reports an IMEI, it becomes the device ID instead of the Android ID.
	 */
	@Test public void theImeiWinsAndTheChosenKindOfIdIsKept() throws Exception
	{
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("imei-1");
		communicator();
		until(() -> seen("deviceId"));
		assertEquals("imei-1", communicator.GetDeviceID());
		assertEquals("imei-1", Device.GENERATED_DEVICE_ID);
		communicator.Release();
		// After a fresh process with a new IMEI, the device ID becomes the new IMEI and is saved
		// under AdSystemDeviceId.
		freshProcess();
		shadowOf(tm).setDeviceId("imei-2");
		adSystem = makeAdSystem();
		communicator();
		until(() -> seen("deviceId") && "imei-2".equals(communicator.GetDeviceID()));
		assertEquals("imei-2", activity.getPreferences(Context.MODE_PRIVATE).getString("AdSystemDeviceId", ""));
	}

	/**
	 * With no active network the refresh fails without sending anything, and the connectivity
	 * broadcast sends it once the network is back.
	 */
	@Test public void withoutNetworkTheRefreshWaitsForTheConnection() throws Exception
	{
		answerRefresh("{}");
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		communicator();
		communicator.Start();
		until(() -> seen("failed"));
		assertFalse(communicator.IsConnected());
		assertTrue(server.requests.isEmpty());
		shadowOf(cm).setActiveNetworkInfo(network);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		until(() -> seen("received"));
		assertTrue(communicator.IsConnected());
	}

	/**
	 * After OnStop the Communicator has no focus, and Start holds the refresh until OnStart.
	 */
	@Test public void whileStoppedTheRefreshWaitsForTheNextStart() throws Exception
	{
		answerRefresh("{\"Refresh\":3600}");
		communicator();
		adSystem.OnStop();
		assertFalse(communicator.HasFocus());
		communicator.Start();
		Thread.sleep(500);
		assertFalse(seen("received"));
		adSystem.OnStart();
		until(() -> seen("received"));
	}

	/**
	 * A module hears the starting language, then each change once; a repeat of the same language
	 * is dropped.
	 */
	@Test public void languageChangesReachModulesOnceAndErrorsAreReported() throws Exception
	{
		communicator();
		RecordingModule module = new RecordingModule();
		communicator.SetLanguage("de");
		communicator.SetLanguage("de");
		until(() -> module.languages.size() == 2);
		// The pause gives a duplicate notice time to arrive, so the check below would catch it.
		Thread.sleep(200);
		assertEquals(java.util.Arrays.asList("en", "de"), module.languages);
		// ReportError sends the err command with the app ID and the message in Base64.
		server.answerAd("err", "{}");
		communicator.ReportError("crash in kitchen", true);
		JSONObject report = server.requests("cm=err").get(0).json();
		assertEquals("crash in kitchen", new String(Base64.decode(report.getString("msg"))));
		assertEquals("cafe", report.getString("app"));
	}
}
