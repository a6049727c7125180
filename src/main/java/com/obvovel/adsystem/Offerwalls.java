/*
 * Manages the offerwall providers for this module. At construction it collects each built provider
 * that supports the offerwalls module and hooks one shared relay listener onto each. Refresh data
 * names a provider; Refresh picks the first provider that responds to that name as the current
 * one, and Show delegates to it. Release unhooks the relay before dropping the providers.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvovel.adsystem.modulesservices.IOfferwallsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Offerwalls extends Module
{
	@Keep
	public interface IOfferwalls
	{
		void OnOfferwallsShow(@NonNull Parameters.EProviders offerwall);
		void OnOfferwallsHide(@NonNull Parameters.EProviders offerwall);
		void OnOfferwallsPointsReceived(@NonNull Parameters.EProviders offerwall, int amount);
	}

	@NonNull
	private static final String TAG = "AdSystem: Offerwalls";

	@Nullable
	final IOfferwalls listener;
	/**
	 * Relay registered on every provider. Each event is wrapped in a Runnable queued by
	 * AddCallback, so the app listener runs when the ad system runs its callbacks, not on the
	 * provider's calling thread. The null check inside each Runnable allows a null listener.
	 */
	private final IOfferwalls providersListener =
	new IOfferwalls()
	{
		@Override
		public void OnOfferwallsPointsReceived(@NonNull final Parameters.EProviders offerwall, final int amount)
		{
			GetAdSystem().AddCallback(new Runnable() { @Override public void run() { if(listener != null) listener.OnOfferwallsPointsReceived(offerwall, amount); }});
		}

		@Override
		public void OnOfferwallsShow(@NonNull final Parameters.EProviders offerwall)
		{
			GetAdSystem().AddCallback(new Runnable() { @Override public void run() { if(listener != null) listener.OnOfferwallsShow(offerwall); }});
		}
		@Override
		public void OnOfferwallsHide(@NonNull final Parameters.EProviders offerwall)
		{
			GetAdSystem().AddCallback(new Runnable() { @Override public void run() { if(listener != null) listener.OnOfferwallsHide(offerwall); }});
		}
	};


	@NonNull
	private IOfferwallsService[] offerwalls = new IOfferwallsService[0];
	@Nullable
	private IOfferwallsService currentOfferwall = null;


	@SuppressWarnings("unchecked")
	@Keep
	public Offerwalls(@NonNull Communicator communicator, @Nullable IOfferwalls listener, @NonNull Map<Integer, Object> parameters)
	{
		super(communicator, "Offerwalls");
		this.listener = listener;

		List<IOfferwallsService> providers = Provider.BuildAll(Parameters.EModule.OFFERWALLS, parameters, IOfferwallsService.class);
		offerwalls = providers.toArray(new IOfferwallsService[providers.size()]);

		for(IOfferwallsService offerwall : offerwalls)
		{
			offerwall.OfferwallsAddListener(providersListener);
		}

		PostInit();
	}

	@Override
	@Keep
	public void Release()
	{
		for(IOfferwallsService offerwall : offerwalls)
		{
			offerwall.OfferwallsRemoveListener(providersListener);
		}
		currentOfferwall = null;
		offerwalls = new IOfferwallsService[0];
		super.Release();
	}


	@Keep
	public boolean Show()
	{
		// False until a refresh has matched a provider; after that, whatever the provider returns.
		return currentOfferwall != null && currentOfferwall.OfferwallsShow();
	}

	@Override
	public void Refresh(@SuppressWarnings("unused") int responseCode, @NonNull JSONObject json)
	{
		String offerwallName = json.optString("Offerwall");
		// currentOfferwall is not cleared before this search, so when nothing matches, a provider
		// chosen by an earlier refresh stays current and is refreshed below. The error is logged
		// only if no refresh has ever matched.
		for(IOfferwallsService offerwall : offerwalls)
		{
			// The cast holds because BuildAll only returns Provider instances.
			Provider provider = (Provider) offerwall;
			if(provider.RespondsTo(offerwallName))
			{
				currentOfferwall = offerwall;
				break;
			}
		}

		if(currentOfferwall == null)
		{
			if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.e(TAG, "System received request for Offerwalls from unknown provider: "+offerwallName);
		}
		else
			currentOfferwall.Refresh();
	}

	@Override
	protected void RefreshFromCache(@NonNull JSONObject json, @SuppressWarnings("unused") long lastSaveTime, @SuppressWarnings("unused") long lastSessionTime)
	{
		// Cached data goes through the same selection path, with 0 passed as the unused response
		// code.
		Refresh(0, json);
	}

	@NonNull
	@Override
	protected JSONObject BuildRefreshQuery(@SuppressWarnings("unused") int nRefreshID, @NonNull JSONObject args, boolean testMode)
	{
		if(testMode)
		{
			Utils.JSONExtendParams(args, offerwalls);
		}
		return args;
	}
}
