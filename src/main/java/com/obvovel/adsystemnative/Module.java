/*
 * Subclasses the ad system's Module so that its lifecycle and refresh hooks run in native code.
 * The base class gets the communicator and name through super. The native handle decides whether
 * each overridden hook reaches native code. Release clears both sides: the base class first, then
 * the handle. BuildRefreshQuery lets native code fill in the supplied JSON object and always
 * returns that same object.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.json.JSONObject;

@Keep
public final class Module extends com.obvovel.adsystem.Module
{
	private long nativeHandle = 0;

	/**
	 * The base constructor runs before nativeHandle is set. If super calls an overridden hook
	 * during construction, the handle is still zero and the call is skipped.
	 */
	@Keep
	public Module(long handle, com.obvovel.adsystem.Communicator _communicator, String _name ) {
		super(_communicator, _name);
		nativeHandle = handle;
	}

	@Override @Keep
	public void Release() {
		// The base release runs first while the handle is still set. Any hook it calls can
		// therefore still reach native code before the handle is zeroed.
		super.Release();
		nativeHandle = 0;
	}

	@Override protected void Start() { if (nativeHandle != 0) nativeStart(nativeHandle); }
	@Override protected void Refresh( int _refreshId, @NonNull JSONObject _reply ) { if (nativeHandle != 0) nativeRefresh(nativeHandle, _refreshId, _reply); }
	@Override protected void RefreshFailed( int _refreshId ) { if (nativeHandle != 0) nativeRefreshFailed(nativeHandle, _refreshId); }
	@Override protected void RefreshFromCache( @NonNull JSONObject _reply, long savedTime, long savedUptime ) { if (nativeHandle != 0) nativeRefreshFromCache(nativeHandle, _reply, savedTime, savedUptime); }
	@Override protected void OnLanguageChanged( @NonNull String _langISO2 ) { if (nativeHandle != 0) nativeOnLanguageChanged(nativeHandle, _langISO2); }
	/**
	 * The native method returns nothing, so its results reach the caller only through edits it
	 * makes to values. When the handle is zero, values comes back unchanged.
	 */
	@Override @NonNull
	protected JSONObject BuildRefreshQuery( int _refreshId, @NonNull JSONObject values, boolean _testMode ) {
		if (nativeHandle != 0) nativeBuildRefreshQuery(nativeHandle, _refreshId, values, _testMode);
		return values;
	}

	native void nativeStart( long handle );
	native void nativeRefresh( long handle, int _refreshId, JSONObject _reply );
	native void nativeRefreshFailed( long handle, int _refreshId );
	native void nativeRefreshFromCache( long handle, JSONObject _reply, long savedTime, long savedUptime );
	native void nativeOnLanguageChanged( long handle, String _langISO2 );
	native void nativeBuildRefreshQuery( long handle, int _refreshId, JSONObject values, boolean _testMode );
}
