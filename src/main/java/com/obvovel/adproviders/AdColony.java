/*
 * Wraps the AdColony SDK as a Provider that only reports its settings and plays no part in showing
 * ads. The Factory builds it only when the parameter map holds an AdColony app ID. The constructor
 * then configures the SDK on the UI thread with that ID and the optional video zone ID. All
 * lifecycle and notification callbacks are empty, so after construction the only changing state is
 * the initialized flag, which GetParameters reads when it picks a status.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.adcolony.sdk.AdColonyAppOptions;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;

import java.util.Map;

import org.json.JSONObject;

@Keep class AdColony extends Provider implements AdSystem.IAdSystemNotification
{
    private final @NonNull Map<Integer, Object> parameters;

    private boolean initialized = false;

    @Keep public static class Factory implements Provider.Factory
    {
        @Keep @Override public Provider Build(final @NonNull Map<Integer, Object> parameters, final int keyBase)
        {
            final Object appId = parameters.get(Parameters.EKey.ADCOLONY_APP_ID);

            // keyBase is unused here. The app ID alone decides whether a provider exists, and
            // returning null means no AdColony provider is registered.
            return appId != null ? new AdColony(parameters) : null;
        }
    }

    // AdSystem Lifecycle Callbacks
    @Override public void OnStart() {}

    @Override public void OnStop() {}

    @Override public void OnResume() {}

    @Override public void OnPause() {}

    @Override public void OnDestroy() {}

    @Override public void OnCreate() {}

    @Override public void OnActivityResult(final int requestCode, final int resultCode, final Intent data) {}

    // AdSystem.IAdSystemNotification
    @Override public void OnAdvertisingIdReceived() {}

    // Provider
    @Override protected void OnDeviceIdGenerated(final @NonNull String generatedDeviceId) {}

    /**
     * Trims the title and ignores case, so " adcolony " matches the name "AdColony" passed to the
     * superclass.
     */
    @Override public boolean RespondsTo(final @NonNull String title) { return title.trim().compareToIgnoreCase(GetName()) == 0; }

    @Override public @NonNull JSONObject GetParameters(final @NonNull JSONObject result)
    {
        final JSONObject json = Utils.JSONEmptyIfNull(result);

        Utils.JSONPut(json, "App ID", parameters.get(Parameters.EKey.ADCOLONY_APP_ID));

        final  String videoZoneId = (String)parameters.get(Parameters.EKey.ADCOLONY_VIDEO_ZONE_ID);
        if (videoZoneId != null)
        {
            Utils.JSONPut(json, "Video Zone ID", videoZoneId);
        }

        // The status is picked in this order: with a video zone ID, the SDK is asked whether that
        // zone is valid ("active" or "inactive"); without one, it is "advertiser-only" once
        // configure has run, otherwise "not-initialized".
        Utils.JSONPut(json, "Status", videoZoneId != null ?
        (com.adcolony.sdk.AdColony.getZone(videoZoneId).isValid() ? "active" : "inactive") :
        (initialized ? "advertiser-only" : "not-initialized"));

        return json;
    }

    // private
    private AdColony(final @NonNull Map<Integer, Object> parameters)
    {
        super("AdColony");

        this.parameters = parameters;

        final AdColonyAppOptions options = new AdColonyAppOptions();
        options.setAppVersion(GetAplicationVersion());
        // Any market other than GOOGLE is reported to the SDK as "amazon".
        options.setOriginStore(GetDeviceMarket() == AdSystem.EMarket.GOOGLE ? "google" : "amazon");

        // configure is handed to Utils.RunOnUiThreadSync with the host activity, so the SDK call
        // runs on the UI thread even when the factory runs elsewhere.
        Utils.RunOnUiThreadSync(GetAdSystem().GetActivity(), new Runnable()
        {
            @Override public void run()
            {
                com.adcolony.sdk.AdColony.configure(
                GetAdSystem().GetActivity(),
                options,
                (String)parameters.get(Parameters.EKey.ADCOLONY_APP_ID),
                (String)parameters.get(Parameters.EKey.ADCOLONY_VIDEO_ZONE_ID));

                // Set only after configure returns inside the runnable, so GetParameters reports
                // "not-initialized" if the runnable has not run or configure threw.
                initialized = true;
            }

        });
    }
}
