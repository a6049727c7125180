package com.obvovel.adsystem;

import android.content.Intent;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Banner advertisement system.
 *
 */
@Keep
public class Banners extends Module {

	/**
	 * Callback interface.
	 *
	 */
    public interface IBanners {

	    /**
	     * Callback when banners open.
	     *
	     * @param source Which advertisement showed the banners.
	     */
	    void OnBannersOpen(@NonNull Parameters.EProviders source);

	    /**
	     * Callback when banners close.
	     *
	     * @param source Which advertisement showed the banners.
	     */
	    void OnBannersClose(@NonNull Parameters.EProviders source);

	    /**
	     * Callback when banners load.
	     *
	     * @param source Which advertisement received the banners.
	     */
	    void OnBannersLoaded(@NonNull Parameters.EProviders source);

	    /**
	     * Callback when banner fails to load.
	     *
	     * @param source Which advertisement failed to load.
	     */
	    void OnBannersLoadFailed(@NonNull Parameters.EProviders source);
    }

    /**
     * Listener for the adsystem module.
     */
    @NonNull
    private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {

	    /**
	     * Called when the adsystem is created.
	     */
	    @Override
	    public void OnCreate() {
	    }

	    /**
	     * Called when the adsystem is started. Starts the banner refresh schedule.
	     */
	    @Override
	    public void OnStart() {
	        // Set before StartSchedule, which only creates a timer while both show and appActive
	        // are true.
	        appActive = true;
	        StartSchedule();
	    }

	    /**
	     * Called when the adsystem is resumed.
	     */
	    @Override
	    public void OnResume() {
	    }

	    /**
	     * Called when the adsystem is stopped. Stops the banner refresh schedule.
	     */
	    @Override
	    public void OnStop() {
	        // The show flag is left as it is, so the next OnStart restarts the schedule if banners
	        // are still meant to be visible.
	        appActive = false;
	        if (timer != null)
	            timer.cancel();
	        timer = null;
	    }

	    /**
	     * Called when the adsystem is paused.
	     */
	    @Override
	    public void OnPause() {
	    }

	    /**
	     * Called when the adsystem is destroyed.
	     */
	    @Override
	    public void OnDestroy() {
	    }

        /**
         * Called when an activity result is received.
         */
        @Override
		public void OnActivityResult(int requestCode, int resultCode, Intent data)
		{
		}

        /**
         * Called when the advertising id is received.
         */
        @Override
        public void OnAdvertisingIdReceived() {
        }
    };

    /**
     * Listener for the banner service.
     */
    @NonNull
    private final IBanners bannersService = new IBanners() {
		@Override
		public void OnBannersOpen(@NonNull final Parameters.EProviders provider) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.d("AdSystem: Banners", "OnBannersOpen(" + provider + ")");
			// Listener events are queued through the adsystem rather than called here. The
			// listener is checked for null when the runnable runs.
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.OnBannersOpen(provider);
				}
			});
		}

		@Override
		public void OnBannersClose(@NonNull final Parameters.EProviders provider) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.d("AdSystem: Banners", "OnBannersClose(" + provider + ")");
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.OnBannersClose(provider);
				}
			});
		}

		@Override
		public void OnBannersLoaded(@NonNull final Parameters.EProviders provider) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.d("AdSystem: Banners", "OnBannersLoaded(" + provider + ")");

			// Walks the providers ranked above the one on screen. If the provider that just loaded
			// is among them, the banner is swapped to it. Loads from lower-ranked providers stop
			// at currentProvider and change nothing. With nothing on screen, any listed provider
			// that loads triggers a show attempt.
			for (IBannersService it : priorities) {
				if (it == currentProvider)
					break;
				Provider p = (Provider)it;
				if (p.GetId() == provider.asInt()) {
					HideBanner();
					ShowBanner();
					break;
				}
			}

			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.OnBannersLoaded(provider);
				}
			});
		}

		@Override
		public void OnBannersLoadFailed(@NonNull final Parameters.EProviders provider) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.d("AdSystem: Banners", "OnBannersLoadFailed(" + provider + ")");

		    // Only a failure of the provider on screen matters here. Hide then show falls through
		    // to the next available provider in priority order.
		    if (currentProvider != null) {
		        Provider p = (Provider)currentProvider;
		        if (p.GetId() == provider.asInt()) {
                    HideBanner();
		            ShowBanner();
                }
            }

			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.OnBannersLoadFailed(provider);
				}
			});
		}
	};

    @Nullable
    final IBanners listener;
    @Nullable
    private Timer timer = null;
    private boolean show = false;
    private boolean appActive = true;
    @Nullable
    private IBannersService currentProvider = null;
    @NonNull
    private List<IBannersService> priorities = new LinkedList<IBannersService>();
    @NonNull
    private IBannersService[] banners = new IBannersService[0];

    /**
     * Constructor
     *
     * @param c Communicator the module is associated with
     * @param l Listener that may receive events
     * @param args Parameters used to build the banner providers
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    @Keep
    public Banners(@NonNull Communicator c, @Nullable IBanners l, @NonNull Map<Integer, Object> args) {
        super(c, "Banners");
        listener = l;
        GetAdSystem().AddListener(adsystemService);
        // Without a banners layout no providers are built, so banners stays empty and Show, Hide
        // and Refresh have nothing to act on.
        final LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (layout != null) {
            List<IBannersService> temp = Provider.BuildAll(Parameters.EModule.BANNERS, args, IBannersService.class);
            banners = temp.toArray(new IBannersService[temp.size()]);
            for (final IBannersService banner : banners) {
                banner.BannersAddListener(bannersService);
                // Views are attached on the layout's thread and start hidden. Only ShowBanner
                // makes one visible.
                layout.post(new Runnable() {
                    @UiThread
                    @Override
                    public void run() {
                        layout.addView(banner.BannersGetView());
                        banner.BannersGetView().setVisibility(View.GONE);
                    }
                });
            }
        }
        PostInit();
    }

    /**
     * Release all resources.
     */
    @Keep
    @Override
    public void Release() {
        // Listeners are detached first so provider callbacks cannot act on the state being cleared
        // below.
        GetAdSystem().RemoveListener(adsystemService);
        for (IBannersService it : banners)
            it.BannersRemoveListener(bannersService);

        if (timer != null)
            timer.cancel();
        timer = null;
        currentProvider = null;
        banners = new IBannersService[0];
        priorities = new LinkedList<IBannersService>();
        super.Release();
    }

    /**
     * Called when banners should be shown.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    @Keep
    public void Show() {
        final LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (layout == null)
            return;
        // Repeated calls do nothing while already shown.
        if (!show) {
            show = true;
            // show must already be true here, because StartSchedule and ShowBanner both check it.
            StartSchedule();
            layout.post(new Runnable() {
                @UiThread
                @Override
                public void run() {
                    layout.setVisibility(View.VISIBLE);
                    layout.bringToFront();
                }
            });

            ShowBanner();
        }
    }

    /**
     * Called when banners should be hidden.
     */
    @Keep
    public void Hide() {
        final LinearLayout layout = GetAdSystem().GetBannersLayout();
        // Cleared even without a layout, so AllowedToShow reports false from here on.
        show = false;
        if (timer != null)
            timer.cancel();
        timer = null;
        if (layout != null) {
            layout.post(new Runnable() {
                @UiThread
                @Override
                public void run() {
                    layout.setVisibility(View.GONE);
                }
            });
            HideBanner();
        }
    }

    /**
     * Returns true if banners may be shown.
     *
     * @return Whether banners are allowed to be shown
     */
    @CheckResult
    @Keep
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean AllowedToShow() {
        return show;
    }

    /**
     * Process the refresh response from the server.
     *
     * @param requestType Parameter is not used for this type of request
     * @param data JSON structure describing the banner service
     */
    @Override
    protected void Refresh(int requestType, @NonNull JSONObject data) {
        // "Banner" holds provider names in priority order, separated by commas. For example, "a,b"
        // ranks the provider responding to "a" first. Tokens are not trimmed. A missing or empty
        // value yields an empty list, which hides the current banner and shows none. Every entry
        // in banners must be a Provider, as the cast below assumes.
        String p = data.optString("Banner");
        List<IBannersService> newPri = new LinkedList<IBannersService>();
        if (!p.isEmpty()) {
            final String priorities[] = p.split(",");
            for (String it : priorities) {
                IBannersService priority = null;
                for (IBannersService bn : banners) {
                    Provider provider = (Provider) bn;
                    if (provider.RespondsTo(it)) {
                        priority = bn;
                        break;
                    }
                }

                if (priority != null)
                    newPri.add(priority);
                else if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                    Log.e("AdSystem: Banners", "System received request for banner from unknown provider: " + it);
            }
        }
        // The list is replaced rather than modified, so a timer task already iterating the old
        // list is not disturbed.
        priorities = newPri;
        // Also true when nothing is shown, because currentProvider is null. In that case this
        // tries to show a banner under the new priorities.
        if (!priorities.contains(currentProvider)) {
            HideBanner();
            ShowBanner();
        }
    }

    /**
     * Process cached data.
     *
     * @param data JSON structure describing the banner service
     * @param refreshed Time this was saved
     * @param uptime Uptime when this was saved
     */
    @Override
    protected void RefreshFromCache(@NonNull JSONObject data, long refreshed, long uptime) {
        // The request type is ignored by Refresh, so 0 serves for cached data.
        Refresh(0, data);
    }

    /**
     * Extend base refresh data query with information about available banner providers in test mode.
     *
     * @param requestType Parameter is not used for this type of request
     * @param data JSON structure to which we append list of providers
     * @param testMode If true, provider information is appended
     */
    @NonNull
    @Override
    protected JSONObject BuildRefreshQuery(int requestType, @NonNull JSONObject data, boolean testMode) {
        if (testMode)
            Utils.JSONExtendParams(data, banners);
        return data;
    }

    /**
     * Show the banner for a provider if it is available.
     *
     */
    private void ShowBanner() {
        if (!AllowedToShow())
            return;

        final LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (layout == null)
            return;

        // The first available provider in priority order wins. The break ensures only one is
        // shown.
        for (final IBannersService it : priorities) {
            if ((it != null) && (it.BannersAvailable())) {
                currentProvider = it;
                it.BannersShow();

                layout.post(new Runnable() {
                    @UiThread
                    @Override
                    public void run() {
                        View adView = it.BannersGetView();
                        adView.setVisibility(View.VISIBLE);
                        // 0 is a fully transparent ARGB colour.
                        adView.setBackgroundColor(0);
                        adView.bringToFront();
                        adView.refreshDrawableState();
                    }
                });
                break;
            }
        }
    }

    /**
     * Hide the banner for the current provider if we are showing one.
     *
     */
    private void HideBanner() {
        final LinearLayout layout = GetAdSystem().GetBannersLayout();
        if ((currentProvider != null) && (layout != null)) {
            final IBannersService banner = currentProvider;
            // Cleared before BannersHide, so the field never points at a provider being hidden.
            currentProvider = null;
            banner.BannersHide();

            layout.post(new Runnable() {
                @UiThread
                @Override
                public void run() {
                    banner.BannersGetView().setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Start the periodic schedule to ask the adprovider for new ads.
     */
    private void StartSchedule() {
        // The timer == null check prevents a second timer while one is running.
        if (show && appActive && (timer == null)) {
            // Start the cyclic schedule to ask the banner providers for new banners.
            timer = new Timer();
            // Runs on the Timer's own thread. The delay of 0 refreshes immediately, then every
            // 30000 ms (30 s).
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    for (IBannersService it : priorities) {
                        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                            Log.d("AdSystem: Banners", "Requesting " + ((Provider) it).GetName() + " for content.");
                        it.BannersRefresh();
                    }
                }
            }, 0, 30000);

        }
    }
}
