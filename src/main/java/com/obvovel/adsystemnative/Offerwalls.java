/*
 * Forwards offerwall show, hide and points-received events to native code, tagged with the
 * provider enum as an int from asInt. Release zeroes the shared handle and stops all three
 * callbacks.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@Keep
public class Offerwalls implements com.obvovel.adsystem.Offerwalls.IOfferwalls
{
	/**
	 * Zero after Release, and every callback checks it first.
	 */
	private long nativeHandle = 0;

	@Keep
	Offerwalls(long handle) { nativeHandle = handle; }

	@Keep
	void Release() { nativeHandle = 0; }

	@Override public void OnOfferwallsShow( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnOfferwallsShow(nativeHandle, eProvider.asInt()); }
	@Override public void OnOfferwallsHide( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnOfferwallsHide(nativeHandle, eProvider.asInt()); }
	/**
	 * The points count passes through unchanged after the provider's int value.
	 */
	@Override public void OnOfferwallsPointsReceived( @NonNull Parameters.EProviders eProvider, int _newPoints ) { if (nativeHandle != 0) nativeOnOfferwallsPointsReceived(nativeHandle, eProvider.asInt(), _newPoints); }

	private native void nativeOnOfferwallsShow( long handle, int eProvider );
	private native void nativeOnOfferwallsHide( long handle, int eProvider );
	private native void nativeOnOfferwallsPointsReceived( long handle, int eProvider, int _newPoints );
}
