/*
 * Drives the activity's network calls against a local StandInServer and reads the answers from the
 * native calls that ShadowCafeMainActivity records. A host check reports true only for an HTTP 200
 * reply. A version check posts the device id, version name and build number, then passes the
 * server's iOS and Android versions to native code. On any failure it passes false and "1.0" for
 * both versions. Connectivity broadcasts must reach native code as a plain connected flag.
 */
package com.obvovel.cafe;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.seldera.gear.AppTest;
import com.seldera.gear.ShadowGameLoop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class NetworkChecksTest extends AppTest
{
	private StandInServer server;

	// Closes the server, which ends a test that fails midway, and clears updates.host so later
	// tests don't inherit it.
	@After public void stopServer()
	{
		if(server != null) server.close();
		System.clearProperty("updates.host");
	}

	// Clears the records first, so await returns this check's answer and not an earlier "host"
	// entry. Element 1 is the boolean passed to nativeHostCheckResponse.
	private Object hostCheck(String url)
	{
		ShadowCafeMainActivity.calls.clear();
		activity.requestHostCheck(url);
		return ShadowCafeMainActivity.await("host")[1];
	}

	@Test public void hostCheckIsTrueOnlyForHttp200() throws Exception
	{
		launch();
		// The server answers only GET /ping. An unanswered path, a port with nothing listening and
		// a malformed URL must each come back false.
		server = new StandInServer(0).answer("GET /ping", 200, "pong");
		assertEquals(true, hostCheck(server.url("/ping")));
		assertEquals(false, hostCheck(server.url("/gone")));
		assertEquals(false, hostCheck("http://127.0.0.1:1/ping"));
		assertEquals(false, hostCheck("not a url"));
	}

	private Object[] versionCheck()
	{
		ShadowCafeMainActivity.calls.clear();
		activity.checkLatestVersion("device-7");
		return ShadowCafeMainActivity.await("version");
	}

	@Test public void versionCheckPostsTheAppVersionAndHandsBackTheServersVersions() throws Exception
	{
		// Points the version check at this machine; the server below listens on the fixed port
		// 3001.
		System.setProperty("updates.host", "127.0.0.1");
		launch();
		// A reply with status 0 counts as success, and its ios and android values are passed
		// through unchanged.
		server = new StandInServer(3001).answer("POST /version", 200, "{\"status\":0,\"ios\":\"2.3\",\"android\":\"2.4\"}");
		Object[] answer = versionCheck();
		assertArrayEquals(new Object[]{"version", true, "2.3", "2.4"}, answer);
		// The posted body is JSON carrying the id given to checkLatestVersion, the version name
		// "1.0" and build number 1 of the app under test.
		JSONObject sent = server.requests("/version").get(0).json();
		assertEquals("device-7", sent.getString("id"));
		assertEquals("1.0", sent.getString("ver"));
		assertEquals(1, sent.getInt("bld"));

		// A reply without a status field, a 500 reply and, once the server is closed, a refused
		// connection must each fall back to false with "1.0" and "1.0".
		server.answer("POST /version", 200, "{\"ios\":\"2.3\",\"android\":\"2.4\"}");
		assertArrayEquals(new Object[]{"version", false, "1.0", "1.0"}, versionCheck());
		server.answer("POST /version", 500, "{}");
		assertArrayEquals(new Object[]{"version", false, "1.0", "1.0"}, versionCheck());
		server.close();
		// Setting server to null stops stopServer from closing it a second time.
		server = null;
		assertArrayEquals(new Object[]{"version", false, "1.0", "1.0"}, versionCheck());
	}

	@Test public void connectivityChangesReachNative()
	{
		launch();
		// A broadcast flagged with no connectivity must reach native code as false.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertEquals(false, ShadowCafeMainActivity.await("connection")[1]);
		// Clears the records so the next await cannot return the false entry just checked.
		ShadowCafeMainActivity.calls.clear();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
		assertEquals(true, ShadowCafeMainActivity.await("connection")[1]);
	}
}
