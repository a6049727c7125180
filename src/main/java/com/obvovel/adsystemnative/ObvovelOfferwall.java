/*
 * Forwards offerwall load results to native code: the number of ads on success, or a bare failure
 * event. Both are skipped once Release zeroes the handle.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;

@Keep
public class ObvovelOfferwall implements com.obvovel.adsystem.ObvovelOfferwall.IObvovelOfferwall
{
	/**
	 * A value of zero stops both callbacks from calling native code.
	 */
	private long nativeHandle = 0;

	@Keep
	ObvovelOfferwall(long handle) { nativeHandle = handle; }

	@Keep
	public void Release() { nativeHandle = 0; }

	@Override public void OnObvovelOfferwallLoaded( int _adCount ) { if (nativeHandle != 0) nativeOnObvovelOfferwallLoaded(nativeHandle, _adCount); }
	@Override public void OnObvovelOfferwallLoadFailed() { if (nativeHandle != 0) nativeOnObvovelOfferwallLoadFailed(nativeHandle); }

	private native void nativeOnObvovelOfferwallLoaded( long handle, int _adCount );
	private native void nativeOnObvovelOfferwallLoadFailed( long handle );
}
