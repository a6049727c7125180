/*
 * Keeps a static registry of provider factories keyed by provider id, plus a cache of built
 * providers held by soft references, so modules that ask for the same id share one live instance.
 * Build checks the caller's parameters for the provider's flags entry, then reuses or builds the
 * instance and returns it only if it implements the requested type. The device id is announced
 * once to cached providers and handed to any provider built later.
 */
package com.obvovel.adsystem;

import android.content.pm.ApplicationInfo;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class Provider
{
	private final static @NonNull Map<Integer, Factory> types = new HashMap<>();
	/**
	 * Soft references let an unused provider be collected. Cleared entries are removed lazily, in
	 * Build and in AnnaunceGeneratedDeviceId.
	 */
	private final static @NonNull Map<Integer, SoftReference<Provider>> instances = new HashMap<>();
	private final static @NonNull Object lock = new Object();
	private static boolean deviceIdGenerated = false;

	/**
	 * Builds instances of a provider
	 */
	public interface Factory
	{
		Provider Build(@NonNull Map<Integer, Object> parameters, int parametersFlag);
	}

	@CheckResult
	protected static @NonNull <Type> List<Type> BuildAll(int module, @NonNull Map<Integer, Object> parameters, @NonNull Class<Type> type)
	{
		List<Type> list = new LinkedList<>();

		// Ids 0 to 31 are tried in order, so the list follows provider id order.
		for(int i = 0; i < 32; ++i)
		{
			Type provider = Build(i, module, parameters, type);
			if(provider != null)
			{
				list.add(provider);
			}
		}

		return list;
	}

	@CheckResult
	protected static @Nullable <Type> Type Build(int providerID, int module, @NonNull Map<Integer, Object> parameters, @NonNull Class<Type> type)
	{
		// check if correct modules exist
		{
			try
			{
				// The flags entry sits at key providerID<<8, the same key as the FLAGS constants,
				// and every bit of module must be set. For example, ADCOLONY (1) reads key 256,
				// and flags 9216 (1024|8192) pass for OFFERWALLS (1024), since 9216 & 1024 = 1024.
				// A missing or non-Integer entry throws, and the method returns null.
				int providerFlags = (Integer) parameters.get(providerID<<8);
				if((providerFlags & module) != module)
				{
					return null;
				}
			}
			catch(Exception ignored)
			{
				return null;
			}
		}

		Provider instance = null;
		{
			SoftReference<Provider> softReference;
			synchronized(lock)
			{
				softReference = instances.get(providerID);
			}
			// A cached instance is reused as it is, so the parameters given here reach the factory
			// only when a new instance is built.
			if(softReference != null)
			{
				instance = softReference.get();
				if(instance == null)
				{
					synchronized(lock)
					{
						instances.remove(providerID);
					}
				}
			}
		}

		if(instance == null)
		{
			Factory factory = types.get(providerID);
			if(factory == null)
			{
				return null;
			}

			try
			{
				instance = factory.Build(parameters, providerID<<8);
				instance.SetId(providerID);
				try
				{
					// A provider that implements IAdSystemNotification becomes an ad system
					// listener. For any other provider the cast throws and the exception is
					// ignored.
					AdSystem.IAdSystemNotification listener = (AdSystem.IAdSystemNotification) instance;
					instance.GetAdSystem().AddListener(listener);
				}
				catch(Exception ignored) { }
				boolean deviceIdWasGenerated;
				// The instance is cached and the flag read under the same lock the announcement
				// uses, so each provider built here gets the device id once, either below or from
				// AnnaunceGeneratedDeviceId.
				synchronized(lock)
				{
					instances.put(providerID, new SoftReference<>(instance));
					deviceIdWasGenerated = deviceIdGenerated;
				}
				if(deviceIdWasGenerated)
				{
					instance.OnDeviceIdGenerated(instance.GetDeviceId());
				}
			}
			catch(Exception ignored)
			{
				return null;
			}
		}

		// A cached provider that lacks the requested type yields null but stays cached.
		if(type.isAssignableFrom(instance.getClass()))
		{
			//noinspection unchecked
			return (Type) instance;
		}

		return null;
	}

	protected static void AnnaunceGeneratedDeviceId(@NonNull String deviceId)
	{
		Map<Integer, SoftReference<Provider>> localInstances;
		synchronized(lock)
		{
			// Only the first announcement is acted on; later calls return at once.
			if(deviceIdGenerated)
			{
				return;
			}
			deviceIdGenerated = true;
			localInstances = new HashMap<>(instances);
		}

		Provider provider;
		ArrayList<Integer> toDeleteKeys = new ArrayList<>();
		for(Map.Entry<Integer, SoftReference<Provider>> entry : localInstances.entrySet())
		{
			provider = entry.getValue().get();
			if(provider == null)
			{
				toDeleteKeys.add(entry.getKey());
			}
			else
			{
				provider.OnDeviceIdGenerated(deviceId);
			}
		}

		synchronized(lock)
		{
			for(Integer key : toDeleteKeys)
			{
				instances.remove(key);
			}
		}
	}

	/**
	 * Function that registers provider's factory class from which AdSystem object can instantiate it.
	 * @param providerID id of provider that will be paired with his respective provider type.
	 * @param providerFactory factory of the provider's class that will create instances of it.
	 */
	@Keep
	public static void Register( int providerID, @NonNull Factory providerFactory)
	{
		types.put(providerID, providerFactory);
	}

	protected static void RegisterDefault()
	{
		//noinspection unchecked
		final Pair<Parameters.EProviders, String>[] providers = new Pair[]
		{
			Pair.create(Parameters.EProviders.ADCOLONY, "AdColony"),
			Pair.create(Parameters.EProviders.ADDUPLEX, "AdDuplex"),
			Pair.create(Parameters.EProviders.ADMOB, "AdMob"),
			Pair.create(Parameters.EProviders.ADWORDS, "AdWords"),
			Pair.create(Parameters.EProviders.AMAZON, "Amazon"),
			Pair.create(Parameters.EProviders.CHARTBOOST, "Chartboost"),
			Pair.create(Parameters.EProviders.FLURRY, "Flurry"),
			Pair.create(Parameters.EProviders.IAD, "IAd"),
			Pair.create(Parameters.EProviders.INMOBI, "InMobi"),
			Pair.create(Parameters.EProviders.MILLENNIAL, "Millennial"),
			Pair.create(Parameters.EProviders.OBVOVEL, "Obvovel"),
			Pair.create(Parameters.EProviders.SPONSORPAY, "Sponsorpay"),
			Pair.create(Parameters.EProviders.TAPJOY, "Tapjoy"),
			Pair.create(Parameters.EProviders.TUNE, "Tune")
		};

		for(Pair<Parameters.EProviders, String> provider : providers)
		{
			// For example, "AdMob" gives com.obvovel.adproviders.AdMob$Factory. A class that is
			// absent or cannot be created through a no-argument constructor is skipped, so only
			// factories whose classes load get registered.
			String factory = String.format("com.obvovel.adproviders.%s$Factory", provider.second);
			try
			{
				@SuppressWarnings("UnnecessaryLocalVariable")
				Factory f = (Factory)Class.forName(factory).newInstance();
				Register(provider.first.asInt(), f);
			} catch(Exception ignored) { }
		}
	}

	static void UnregisterDefault()
	{
		// Removes every factory, including those added through Register.
		types.clear();
	}

	static void ClearInstances()
	{
		synchronized(lock)
		{
			// The device id flag stays set, so providers built later still receive the id.
			instances.clear();
		}
	}

	@SuppressWarnings("unused")
	@NonNull
	abstract protected JSONObject GetParameters(@NonNull JSONObject info);
	@CheckResult
	abstract protected boolean RespondsTo(@NonNull String offerwallName);
	abstract protected void OnDeviceIdGenerated(@NonNull String generatedDeviceId);


	@CheckResult
	protected @NonNull String GetDeviceId()
	{
		return Device.GENERATED_DEVICE_ID;
	}
	@CheckResult
	protected @NonNull String GetAplicationVersion()
	{
		return Device.APP_VERSION;
	}
	@CheckResult
	protected @NonNull AdSystem.EMarket GetDeviceMarket()
	{
		return Device.MARKET;
	}

	@CheckResult
	protected @NonNull AdSystem GetAdSystem()
	{
		return adSystem;
	}


	private final @NonNull AdSystem adSystem;
	private @NonNull final String name;
	private int providerId = 0;


	public Provider(@NonNull String name)
	{
		super();

		this.name = name;
		this.adSystem = AdSystem.GetInstance();
	}

	private void SetId( int providerId )
	{
		this.providerId = providerId;
	}

	@CheckResult
	protected int GetId()
	{
		return providerId;
	}

	@CheckResult
	protected @NonNull String GetName()
	{
		return name;
	}

	@CheckResult
	protected boolean IsInDebugMode()
	{
		return (adSystem.GetActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
