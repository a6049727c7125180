/*
 * Hands received-points events to native code and returns the native side's boolean answer to the
 * Java caller.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;

@Keep
public class Points implements com.obvovel.adsystem.Points.IPoints
{
	private long nativeHandle = 0;

	@Keep
	Points(long handle) { nativeHandle = handle; }

	@Keep
	void Release() { nativeHandle = 0; }

	@Override
	public boolean OnPointsReceived( String _name, int _count, int _type )
	{
		// The result defaults to false, so after Release the callback reports false without
		// calling native code.
		boolean toRet = false;
		if (nativeHandle != 0) toRet = nativeOnPointsReceived(nativeHandle, _name, _count, _type);
		return toRet;
	}

	native boolean nativeOnPointsReceived( long handle, String _name, int _count, int _type );
}
