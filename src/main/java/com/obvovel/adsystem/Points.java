/*
 * Takes reward lists from refresh data, lets the app listener accept each reward, and reports the
 * accepted ones back in a consume request. A lock-guarded consuming flag allows one batch in
 * flight at a time. Refresh sets the flag, and the request listener clears it, together with the
 * stored consume body, when the request ends. Rewards that arrive while a batch is in flight are
 * dropped, not queued.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Points extends Module
{
	/**
	 * These are octal literals that evaluate to 0 and 1. POINTS_DEFAULT is also the fallback for
	 * count and type below.
	 */
	public static final int POINTS_DEFAULT          = 00000;
	public static final int POINTS_PREMIUM          = 00001;


	@NonNull
	private static final String TAG = "AdSystem: Points";

	@Nullable
	final IPoints listener;

	@Keep
	public interface IPoints
	{
		boolean OnPointsReceived(String name, int count, int type);
	}


	@NonNull
	private final Object lock = new Object();
	/**
	 * True from the moment Refresh accepts a batch until the consume request is validated,
	 * rejected, fails or is cancelled.
	 */
	private boolean consuming = false;
	private int retryCount = 0;
	@Nullable
	private JSONObject consume = null;
	@NonNull
	private final Request.Listener requestListener =
	new Request.Listener()
	{
		@SuppressWarnings("NullableProblems")
		@Override
		protected void OnRequestCanceled()
		{
			// While retryCount is above zero, the same stored consume body is resent after a delay
			// of 30000 passed to PushTask, and consuming stays true meanwhile. With no retries
			// left, the batch is abandoned.
			if(retryCount == 0)
			{
				synchronized(lock)
				{
					consuming = false;
					consume = null;
				}
			}
			else
			{
				Communicator().PushTask(new Runnable() { @Override public void run()
				{
					--retryCount;
					Assert.assertNotNull(consume);
					Request.Data requestData = new Request.Data(consume);
					Connection().RequestStartWithListener(requestData, requestListener);
				} }, 30000);
			}
		}

		@SuppressWarnings("NullableProblems")
		@Override
		protected void OnRequestFailed(@NonNull Error error)
		{
			if(retryCount == 0)
			{
				synchronized(lock)
				{
					consuming = false;
					consume = null;
				}
			}
			else
			{
				Communicator().PushTask(new Runnable() { @Override public void run()
				{
					--retryCount;
					Assert.assertNotNull(consume);
					Request.Data requestData = new Request.Data(consume);
					Connection().RequestStartWithListener(requestData, requestListener);
				} }, 30000);
			}
		}

		@SuppressWarnings("NullableProblems")
		@Override
		protected void OnResponseValidationFailed(@NonNull Pair<String, String> responseError)
		{
			// A response, valid or not, ends the batch with no retry.
			synchronized(lock)
			{
				consuming = false;
				consume = null;
			}
		}

		@SuppressWarnings("NullableProblems")
		@Override
		protected void OnResponseValidated(@NonNull String responseText)
		{
			synchronized(lock)
			{
				consuming = false;
				consume = null;
			}
		}
	};


	@Keep
	public Points(@NonNull Communicator communicator, @Nullable IPoints listener)
	{
		super(communicator, "Points");

		this.listener = listener;

		PostInit();
	}

	@Override
	protected void Refresh(@SuppressWarnings("unused") int nRefreshID, @NonNull JSONObject json)
	{
		final JSONArray rewards = json.optJSONArray("rewards");

		synchronized(lock)
		{
			if(consuming)
			{
				return;
			}
			if(rewards == null || rewards.length() == 0)
			{
				return;
			}
			consuming = true;
		}


		// The listener is called from a queued ad system callback, not on the thread that called
		// Refresh.
		GetAdSystem().AddCallback(new Runnable() { @Override public void run()
		{
			JSONArray array = new JSONArray();
			for(int i = 0; i < rewards.length(); ++i)
			{
				JSONObject reward = rewards.optJSONObject(i);
				@SuppressWarnings("UnnecessaryLocalVariable")
				String name = reward.optString("name");
				int count = Utils.OptIntFormJson(reward, "count", POINTS_DEFAULT);
				int type = Utils.OptIntFormJson(reward, "type", POINTS_DEFAULT);
				final boolean handled = listener != null && listener.OnPointsReceived(name, count, type);
				// An unhandled reward is forced to count 0, so it is left out of the consume list.
				// For example, a reward with count 5 that the listener rejects is not reported,
				// and neither is one with no count field, which defaults to 0.
				if(!handled)
				{
					if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
					{
						Log.w(TAG, "Points wasn't consumed!");
					}
					count = 0;
				}
				if(count > 0)
				{
					// The original JSON object is added, so the request carries its own count
					// field, not the local variable.
					array.put(reward);
				}
			}

			consume = new JSONObject();
			try
			{
				consume.put("consume", array);
			}
			catch(JSONException ignored)
			{
				if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				{
					Log.e(TAG, "Exception while building points' consume request!");
				}
			}
			Request.Data requestData = new Request.Data(consume);
			Connection().RequestStartWithListener(requestData, requestListener);
		} });
	}
}
