/*
 * Forwards session update, failure and cancel callbacks from the ad-system listener to native
 * code, tagged with the handle given at construction. Every callback forwards only while that
 * handle is nonzero, and Release sets it to zero. User data, when present, is unboxed as a long
 * (so it must be a Long); null user data is sent as 0.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@Keep
public class Session extends com.obvovel.adsystem.Session.Listener
{
	@Keep
	public Session(long session)
	{
		this.nativeHandle = session;
	}

	@Keep
	public void Release()
	{
		// Zero is the released marker that all three callbacks check before calling into native
		// code.
		this.nativeHandle = 0;
	}

	@Override
	protected void OnSessionUpdated(@NonNull String message, @Nullable Object userData)
	{
		if (this.nativeHandle != 0)
			nativeOnSessionUpdatedWithUserData(this.nativeHandle, message, userData != null ? (long)userData : 0);
	}

	@Override
	protected void OnSessionFailed(@NonNull Error error, @Nullable Object userData)
	{
		if (this.nativeHandle != 0)
			nativeOnSessionFailedWithUserData(this.nativeHandle, error.getMessage(), userData != null ? (long)userData : 0);
	}

	@Override
	protected void OnSessionCanceled(@Nullable Object userData)
	{
		if (this.nativeHandle != 0)
			nativeOnSessionCanceledWithUserData(this.nativeHandle, userData != null ? (long)userData : 0);
	}

	native void nativeOnSessionUpdatedWithUserData(long nativeHandle, String message, long userData);
	native void nativeOnSessionFailedWithUserData(long nativeHandle, String message, long userData);
	native void nativeOnSessionCanceledWithUserData(long nativeHandle, long userData);

	/**
	 * Handle given by the constructor and passed back on each native call; zero means released.
	 */
	private long nativeHandle;
}
