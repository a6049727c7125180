/*
 * A Robolectric shadow that replaces every native method of CafeMainActivity with a recorder. Each
 * call adds an array to the static calls list: the call's short name comes first, then its
 * arguments. Tests read the list through await, all and names, and AppTest empties it and resets
 * acceptPurchase before each test. Because the records outlive any one activity, tests clear calls
 * before a step whose answer they then await.
 */
package com.obvovel.cafe;

import android.os.Looper;

import com.obvovel.adsystem.AdSystem;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** Records the calls that CafeMainActivity makes into the game's native library. */
@Implements(CafeMainActivity.class)
public class ShadowCafeMainActivity extends ShadowActivity
{
	/**
	 * Callbacks can arrive on the game loop or on background threads. The helpers here therefore
	 * lock on this list when they add or read.
	 */
	public static final List<Object[]> calls = new ArrayList<>();
	/**
	 * The value nativeTransactionComplete returns, which lets a test make native code refuse a
	 * purchase.
	 */
	public static boolean acceptPurchase = true;

	static void record(Object... call) { synchronized(calls) { calls.add(call); } }

	/** The arguments of the first recorded call of that name, waiting for it while the main looper runs. */
	public static Object[] await(String name)
	{
		// Polls every 10 ms for up to 5 seconds. It returns the first match in recording order, so
		// a stale entry with the same name wins unless the list was cleared.
		long end = System.currentTimeMillis() + 5000;
		while(System.currentTimeMillis() < end)
		{
			synchronized(calls) { for(Object[] c : calls) if(c[0].equals(name)) return c; }
			// Runs the main looper only when called on the main thread, so work posted there can
			// produce the awaited call. On any other thread it only sleeps.
			if(Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch(InterruptedException ignored) {}
		}
		// Lists the names that did arrive, to show what happened instead.
		throw new AssertionError("native call " + name + " never came; calls: " + names());
	}

	/** The arguments of every recorded call of that name. */
	public static List<Object[]> all(String name)
	{
		List<Object[]> found = new ArrayList<>();
		synchronized(calls) { for(Object[] c : calls) if(c[0].equals(name)) found.add(c); }
		return found;
	}

	public static List<String> names()
	{
		List<String> names = new ArrayList<>();
		synchronized(calls) { for(Object[] c : calls) names.add((String)c[0]); }
		return names;
	}

	@Implementation protected void nativeOnMainActivityCreated(AdSystem adSystem) { record("created", adSystem); }
	@Implementation protected void nativeOnResume() { record("resume"); }
	@Implementation protected void nativeOnPause() { record("pause"); }
	@Implementation protected void nativeDialogClicked(int button) { record("dialog", button); }
	@Implementation protected void nativeHostCheckResponse(boolean success) { record("host", success); }
	@Implementation protected void nativeVersionCheckResponse(boolean success, String ios, String android) { record("version", success, ios, android); }
	@Implementation protected void nativeSetConnectionStatus(boolean connected) { record("connection", connected); }
	@Implementation protected void nativeTransactionFailed(String productId) { record("failed", productId); }
	/**
	 * Returns acceptPurchase as native code's answer on whether it took the purchase.
	 */
	@Implementation protected boolean nativeTransactionComplete(String productId, String token) { record("complete", productId, token); return acceptPurchase; }
	@Implementation protected void nativeAddProduct(String description, String sku, int micros, String price) { record("product", description, sku, micros, price); }
	/**
	 * The cast stores the String[][] as a single argument; without it the varargs would spread its
	 * rows into separate elements.
	 */
	@Implementation protected void nativeGetFriendList(String[][] friends) { record("friends", (Object)friends); }
	@Implementation protected void nativeFriendTextureResponse(byte[] data, int w, int h) { record("texture", data, w, h); }
	@Implementation protected void nativePlayerNameRequestCallback(String name, boolean error) { record("playerName", name, error); }
	@Implementation protected void nativeFBNameRequestCallback(String id, String name) { record("fbName", id, name); }
	@Implementation protected void nativeOrderFriendRequestCallback(String friendId, boolean cancel) { record("orderSent", friendId, cancel); }
	/**
	 * Cast for the same reason as friends: the array of requests stays one recorded argument.
	 */
	@Implementation protected void nativeAllRequestsCallback(String[][] requests) { record("orders", (Object)requests); }
	@Implementation protected void nativeResponseFBLogedIn() { record("fbLogin"); }
	@Implementation protected void nativeResponseFBLogInError() { record("fbLoginError"); }
	@Implementation protected void nativeLogOutCallback(boolean onError) { record("fbLogout", onError); }
	@Implementation protected void nativeOnInviteSent(boolean cancel) { record("inviteSent", cancel); }
}
