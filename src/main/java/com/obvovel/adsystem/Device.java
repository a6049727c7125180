/*
 * Gathers device, app, locale and network details into static fields when Init is called, for the
 * rest of the ad system to read. Each lookup has its own try block, so a failure leaves that field
 * at a fallback value ("-", "", 0 or null) and logs the error only in debug mode. DEVICE_NAME is
 * filled only from callbacks handed to adSystem.RequestPermission. ADVERTISING_ID is filled by a
 * background thread that then runs onAdvertisingIdReceived, so callers should read it only after
 * that callback.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class Device {
	public static @Nullable String IMEI = null;
	public static @Nullable String ADVERTISING_ID = null;
	public static @Nullable String ANDROID_ID = null;
	public static @Nullable String DEVICE_ID = null;
	public static boolean ROOTED = false;

	/**
	 * "-" is the placeholder for unknown network values; these defaults stay in place until Init
	 * overwrites them.
	 */
	public static @NonNull String OPERATOR_NAME = "-";
	public static @NonNull String NETWORK_COUNTRY_ISO = "-";
	public static @NonNull String DEVICE_NAME = "Unknown device";
	public static @NonNull String APP_VERSION = "Unknown app version";
	public static int APP_CODE = 0;
	public static @NonNull AdSystem.EMarket MARKET = AdSystem.EMarket.GOOGLE;
	public static @NonNull String LOCALE_COUNTRY = "";
	public static @NonNull String LOCALE_LANG = "";

	public static @NonNull volatile String GENERATED_DEVICE_ID = "";

	public static void Init(final @NonNull AdSystem adSystem, final @NonNull Activity activity,
		final @NonNull AdSystem.EMarket marketType, final @NonNull Runnable onAdvertisingIdReceived) {
		TelephonyManager tempTM;

		// On failure tempTM stays null, and every later telephony read is skipped so the "-"
		// defaults remain.
		try {
			tempTM = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e) {
			tempTM = null;
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
		}

		PackageInfo packageInfo;

		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (Exception e) {
			packageInfo = null;
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting packet info from package manager (" + e.getMessage() + ")");
		}

		Locale locale;

		try {
			locale = Locale.getDefault();
		} catch (Exception e) {
			locale = null;
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting locale (" + e.getMessage() + ")");
		}

		try {
			ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			ANDROID_ID = null;
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting android ID (" + e.getMessage() + ")");
		}

		try {
			// An empty country code, for example with no network, is turned into "-"; a null
			// result makes length() throw, and the catch also sets "-".
			if (tempTM != null) NETWORK_COUNTRY_ISO = tempTM.getNetworkCountryIso();
			if (NETWORK_COUNTRY_ISO.length() == 0) NETWORK_COUNTRY_ISO = "-";
		} catch (Exception e) {
			NETWORK_COUNTRY_ISO = "-";
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting country ISO code (" + e.getMessage() + ")");
		}

		try {
			// Same normalisation as the country code: an empty or failing operator name becomes
			// "-".
			if (tempTM != null) OPERATOR_NAME = tempTM.getNetworkOperatorName();
			if (OPERATOR_NAME.length() == 0) OPERATOR_NAME = "-";
		} catch (Exception e) {
			OPERATOR_NAME = "-";
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting operator name (" + e.getMessage() + ")");
		}

		// Locking *finals* to pass as parameters into anonymous classes below
		final TelephonyManager ftm = tempTM;

		// Both runnables are passed to RequestPermission, so DEVICE_NAME may still hold "Unknown
		// device" when Init returns.
		adSystem.RequestPermission("android.permission.READ_PHONE_STATE",
		new Runnable() {
			@Override
			public void run() {
				try {
					// With no telephony manager DEVICE_NAME keeps its current value; only an
					// exception resets it to the default.
					if (ftm != null) DEVICE_NAME = ftm.getSubscriberId();
				} catch (Exception e) {
					DEVICE_NAME = "Unknown device";
					if (adSystem.IsInDebugMode())
						Log.e("AdSystem: Device", "Error getting device name (" + e.getMessage() + ")");
				}
			}
		},
		new Runnable() {
			@Override
			public void run() {
				if (adSystem.IsInDebugMode())
					Log.e("AdSystem: Device", "Error getting device name: android.permission.READ_PHONE_STATE permission required");
			}
		});

		try {
			if (packageInfo != null) APP_VERSION = packageInfo.versionName;
		} catch (Exception e) {
			APP_VERSION = "Unknown app version";
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting application version (" + e.getMessage() + ")");
		}

		try {
			// versionCode is the integer build number; it stays 0 when the package info could not
			// be read.
			if (packageInfo != null) APP_CODE = packageInfo.versionCode;
		} catch (Exception e) {
			APP_CODE = 0;
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting application code (" + e.getMessage() + ")");
		}

		try {
			// An empty locale country or language is stored as is, unlike the "-" used for network
			// values.
			if (locale != null) LOCALE_COUNTRY = locale.getCountry();
		} catch (Exception e) {
			LOCALE_COUNTRY = "";
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting country (" + e.getMessage() + ")");
		}

		try {
			if (locale != null) LOCALE_LANG = locale.getLanguage();
		} catch (Exception e) {
			LOCALE_LANG = "";
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting language (" + e.getMessage() + ")");
		}

		final String buildTags = Build.TAGS;

		// A "test-keys" build tag alone sets ROOTED; otherwise the presence of the Superuser APK
		// file decides, and any Throwable leaves ROOTED unchanged.
		if (buildTags != null && buildTags.contains("test-keys"))
			ROOTED = true;
		else try {
			ROOTED = new File("/system/app/Superuser.apk").exists();
		} catch (Throwable th) {
			/* ignore */
		}

		// getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup gets its
		// own thread.
		new Thread(new Runnable() {
  			@Override
  			public void run() {
  				try {
	            	// Reflection avoids a compile-time dependency on Play Services; without it
	            	// Class.forName throws, the catch runs and ADVERTISING_ID ends up null.
	            	final Class<?> advertisingIdClientClass =
	            		Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
	            	Method advIdMethod =
	            		advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
	            	// The target is a static method, so the instance argument is null and the
	            	// activity is its only parameter.
	            	final Object advertisingInfo = advIdMethod.invoke(null, /* context */ activity);
	            	final Class<?> advertisingIdClientInfoClass =
	            		Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                	advIdMethod = advertisingIdClientInfoClass.getMethod("getId");
	            	ADVERTISING_ID = (String)advIdMethod.invoke(advertisingInfo);
	            } catch (Exception e) {
    	        	ADVERTISING_ID = null;
    	        	// The failure is logged only for the GOOGLE market and only in debug mode.
    	        	if (marketType == AdSystem.EMarket.GOOGLE && adSystem.IsInDebugMode())
    	        		Log.e("AdSystem: Device", "Error getting advertising ID (" + e.getMessage() + ")");
				}

        		// The callback runs on this background thread after both success and failure, so
        		// it must handle a null ADVERTISING_ID and switch threads if it touches the UI.
        		onAdvertisingIdReceived.run();
  			}
		}).start();

		// MARKET is set on the caller's thread, possibly after the background thread has already
		// started.
		MARKET = marketType;
	}
}
