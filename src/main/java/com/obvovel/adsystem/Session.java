/*
 * Keeps at most one Request active, forwarding its outcome to a Session.Listener together with the
 * userData passed when it was started. Starting a new request detaches and cancels the current
 * one, then starts a background Request with the session's retry count and this session as its
 * listener. Fields shared with worker threads are guarded by lock. Each callback snapshots the
 * listener and userData under the lock, clears the state and then notifies outside the lock.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

@SuppressWarnings({"unused", "WeakerAccess"})
@Keep public class Session extends Request.Listener
{
	@Keep public static class Listener
	{
		protected void OnSessionUpdated(@NonNull String data, @Nullable Object userData) {}
		protected void OnSessionFailed(@NonNull Error error, @Nullable Object userData) {}
		protected void OnSessionCanceled(@Nullable Object userData) {}
	}

	@Nullable private Listener listener = null;
	@Nullable private Request request = null;
	@Nullable private Object userData = null;

	@NonNull private final Object lock = new Object();
	// Read only when a request starts, so a change affects later requests only.
	private int retryCount = -1;
	@NonNull private final Connection connection;

	@Keep public Session(@NonNull Connection connection) { this.connection = connection; }

	@Keep public void SetListener(@Nullable Listener listener) { synchronized(lock) { this.listener = listener; } }
	@Keep public void SetRetryCount(int retryCount) { this.retryCount = retryCount; }

	@Keep public void Request(@NonNull Request.Data data) { Request(data, null); }
	@Keep public void Request(@NonNull Request.Data data, @Nullable Object userData)
	{
		synchronized(lock)
		{
			if(request != null)
			{
				request.SetListener(null); // In case if caller won't call Cancel(), so current request won't notify us about its canceling
				request.Cancel(); // Cancel current request
			}

			this.userData = userData;
			request = connection.Request(data);
			request.SetRetryCount(retryCount);
			request.SetListener(this);
			request.Start();
		}
	}

	// The request keeps this session as its listener, so its thread still reports the cancel or
	// failure it ends with.
	@Keep public void Cancel()
	{
		synchronized(lock)
		{
			if(request != null)
			{
				request.Cancel();
				request = null;
			}
		}
	}

	// The session listener is invoked outside the lock, so other threads can call SetListener,
	// Request or Cancel while it runs.
	@Override public void OnRequestCanceled()
	{
		Listener l;
		Object ud;

		synchronized(lock)
		{
			l = listener;
			ud = userData;
			userData = null;
			request = null;
		}

		if(l != null) l.OnSessionCanceled(ud);
	}

	@Override public void OnRequestFailed(@NonNull Error error)
	{
		Listener l;
		Object ud;

		synchronized(lock)
		{
			l = listener;
			ud = userData;
			userData = null;
			request = null;
		}

		if(l != null) l.OnSessionFailed(error, ud);
	}

	@Override public void OnResponseValidationFailed(@NonNull Pair<String, String> response)
	{
		Listener l;
		Object ud;

		synchronized(lock)
		{
			l = listener;
			ud = userData;
			userData = null;
			request = null;
		}

		// A rejected response reaches the session listener as a failure with a generic Error, not
		// as a separate callback.
		Error err = new Error("Couldn't validate response");

		if(l != null) l.OnSessionFailed(err, ud);
	}

	// Clearing request means a later Cancel will not interrupt the finished thread.
	@Override public void OnResponseValidated(@NonNull String data)
	{
		Listener l;
		Object ud;

		synchronized(lock)
		{
			l = listener;
			ud = userData;
			userData = null;
			request = null;
		}

		if(l != null) l.OnSessionUpdated(data, ud);
	}
}
