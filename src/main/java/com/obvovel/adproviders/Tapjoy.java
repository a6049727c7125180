/*
 * Serves Tapjoy interstitials and offerwalls and relays placement events to registered listeners.
 * Nothing connects at construction: OnDeviceIdGenerated calls Connect, which sets connecting and
 * calls Tapjoy.connect with this object as the listener. onConnectSuccess sets ready, creates
 * placements for the configured names and starts the activity session, while onConnectFailure
 * clears connecting and retries after 15 seconds. Show, load and lifecycle calls do nothing until
 * ready is set. Placement callbacks tell interstitial events from offerwall ones by comparing
 * against interstitialPlacement, and after each dismissal the placement requests new content so
 * the next show can find it ready.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Interstitials;
import com.obvovel.adsystem.Offerwalls;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IInterstitialsService;
import com.obvovel.adsystem.modulesservices.IOfferwallsService;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@Keep class Tapjoy extends Provider implements IInterstitialsService, IOfferwallsService, AdSystem.IAdSystemNotification, TJPlacementListener, TJConnectListener
{
    private final @NonNull Map<Integer, Object> parameters;

    /**
     * Listeners are held through WeakReferences, so registering one does not keep it alive.
     * WeakReference compares by identity, so adding the same listener twice stores two entries.
     */
    private final @NonNull Set<WeakReference<Offerwalls.IOfferwalls>> offerwallsListeners = new HashSet<>();

    private final @NonNull Set<WeakReference<Interstitials.IInterstitials>> interstitialsListeners = new HashSet<>();

    /**
     * ready and connecting together guard Connect. connecting blocks a second connect while one is
     * pending, and ready blocks any connect after success.
     */
    private boolean ready = false;

    private boolean connecting = false;

    private TJPlacement offerwallPlacement = null;

    private TJPlacement interstitialPlacement = null;

    @Keep public static class Factory implements Provider.Factory
    {
        @Keep @Override public Provider Build(final @NonNull Map<Integer, Object> parameters, final int keyBase)
        {
            final Object sdkKey = parameters.get(Parameters.EKey.TAPJOY_SDK_KEY);

            // keyBase is unused. Without an SDK key no Tapjoy provider is created.
            return sdkKey != null ? new Tapjoy(parameters) : null;
        }
    }

    // AdSystem Lifecycle Callbacks
    @Override public void OnStart()
    {
        // Before the connection succeeds, the SDK is not told about the activity start;
        // onConnectSuccess makes that call itself.
        if (ready)
        {
            com.tapjoy.Tapjoy.onActivityStart(GetAdSystem().GetActivity());
        }
    }

    @Override public void OnStop()
    {
        if (ready)
        {
            com.tapjoy.Tapjoy.onActivityStop(GetAdSystem().GetActivity());
        }
    }

    @Override public void OnResume()
    {
    }

    @Override public void OnPause()
    {
    }

    @Override public void OnDestroy()
    {
    }

    @Override public void OnCreate() {}

    @Override public void OnActivityResult(final int requestCode, final int resultCode, final Intent data) {}

    // AdSystem.IAdSystemNotification
    @Override public void OnAdvertisingIdReceived() {}

    // TJConnectListener
    @Override public void onConnectSuccess()
    {
        // After this, ready alone keeps Connect and OnDeviceIdGenerated from connecting again.
        ready = true;
        connecting = false;

        final Activity activity = GetAdSystem().GetActivity();

        final String interstitialName = (String)parameters.get(Parameters.EKey.TAPJOY_INTERSTITIAL_NAME);
        if (interstitialName != null)
        {
            // Placements are created only for names present in the parameters. A missing name
            // leaves the field null, and the matching show and load calls then do nothing.
            interstitialPlacement = new TJPlacement(activity, interstitialName, this);
        }
        final String offerwallName = (String)parameters.get(Parameters.EKey.TAPJOY_OFFERWALL_NAME);
        if (offerwallName != null)
        {
            offerwallPlacement = new TJPlacement(activity, offerwallName, this);
        }

        // The Tapjoy user ID is the superclass's device ID. Connect is reached only from
        // OnDeviceIdGenerated or its retry, so that callback has run by now.
        com.tapjoy.Tapjoy.setUserID(GetDeviceId());
        com.tapjoy.Tapjoy.setDebugEnabled(IsInDebugMode());

        // Starts the activity session here because OnStart skipped it while ready was false.
        com.tapjoy.Tapjoy.onActivityStart(activity);
    }

    @Override public void onConnectFailure()
    {
        connecting = false;
        // The retry is posted on the activity's main looper after 15000 ms. Connect rechecks its
        // guard, so it does nothing if a connection succeeded or started in the meantime.
        final Handler mainHandler = new Handler(GetAdSystem().GetActivity().getMainLooper());
        mainHandler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                Connect();
            }
        }, 15000L);
    }

    // TJPlacementListener
    @Override public void onRequestSuccess(TJPlacement placement)
    {
    }

    @Override public void onRequestFailure(final TJPlacement placement, TJError error)
    {
        // Only interstitial load failures reach listeners; a failed offerwall request produces no
        // event.
        if (placement == interstitialPlacement)
        {
            Utils.ForEach(interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>()
            {
                @Override public void simplePerform(Interstitials.IInterstitials element)
                {
                    element.OnInterstitialsLoadFailed(Parameters.EProviders.TAPJOY);
                }
            });
        }
    }

    @Override public void onContentReady(final TJPlacement placement)
    {
        // Tells interstitial listeners that loading is complete. Offerwall readiness is not
        // announced and is checked only when OfferwallsShow runs.
        if (placement == interstitialPlacement)
        {
            Utils.ForEach(interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>()
            {
                @Override public void simplePerform(Interstitials.IInterstitials element)
                {
                    element.OnInterstitialsLoadCompleted(Parameters.EProviders.TAPJOY);
                }
            });
        }
    }

    @Override public void onContentShow(TJPlacement placement)
    {
        // Any placement other than the interstitial is treated as the offerwall, the only other
        // placement this class creates.
        if (placement == interstitialPlacement)
        {
            Utils.ForEach(interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>()
            {
                @Override public void simplePerform(Interstitials.IInterstitials element)
                {
                    element.OnInterstitialsShow(Parameters.EProviders.TAPJOY);
                }
            });
        }
        else
        {
            Utils.ForEach(offerwallsListeners, new Utils.SimpleAction<Offerwalls.IOfferwalls>()
            {
                @Override public void simplePerform(Offerwalls.IOfferwalls element)
                {
                    element.OnOfferwallsShow(Parameters.EProviders.TAPJOY);
                }
            });
        }
    }

    @Override public void onContentDismiss(TJPlacement placement)
    {
        if (placement == interstitialPlacement)
        {
            Utils.ForEach(interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>()
            {
                @Override public void simplePerform(Interstitials.IInterstitials element)
                {
                    element.OnInterstitialsHide(Parameters.EProviders.TAPJOY);
                    // Load-started is reported right after hide because the requestContent call
                    // below begins loading the next interstitial.
                    element.OnInterstitialsLoadStarted(Parameters.EProviders.TAPJOY);
                }
            });
        }
        else
        {
            Utils.ForEach(offerwallsListeners, new Utils.SimpleAction<Offerwalls.IOfferwalls>()
            {
                @Override public void simplePerform(Offerwalls.IOfferwalls element)
                {
                    element.OnOfferwallsHide(Parameters.EProviders.TAPJOY);
                }
            });
        }

        // Requests fresh content for whichever placement closed, so a later show call can find it
        // ready.
        placement.requestContent();
    }

    @Override public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) { }

    @Override public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) { }

    // IInterstitialsService
    @Override public void InterstitialShow()
    {
        if (ready)
        {
            if (interstitialPlacement != null)
            {
                // When content is not ready, nothing is shown and no listener is told.
                if (interstitialPlacement.isContentReady())
                {
                    interstitialPlacement.showContent();
                }
            }
        }
    }

    @Override public void InterstitialLoad()
    {
        if (ready)
        {
            if (interstitialPlacement != null)
            {
                Utils.ForEach(interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>()
                {
                    @Override public void simplePerform(Interstitials.IInterstitials element)
                    {
                        // Listeners hear load-started before the request, so the later
                        // onContentReady or onRequestFailure follows it.
                        element.OnInterstitialsLoadStarted(Parameters.EProviders.TAPJOY);
                    }
                });
                interstitialPlacement.requestContent();
            }
        }
    }

    @Override public void InterstitialAddListener(final @NonNull Interstitials.IInterstitials listener)
    {
        interstitialsListeners.add(new WeakReference<Interstitials.IInterstitials>(listener));
    }

    @Override public void InterstitialRemoveListener(final @NonNull Interstitials.IInterstitials listener)
    {
        // Hands Utils.ForEach a predicate that matches by ==, so only the exact object that was
        // registered matches, not an equal one.
        Utils.ForEach(interstitialsListeners, new Utils.Action<Interstitials.IInterstitials>()
        {
            @Override public boolean perform(Interstitials.IInterstitials element)
            {
                return element == listener;
            }
        });
    }

    @Override public void Refresh()
    {
        // Refresh does not check ready; it does nothing until onConnectSuccess has created the
        // offerwall placement.
        if (offerwallPlacement != null)
        {
            offerwallPlacement.requestContent();
        }
    }

    // IOfferwallsService
    @Override public boolean OfferwallsShow()
    {
        // Returns true only when the SDK is connected, an offerwall placement exists and its
        // content was ready to show.
        boolean result = false;

        if (ready)
        {
            if (offerwallPlacement != null)
            {
                if (offerwallPlacement.isContentReady())
                {
                    offerwallPlacement.showContent();

                    result = true;
                }
            }
        }

        return result;
    }

    @Override public void OfferwallsAddListener(final @NonNull Offerwalls.IOfferwalls listener)
    {
        offerwallsListeners.add(new WeakReference<Offerwalls.IOfferwalls>(listener));
    }

    @Override public void OfferwallsRemoveListener(final @NonNull Offerwalls.IOfferwalls listener)
    {
        Utils.ForEach(offerwallsListeners, new Utils.Action<Offerwalls.IOfferwalls>()
        {
            @Override public boolean perform(Offerwalls.IOfferwalls element)
            {
                return element == listener;
            }
        });
    }

    // Provider
    @Override protected void OnDeviceIdGenerated(final @NonNull String generatedDeviceId)
    {
        // The first device ID triggers the connection; later calls are ignored while a connect is
        // pending or after success.
        if (!ready && !connecting)
        {
            Connect();
        }
    }

    @Override public boolean RespondsTo(final @NonNull String title)
    {
        return title.trim().compareToIgnoreCase(GetName()) == 0;
    }

    @Override public @NonNull JSONObject GetParameters(@NonNull JSONObject params)
    {
        // Before the connection, the argument is returned unchanged with no keys added.
        JSONObject result = params;

        if (ready)
        {
            result = Utils.JSONEmptyIfNull(params);

            Utils.JSONPut(result, "SDK Key", parameters.get(Parameters.EKey.TAPJOY_SDK_KEY));

            if (offerwallPlacement != null)
            {
                Utils.JSONPut(result, "Offerwall Placement Name", offerwallPlacement.getName());
            }
            if (interstitialPlacement != null)
            {
                Utils.JSONPut(result, "Interstitial Placement Name", interstitialPlacement.getName());
            }

            Utils.JSONPut(result, "Version", com.tapjoy.Tapjoy.getVersion());

            // "connected" or "initialized" comes from the SDK's own connection state, not from the
            // ready flag checked above.
            Utils.JSONPut(result, "Status", com.tapjoy.Tapjoy.isConnected() ? "connected" : "initialized");
        }

        return result;
    }

    // private
    private Tapjoy(final @NonNull Map<Integer, Object> parameters)
    {
        super("Tapjoy");

        this.parameters = parameters;
    }

    private void Connect()
    {
        if (!ready && !connecting)
        {
            connecting = true;

            final Activity activity = GetAdSystem().GetActivity();

            Hashtable<String, Object> connectFlags = null;

            // Disable Tapjoy Advertising ID check when Google Play services are missing
            try
            {
                // Only the presence of the Google Play services package is checked. If the lookup
                // throws NameNotFoundException, a flag turns off the SDK's advertising ID check;
                // otherwise connectFlags stays null.
                activity.getPackageManager().getPackageInfo("com.google.android.gms", PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                connectFlags = new Hashtable<>();
                connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
            }
            com.tapjoy.Tapjoy.connect(activity, (String)parameters.get(Parameters.EKey.TAPJOY_SDK_KEY), connectFlags, this);

        }
    }
}
