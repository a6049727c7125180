// Stand-in for Google Play services' GoogleApiClient (the services are not rebuilt). It behaves
// as a device without Google Play services: connect() reports SERVICE_MISSING, without a
// resolution, to the registered listeners on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context context;

		public Builder(Context context) { this.context = context; }

		/**
		 * Ignored here; the real builder uses these to set up the connection.
		 */
		public Builder useDefaultAccount() { return this; }
		public Builder addApi(Api api) { return this; }
		public Builder addScope(Scope scope) { return this; }
		public GoogleApiClient build() { return new GoogleApiClient(); }
	}

	private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
	private boolean connected = false;

	public void registerConnectionFailedListener(OnConnectionFailedListener listener) { failedListeners.add(listener); }

	public boolean isConnected() { return connected; }

	public void connect()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override public void run()
			{
				for(OnConnectionFailedListener l : new ArrayList<>(failedListeners))
					l.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
			}
		});
	}

	public void disconnect() { connected = false; }
}
