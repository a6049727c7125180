/*
 * Relays events of the library's own interstitial to native code. There are two parallel sets of
 * callbacks, standard and Custom, with the same shapes: show, close with a button, button with an
 * error, reloaded, and removed with a reason. Each enum argument is converted with asInt before
 * the native call. Every callback is skipped once Release zeroes the handle.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class ObvovelInterstitial implements com.obvovel.adsystem.ObvovelInterstitial.IObvovelInterstitial
{
	/**
	 * Shared by all ten callbacks as the first native argument. A value of zero disables all of
	 * them.
	 */
	private long nativeHandle = 0;

	@Keep
	ObvovelInterstitial(long handle) { nativeHandle = handle; }

	/**
	 * This Release is public, unlike the package-private Release in several sibling wrappers.
	 */
	@Keep
	public void Release() { nativeHandle = 0; }

	@Override public void OnObvovelInterstitialShow() { if (nativeHandle != 0) nativeOnObvovelInterstitialShow(nativeHandle); }
	/**
	 * Only the button's int value goes across, so the native side relies on the same asInt
	 * numbering for EButton.
	 */
	@Override public void OnObvovelInterstitialClose( @NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton eButton ) { if (nativeHandle != 0) nativeOnObvovelInterstitialClose(nativeHandle, eButton.asInt()); }
	/**
	 * Both enums are converted separately and passed as two ints in the order button, then error.
	 */
	@Override public void OnObvovelInterstitialButtonWithError( @NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton eButton, @NonNull com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError eError ) { if (nativeHandle != 0) nativeOnObvovelInterstitialButtonWithError(nativeHandle, eButton.asInt(), eError.asInt()); }
	@Override public void OnObvovelInterstitialReloaded() { if (nativeHandle != 0) nativeOnObvovelInterstitialReloaded(nativeHandle); }
	@Override public void OnObvovelInterstitialRemoved( @NonNull com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason eReason ) { if (nativeHandle != 0) nativeOnObvovelInterstitialRemoved(nativeHandle, eReason.asInt()); }
	/**
	 * The Custom callbacks mirror the standard ones above and call a separate native method each.
	 * This lets the native side tell the two variants apart.
	 */
	@Override public void OnObvovelInterstitialCustomShow() { if (nativeHandle != 0) nativeOnObvovelInterstitialCustomShow(nativeHandle); }
	@Override public void OnObvovelInterstitialCustomClose( @NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton eButton ) { if (nativeHandle != 0) nativeOnObvovelInterstitialCustomClose(nativeHandle, eButton.asInt()); }
	@Override public void OnObvovelInterstitialCustomButtonWithError( @NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton eButton, @NonNull com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError eError ) { if (nativeHandle != 0) nativeOnObvovelInterstitialCustomButtonWithError(nativeHandle, eButton.asInt(), eError.asInt()); }
	@Override public void OnObvovelInterstitialCustomReloaded() { if (nativeHandle != 0) nativeOnObvovelInterstitialCustomReloaded(nativeHandle); }
	@Override public void OnObvovelInterstitialCustomRemoved( @NonNull com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason eReason ) { if (nativeHandle != 0) nativeOnObvovelInterstitialCustomRemoved(nativeHandle, eReason.asInt()); }

	private native void nativeOnObvovelInterstitialShow( long handle );
	private native void nativeOnObvovelInterstitialClose( long handle, int eButton );
	private native void nativeOnObvovelInterstitialButtonWithError( long handle, int eButton, int eError );
	private native void nativeOnObvovelInterstitialReloaded( long handle );
	private native void nativeOnObvovelInterstitialRemoved( long handle, int eReason );
	private native void nativeOnObvovelInterstitialCustomShow( long handle );
	private native void nativeOnObvovelInterstitialCustomClose( long handle, int eButton );
	private native void nativeOnObvovelInterstitialCustomButtonWithError( long handle, int eButton, int eError );
	private native void nativeOnObvovelInterstitialCustomReloaded( long handle );
	private native void nativeOnObvovelInterstitialCustomRemoved( long handle, int eReason );
}
