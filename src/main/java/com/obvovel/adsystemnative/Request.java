/*
 * Subclasses the request listener so that cancel, failure, response and validation events run in
 * native code. Each pair response is split into its first and second strings before the call. The
 * boolean response hook returns the native result, and returns false once Release has zeroed the
 * handle.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

@Keep
public class Request extends com.obvovel.adsystem.Request.Listener {
	/**
	 * Zero disables all five hooks. The boolean hook then returns false.
	 */
	private long nativeHandle = 0;

	@Keep
	public Request(long handle) { nativeHandle = handle; }

	@Keep
	public void Release() { nativeHandle = 0; }

	@Override protected void OnRequestCanceled() { if (nativeHandle != 0) nativeOnRequestCanceled(nativeHandle); }
	/**
	 * Only the error's message string reaches native code. Stack trace and error type are dropped
	 * here.
	 */
	@Override protected void OnRequestFailed( @NonNull Error error ) { if (nativeHandle != 0) nativeOnRequestFailed(nativeHandle, error.getMessage()); }
	/**
	 * The && short-circuits, so a zero handle yields false without calling native code.
	 */
	@Override protected boolean OnResponseReceived( @NonNull Pair<String, String> response ) { return nativeHandle != 0 && nativeOnResponseReceived(nativeHandle, response.first, response.second); }
	@Override protected void OnResponseValidationFailed( @NonNull Pair<String, String> response ) { if (nativeHandle != 0) nativeOnResponseValidationFailed(nativeHandle, response.first, response.second); }
	@Override protected void OnResponseValidated( @NonNull String data ) { if (nativeHandle != 0) nativeOnResponseValidated(nativeHandle, data); }

	native void nativeOnRequestCanceled( long handle );
	native void nativeOnRequestFailed( long handle, String message );
	native boolean nativeOnResponseReceived( long handle, String responseKey, String responseValue );
	native void nativeOnResponseValidated( long handle, String data );
	native void nativeOnResponseValidationFailed( long handle, String responseKey, String responseValue );
}
