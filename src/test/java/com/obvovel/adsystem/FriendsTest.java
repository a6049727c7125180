/*
 * Checks the Friends module's server calls: invites, friends' progress, challengers, and the
 * player's own progress sent along with the refresh ("ss") request. friends() builds the module
 * with a listener that stores each result under its kind and request id in results and records a
 * matching event. Each test waits for the event, then reads the stored value.
 */
package com.obvovel.adsystem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AdTest
{
	/**
	 * Results keyed by kind and request id, for example "invite 3", filled by the listener before
	 * its event is recorded.
	 */
	private final Map<String, Object> results = new HashMap<>();

	private Friends friends()
	{
		communicator();
		return new Friends(communicator, new Friends.IFriends()
		{
			@Override public void OnFriendsInviteResponseReceived(int id, Map<String, Friends.EInviteStatus> statuses) { results.put("invite " + id, statuses); event("invite " + id); }
			@Override public void OnFriendsInviteFailed(int id) { event("invite failed " + id); }
			@Override public void OnFriendsProgressReceived(int id, Map<String, byte[]> progresses) { results.put("progress " + id, progresses); event("progress " + id); }
			@Override public void OnFriendsProgressFailed(int id) { event("progress failed " + id); }
			@Override public void OnFriendsChallengersReceived(int id, String[] names) { results.put("challengers " + id, names); event("challengers " + id); }
			@Override public void OnFriendsChallengersFailed(int id) { event("challengers failed " + id); }
		});
	}

	@Test public void invitesProgressAndChallengersComeFromTheServer() throws Exception
	{
		Friends friends = friends();
		// Before SetId gives an id, InviteFriends returns 0.
		assertEquals(0, friends.InviteFriends(0, new String[]{"a"}, 10));
		friends.SetId(0, "fb1");
		// Status strings map as "ok" to OK and "invited" to ALREADY_INVITED; the unknown "weird"
		// becomes UNKNOWN_ERROR.
		server.answerAd("invite", "{\"Status\":{\"a\":\"ok\",\"b\":\"invited\",\"c\":\"weird\"}}");
		int invite = friends.InviteFriends(0, new String[]{"a", "b", "c"}, 10);
		until(() -> seen("invite " + invite));
		Map<String, Friends.EInviteStatus> expected = new HashMap<>();
		expected.put("a", Friends.EInviteStatus.OK);
		expected.put("b", Friends.EInviteStatus.ALREADY_INVITED);
		expected.put("c", Friends.EInviteStatus.UNKNOWN_ERROR);
		assertEquals(expected, results.get("invite " + invite));
		// The body carries the id set with SetId as "fbid", the targets as an array in call order,
		// and the last argument as the string "ptype".
		JSONObject sent = server.requests("cm=invite").get(0).json();
		assertEquals("fb1", sent.getString("fbid"));
		assertEquals(new JSONArray(Arrays.asList("a", "b", "c")).toString(), sent.getJSONArray("fbtarget").toString());
		assertEquals("10", sent.getString("ptype"));

		// 120 names go out in chunks of at most 50, so three "fp" requests with 50, 50 and 20
		// targets.
		String[] many = new String[120];
		for(int i = 0; i < many.length; ++i) many[i] = "f" + i;
		// Each progress value is Base64. One that does not decode comes back as an empty byte
		// array rather than failing the request.
		server.answerAd("fp", "{\"f0\":\"" + Base64.encode("level 3".getBytes()) + "\",\"f1\":\"not*base64\"}");
		int progress = friends.RequestFriendsProgress(many);
		until(() -> seen("progress " + progress));
		assertEquals(Arrays.asList(50, 50, 20), Arrays.asList(server.requests("cm=fp").get(0).json().getJSONArray("fbtarget").length(),
			server.requests("cm=fp").get(1).json().getJSONArray("fbtarget").length(), server.requests("cm=fp").get(2).json().getJSONArray("fbtarget").length()));
		@SuppressWarnings("unchecked") Map<String, byte[]> received = (Map<String, byte[]>)results.get("progress " + progress);
		assertEquals("level 3", new String(received.get("f0")));
		assertEquals(0, received.get("f1").length);

		// The "pl" answer is a JSON array of names, returned as a String[] in the same order.
		server.answerAd("pl", "[\"Ana\",\"Bo\"]");
		int challengers = friends.GetChallengers();
		until(() -> seen("challengers " + challengers));
		assertArrayEquals(new String[]{"Ana", "Bo"}, (String[])results.get("challengers " + challengers));
	}

	/**
	 * No answers are registered for these commands, so each request ends in its own failure
	 * callback with its id.
	 */
	@Test public void failedRequestsTellTheListener() throws Exception
	{
		Friends friends = friends();
		friends.SetId(0, "fb1");
		int invite = friends.InviteFriends(0, new String[]{"a"}, 1);
		int progress = friends.RequestFriendsProgress(new String[]{"a"});
		int challengers = friends.GetChallengers();
		until(() -> seen("invite failed " + invite) && seen("progress failed " + progress) && seen("challengers failed " + challengers));
	}

	@Test public void progressGoesWithTheNextRefreshAndReturnsWhenItFails() throws Exception
	{
		Friends friends = friends();
		friends.SetId(0, "fb1");
		// The progress goes out as Base64 in the next "ss" request, next to "fbid".
		friends.SetProgress("level 4".getBytes());
		server.answerAd("ss", "{\"Stamp\":0}");
		communicator.Start();
		// The test waits for the communicator's "failed" event for this answer, and the sent body
		// still carries the progress.
		until(() -> seen("failed"));
		JSONObject first = server.requests("cm=ss").get(0).json();
		assertEquals("fb1", first.getString("fbid"));
		assertEquals("level 4", new String(Base64.decode(first.getString("progress"))));

		// With a second id set, "fbid" becomes an array of two.
		friends.SetId(1, "gp1");
		answerRefresh("{\"Refresh\":3600}");
		adSystem.OnStop();
		adSystem.OnStart();
		// Because the first refresh failed, the same progress is sent again with this one.
		until(() -> seen("received"));
		JSONObject second = server.requests("cm=ss").get(server.requests("cm=ss").size() - 1).json();
		assertEquals("level 4", new String(Base64.decode(second.getString("progress"))));
		assertEquals(2, second.getJSONArray("fbid").length());
		events.clear();
		answerRefresh("{\"Refresh\":3600}");
		adSystem.OnStop();
		adSystem.OnStart();
		until(() -> seen("received"));
		// Once a refresh is received, the progress is no longer sent.
		assertFalse(server.requests("cm=ss").get(server.requests("cm=ss").size() - 1).json().has("progress"));
	}
}
