/*
 * Exercises the activity's Facebook features against a local StandInServer that plays the Graph
 * API, whose address reaches the app through the facebook.graph.url system property. Each test
 * clears the access token and sets the property before launching the activity and game loop, and
 * the property is cleared and the server closed after it. Login, invite and game-request screens
 * are played by finding the intent started for a request code and feeding it a result, and
 * callbacks to the game are awaited by name in ShadowCafeMainActivity's recorded calls, cleared
 * between steps so each await sees a new call.
 */
package com.obvovel.cafe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.seldera.gear.AppTest;
import com.seldera.gear.ShadowGameLoop;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class FacebookTest extends AppTest
{
	private StandInServer graph;

	@Before public void startGraph() throws Exception
	{
		// The token is cleared and the property set before launch(), so the activity starts logged
		// out and aimed at this server.
		AccessToken.setCurrentAccessToken(null);
		graph = new StandInServer(0);
		System.setProperty("facebook.graph.url", graph.url(""));
		launch();
		startLoop();
	}

	@After public void stopGraph()
	{
		graph.close();
		System.clearProperty("facebook.graph.url");
	}

	/** The screen the app started for that request code, past the permission requests. */
	private Intent started(int requestCode)
	{
		// Drains the queue of activities started for a result, discarding ones with other request
		// codes such as permission requests; returns null when none matches.
		for(ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
			if(next.requestCode == requestCode) return next.intent;
		return null;
	}

	/** Plays the user on the screen the app started for that request code. */
	private void answer(int requestCode, int resultCode, Intent data)
	{
		Intent screen = started(requestCode);
		assertNotNull(screen);
		shadowOf(activity).receiveResult(screen, resultCode, data);
	}

	private void logIn() throws Exception
	{
		activity.facebookLogin();
		// The result grants user_friends under token "tok" for user "u1".
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("user_id", "u1")
			.putStringArrayListExtra("permissions", new ArrayList<>(Collections.singletonList("user_friends"))));
		ShadowCafeMainActivity.await("fbLogin");
		// Clears the recorded calls so later awaits do not match this login.
		ShadowCafeMainActivity.calls.clear();
	}

	private static Object[] await(String name) { return ShadowCafeMainActivity.await(name); }

	@Test public void signInReportsTheUserAndSignOutClearsIt() throws Exception
	{
		assertFalse(activity.isFacebookLoggedIn());
		logIn();
		assertTrue(activity.isFacebookLoggedIn());
		assertEquals("u1", activity.getFacebookUserID());
		activity.facebookLogin();
		idle();
		tick();
		// A login request while already logged in starts no login screen and sends no second
		// fbLogin.
		assertNull(started(LoginManager.REQUEST_CODE));
		assertEquals(1, ShadowCafeMainActivity.all("fbLogin").size());

		activity.facebookLogout();
		// A user logout reports false as its flag; a logout forced by a failed refresh reports
		// true.
		assertEquals(false, await("fbLogout")[1]);
		assertEquals("", activity.getFacebookUserID());
		assertFalse(activity.isFacebookLoggedIn());
	}

	@Test public void cancelledOrFailedSignInAndExpiredTokens() throws Exception
	{
		activity.facebookLogin();
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		await("fbLoginError");
		ShadowCafeMainActivity.calls.clear();
		activity.facebookLogin();
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("error", "network"));
		await("fbLoginError");
		assertFalse(activity.isFacebookLoggedIn());
		// A token whose expiry is Date(0), the epoch and so long past, must not count as logged
		// in.
		AccessToken.setCurrentAccessToken(new AccessToken("tok", "u1", new HashSet<String>(), new HashSet<String>(), new Date(0)));
		assertFalse(activity.isFacebookLoggedIn());
	}

	@Test public void tokenRefreshReportsDeclinedPermissionsAndLogsOutOnFailure() throws Exception
	{
		logIn();
		graph.answer("GET /me/permissions", 200, "{\"data\":[{\"permission\":\"user_friends\",\"status\":\"granted\"}]}".getBytes(), 300);
		final AccessToken before = AccessToken.getCurrentAccessToken();
		activity.forceRefreshAccessToken();
		// Two refreshes in a row must send only one permissions request, checked once the token
		// object has been replaced.
		activity.forceRefreshAccessToken();
		until(() -> AccessToken.getCurrentAccessToken() != before);
		tick();
		assertEquals(1, graph.requests("/me/permissions").size());
		assertTrue(graph.requests.get(0).query.contains("access_token=tok"));
		// Unchanged granted permissions must not send fbLogin to the game.
		assertTrue(ShadowCafeMainActivity.all("fbLogin").isEmpty());

		graph.answer("GET /me/permissions", 200, "{\"data\":[{\"permission\":\"user_friends\",\"status\":\"declined\"}]}");
		// A declined permission in the refresh answer makes the app report fbLogin again.
		activity.forceRefreshAccessToken();
		await("fbLogin");
		graph.answer("GET /me/permissions", 500, "{\"error\":{\"message\":\"expired\"}}");
		activity.forceRefreshAccessToken();
		assertEquals(true, await("fbLogout")[1]);
		assertFalse(activity.isFacebookLoggedIn());
	}

	@Test public void friendsNamesAndPlayerNameComeFromTheGraph() throws Exception
	{
		logIn();
		graph.answer("GET /me/friends", 200, "{\"data\":[{\"name\":\"Ana\",\"id\":\"7\",\"gender\":\"female\"},{\"name\":\"Bo\",\"id\":\"8\",\"gender\":\"male\"}]}");
		activity.getFriendList();
		String[][] friends = (String[][])await("friends")[1];
		// Each friend arrives as a name, id, gender triple, in the server's order.
		assertArrayEquals(new String[][]{{"Ana", "7", "female"}, {"Bo", "8", "male"}}, friends);
		String query = graph.requests("/me/friends").get(0).query;
		// The query must ask for name and gender (comma encoded as %2C), a limit of 50 and the
		// token.
		assertTrue(query.contains("fields=name%2Cgender") && query.contains("limit=50") && query.contains("access_token=tok"));

		graph.answer("GET /me", 200, "{\"first_name\":\"Ana\",\"id\":\"u1\"}");
		activity.resetFacebookUserName();
		// The player name comes from first_name, with false as the error flag.
		assertArrayEquals(new Object[]{"playerName", "Ana", false}, await("playerName"));

		graph.answer("GET /7", 200, "{\"id\":\"7\",\"name\":\"Ana Lee\"}");
		activity.getFacebookUserData(new String[]{"7", "9"});
		assertArrayEquals(new Object[]{"fbName", "7", "Ana Lee"}, await("fbName"));
		// Only /7 has an answer configured, so after /9 has been requested and a tick has run,
		// exactly one fbName has been sent.
		until(() -> graph.requests("/9").size() == 1);
		tick();
		assertEquals(1, ShadowCafeMainActivity.all("fbName").size());
	}

	@Test public void graphErrorsGiveEmptyResults() throws Exception
	{
		logIn();
		graph.answer("GET /me/friends", 500, "{\"error\":{\"message\":\"down\"}}");
		activity.getFriendList();
		// A server error yields an empty friends array rather than no call.
		assertEquals(0, ((String[][])await("friends")[1]).length);
		graph.answer("GET /me", 400, "{\"error\":{\"message\":\"bad\"}}");
		activity.resetFacebookUserName();
		// A failed name lookup reports an empty name with the error flag true.
		assertArrayEquals(new Object[]{"playerName", "", true}, await("playerName"));
	}

	// Native graphics mode is used so the bitmap is really encoded and decoded as PNG.
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void profilePictureArrivesBottomUpWithItsSize() throws Exception
	{
		Bitmap picture = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
		picture.setPixel(0, 0, Color.RED);
		picture.setPixel(0, 1, Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		graph.answer("GET /7/picture", 200, png.toByteArray(), 0);
		activity.downloadProfilePicture("7");
		Object[] texture = await("texture");
		java.nio.ByteBuffer rows = java.nio.ByteBuffer.allocate(8);
		picture.copyPixelsToBuffer(rows);
		byte[] topDown = rows.array();
		// ARGB_8888 stores 4 bytes per pixel, so the 1×2 picture is 8 bytes with the top row in
		// bytes 0–3; the texture must hold the bottom row first, bytes 4–7 then 0–3.
		assertArrayEquals(new byte[]{topDown[4], topDown[5], topDown[6], topDown[7], topDown[0], topDown[1], topDown[2], topDown[3]}, (byte[])texture[1]);
		// Width 1 and height 2 come back as the third and fourth elements.
		assertEquals(1, texture[2]);
		assertEquals(2, texture[3]);

		ShadowCafeMainActivity.calls.clear();
		activity.downloadProfilePicture("8");
		// /8/picture has no answer configured, so the texture callback carries null data.
		assertNull(await("texture")[1]);
	}

	@Test public void orderRequestsAreSentFetchedAndDeleted() throws Exception
	{
		logIn();
		activity.sendRequestToFriend("Cook for me", "order", "7", "Fish soup", "fish_soup");
		Intent dialog = started(GameRequestDialog.REQUEST_CODE);
		assertEquals("Fish soup", dialog.getStringExtra("title"));
		assertEquals("Cook for me", dialog.getStringExtra("message"));
		// The data extra joins type and id with an underscore: "order" and "fish_soup" give
		// "order_fish_soup"; the fourth argument becomes the title and the first the message.
		assertEquals("order_fish_soup", dialog.getStringExtra("data"));
		assertEquals(Collections.singletonList("7"), dialog.getStringArrayListExtra("to"));
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("request", "r1")
			.putStringArrayListExtra("to", new ArrayList<>(Collections.singletonList("7"))));
		// A sent request reports the recipient with false; a cancelled one below reports true.
		assertArrayEquals(new Object[]{"orderSent", "7", false}, await("orderSent"));
		ShadowCafeMainActivity.calls.clear();
		activity.sendRequestToFriend("Cook for me", "order", "8", "Cake", "cake");
		answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Object[]{"orderSent", "8", true}, await("orderSent"));

		graph.answer("GET /me/permissions", 200, "{\"data\":[]}");
		graph.answer("GET /me/apprequests", 200, "{\"data\":[{\"id\":\"555_777\",\"from\":{\"id\":\"9\"},\"data\":\"order_fish_soup\",\"created_time\":\"1700000000\"},"
			+ "{\"id\":\"556_777\",\"from\":{\"id\":\"8\"},\"created_time\":\"1700000001\"}]}");
		graph.answer("DELETE /555", 200, "{\"success\":true}");
		graph.answer("DELETE /556", 200, "{\"success\":true}");
		activity.getAllOrderRequests();
		String[][] orders = (String[][])await("orders")[1];
		// The request data "order_fish_soup" is split at its first underscore into "order" and
		// "fish_soup", giving sender, type, id and created time; the second request has no data
		// and is left out.
		assertArrayEquals(new String[][]{{"9", "order", "fish_soup", "1700000000"}}, orders);
		// Both fetched requests are deleted, including the one left out, each at the id part
		// before the underscore: "555_777" gives /555.
		until(() -> graph.requests("/556").size() == 1 && graph.requests("/555").size() == 1);
		assertEquals("DELETE", graph.requests("/555").get(0).method);
	}

	@Test public void invitesReportSentCancelledOrError() throws Exception
	{
		logIn();
		activity.inviteFriend();
		answer(AppInviteDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("didComplete", true));
		// A completed invite reports false, and a cancelled game request reports true.
		assertEquals(false, await("inviteSent")[1]);
		ShadowCafeMainActivity.calls.clear();
		activity.makeInviteFriendRequest();
		answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertEquals(true, await("inviteSent")[1]);
		ShadowCafeMainActivity.calls.clear();
		activity.inviteFriend();
		answer(AppInviteDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
		tick();
		// An invite result carrying an error sends no inviteSent, even after a tick.
		assertTrue(ShadowCafeMainActivity.all("inviteSent").isEmpty());
	}
}
