/*
 * Forwards named analytics events to Flurry and reports its configuration. The Factory builds it
 * only when a Flurry API key is present. The constructor initializes the agent with that key, sets
 * the log level from the debug flag and opens a session at once. After that, the host's start and
 * stop callbacks open and close sessions. Both string SendEvent overloads pass straight to
 * FlurryAgent.logEvent.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.util.Map;

import org.json.JSONObject;

@Keep class Flurry extends Provider implements IEventsService, AdSystem.IAdSystemNotification
{
    private final @NonNull Map<Integer, Object> parameters;

    @Keep public static class Factory implements Provider.Factory
    {
        @Keep @Override public Provider Build(final @NonNull Map<Integer, Object> parameters, final int keyBase)
        {
            // keyBase is unused. The API key alone decides whether the provider is built, and null
            // means Flurry stays off.
            final Object apiKey = parameters.get(Parameters.EKey.FLURRY_API_KEY);

            return apiKey != null ? new Flurry(parameters) : null;
        }
    }

    // AdSystem Lifecycle Callbacks
    @Override public void OnStart() { FlurryAgent.onStartSession(GetAdSystem().GetActivity(), (String)parameters.get(Parameters.EKey.FLURRY_API_KEY)); }

    @Override public void OnStop() { FlurryAgent.onEndSession(GetAdSystem().GetActivity()); }

    @Override public void OnResume() {}

    @Override public void OnPause() {}

    @Override public void OnDestroy() {}

    @Override public void OnCreate() {}

    @Override public void OnActivityResult(final int requestCode, final int resultCode, final Intent data) {}

    // AdSystem.IAdSystemNotification
    @Override public void OnAdvertisingIdReceived() {}

    // IEventsService
    @Override public void SendEvent(final @NonNull String name) { FlurryAgent.logEvent(name); }

    @Override public void SendEvent(final @NonNull String name, final @NonNull Map<String, String> parameters)
    {
        FlurryAgent.logEvent(name, parameters);
    }

    /**
     * Numeric counted events are not sent to Flurry; this overload does nothing.
     */
    @Override public void SendEvent(final int eventCode, final int countValue) {}

    // Provider
    @Override protected void OnDeviceIdGenerated(final @NonNull String generatedDeviceId) {}

    @Override public boolean RespondsTo(final @NonNull String title) { return title.trim().compareToIgnoreCase(GetName()) == 0; }

    @Override public @NonNull JSONObject GetParameters(final @NonNull JSONObject result)
    {
        JSONObject json = Utils.JSONEmptyIfNull(result);

        // The API key is always written because the Factory refuses to build without it. App ID
        // and ad space are optional and are added only when present.
        Utils.JSONPut(json, "Api Key", parameters.get(Parameters.EKey.FLURRY_API_KEY));

        final String appId = (String)parameters.get(Parameters.EKey.FLURRY_APP_ID);
        if (appId != null)
        {
            Utils.JSONPut(json, "App ID", appId);
        }

        final String adSpace = (String)parameters.get(Parameters.EKey.FLURRY_AD_SPACE);
        if (adSpace != null)
        {
            Utils.JSONPut(json, "Ad Space", adSpace);
        }

        // Reports the SDK release version as the agent returns it.
        Utils.JSONPut(json, "Version", FlurryAgent.getReleaseVersion());

        // The status is a fixed string; it does not check whether a session is open.
        Utils.JSONPut(json, "Status", "initialized");

        return json;
    }

    // private
    private Flurry(final @NonNull Map<Integer, Object> parameters)
    {
        super("Flurry");

        this.parameters = parameters;

        FlurryAgent.init(GetAdSystem().GetActivity(), (String)parameters.get(Parameters.EKey.FLURRY_API_KEY));
        // Debug mode logs everything at VERBOSE; otherwise only warnings and above are logged.
        FlurryAgent.setLogLevel(IsInDebugMode() ? Log.VERBOSE: Log.WARN);

        // Starts a session right after init without waiting for the host's OnStart callback;
        // OnStop later ends it through onEndSession.
        OnStart();
    }
}
