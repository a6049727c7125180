/*
 * Forwards save-game and player connection events to native code: module ready, player connect and
 * disconnect, connection errors, save conflicts and state changes. Each callback is guarded by the
 * native handle, which Release sets to zero.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class Saves implements com.obvovel.adsystem.Saves.ISaves
{
	/**
	 * Each of the seven callbacks tests this field before calling native code.
	 */
	private long nativeHandle = 0;

	@Keep
	Saves(long handle) { nativeHandle = handle; }

	@Keep
	void Release() { nativeHandle = 0; }

	@Override
	public void OnSavesModuleReady() { if (nativeHandle != 0) nativeOnSavesModuleReady(nativeHandle); }

	@Override
	public void OnPlayerConnect( String playerId ) { if (nativeHandle != 0) nativeOnPlayerConnect(nativeHandle, playerId); }

	@Override
	public void OnPlayerDisconnect() { if (nativeHandle != 0) nativeOnPlayerDisconnect(nativeHandle); }

	@Override
	public void OnPlayerConnectionError() { if (nativeHandle != 0) nativeOnPlayerConnectionError(nativeHandle); }

	@Override
	public void OnSavesConnectionError() { if (nativeHandle != 0) nativeOnSavesConnectionError(nativeHandle); }

	/**
	 * The conflict's id, raw bytes, int timestamp and device id are passed unchanged in that
	 * order, leaving the native side to resolve the conflict.
	 */
	@Override
	public void OnSavesConflict( int conflictId, @NonNull byte[] conflictData, int conflictTimestamp, @NonNull String conflictDeviceId )
	{
		if (nativeHandle != 0) nativeOnSavesConflict(nativeHandle, conflictId, conflictData, conflictTimestamp, conflictDeviceId);
	}

	/**
	 * The state enum crosses as its asInt value, so the native side must use the same numbering as
	 * ESaveState.
	 */
	@Override
	public void OnSavesStateChanged( @NonNull com.obvovel.adsystem.Saves.ESaveState _state )
	{
		if (nativeHandle != 0) nativeOnSavesStateChanged(nativeHandle, _state.asInt());
	}

	private native void nativeOnSavesModuleReady( long handle );
	private native void nativeOnPlayerConnect( long handle, String playerId );
	private native void nativeOnPlayerDisconnect( long handle );
	private native void nativeOnPlayerConnectionError( long handle );
	private native void nativeOnSavesConnectionError( long handle );
	private native void nativeOnSavesConflict( long handle, int conflictId, byte[] conflictData, int conflictTimestamp, String conflictDeviceId );
	private native void nativeOnSavesStateChanged( long handle, int _state );
}
