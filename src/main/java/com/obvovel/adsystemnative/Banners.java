/*
 * Forwards banner ad events from the Java ad system to native code. Each callback checks the
 * stored native handle and, when it is nonzero, calls the matching native method with the handle
 * and the provider enum converted by asInt. The constructor sets the handle and Release zeroes it,
 * after which every callback does nothing.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@Keep
public class Banners implements com.obvovel.adsystem.Banners.IBanners
{
	/**
	 * Native-side value passed back unchanged on every call. Zero means released or never set, and
	 * each callback tests for it before crossing into native code.
	 */
	private long nativeHandle = 0;

	@Keep
	Banners(long handle) { nativeHandle = handle; }

	@Keep
	void Release() { nativeHandle = 0; }

	@Override public void OnBannersOpen( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnBannersOpen(nativeHandle, eProvider.asInt()); }
	@Override public void OnBannersClose( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnBannersClose(nativeHandle, eProvider.asInt()); }
	@Override public void OnBannersLoaded( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnBannersLoaded(nativeHandle, eProvider.asInt()); }
	@Override public void OnBannersLoadFailed( @NonNull Parameters.EProviders eProvider ) { if (nativeHandle != 0) nativeOnBannersLoadFailed(nativeHandle, eProvider.asInt()); }

	private native void nativeOnBannersOpen( long handle, int eProvider );
	private native void nativeOnBannersClose( long handle, int eProvider );
	private native void nativeOnBannersLoaded( long handle, int eProvider );
	private native void nativeOnBannersLoadFailed( long handle, int eProvider );
}
