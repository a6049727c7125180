/*
 * Relays communicator events (response received, receive failed, device id loaded) to native code.
 * Each callback passes only the stored handle and does nothing once Release has set that handle to
 * zero.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;

@Keep
public class Communicator implements com.obvovel.adsystem.Communicator.ICommunicator
{
	/**
	 * Set once by the constructor and cleared by Release. The zero check in each callback is the
	 * only guard against calling native code after release.
	 */
	private long nativeHandle = 0;

	@Keep
	Communicator(long handle) { nativeHandle = handle; }

	@Keep
	void Release() { nativeHandle = 0; }

	@Override
	public void OnCommunicatorResponseReceived() { if (nativeHandle != 0) nativeOnCommunicatorResponseReceived(nativeHandle); }

	@Override
	public void OnCommunicatorResponseReceiveFailed() { if (nativeHandle != 0) nativeOnCommunicatorResponseReceiveFailed(nativeHandle); }

	@Override
	public void OnCommunicatorDeviceIdLoaded() { if (nativeHandle != 0) nativeOnCommunicatorDeviceIdLoaded(nativeHandle); }

	private native void nativeOnCommunicatorResponseReceived( long handle );
	private native void nativeOnCommunicatorResponseReceiveFailed( long handle );
	private native void nativeOnCommunicatorDeviceIdLoaded( long handle );
}
