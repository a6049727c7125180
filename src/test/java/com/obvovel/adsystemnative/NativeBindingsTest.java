/*
 * Checks the adsystemnative bindings, which pass Java module callbacks to native code under a
 * handle, here 42. Robolectric swaps in the S* classes below for each binding's native methods,
 * and each S* method appends its arguments to the shared calls list. check runs a set of callbacks
 * and compares what was recorded. It then releases the binding and expects the same callbacks to
 * record nothing. Enum arguments are expected to cross as ints, and the handle as a long.
 */
package com.obvovel.adsystemnative;

import android.support.v4.util.Pair;

import com.obvovel.adsystem.AdTest;
import com.obvovel.adsystem.DLC.EDlcError;
import com.obvovel.adsystem.Friends.EInviteStatus;
import com.obvovel.adsystem.ObvovelInterstitial.EButton;
import com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError;
import com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.Saves.ESaveState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeBindingsTest.SBanners.class, NativeBindingsTest.SCommunicator.class, NativeBindingsTest.SDLC.class,
	NativeBindingsTest.SFriends.class, NativeBindingsTest.SInterstitials.class, NativeBindingsTest.SModule.class,
	NativeBindingsTest.SObvovelInterstitial.class, NativeBindingsTest.SObvovelOfferwall.class, NativeBindingsTest.SOffers.class,
	NativeBindingsTest.SOfferwalls.class, NativeBindingsTest.SPoints.class, NativeBindingsTest.SRequest.class,
	NativeBindingsTest.SSaves.class, NativeBindingsTest.SSession.class})
public class NativeBindingsTest extends AdTest
{
	// Static, so the shadow methods on instances that Robolectric creates can reach it. Each round
	// clears it first.
	static final List<List<Object>> calls = new ArrayList<>();

	// One call becomes a list of label, handle and arguments, so calls compare by value, except
	// arrays, which compare by identity.
	static void rec(Object... call) { calls.add(Arrays.asList(call)); }

	/** Runs the callbacks, then again after the binding's release: only the first round may reach native. */
	private static void check(Runnable callbacks, Runnable release, Object[]... expected)
	{
		calls.clear();
		// Clearing first means only this round's calls are compared. The expected rows are wrapped
		// in the same way for equals.
		callbacks.run();
		List<List<Object>> want = new ArrayList<>();
		for(Object[] e : expected) want.add(Arrays.asList(e));
		assertEquals(want, calls);
		// After Release the handle must not be used again, so the second round of the same
		// callbacks must record nothing.
		release.run();
		calls.clear();
		callbacks.run();
		assertTrue(calls.isEmpty());
	}

	@Test public void providerEventsGoAcrossAsInts()
	{
		final Banners b = new Banners(42);
		// The ints expected for the providers are fixed here: TAPJOY 13, ADMOB 3, FLURRY 7, TUNE
		// 14, ADCOLONY 1. Renumbering the enum breaks these rows.
		check(() -> { b.OnBannersOpen(EProviders.TAPJOY); b.OnBannersClose(EProviders.ADMOB); b.OnBannersLoaded(EProviders.FLURRY); b.OnBannersLoadFailed(EProviders.TUNE); }, b::Release,
			new Object[]{"bOpen", 42L, 13}, new Object[]{"bClose", 42L, 3}, new Object[]{"bLoaded", 42L, 7}, new Object[]{"bFailed", 42L, 14});
		final Interstitials i = new Interstitials(42);
		// Every interstitial callback keeps its own native method, and each carries the provider
		// as an int, e.g. ADCOLONY as 1 on the failed load.
		check(() -> { i.OnInterstitialsLoadStarted(EProviders.TAPJOY); i.OnInterstitialsLoadCompleted(EProviders.TAPJOY); i.OnInterstitialsLoadFailed(EProviders.ADCOLONY);
				i.OnInterstitialsShow(EProviders.TAPJOY); i.OnInterstitialsHide(EProviders.TAPJOY); }, i::Release,
			new Object[]{"iStarted", 42L, 13}, new Object[]{"iCompleted", 42L, 13}, new Object[]{"iFailed", 42L, 1}, new Object[]{"iShow", 42L, 13}, new Object[]{"iHide", 42L, 13});
		final Offerwalls o = new Offerwalls(42);
		// The points amount, 25, follows the provider int unchanged.
		check(() -> { o.OnOfferwallsShow(EProviders.TAPJOY); o.OnOfferwallsHide(EProviders.TAPJOY); o.OnOfferwallsPointsReceived(EProviders.TAPJOY, 25); }, o::Release,
			new Object[]{"oShow", 42L, 13}, new Object[]{"oHide", 42L, 13}, new Object[]{"oPoints", 42L, 13, 25});
		final Communicator c = new Communicator(42);
		// Communicator callbacks carry nothing beyond the handle.
		check(() -> { c.OnCommunicatorResponseReceived(); c.OnCommunicatorResponseReceiveFailed(); c.OnCommunicatorDeviceIdLoaded(); }, c::Release,
			new Object[]{"cReceived", 42L}, new Object[]{"cFailed", 42L}, new Object[]{"cDeviceId", 42L});
	}

	@Test public void dataModuleEventsKeepTheirValues()
	{
		final Offers of = new Offers(42);
		// Offer ids, types, times and data pass through unchanged.
		check(() -> { of.OnOffersUpdate(5, 3, 90, "d"); of.OnOffersUpdateNext(4, 30); of.OnOffersExpired(); }, of::Release,
			new Object[]{"update", 42L, 5, 3, 90, "d"}, new Object[]{"next", 42L, 4, 30}, new Object[]{"expired", 42L});
		// Points is checked by hand because its callback returns a value. While bound it returns
		// the native answer, true. After Release it returns false and records nothing, leaving the
		// count at 1.
		Points p = new Points(42);
		calls.clear();
		assertTrue(p.OnPointsReceived("gold", 10, 1));
		assertEquals(Collections.singletonList(Arrays.<Object>asList("points", 42L, "gold", 10, 1)), calls);
		p.Release();
		assertFalse(p.OnPointsReceived("gold", 10, 1));
		assertEquals(1, calls.size());
		final DLC d = new DLC(42);
		// DLC sizes and progress stay longs, and the error INSUFFICIENT_STORAGE_AVAILABLE is
		// expected as 2.
		check(() -> { d.OnDlcListUpdated(); d.OnDlcListLoadedFromCache(); d.OnDlcFileUpdateStart(1, 100L); d.OnDlcFileUpdateProgress(1, 50L, 100L);
				d.OnDlcFileUpdateComplete(1, "/dlc/a"); d.OnDlcFileUpdateCanceled(2); d.OnDlcFileUpdateFailed(3, EDlcError.INSUFFICIENT_STORAGE_AVAILABLE);
				d.OnDlcFileUpdateUpToDate(4); d.OnDlcIsFileUpToDate(5, true); }, d::Release,
			new Object[]{"listUpdated", 42L}, new Object[]{"listCached", 42L}, new Object[]{"start", 42L, 1, 100L}, new Object[]{"progress", 42L, 1, 50L, 100L},
			new Object[]{"complete", 42L, 1, "/dlc/a"}, new Object[]{"canceled", 42L, 2}, new Object[]{"failed", 42L, 3, 2}, new Object[]{"upToDate", 42L, 4},
			new Object[]{"isUpToDate", 42L, 5, true});
		final Friends f = new Friends(42);
		final byte[] progress = {1, 2};
		final String[] names = {"Ana"};
		// The invite map's enum values become ints, with ALREADY_INVITED as 1. The progress map
		// and the names array must be the same objects, because arrays compare by identity in
		// these lists and maps.
		check(() -> { f.OnFriendsInviteFailed(1); f.OnFriendsInviteResponseReceived(2, Collections.singletonMap("ana", EInviteStatus.ALREADY_INVITED));
				f.OnFriendsProgressFailed(3); f.OnFriendsProgressReceived(4, Collections.singletonMap("ana", progress));
				f.OnFriendsChallengersFailed(5); f.OnFriendsChallengersReceived(6, names); }, f::Release,
			new Object[]{"inviteFailed", 42L, 1}, new Object[]{"invited", 42L, 2, Collections.singletonMap("ana", 1)}, new Object[]{"progressFailed", 42L, 3},
			new Object[]{"progress", 42L, 4, Collections.singletonMap("ana", progress)}, new Object[]{"challengersFailed", 42L, 5}, new Object[]{"challengers", 42L, 6, names});
		final Saves s = new Saves(42);
		check(() -> { s.OnSavesModuleReady(); s.OnPlayerConnect("p1"); s.OnPlayerDisconnect(); s.OnPlayerConnectionError(); s.OnSavesConnectionError();
				// ESaveState.CONFLICT is expected as 5. The conflict data must be the same array
				// instance that was passed in.
				s.OnSavesConflict(7, progress, 1700, "dev"); s.OnSavesStateChanged(ESaveState.CONFLICT); }, s::Release,
			new Object[]{"ready", 42L}, new Object[]{"connect", 42L, "p1"}, new Object[]{"disconnect", 42L}, new Object[]{"playerError", 42L}, new Object[]{"savesError", 42L},
			new Object[]{"conflict", 42L, 7, progress, 1700, "dev"}, new Object[]{"state", 42L, 5});
	}

	@Test public void obvovelAdsRequestsAndSessionsReachNative()
	{
		final ObvovelInterstitial oi = new ObvovelInterstitial(42);
		// Buttons and reasons cross as ints: CLOSE 1, LINK 2, INSTALL 0, NO_INTERNET_CONNECTION 0,
		// EXPIRED 2, LANGUAGE_CHANGED 4. The Custom callbacks go to their own native methods.
		check(() -> { oi.OnObvovelInterstitialShow(); oi.OnObvovelInterstitialClose(EButton.CLOSE); oi.OnObvovelInterstitialButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
				oi.OnObvovelInterstitialReloaded(); oi.OnObvovelInterstitialRemoved(ERemoveReason.EXPIRED); oi.OnObvovelInterstitialCustomShow();
				oi.OnObvovelInterstitialCustomClose(EButton.LINK); oi.OnObvovelInterstitialCustomButtonWithError(EButton.LINK, EInterstitialError.NO_INTERNET_CONNECTION);
				oi.OnObvovelInterstitialCustomReloaded(); oi.OnObvovelInterstitialCustomRemoved(ERemoveReason.LANGUAGE_CHANGED); }, oi::Release,
			new Object[]{"show", 42L}, new Object[]{"close", 42L, 1}, new Object[]{"error", 42L, 0, 0}, new Object[]{"reloaded", 42L}, new Object[]{"removed", 42L, 2},
			new Object[]{"cShow", 42L}, new Object[]{"cClose", 42L, 2}, new Object[]{"cError", 42L, 2, 0}, new Object[]{"cReloaded", 42L}, new Object[]{"cRemoved", 42L, 4});
		final ObvovelOfferwall ow = new ObvovelOfferwall(42);
		// The ad count, 6, passes through as is.
		check(() -> { ow.OnObvovelOfferwallLoaded(6); ow.OnObvovelOfferwallLoadFailed(); }, ow::Release, new Object[]{"loaded", 42L, 6}, new Object[]{"loadFailed", 42L});
		final Request r = new Request(42);
		// Errors cross as their message, and each Pair is split into data and hash.
		check(() -> { r.OnRequestCanceled(); r.OnRequestFailed(new Error("down")); r.OnResponseReceived(Pair.create("{}", "h")); r.OnResponseValidationFailed(Pair.create("{}", "h"));
				r.OnResponseValidated("{}"); }, r::Release,
			new Object[]{"canceled", 42L}, new Object[]{"failed", 42L, "down"}, new Object[]{"received", 42L, "{}", "h"}, new Object[]{"invalid", 42L, "{}", "h"}, new Object[]{"valid", 42L, "{}"});
		final Session se = new Session(42);
		// Session callbacks use the WithUserData natives. The null user data on failure is
		// expected as 0L.
		check(() -> { se.OnSessionUpdated("{}", 9L); se.OnSessionFailed(new Error("down"), null); se.OnSessionCanceled(3L); }, se::Release,
			new Object[]{"updated", 42L, "{}", 9L}, new Object[]{"failed", 42L, "down", 0L}, new Object[]{"canceled", 42L, 3L});
	}

	@Test public void theModuleBindingsHooksReachNativeAndItsQueryIsFilledInPlace() throws Exception
	{
		// Module's hooks are called directly here, as its Communicator would call them, and each
		// one must reach its native method.
		final Module m = new Module(42, communicator(), "Native");
		final JSONObject reply = new JSONObject().put("a", 1);
		final JSONObject query = new JSONObject();
		check(() -> { m.Start(); m.Refresh(3, reply); m.RefreshFailed(4); m.RefreshFromCache(reply, 10L, 20L); m.OnLanguageChanged("de");
				// BuildRefreshQuery must return the very object it was given, because native code
				// fills that object in place.
				assertSame(query, m.BuildRefreshQuery(5, query, true)); }, m::Release,
			new Object[]{"start", 42L}, new Object[]{"refresh", 42L, 3, reply}, new Object[]{"refreshFailed", 42L, 4}, new Object[]{"cache", 42L, reply, 10L, 20L},
			new Object[]{"language", 42L, "de"}, new Object[]{"query", 42L, 5, query, true});
		// The shadowed native method added this field to the caller's object, so the change is
		// visible after the call.
		assertEquals("native", query.getString("filled"));
	}

	// The provider argument is the int value of the enum.
	@Implements(Banners.class) public static class SBanners
	{
		@Implementation protected void nativeOnBannersOpen(long h, int p) { rec("bOpen", h, p); }
		@Implementation protected void nativeOnBannersClose(long h, int p) { rec("bClose", h, p); }
		@Implementation protected void nativeOnBannersLoaded(long h, int p) { rec("bLoaded", h, p); }
		@Implementation protected void nativeOnBannersLoadFailed(long h, int p) { rec("bFailed", h, p); }
	}

	// One native method per interstitial event, each given the handle and the provider int.
	@Implements(Interstitials.class) public static class SInterstitials
	{
		@Implementation protected void nativeOnInterstitialsLoadStarted(long h, int p) { rec("iStarted", h, p); }
		@Implementation protected void nativeOnInterstitialsLoadCompleted(long h, int p) { rec("iCompleted", h, p); }
		@Implementation protected void nativeOnInterstitialsLoadFailed(long h, int p) { rec("iFailed", h, p); }
		@Implementation protected void nativeOnInterstitialsShow(long h, int p) { rec("iShow", h, p); }
		@Implementation protected void nativeOnInterstitialsHide(long h, int p) { rec("iHide", h, p); }
	}

	// The points native takes the amount after the provider int.
	@Implements(Offerwalls.class) public static class SOfferwalls
	{
		@Implementation protected void nativeOnOfferwallsShow(long h, int p) { rec("oShow", h, p); }
		@Implementation protected void nativeOnOfferwallsHide(long h, int p) { rec("oHide", h, p); }
		@Implementation protected void nativeOnOfferwallsPointsReceived(long h, int p, int n) { rec("oPoints", h, p, n); }
	}

	// These natives take only the handle.
	@Implements(Communicator.class) public static class SCommunicator
	{
		@Implementation protected void nativeOnCommunicatorResponseReceived(long h) { rec("cReceived", h); }
		@Implementation protected void nativeOnCommunicatorResponseReceiveFailed(long h) { rec("cFailed", h); }
		@Implementation protected void nativeOnCommunicatorDeviceIdLoaded(long h) { rec("cDeviceId", h); }
	}

	// Offer values are recorded in the order the binding passes them.
	@Implements(Offers.class) public static class SOffers
	{
		@Implementation protected void nativeOnOffersUpdate(long h, int id, int type, int time, String data) { rec("update", h, id, type, time, data); }
		@Implementation protected void nativeOnOffersUpdateNext(long h, int type, int start) { rec("next", h, type, start); }
		@Implementation protected void nativeOnOffersExpired(long h) { rec("expired", h); }
	}

	// Returns true as the native answer, which the bound Points is expected to return to its
	// caller.
	@Implements(Points.class) public static class SPoints
	{
		@Implementation protected boolean nativeOnPointsReceived(long h, String name, int count, int type) { rec("points", h, name, count, type); return true; }
	}

	// The failure native takes the error as an int.
	@Implements(DLC.class) public static class SDLC
	{
		@Implementation protected void nativeOnDlcListUpdated(long h) { rec("listUpdated", h); }
		@Implementation protected void nativeOnDlcListLoadedFromCache(long h) { rec("listCached", h); }
		@Implementation protected void nativeOnDlcFileUpdateStart(long h, int id, long size) { rec("start", h, id, size); }
		@Implementation protected void nativeOnDlcFileUpdateProgress(long h, int id, long done, long total) { rec("progress", h, id, done, total); }
		@Implementation protected void nativeOnDlcFileUpdateComplete(long h, int id, String path) { rec("complete", h, id, path); }
		@Implementation protected void nativeOnDlcFileUpdateCanceled(long h, int id) { rec("canceled", h, id); }
		@Implementation protected void nativeOnDlcFileUpdateFailed(long h, int id, int error) { rec("failed", h, id, error); }
		@Implementation protected void nativeOnDlcFileUpdateUpToDate(long h, int id) { rec("upToDate", h, id); }
		@Implementation protected void nativeOnDlcIsFileUpToDate(long h, int id, boolean upToDate) { rec("isUpToDate", h, id, upToDate); }
	}

	// Maps are recorded as passed. Invite statuses arrive already converted to Integer.
	@Implements(Friends.class) public static class SFriends
	{
		@Implementation protected void nativeOnFriendsInviteFailed(long h, int id) { rec("inviteFailed", h, id); }
		@Implementation protected void nativeOnFriendsInviteResponseReceived(long h, int id, Map<String, Integer> data) { rec("invited", h, id, data); }
		@Implementation protected void nativeOnFriendsProgressFailed(long h, int id) { rec("progressFailed", h, id); }
		@Implementation protected void nativeOnFriendsProgressReceived(long h, int id, Map<String, byte[]> progress) { rec("progress", h, id, progress); }
		@Implementation protected void nativeOnFriendsChallengersFailed(long h, int id) { rec("challengersFailed", h, id); }
		@Implementation protected void nativeOnFriendsChallengersReceived(long h, int id, String[] names) { rec("challengers", h, id, names); }
	}

	// The save state arrives as an int. Conflict data is recorded as the array it was given.
	@Implements(Saves.class) public static class SSaves
	{
		@Implementation protected void nativeOnSavesModuleReady(long h) { rec("ready", h); }
		@Implementation protected void nativeOnPlayerConnect(long h, String id) { rec("connect", h, id); }
		@Implementation protected void nativeOnPlayerDisconnect(long h) { rec("disconnect", h); }
		@Implementation protected void nativeOnPlayerConnectionError(long h) { rec("playerError", h); }
		@Implementation protected void nativeOnSavesConnectionError(long h) { rec("savesError", h); }
		@Implementation protected void nativeOnSavesConflict(long h, int id, byte[] data, int time, String device) { rec("conflict", h, id, data, time, device); }
		@Implementation protected void nativeOnSavesStateChanged(long h, int state) { rec("state", h, state); }
	}

	// Both button and error arrive as ints, and the Custom variants have their own natives.
	@Implements(ObvovelInterstitial.class) public static class SObvovelInterstitial
	{
		@Implementation protected void nativeOnObvovelInterstitialShow(long h) { rec("show", h); }
		@Implementation protected void nativeOnObvovelInterstitialClose(long h, int b) { rec("close", h, b); }
		@Implementation protected void nativeOnObvovelInterstitialButtonWithError(long h, int b, int e) { rec("error", h, b, e); }
		@Implementation protected void nativeOnObvovelInterstitialReloaded(long h) { rec("reloaded", h); }
		@Implementation protected void nativeOnObvovelInterstitialRemoved(long h, int r) { rec("removed", h, r); }
		@Implementation protected void nativeOnObvovelInterstitialCustomShow(long h) { rec("cShow", h); }
		@Implementation protected void nativeOnObvovelInterstitialCustomClose(long h, int b) { rec("cClose", h, b); }
		@Implementation protected void nativeOnObvovelInterstitialCustomButtonWithError(long h, int b, int e) { rec("cError", h, b, e); }
		@Implementation protected void nativeOnObvovelInterstitialCustomReloaded(long h) { rec("cReloaded", h); }
		@Implementation protected void nativeOnObvovelInterstitialCustomRemoved(long h, int r) { rec("cRemoved", h, r); }
	}

	// The loaded count follows the handle.
	@Implements(ObvovelOfferwall.class) public static class SObvovelOfferwall
	{
		@Implementation protected void nativeOnObvovelOfferwallLoaded(long h, int count) { rec("loaded", h, count); }
		@Implementation protected void nativeOnObvovelOfferwallLoadFailed(long h) { rec("loadFailed", h); }
	}

	// nativeOnResponseReceived returns true as the native answer to the received response.
	@Implements(Request.class) public static class SRequest
	{
		@Implementation protected void nativeOnRequestCanceled(long h) { rec("canceled", h); }
		@Implementation protected void nativeOnRequestFailed(long h, String message) { rec("failed", h, message); }
		@Implementation protected boolean nativeOnResponseReceived(long h, String data, String hash) { rec("received", h, data, hash); return true; }
		@Implementation protected void nativeOnResponseValidationFailed(long h, String data, String hash) { rec("invalid", h, data, hash); }
		@Implementation protected void nativeOnResponseValidated(long h, String data) { rec("valid", h, data); }
	}

	// Every Session native takes the user data as its last argument, as a long.
	@Implements(Session.class) public static class SSession
	{
		@Implementation protected void nativeOnSessionUpdatedWithUserData(long h, String message, long user) { rec("updated", h, message, user); }
		@Implementation protected void nativeOnSessionFailedWithUserData(long h, String message, long user) { rec("failed", h, message, user); }
		@Implementation protected void nativeOnSessionCanceledWithUserData(long h, long user) { rec("canceled", h, user); }
	}

	@Implements(Module.class) public static class SModule
	{
		@Implementation protected void nativeStart(long h) { rec("start", h); }
		@Implementation protected void nativeRefresh(long h, int id, JSONObject reply) { rec("refresh", h, id, reply); }
		@Implementation protected void nativeRefreshFailed(long h, int id) { rec("refreshFailed", h, id); }
		@Implementation protected void nativeRefreshFromCache(long h, JSONObject reply, long saved, long uptime) { rec("cache", h, reply, saved, uptime); }
		@Implementation protected void nativeOnLanguageChanged(long h, String language) { rec("language", h, language); }
		/**
		 * Writes filled=native into the values object, which is how the test sees that the query
		 * is filled in place.
		 */
		@Implementation protected void nativeBuildRefreshQuery(long h, int id, JSONObject values, boolean test) throws Exception { rec("query", h, id, values, test); values.put("filled", "native"); }
	}
}
