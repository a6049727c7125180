/*
 * Bridges friend invite, progress and challenger results to native code, keyed by a request id
 * supplied by the Java side. Most callbacks pass their arguments straight through. The
 * invite-response callback first rebuilds its map with the status enums replaced by their asInt
 * values. All of them stop forwarding once Release zeroes the handle.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

@Keep
public class Friends implements com.obvovel.adsystem.Friends.IFriends
{
	private long nativeHandle = 0;

	@Keep
	Friends(long handle) { nativeHandle = handle; }

	@Keep
	void Release() { nativeHandle = 0; }

	@Override
	public void OnFriendsInviteFailed(int requestId) { if (nativeHandle != 0) nativeOnFriendsInviteFailed(nativeHandle, requestId); }

	@Override
	public void OnFriendsInviteResponseReceived( int _requestId, @NonNull Map<String, com.obvovel.adsystem.Friends.EInviteStatus> _data ) {
		// The map conversion is inside the guard, so a released object does no copying work at
		// all.
		if (nativeHandle != 0) {
			// A new map with Integer values is built because the native method takes int statuses
			// rather than enum objects. An input of {"a": status} becomes {"a": status.asInt()}
			// with the same keys.
			Map<String, Integer> newData = new HashMap<>();
			for (Map.Entry<String, com.obvovel.adsystem.Friends.EInviteStatus> pair : _data.entrySet()) newData.put(pair.getKey(), pair.getValue().asInt());
			nativeOnFriendsInviteResponseReceived(nativeHandle, _requestId, newData);
		}
	}

	@Override
	public void OnFriendsProgressFailed(int requestId) { if (nativeHandle != 0) nativeOnFriendsProgressFailed(nativeHandle, requestId); }

	@Override
	public void OnFriendsProgressReceived( int requestId, @NonNull Map<String, byte[]> progress ) { if (nativeHandle != 0) nativeOnFriendsProgressReceived(nativeHandle, requestId, progress); }

	@Override
	public void OnFriendsChallengersFailed(int requestId) { if (nativeHandle != 0) nativeOnFriendsChallengersFailed(nativeHandle, requestId); }

	@Override
	public void OnFriendsChallengersReceived( int requestId, @NonNull String[] challengers ) { if (nativeHandle != 0) nativeOnFriendsChallengersReceived(nativeHandle, requestId, challengers); }

	/**
	 * These native declarations are package-private, unlike the private ones in the sibling
	 * wrapper classes.
	 */
	native void nativeOnFriendsInviteFailed(long handle, int requestId);
	native void nativeOnFriendsInviteResponseReceived(long handle, int requestId, Map<String, Integer> data);
	native void nativeOnFriendsProgressFailed(long handle, int requestId);
	native void nativeOnFriendsProgressReceived( long handle, int requestId, Map<String, byte[]> progress );
	native void nativeOnFriendsChallengersFailed(long handle, int requestId);
	native void nativeOnFriendsChallengersReceived( long handle, int requestId, String[] challengers );
}
