/*
 * Connects the TUNE attribution SDK to the ad system as a provider. The factory builds it only
 * when both an advertiser ID and a conversion key are configured. The constructor initialises the
 * SDK, registers its activity lifecycle callbacks and, on a background thread, gives the SDK the
 * Google advertising ID or the Android ID. Because that thread can finish after the activity has
 * already started, it replays start and resume to the SDK callbacks unless OnStart has already
 * marked the provider started. The shared lock makes that check and the flag change atomic.
 * Successful in-app purchase results passed to OnActivityResult become priced purchase events.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.tune.TuneEvent;
import com.tune.ma.application.TuneActivityLifecycleCallbacks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
class Tune extends Provider implements AdSystem.IAdSystemNotification
{
    /**
     * SDK singleton fetched after init; used both by the constructor's background thread and by
     * OnActivityResult.
     */
    @NonNull private final com.tune.Tune tune;
    @NonNull private final Map<Integer, Object> parameters;
    /**
     * Guards started, which is written by OnStart on the caller's thread and by the advertising-ID
     * thread.
     */
    @NonNull private final Object lock = new Object();
    /**
     * True once OnStart has run or the background thread has replayed start and resume, so the
     * replay happens at most once and never after a real start.
     */
    private boolean started = false;

    @Keep
    public static class Factory implements Provider.Factory
    {
        @Keep
        @Override
        public Provider Build(@NonNull Map<Integer, Object> parameters, int keyBase)
        {
            // Both keys must be non-null or null is returned, so no provider exists without
            // credentials; an advertiser ID with no conversion key yields null.
            if(parameters.get(Parameters.EKey.TUNE_ADVERTISER_ID) != null && parameters.get(Parameters.EKey.TUNE_CONVERSION_KEY) != null)
            {
                return new Tune(parameters);
            }
            else
            {
                return null;
            }
        }
    }

    @Override
    public boolean RespondsTo(@NonNull String name)
    {
        // Trims and compares case-insensitively, so " TUNE " matches a provider named Tune, while
        // any other name, including an empty one, does not.
        return name.trim().compareToIgnoreCase(GetName()) == 0;
    }

    @NonNull
    @Override
    public JSONObject GetParameters(@NonNull JSONObject values)
    {
        // A null input is replaced by an empty object, which is then filled with the configured
        // credentials, the SDK version and a fixed status.
        values = Utils.JSONEmptyIfNull(values);
        Utils.JSONPut(values, "Advertiser ID", parameters.get(Parameters.EKey.TUNE_ADVERTISER_ID));
        Utils.JSONPut(values, "Conversation Key", parameters.get(Parameters.EKey.TUNE_CONVERSION_KEY));
        Utils.JSONPut(values, "Version", tune.getSDKVersion());
        Utils.JSONPut(values, "Status", "initialized");
        return values;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result carrying an intent is examined; the extras read below are
        // Google Play in-app billing purchase fields, and response code 0 means the purchase
        // succeeded.
        if(resultCode == Activity.RESULT_OK && data != null)
        {
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if(responseCode == 0 && purchaseData != null && signature != null)
            {
                String packageName;
                String productId;
                try
                {
                    // packageName and productId are both required; a missing field or malformed
                    // JSON ends processing without an event.
                    JSONObject purchaseDataJson = new JSONObject(purchaseData);
                    packageName = purchaseDataJson.getString("packageName");
                    productId = purchaseDataJson.getString("productId");
                }
                catch(JSONException ignored)
                {
                    return;
                }

                Bundle querySku = new Bundle();
                // The product ID is wrapped in a one-element ITEM_ID_LIST bundle for the SKU
                // details query.
                querySku.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Collections.singletonList(productId)));
                Bundle skuDetails;
                try
                {
                    // The billing service is only known at runtime, so getSkuDetails is called via reflection
                    Object iinAppBillingService = GetAdSystem().GetInAppBillingService();
                    // With no billing service set through SetInAppBillingService no price can be
                    // fetched, so nothing is measured.
                    if(iinAppBillingService == null)return;
                    Class<?> IInAppBillingService = iinAppBillingService.getClass();
                    Method mGetSkuDetails = IInAppBillingService.getMethod("getSkuDetails", int.class, String.class, String.class, Bundle.class);
                    // Calls getSkuDetails with billing API version 3 and item type inapp; any
                    // reflection or remote failure is swallowed and no event is sent.
                    skuDetails = (Bundle) mGetSkuDetails.invoke(iinAppBillingService, 3, packageName, "inapp", querySku);
                }
                catch(Exception ex)
                {
                    return;
                }
                // Only the first details entry is read, since the query asked for a single
                // product.
                ArrayList<String> sku = skuDetails.getStringArrayList("DETAILS_LIST");
                if(sku != null && !sku.isEmpty())
                {
                    JSONObject purchaseDetails;
                    try
                    {
                        purchaseDetails = new JSONObject(sku.get(0));
                    }
                    catch(JSONException ignored)
                    {
                        return;
                    }
                    String currencyCode = purchaseDetails.optString("price_currency_code", "");
                    // A missing currency or price falls back to an empty string or -1, which the
                    // check below rejects, so only events with a positive price are sent.
                    double amount = purchaseDetails.optDouble("price_amount_micros", -1);
                    if(!currencyCode.isEmpty() && amount > 0)
                    {
                        // Prices are in micros: for price_amount_micros 990000 the revenue is
                        // 990000 / 1000000 = 0.99 in the reported currency, and the purchase data
                        // and signature are attached as the receipt.
                        tune.measureEvent(
                                new TuneEvent("purchase")
                                        .withRevenue(amount / 1000000)
                                        .withCurrencyCode(currencyCode)
                                        .withReceipt(purchaseData, signature)
                        );
                    }
                }
            }
        }
    }

    private Tune(@NonNull Map<Integer, Object> parameters)
    {
        super("Tune");

        this.parameters = parameters;

        // init must run before getInstance and before the lifecycle callbacks are registered.
        com.tune.Tune.init(
                GetAdSystem().GetActivity(),
                (String) parameters.get(Parameters.EKey.TUNE_ADVERTISER_ID),
                (String) parameters.get(Parameters.EKey.TUNE_CONVERSION_KEY)
        );
        final TuneActivityLifecycleCallbacks tuneCallbacks = new TuneActivityLifecycleCallbacks();
        GetAdSystem().GetActivity().getApplication().registerActivityLifecycleCallbacks(tuneCallbacks);
        tune = com.tune.Tune.getInstance();
        // Debug mode follows the app's debuggable flag.
        tune.setDebugMode(IsInDebugMode());
        String packageName = (String) parameters.get(Parameters.EKey.TUNE_PACKAGE_NAME);
        if(packageName != null)
        {
            tune.setPackageName(packageName);
        }

        // The advertising-ID lookup blocks, so it runs off the calling thread; on any exception
        // the SDK receives the Android ID instead.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GetAdSystem().GetActivity());
                    tune.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                }
                catch(Exception e)
                {
                    tune.setAndroidId(Settings.Secure.getString(GetAdSystem().GetActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
                }
                synchronized(lock)
                {
                    // Replays start and resume only if no OnStart arrived first, so callbacks
                    // registered after the activity started still see it as started and resumed.
                    if(!started)
                    {
                        started = true;
                        tuneCallbacks.onActivityStarted(GetAdSystem().GetActivity());
                        // A resume that the registered callbacks saw is not sent twice.
                        tuneCallbacks.onActivityResumed(GetAdSystem().GetActivity());
                    }
                }
            }
        }).start();
    }

    @Override protected void OnDeviceIdGenerated(@NonNull String id){}

    @Override public void OnCreate(){}
    /**
     * Sets the flag under the same lock, so once this runs the background thread no longer replays
     * start and resume.
     */
    @Override public void OnStart(){synchronized(lock){started = true;}}
    @Override public void OnResume(){}
    @Override public void OnStop(){}
    @Override public void OnPause(){}
    @Override public void OnDestroy(){}
    @Override public void OnAdvertisingIdReceived(){}
}
