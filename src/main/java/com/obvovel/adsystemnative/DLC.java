/*
 * Passes downloadable-content list and per-file update events from Java to native code. Every
 * callback is a one-line guard on the native handle followed by a native call that takes the
 * handle plus the event's own arguments. Only the failure callback converts a value, turning the
 * error enum into an int with asInt. File ids, sizes, byte counts and paths go across unchanged.
 * Release zeroes the handle and turns all callbacks into no-ops.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class DLC implements com.obvovel.adsystem.DLC.IDLC
{
	/**
	 * Zero after Release. Any event that arrives later is dropped silently instead of reaching
	 * native code.
	 */
	private long nativeHandle = 0;

	@Keep
	DLC(long handle) { nativeHandle = handle; }

	@Keep
	void Release() { nativeHandle = 0; }

	@Override public void OnDlcListUpdated() { if (nativeHandle != 0) nativeOnDlcListUpdated(nativeHandle); }
	@Override public void OnDlcListLoadedFromCache() { if (nativeHandle != 0) nativeOnDlcListLoadedFromCache(nativeHandle); }
	@Override public void OnDlcFileUpdateStart( int fileId, long fileSize ) { if (nativeHandle != 0) nativeOnDlcFileUpdateStart(nativeHandle, fileId, fileSize); }
	/**
	 * Both byte counts are longs, so the native side gets full 64-bit progress values. A caller
	 * wanting a fraction divides downloadedBytes by totalBytes there, for example 512 of 2048
	 * gives 0.25.
	 */
	@Override public void OnDlcFileUpdateProgress( int fileId, long downloadedBytes, long totalBytes ) { if (nativeHandle != 0) nativeOnDlcFileUpdateProgress(nativeHandle, fileId, downloadedBytes, totalBytes); }
	@Override public void OnDlcFileUpdateComplete( int fileId, @NonNull String filePath ) { if (nativeHandle != 0) nativeOnDlcFileUpdateComplete(nativeHandle, fileId, filePath); }
	@Override public void OnDlcFileUpdateCanceled( int fileId ) { if (nativeHandle != 0) nativeOnDlcFileUpdateCanceled(nativeHandle, fileId); }
	/**
	 * The native method receives the error as its asInt value, so the native code must map ints
	 * back to the same enum ordering.
	 */
	@Override public void OnDlcFileUpdateFailed( int fileId, @NonNull com.obvovel.adsystem.DLC.EDlcError eError ) { if (nativeHandle != 0) nativeOnDlcFileUpdateFailed(nativeHandle, fileId, eError.asInt()); }
	@Override public void OnDlcFileUpdateUpToDate( int fileId ) { if (nativeHandle != 0) nativeOnDlcFileUpdateUpToDate(nativeHandle, fileId); }
	/**
	 * Reports a yes or no answer for one file, unlike the UpToDate callback above, which carries
	 * only the file id.
	 */
	@Override public void OnDlcIsFileUpToDate( int fileId, boolean isUpToDate ) { if (nativeHandle != 0) nativeOnDlcIsFileUpToDate(nativeHandle, fileId, isUpToDate); }

	private native void nativeOnDlcListUpdated( long handle );
	private native void nativeOnDlcListLoadedFromCache( long handle );
	private native void nativeOnDlcFileUpdateStart( long handle, int fileId, long fileSize );
	private native void nativeOnDlcFileUpdateProgress( long handle, int fileId, long downloadedBytes, long totalBytes );
	private native void nativeOnDlcFileUpdateComplete( long handle, int fileId, String filePath );
	private native void nativeOnDlcFileUpdateCanceled( long handle, int fileId );
	private native void nativeOnDlcFileUpdateFailed( long handle, int fileId, int eError );
	private native void nativeOnDlcFileUpdateUpToDate( long handle, int fileId );
	private native void nativeOnDlcIsFileUpToDate( long handle, int fileId, boolean isUpToDate );
}
