/*
 * Keeps an ad system's modules in sync with a remote server. The constructor builds the default
 * request fields, opens a session, works out a device identifier from the IMEI, Android ID and
 * advertising ID, and hooks into lifecycle and connectivity events. Start waits until a device ID
 * is loaded, replays the last cached reply into each module and schedules refreshes on the
 * executor. Each refresh collects one query from all modules, sends it, and on reply hands the
 * JSON back to every module, notifies the listener and schedules the next refresh. All state flags
 * sit in one EnumSet guarded by lock, which is also the monitor that paused refreshes wait on.
 * Listener callbacks go through AdSystem.AddCallback rather than being called on pool threads.
 */
package com.obvovel.adsystem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressWarnings("unused")
@Keep
public class Communicator
{
	private static final @NonNull String TAG = "AdSystem: Communicator";
	
	/**
	 * Module slot indices 0 to 11; MODULES_COUNT is one past the last index.
	 */
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_DLC					= 0;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_OFFERS				= 1;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_POINTS				= 2;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_BANNERS				= 3;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_OFFERWALLS			= 4;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_INTERSTITIALS		= 5;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_NORDCURRENTINTERSTITIALS = 6;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_NORDCURRENTOFFERWALL = 7;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_ADVERTISERS			= 8;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_EVENTS				= 9;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_SAVES				= 10;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULE_FRIENDS				= 11;
	@SuppressWarnings("WeakerAccess")
	protected final static Integer MODULES_COUNT				= 12;

	/**
	 * Every callback is posted through AddCallback, so it runs wherever AdSystem runs its
	 * callbacks, not on the refresh thread.
	 */
	@Keep
	public interface ICommunicator
	{
		void OnCommunicatorDeviceIdLoaded();
		void OnCommunicatorResponseReceived();
		void OnCommunicatorResponseReceiveFailed();
	}

	/**
	 * Lifecycle hooks. OnStop sets PAUSED, which makes any refresh that reaches RefreshSession
	 * block. OnStart wakes it and forces a refresh, but only when the communicator was started and
	 * really was paused. OnResume and OnPause register and unregister the connectivity receiver,
	 * and OnResume rechecks the network because broadcasts sent while unregistered are missed.
	 */
	@NonNull private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification()
	{
		public void OnCreate() { }

		public void OnStart()
		{
			synchronized ( lock )
			{
				// Waking before clearing PAUSED is fine: both happen under lock, so waiters run
				// only after the lock is released, and by then they see PAUSED gone.
				lock.notifyAll();
				boolean resume = moduleStatus.remove( ModuleStatus.PAUSED );
				if ( !moduleStatus.contains( ModuleStatus.STARTED ) || !resume )
				{
					return;
				}
			}
			
			// Forced, so this refresh is scheduled even when another one is already pending.
			AddRefreshTask(0L, true, false);
		}

		public void OnResume()
		{
			RegisterNetworkStatusListener();
			UpdateNetworkStatus();
		}

		public void OnStop()
		{
			synchronized ( lock )
			{
				moduleStatus.add( ModuleStatus.PAUSED );
			}
		}

		public void OnPause()
		{
			UnregisterNetworkStatusListener();
		}

		public void OnDestroy() { }
		public void OnActivityResult(int requestCode, int resultCode, Intent data) { }

		public void OnAdvertisingIdReceived()
		{
			// The advertising ID arrives asynchronously and enters the same selection as the other
			// ID sources.
			NewDeviceIdGenerated(Device.ADVERTISING_ID, DeviceIdFlag.DEVICE_ID_IDFA);
		}
	};

	/**
	 * The values are combined as flags in moduleStatus. Return values of add and remove are used
	 * as "state changed" tests, so each transition acts once.
	 */
	private enum ModuleStatus
	{
		STOPPED,
		INITIALISED,
		INITIATED,                        // If INITIALISED == false, then true means initiated without finishing
		STARTED,
		PAUSED,
		TEST_MODE,
		CANCELED_REFRESH,
		HAS_INTERNET_CONNECTION,
		REGISTERED_TO_NETWORK_LISTENER
	}

	/**
	 * The values are distinct bits so they can be ORed into deviceIdStatus. For example,
	 * hasFlag(3, IMEI) and hasFlag(3, AID) are true, but hasFlag(3, IDFA) is false.
	 */
	private enum DeviceIdFlag
	{
		DEVICE_ID_NONE(0),
		DEVICE_ID_IMEI(1),
		DEVICE_ID_AID(2),
		DEVICE_ID_IDFA(4);

		private final long value;
		DeviceIdFlag(long value) { this.value = value; }
		public long value() { return value; }
		public static boolean hasFlag(long value, @NonNull DeviceIdFlag flag) { return (flag.value & value) == flag.value; }
	}

	/**
	 * Shared by PushTask and AddRefreshTask. After Release shuts it down, both of them stop
	 * scheduling. A refresh blocked while paused occupies one of the four threads.
	 */
	@NonNull private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

	/**
	 * Modules are held weakly, so a module can be collected without being removed through
	 * SetModule.
	 */
	@NonNull private final Map<String, WeakReference<Module>> modules = new HashMap<>();
	@NonNull private final Object lock = new Object();
	/**
	 * Read and written only under lock. Release replaces the whole set with STOPPED alone.
	 */
	private EnumSet<ModuleStatus> moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
	/**
	 * Bits of the ID sources that have already reported. AID counts as complete only after IMEI
	 * has reported, and IDFA only after both.
	 */
	private long deviceIdStatus = DeviceIdFlag.DEVICE_ID_NONE.value();
	@NonNull private final WeakReference<AdSystem> adSystem;
	@NonNull final Map<Integer, Object> parameters;
	/*package*/ final @Nullable ICommunicator listener;
	
	/**
	 * Last server "Stamp" accepted. A reply whose stamp is not greater than this one is treated as
	 * a failure.
	 */
	private long currentStamp = 0;
	/**
	 * elapsedRealtime at the moment currentStamp was accepted; GetServerTime uses it.
	 */
	private long stampUpdate = 0;
	/**
	 * Number of refresh tasks scheduled or running; AddRefreshTask uses it to limit pending
	 * refreshes.
	 */
	private int refreshTaskCount = 0;
	/**
	 * Incremented before each request, so the first index is 1. An index of 0 means no request was
	 * sent, and RefreshFail then skips notifying the modules.
	 */
	private int nextRefreshIndex = 0;
	
	/**
	 * Starts from the stashed value. It becomes "" if a matching source reports null and nothing
	 * was stashed.
	 */
	@NonNull private String deviceId;
	/**
	 * DeviceIdFlag value of the source chosen for deviceId, or 0 while none has been chosen.
	 */
	private long deviceIdType = 0;

	/**
	 * The order matters here. The stash is read before NewDeviceIdGenerated compares against it,
	 * and the Connection statics are set before the Connection is built.
	 */
	@Keep
	public Communicator(final @Nullable ICommunicator listener, final @NonNull Map<Integer, Object> parameters)
	{
		this.listener = listener;
		this.parameters = parameters;

		AdSystem adSystem = AdSystem.GetInstance();
		this.adSystem = new WeakReference<>( adSystem );
		
		deviceId = GetDeviceIdFromStash();
		deviceIdType = GetDeviceIdTypeFromStash();
		
		// Creating default data form network request
		JSONObject sendData = new JSONObject();
		Utils.JSONPut( sendData, "cm", "ss" );
		Utils.JSONPut( sendData, "cc", Device.NETWORK_COUNTRY_ISO );
		Utils.JSONPut( sendData, "app", parameters.get( Parameters.EKey.COMMUNICATOR_APP_ID ) );
		Utils.JSONPut( sendData, "version", Device.APP_VERSION );
		Utils.JSONPut( sendData, "vcode", String.valueOf( Device.APP_CODE ) );
		Utils.JSONPut( sendData, "operatorName", Device.OPERATOR_NAME );
		Utils.JSONPut( sendData, "lc", Device.LOCALE_COUNTRY );
		Utils.JSONPut( sendData, "ll", Device.LOCALE_LANG );
		Utils.JSONPut( sendData, "br", Build.BRAND);
		Utils.JSONPut( sendData, "av", Build.VERSION.RELEASE );
		Utils.JSONPut( sendData, "pm", Build.MODEL );
		Utils.JSONPut( sendData, "device", Build.BRAND + " " + Build.MODEL);
		Utils.JSONPut( sendData, "rt", Device.ROOTED ? "1" : "0" );
		Utils.JSONPut( sendData, "v", "2" );
		Utils.JSONPut( sendData, "lang", parameters.get( Parameters.EKey.COMMUNICATOR_LANGUAGE ) );
		
		// "-" marks an unknown network country, so the locale country is used instead. For
		// example, "-" with locale "DE" sends ac "DE", while "-" with an empty locale sends no ac
		// at all.
		String countryIso = Device.NETWORK_COUNTRY_ISO.equals("-") ? Device.LOCALE_COUNTRY : Device.NETWORK_COUNTRY_ISO;
		if ( !countryIso.equals("") && !countryIso.equals("-") )
		{
			Utils.JSONPut( sendData, "ac", countryIso );
		}
		
		if ( Device.MARKET == AdSystem.EMarket.AMAZON )
		{
			Utils.JSONPut( sendData, "market", "amazon" );
		}
		
		// This becomes the base set of fields; later ApplyDefaultData calls in this class supply
		// language, IDs and coordinates.
		Request.Data.ResetDefaultData(sendData);
		
		try
		{
			// The server URL can be replaced with the "adsystem.server.url" system property. A
			// malformed value leaves _urls unchanged.
			Connection._urls = new URL[]{
				new URL( System.getProperty( "adsystem.server.url", "https://server1.vendor.example/UDS/update_hd.php" ) ),
			};
		}
		catch( MalformedURLException ignored ) { }
		
		// Static, so it is shared by every Connection and must be set before the one below is
		// created.
		Connection._key = (String)parameters.get( Parameters.EKey.COMMUNICATOR_SECRET_KEY );
		
		connection = new Connection();
		session = connection.OpenSession();
		
		Session.Listener sessionListener = new Session.Listener()
		{
			@Override
			protected void OnSessionUpdated( final @NonNull String data, final @Nullable Object userData )
			{
				// userData is the refresh index that RefreshSession passed to session.Request.
				final int pRefreshIndex = userData == null ? 0 : (Integer)userData;
				
				final JSONObject json = Utils.JSONParse( data );
				if ( json == null )
				{
					RefreshFail( pRefreshIndex, true );
					return;
				}
				
				// optLong gives 0 when "Stamp" is missing, so such a reply always fails. For
				// example, with currentStamp 1000, a new stamp of 1000 fails and is retried after
				// 60 s.
				long newStamp = json.optLong( "Stamp" );
				if ( currentStamp >= newStamp )
				{
					RefreshFail( pRefreshIndex, true );
					return;
				}
				
				currentStamp = newStamp;
				stampUpdate = SystemClock.elapsedRealtime();
				
				// The presence of the key, not its value, sets or clears TEST_MODE; the next query
				// reads it through IsTestMode.
				if ( json.has("TestMode") )
				{
					synchronized ( lock ) { moduleStatus.add( ModuleStatus.TEST_MODE ); }
				}
				else
				{
					synchronized ( lock ) { moduleStatus.remove( ModuleStatus.TEST_MODE ); }
				}
				
				// Modules receive the same index they built their query for, so they can match the
				// reply to their request.
				Utils.ForEach(modules.values(), new Utils.SimpleAction<Module>() {
					@Override
					public void simplePerform(Module p)
					{
						p.Refresh(pRefreshIndex, json);
					}
				});
				
				AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if ( listener != null )
						{
							listener.OnCommunicatorResponseReceived();
						}
					}
				});

				// Reschedule next refresh
				AddRefreshTask(Utils.OptLongFormJson( json, "Refresh", 60 ), false, true);
				
				// Save data
				synchronized ( lock )
				{
					// Persists the reply together with both clocks, just after the next refresh
					// was scheduled from the server's "Refresh" seconds (60 by default). Start
					// later hands these back to modules through RefreshFromCache.
					AdSystem adSystem = Communicator.this.adSystem.get();
					if ( adSystem != null )
					{
						SharedPreferences sharedPref = adSystem.GetActivity().getPreferences( Context.MODE_PRIVATE );
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString( "AdSystemResponse", json.toString() );
						editor.putLong( "AdSystemResponseUpTime" , stampUpdate );
						editor.putLong( "AdSystemResponseSavedOn" , System.currentTimeMillis() );
						editor.apply();
					}
				}
			}

			// Any session error takes the same path as a bad reply: notify, let the modules know,
			// and retry after 60 s.
			@Override protected void OnSessionFailed( final @NonNull Error error, final @Nullable Object userData )
			{
				int pRefreshIndex = userData == null ? 0 : (Integer)userData;

				RefreshFail(pRefreshIndex, true);
			}
		};
		session.SetListener( sessionListener );
		Integer retryCount = (Integer)parameters.get( Parameters.EKey.COMMUNICATOR_RETRY_COUNT );
		if ( retryCount == null )
		{
			retryCount = -1;
		}
		// A missing retry count is passed on as -1.
		session.SetRetryCount( retryCount );

		// The Android ID is available at once. The IMEI follows the permission answer, and the
		// advertising ID follows OnAdvertisingIdReceived.
		NewDeviceIdGenerated(Device.ANDROID_ID, DeviceIdFlag.DEVICE_ID_AID);
		// When the permission is granted, the last known coordinates are added to the default
		// request data. Any exception is only logged, and only at DETAILED level. No handler is
		// given for denial.
		adSystem.RequestPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable()
		{
			public void run()
			{
				try
				{
					AdSystem adSystem = Communicator.this.adSystem.get();
					if ( adSystem != null )
					{
						Activity activity = adSystem.GetActivity();
						LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
						//noinspection ConstantConditions
						if ( ActivityCompat.checkSelfPermission( activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission( activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED )
						{
							//noinspection ConstantConditions
							Location loc = lm.getLastKnownLocation( lm.getBestProvider(new Criteria(), false) );

							JSONObject sendData = new JSONObject();
							Utils.JSONPut( sendData, "xx", String.valueOf( loc.getLatitude() ) );
							Utils.JSONPut( sendData, "yy", String.valueOf( loc.getLongitude() ) );
							Request.Data.ApplyDefaultData( sendData );
						}
					}
				}
				catch ( Exception e )
				{
					if ( LogLevelEnabled(Parameters.ELogLevels.DETAILED) )
					{
						Log.e( "AdSystem: Device", "Error getting coordinates (" + e.getMessage() + ")" );
					}
				}
			}
		}, null);

		// Whether the IMEI read succeeds, fails or the permission is denied, NewDeviceIdGenerated
		// is called for the IMEI source. A null ID still marks that source as reported, so AID and
		// IDFA selection can complete.
		adSystem.RequestPermission(android.Manifest.permission.READ_PHONE_STATE, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AdSystem adSystem = Communicator.this.adSystem.get();
					if ( adSystem == null )
					{
						// Thrown so that a missing AdSystem goes through the catch block and
						// reports a null IMEI.
						throw new NullPointerException();
					}

					@SuppressWarnings("ConstantConditions")
					TelephonyManager tm = (TelephonyManager)adSystem.GetActivity().getSystemService( Context.TELEPHONY_SERVICE);
					@SuppressWarnings("ConstantConditions")
					String deviceID = tm.getDeviceId();
					Device.IMEI = deviceID;
					NewDeviceIdGenerated(Device.IMEI, DeviceIdFlag.DEVICE_ID_IMEI);
				}
				catch (Exception e)
				{
					if ( LogLevelEnabled(Parameters.ELogLevels.DETAILED) )
					{
						Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
					}
					NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
				}
			}
		}, new Runnable() {
			@Override
			public void run()
			{
				NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
			}
		});
		
		adSystem.AddListener( adsystemService );
		
		// When the language parameter is already set, this call returns at once, since it compares
		// against the same value.
		SetLanguage( (String)parameters.get( Parameters.EKey.COMMUNICATOR_LANGUAGE ) );
		RegisterNetworkStatusListener();
		UpdateNetworkStatus();
	}

	/**
	 * Stops the receiver and the session, drops every status flag except STOPPED and interrupts
	 * pool threads. After this, PushTask and AddRefreshTask schedule nothing.
	 */
	@Keep
	public void Release()
	{
		UnregisterNetworkStatusListener();
		session.Cancel();
		synchronized ( lock ) { moduleStatus = EnumSet.of(ModuleStatus.STOPPED); }
		executor.shutdownNow();
		AdSystem adSystem = this.adSystem.get();
		if ( adSystem != null )
		{
			adSystem.RemoveListener( adsystemService );
		}
		modules.clear();
	}

	/**
	 * Has three outcomes. If already started, nothing happens. If no device ID is loaded yet,
	 * INITIATED is recorded so that NewDeviceIdGenerated calls Start again once it is. Otherwise
	 * STARTED is set, and a pool task starts the modules and runs the first refresh immediately.
	 */
	@Keep
	public void Start()
	{
		synchronized ( lock )
		{
			if ( moduleStatus.contains( ModuleStatus.STARTED ) )
			{
				return;
			}
			if ( !moduleStatus.contains( ModuleStatus.INITIALISED ) )
			{
				moduleStatus.add( ModuleStatus.INITIATED );
				return;
			}
			moduleStatus.add( ModuleStatus.STARTED );
		}
		
		if ( LogLevelEnabled(Parameters.ELogLevels.ALL) )
		{
			Log.d(TAG, "Starting session!");
		}
		
		PushTask(new Runnable() {
			public void run() {
				AdSystem adSystem = Communicator.this.adSystem.get();
				if(adSystem != null) {
					SharedPreferences sharedPref = adSystem.GetActivity().getPreferences( Context.MODE_PRIVATE );
					final long savedOn = sharedPref.getLong( "AdSystemResponseSavedOn", 0);
					final long savedUptime = sharedPref.getLong( "AdSystemResponseUpTime", 0);
					final String data = sharedPref.getString( "AdSystemResponse", null );
					// The cache is parsed once. Each module is started first, and only then given
					// the cached reply with its saved wall-clock and uptime values.
					final JSONObject json = data != null ? Utils.JSONParse(data) : null;
					Utils.ForEach(modules.values(), new Utils.SimpleAction<Module>() {
						@Override protected void simplePerform(Module p) {
							p.Start();
							if(json != null) {
								p.RefreshFromCache(json, savedOn, savedUptime);
							}
						}
					});
				}
				// Not forced, so it is skipped when a refresh is already pending.
				AddRefreshTask(0, false, false);
			}
		}, 0);
	}
	
	@CheckResult
	@Keep
	public boolean IsTestMode()
	{
		synchronized ( lock )
		{
			return moduleStatus.contains( ModuleStatus.TEST_MODE );
		}
	}

	@CheckResult
	@Keep
	public boolean IsConnected()
	{
		synchronized ( lock )
		{
			return moduleStatus.contains( ModuleStatus.HAS_INTERNET_CONNECTION );
		}
	}

	@CheckResult
	@Keep
	public long GetTimeStamp()
	{
		return currentStamp;
	}

	@CheckResult
	@Keep
	public long GetServerTime()
	{
		// Treats the stamp as seconds and adds the whole seconds elapsed since it arrived. For
		// example, a stamp of 1000 received 90 500 ms ago gives 1090. It is 0 before any reply.
		return currentStamp != 0 ? currentStamp + (SystemClock.elapsedRealtime() - stampUpdate) / 1000 : 0;
	}

	@CheckResult
	@Keep
	public @NonNull String GetDeviceID()
	{
		return deviceId;
	}

	/**
	 * Does nothing when the language is unchanged. Otherwise the value is stored, added to later
	 * requests and passed to every module on a pool thread.
	 */
	@Keep
	public void SetLanguage(final @NonNull String lang)
	{
		String language = (String)parameters.get( Parameters.EKey.COMMUNICATOR_LANGUAGE );
		if ( language != null && lang.compareTo(language) == 0 )
		{
			return;
		}
		
		parameters.put( Parameters.EKey.COMMUNICATOR_LANGUAGE, lang );
		
		JSONObject sendData = new JSONObject();
		Utils.JSONPut( sendData, "lang", lang );
		Request.Data.ApplyDefaultData( sendData );
		
		PushTask( new Runnable() {
			@SuppressWarnings("ConstantConditions")
			@Override public void run()
			{
				Utils.ForEach( modules.values(), new Utils.SimpleAction<Module>() {
					@Override protected void simplePerform(Module p) { p.OnLanguageChanged(lang); }
				});
			}
		}, 0);
	}

	/**
	 * Sends a one-off "err" request on the plain connection, outside the refresh session, with the
	 * message Base64-encoded. block chooses between Sync, which waits, and Start, which returns at
	 * once.
	 */
	@Keep
	public void ReportError(final @NonNull String message, boolean block)
	{
		JSONObject values = new JSONObject();
		Utils.JSONPut( values, "cm", "err" );
		Utils.JSONPut( values, "app", parameters.get( Parameters.EKey.COMMUNICATOR_APP_ID ) );
		Utils.JSONPut( values, "version", Device.APP_VERSION );
		Utils.JSONPut( values, "os", Build.VERSION.RELEASE );
		Utils.JSONPut( values, "device", Build.BRAND + " " + Build.MODEL );
		Utils.JSONPut( values, "msg", Base64.encode( message.getBytes() ) );
		
		Utils.JSONPut( values, "did", Device.DEVICE_ID );
		Utils.JSONPut( values, "aid", Device.ANDROID_ID );
		Utils.JSONPut( values, "idfa", Device.ADVERTISING_ID );

		Request request = connection.Request( new Request.Data(values, false) );
		
		if ( block )
		{
			request.Sync();
		}
		else
		{
			request.Start();
		}
	}

	/**
	 * Called once per ID source as it reports. It records the source, and settles deviceId either
	 * from the stashed source type or, when none was stashed, by priority once the sources ahead
	 * of this one have reported. Settling publishes the ID, notifies the listener and resumes a
	 * Start that was deferred.
	 */
	private void NewDeviceIdGenerated(final @Nullable String id, @NonNull DeviceIdFlag type)
	{
		boolean idGenerated = false;

		final String oldDeviceId = GetDeviceIdFromStash();
		final long oldDeviceIdType = GetDeviceIdTypeFromStash();
		final boolean sameTypeAsOld = type.value() ==  oldDeviceIdType;
		final boolean oldDeviceIdValid = oldDeviceIdType != DeviceIdFlag.DEVICE_ID_NONE.value() && !oldDeviceId.isEmpty();
		// A null report falls back to the stash when the stash holds a valid ID of the same type.
		// For example, a denied IMEI with an IMEI-type stash "abc" still yields "abc".
		final String currentId = oldDeviceIdValid && id == null && sameTypeAsOld ? oldDeviceId : id;

		switch (type)
		{
		// The IMEI case always counts as generated, and it overrides DEVICE_ID.
		case DEVICE_ID_IMEI:
			idGenerated = true;
			if ( currentId != null )
			{
				Device.IMEI = currentId;
				Device.DEVICE_ID = Device.IMEI;
				
				JSONObject sendData = new JSONObject();
				Utils.JSONPut( sendData, "did", Device.DEVICE_ID );
				Request.Data.ApplyDefaultData( sendData );
			}
			break;
		case DEVICE_ID_AID:
			idGenerated = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI);
			if ( currentId != null )
			{
				Device.ANDROID_ID = currentId;
				// The Android ID fills DEVICE_ID only when it is still empty, so an IMEI set
				// earlier keeps priority.
				Device.DEVICE_ID = Device.DEVICE_ID == null ? Device.ANDROID_ID : Device.DEVICE_ID;
				
				JSONObject sendData = new JSONObject();
				Utils.JSONPut( sendData, "did", Device.DEVICE_ID );
				Utils.JSONPut( sendData, "aid", Device.ANDROID_ID );
				Request.Data.ApplyDefaultData( sendData );
			}
			break;
		case DEVICE_ID_IDFA:
			idGenerated = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI) && DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_AID);
			if ( currentId != null )
			{
				Device.ADVERTISING_ID = currentId;
				
				JSONObject sendData = new JSONObject();
				Utils.JSONPut( sendData, "idfa", Device.ADVERTISING_ID );
				Request.Data.ApplyDefaultData( sendData );
			}
			break;
		}

		boolean loaded = false;
		// The stashed choice from an earlier run matches this source. It is reused and marked
		// INITIALISED, re-stashed only if the value changed.
		if ( deviceIdType == type.value() )
		{
			if ( !deviceId.equals(currentId) )
			{
				StashDeviceId(currentId, type.value());
			}

			deviceId = currentId != null ? currentId : "";
			loaded = true;

			synchronized ( lock )
			{
				moduleStatus.add( ModuleStatus.INITIALISED );
			}
		}

		// The bit is recorded after idGenerated was computed, so a source never counts itself.
		deviceIdStatus |= type.value();
		boolean updateId = false;
		final boolean initiated;
		synchronized ( lock )
		{
			initiated = moduleStatus.contains( ModuleStatus.INITIATED );

			if ( idGenerated && deviceIdType == 0 )
			{
				// add returns true only the first time, so automatic selection happens at most
				// once, and only when no type was chosen yet.
				updateId = moduleStatus.add( ModuleStatus.INITIALISED );
			}
		}

		if ( updateId )
		{
			String imei = Device.IMEI;
			String aid = Device.ANDROID_ID;
			String idfa = Device.ADVERTISING_ID;

			// Priority is IMEI, then Android ID, then advertising ID. If all three are null,
			// deviceId and deviceIdType keep their values.
			if ( imei != null )
			{
				deviceId = imei;
				deviceIdType = DeviceIdFlag.DEVICE_ID_IMEI.value();
			}
			else if ( aid != null )
			{
				deviceId = aid;
				deviceIdType = DeviceIdFlag.DEVICE_ID_AID.value();
			}
			else if ( idfa != null )
			{
				deviceId = idfa;
				deviceIdType = DeviceIdFlag.DEVICE_ID_IDFA.value();
			}

			StashDeviceId(deviceId, deviceIdType);
			loaded = true;
		}

		if ( loaded )
		{
			Device.GENERATED_DEVICE_ID = deviceId;
			Provider.AnnaunceGeneratedDeviceId(deviceId);

			AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if ( Communicator.this.listener != null )
					{
						Communicator.this.listener.OnCommunicatorDeviceIdLoaded();
					}
				}
			});

			// Start was called before an ID existed and only recorded INITIATED, so it is retried
			// here.
			if ( initiated )
			{
				Start();
			}
		}
	}

	/**
	 * Returns "" when AdSystem is gone, which NewDeviceIdGenerated treats as an invalid stashed
	 * ID.
	 */
	private @NonNull String GetDeviceIdFromStash()
	{
		AdSystem adSystem = this.adSystem.get();
		return adSystem == null ? "" : adSystem.GetActivity().getPreferences( Context.MODE_PRIVATE ).getString( "AdSystemDeviceId", "" );
	}

	/**
	 * Returns 0, the DEVICE_ID_NONE value, when nothing is stashed or AdSystem is gone.
	 */
	private long GetDeviceIdTypeFromStash()
	{
		AdSystem adSystem = this.adSystem.get();
		return adSystem == null ? 0 : adSystem.GetActivity().getPreferences( Context.MODE_PRIVATE ).getLong( "AdSystemDeviceIdType", 0 );
	}

	private void StashDeviceId( final @Nullable String id, final long flag )
	{
		AdSystem adSystem = this.adSystem.get();
		if ( adSystem != null )
		{
			synchronized ( lock )
			{
				SharedPreferences sharedPref = adSystem.GetActivity().getPreferences( Context.MODE_PRIVATE );
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("AdSystemDeviceId", id);
				editor.putLong("AdSystemDeviceIdType", flag);
				editor.apply();
			}
		}
	}

	/**
	 * Runs on a pool thread. Without a connection, it marks CANCELED_REFRESH and fails without
	 * rescheduling, because OnConnect restarts the refresh. While paused, it blocks until OnStart
	 * notifies, and interrupts do not end the wait.
	 */
	@SuppressLint("UseSparseArrays")
	private void RefreshSession()
	{
		boolean fail = false;
		synchronized ( lock )
		{
			if ( !moduleStatus.contains( ModuleStatus.HAS_INTERNET_CONNECTION ) )
			{
				if ( LogLevelEnabled(Parameters.ELogLevels.ALL) )
				{
					Log.d(TAG, "Cancel session: No internet connection!");
				}
				moduleStatus.add( ModuleStatus.CANCELED_REFRESH );
				fail = true;
			}
		}

		if ( fail )
		{
			// Index 0 means the modules are not told of the failure, since no query was built.
			RefreshFail( 0, false );
			return;
		}
		
		synchronized ( lock )
		{
			while ( moduleStatus.contains( ModuleStatus.PAUSED ) )
			{
				try
				{
					lock.wait();
				}
				catch ( InterruptedException ignored )
				{
				}
			}
		}
		final int refreshIndex;
		// Taken under lock because refresh tasks can run on several pool threads at once.
		synchronized ( lock ) { refreshIndex = ++nextRefreshIndex; }
		
		final JSONObject values = new JSONObject();

		Utils.ForEach(modules.values(), new Utils.SimpleAction<Module>() {
			@Override protected void simplePerform(Module p) { p.BuildRefreshQuery(refreshIndex, values, IsTestMode()); }
		});
		// Written after the modules, so "cm" is always "ss" whatever a module put there.
		Utils.JSONPut( values, "cm", "ss" );
		
		session.Request( new Request.Data(values), refreshIndex );
	}
	
	/**
	 * The listener is always notified. Modules are told only for a real request index, and the
	 * retry comes after 60 s.
	 */
	private void RefreshFail(final int refreshIndex, boolean reschedule)
	{
		AddCallback(new Runnable()
		{
			@Override
			public void run()
			{
				if ( listener != null )
				{
					listener.OnCommunicatorResponseReceiveFailed();
				}
			}
		});
		
		if ( refreshIndex != 0 )
		{
			Utils.ForEach(modules.values(), new Utils.SimpleAction<Module>() {
				@Override protected void simplePerform(Module p) { p.RefreshFailed(refreshIndex); }
			});
		}
		
		if ( reschedule )
		{
			AddRefreshTask(60L, false, true);
		}
	}

	/**
	 * False from OnStop until the following OnStart.
	 */
	@CheckResult
	protected boolean HasFocus()
	{
		synchronized ( lock )
		{
			return !moduleStatus.contains( ModuleStatus.PAUSED );
		}
	}

	// delay MUST be in miliseconds
	
	protected void PushTask(final @NonNull Runnable task, final @IntRange(from = 0) long milis)
	{
		// Tasks submitted after Release are dropped without notice. Throwables are caught so a
		// failing task is logged instead of disappearing into its future, but they are logged only
		// at DETAILED level.
		if ( !executor.isShutdown() )
		{
			executor.schedule(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						task.run();
					}
					catch ( Throwable t )
					{
						if ( LogLevelEnabled(Parameters.ELogLevels.DETAILED) )
						{
							Log.e(TAG, "Exception while performing task");
							t.printStackTrace();
						}
					}
				}
			}, milis, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * A null module removes the key. Replacing an existing module logs a warning. A newly set
	 * module receives the current language at once.
	 */
	protected void SetModule(final @NonNull String key, final @Nullable Module module)
	{
		WeakReference<Module> previous;
		if ( module == null )
		{
			previous = modules.remove( key );
		}
		else
		{
			previous = modules.put( key, new WeakReference<>( module ) );
		}
		
		if ( LogLevelEnabled(Parameters.ELogLevels.ALL) )
		{
			if ( previous == null && module != null )
			{
				Log.d(TAG, key + " module now connected to AdSystem");
			}
			else if ( previous != null && module != null )
			{
				Log.w(TAG, key + " module is already connected to AdSystem");
			}
			else if ( previous != null )
			{
				Log.w(TAG, key + " module now disconnected from AdSystem");
			}
		}
		
		if ( module != null )
		{
			module.OnLanguageChanged( (String)parameters.get( Parameters.EKey.COMMUNICATOR_LANGUAGE ) );
		}
	}
	
	private void AddRefreshTask(final @IntRange(from = 0) long delayInSec, boolean forced, boolean recursive)
	{
		// At most one pending non-forced refresh may exist, or two when rescheduling from inside a
		// running refresh, which still counts itself. Forced calls, such as the one after
		// resuming, always schedule another refresh. The count is kept under the lock, since the
		// UI thread, session callbacks and pool threads all schedule.
		synchronized ( lock )
		{
			if( !forced && refreshTaskCount > ( recursive ? 1 : 0 ) )
			{
				return;
			}
			++refreshTaskCount;
		}
		if ( !executor.isShutdown() )
		{
			// Unlike PushTask, this delay is in seconds.
			executor.schedule(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						RefreshSession();
					}
					catch ( Throwable t )
					{
						if ( LogLevelEnabled(Parameters.ELogLevels.DETAILED) )
						{
							Log.e(TAG, "Exception while performing task");
							t.printStackTrace();
						}
					}
					// The count is decremented only after the refresh body ends, so a running
					// refresh still counts as pending.
					synchronized ( lock ) { --refreshTaskCount; }
				}
			}, delayInSec, TimeUnit.SECONDS);
		}
	}

	/**
	 * The add or remove result tells whether the state changed, so OnConnect and OnDisconnect run
	 * only on transitions and repeated broadcasts with the same state do nothing.
	 */
	private void UpdateNetworkStatus()
	{
		AdSystem adSystem = this.adSystem.get();
		if ( adSystem != null )
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)adSystem.GetActivity().getSystemService( Context.CONNECTIVITY_SERVICE );
			//noinspection ConstantConditions
			NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
			boolean isConnected = currentNetworkInfo != null && currentNetworkInfo.isConnected();
			boolean change;
			synchronized ( lock )
			{
				if ( isConnected )
				{
					change = moduleStatus.add( ModuleStatus.HAS_INTERNET_CONNECTION );
				}
				else
				{
					change = moduleStatus.remove( ModuleStatus.HAS_INTERNET_CONNECTION );
				}
			}
			
			if ( change )
			{
				boolean value;
				synchronized ( lock )
				{
					value = moduleStatus.contains( ModuleStatus.HAS_INTERNET_CONNECTION );
				}
				
				if ( value )
				{
					OnConnect();
				}
				else
				{
					OnDisconnect();
				}
			}
		}
	}

	/**
	 * The flag makes this idempotent, since both the constructor and OnResume call it.
	 */
	private void RegisterNetworkStatusListener()
	{
		synchronized ( lock )
		{
			if ( !moduleStatus.add( ModuleStatus.REGISTERED_TO_NETWORK_LISTENER ) )
			{
				return;
			}
		}
		
		if ( LogLevelEnabled(Parameters.ELogLevels.ALL) )
		{
			Log.d(TAG, "Registering network status listener!");
		}
		
		IntentFilter filter = new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION );
		AdSystem adSystem = this.adSystem.get();
		if ( adSystem != null )
		{
			adSystem.GetActivity().registerReceiver( networkStateReceiver, filter );
		}
	}

	/**
	 * The flag is cleared before unregistering; an IllegalArgumentException from the platform is
	 * caught and logged.
	 */
	private void UnregisterNetworkStatusListener()
	{
		synchronized ( lock )
		{
			if ( !moduleStatus.remove( ModuleStatus.REGISTERED_TO_NETWORK_LISTENER ) )
			{
				return;
			}
		}
		
		if ( LogLevelEnabled(Parameters.ELogLevels.ALL) )
		{
			Log.d(TAG, "Unregistering network status listener!");
		}
		
		AdSystem adSystem = this.adSystem.get();
		if ( adSystem != null )
		{
			try
			{
				adSystem.GetActivity().unregisterReceiver( networkStateReceiver );
			}
			catch ( IllegalArgumentException ignored )
			{
				Log.e(TAG, "Exception while unregistering network status listener: Listener wasn't registered before!");
			}
		}
	}

	@NonNull private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			UpdateNetworkStatus();
		}
	};

	/**
	 * Restarts refreshing only when a refresh was previously cancelled for lack of a connection.
	 */
	private void OnConnect()
	{
		if ( LogLevelEnabled(Parameters.ELogLevels.ALL) )
		{
			Log.d(TAG, "Connected to internet!");
		}
		boolean refresh;
		synchronized ( lock )
		{
			refresh = moduleStatus.remove( ModuleStatus.CANCELED_REFRESH );
		}
		
		if ( refresh )
		{
			if ( LogLevelEnabled(Parameters.ELogLevels.ALL) )
			{
				Log.d(TAG, "Restarting session: Internet connection restored!");
			}
			AddRefreshTask(0, false, false);
		}
	}

	private void OnDisconnect()
	{
		if ( LogLevelEnabled(Parameters.ELogLevels.ALL) )
		{
			Log.d(TAG, "Lost connection!");
		}
	}
	
	/**
	 * A level is enabled when its number is at most the configured one; for example, configured 2
	 * enables levels 0 to 2. A missing or non-Integer setting falls back to the NONE threshold.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@CheckResult
	/*package*/ boolean LogLevelEnabled(@NonNull Parameters.ELogLevels logLevel)
	{
		Object value = parameters.get( Parameters.EKey.ADSYSTEM_LOG_LEVEL );
		if ( value != null && value instanceof Integer )
		{
			return logLevel.asInt() <= (Integer) value;
		}
		return logLevel.asInt() <= Parameters.ELogLevels.NONE.asInt();
	}
	
	/**
	 * Carries the refresh requests, with their index as user data; connection serves one-off
	 * requests and is handed out by DefaultConnection.
	 */
	@NonNull private final Session session;
	@NonNull private final Connection connection;
	@CheckResult @NonNull protected Connection DefaultConnection()
	{
		return connection;
	}
	
	/**
	 * If AdSystem has been collected, the callback is silently dropped.
	 */
	private void AddCallback(Runnable callback)
	{
		AdSystem adSystem = this.adSystem.get();
		if( adSystem != null)
		{
			adSystem.AddCallback( callback );
		}
	}
}
