/*
 * Forwards interstitial ad load, show and hide events to native code, each tagged with the
 * provider enum converted by asInt. All callbacks share one handle field. Release sets that field
 * to zero, and from then on every callback skips its native call.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@Keep
public class Interstitials implements com.obvovel.adsystem.Interstitials.IInterstitials
{
	/**
	 * Zero marks a released wrapper. Each of the five callbacks checks this field before making
	 * its native call.
	 */
	private long nativeHandle = 0;

	@Keep
	Interstitials(long handle) { nativeHandle = handle; }

	@Keep void Release() { nativeHandle = 0; }

	/**
	 * All five callbacks follow the same pattern: guard on the handle, then call the native method
	 * with the handle and the provider's int value.
	 */
	@Override public void OnInterstitialsLoadStarted( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnInterstitialsLoadStarted(nativeHandle, eProvider.asInt()); }
	@Override public void OnInterstitialsLoadCompleted( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnInterstitialsLoadCompleted(nativeHandle, eProvider.asInt()); }
	@Override public void OnInterstitialsLoadFailed( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnInterstitialsLoadFailed(nativeHandle, eProvider.asInt()); }
	@Override public void OnInterstitialsShow( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnInterstitialsShow(nativeHandle, eProvider.asInt()); }
	@Override public void OnInterstitialsHide( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnInterstitialsHide(nativeHandle, eProvider.asInt()); }

	private native void nativeOnInterstitialsLoadStarted( long handle, int eProvider );
	private native void nativeOnInterstitialsLoadCompleted( long handle, int eProvider );
	private native void nativeOnInterstitialsLoadFailed( long handle, int eProvider );
	private native void nativeOnInterstitialsShow( long handle, int eProvider );
	private native void nativeOnInterstitialsHide( long handle, int eProvider );
}
