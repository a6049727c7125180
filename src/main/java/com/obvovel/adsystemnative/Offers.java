/*
 * Passes offer updates to native code: the current offer's id, type, time left and data string,
 * the time until the next offer of a type starts, and an expiry notice. Each call is guarded by
 * the native handle, which Release sets to zero.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class Offers implements com.obvovel.adsystem.Offers.IOffers
{
	/**
	 * Each of the three callbacks checks this field against zero before calling native code.
	 */
	private long nativeHandle = 0;

	@Keep
	Offers(long handle) { nativeHandle = handle; }

	@Keep
	public void Release() { nativeHandle = 0; }

	/**
	 * All four values go across unchanged. The time units are whatever the caller supplies, since
	 * nothing here converts them.
	 */
	@Override
	public void OnOffersUpdate( int offerId, int type, int timeLeft, @NonNull String data ) { if (nativeHandle != 0) nativeOnOffersUpdate(nativeHandle, offerId, type, timeLeft, data); }

	@Override
	public void OnOffersUpdateNext( int type, int timeUntilStart ) { if (nativeHandle != 0) nativeOnOffersUpdateNext(nativeHandle, type, timeUntilStart); }

	@Override
	public void OnOffersExpired()
	{
		if (nativeHandle != 0) nativeOnOffersExpired(nativeHandle);
	}

	native void nativeOnOffersUpdate( long handle, int offerId, int type, int timeLeft, String data );
	native void nativeOnOffersUpdateNext( long handle, int type, int timeUntilStart );
	native void nativeOnOffersExpired( long handle );
}
