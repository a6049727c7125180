/*
 * Coordinates interstitial ad providers for one module. It builds every provider configured for
 * the interstitials module, listens to each one, and keeps a single current provider with a
 * load/show status. Refresh data names a feature, and that feature selects the provider to load.
 * Provider events update the status and are passed on to the app listener through the ad system's
 * callbacks. A failed load is retried later and a hidden ad triggers a reload, which keeps an ad
 * ready for Show.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvovel.adsystem.modulesservices.IInterstitialsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Interstitials extends Module {
	private static final @NonNull String TAG = "AdSystem: Interstitials";

	@NonNull
	@Override
	protected JSONObject
	BuildRefreshQuery (int RefreshType, @NonNull JSONObject base, boolean is_test) {
		// In test mode the provider array is merged into the query through Utils.JSONExtendParams,
		// and the base object itself is returned. Outside test mode the query is returned
		// unchanged.
		if (is_test)
			Utils.JSONExtendParams(base, interstitials);
		return base;
	}

	/**
	 * Callbacks the app receives; each one is delivered from a Runnable handed to AddCallback, not
	 * directly inside the provider's call.
	 */
	@Keep
	public interface IInterstitials {
		void OnInterstitialsLoadStarted (@NonNull Parameters.EProviders provider);
		void OnInterstitialsLoadCompleted (@NonNull Parameters.EProviders provider);
		void OnInterstitialsLoadFailed (@NonNull Parameters.EProviders provider);
		void OnInterstitialsShow (@NonNull Parameters.EProviders provider);
		void OnInterstitialsHide (@NonNull Parameters.EProviders provider);

	}

	/**
	 * Lifecycle of the current provider: LOADING on Load, PREPARED when loading completes,
	 * BEING_DISPLAYED on Show, and back to NONE on load failure or hide.
	 */
	@Keep
	private enum InterstitialStatus {
		NONE,
		LOADING,
		PREPARED,
		BEING_DISPLAYED
	}

	/**
	 * One listener shared by all providers; each handler that changes interstitialStatus does so
	 * before it queues the app notification.
	 */
	@Keep
	@NonNull
	private IInterstitials providersListener = new IInterstitials() {
		@Override
		public void OnInterstitialsLoadStarted (@NonNull final Parameters.EProviders provider) {
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run () {
					if (listener != null) {
						listener.OnInterstitialsLoadStarted(provider);
					}
				}
			});
		}

		@Override
		public void OnInterstitialsLoadCompleted (@NonNull final Parameters.EProviders provider) {
			interstitialStatus = InterstitialStatus.PREPARED;
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run () {
					if (listener != null) {
						listener.OnInterstitialsLoadCompleted(provider);
					}
				}
			});
		}

		@Override
		public void OnInterstitialsLoadFailed (@NonNull final Parameters.EProviders provider) {
			// Dropping to NONE lets the retried Load pass its guard even though the provider is
			// unchanged.
			interstitialStatus = InterstitialStatus.NONE;
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run () {
					if (listener != null) {
						listener.OnInterstitialsLoadFailed(provider);
					}
				}
			});

			// Retry loading after a delay
			Communicator().PushTask(new Runnable() {
				@Override
				public void run () {
					// Reloads whichever provider is current when the task runs, which may no
					// longer be the one that failed, or may be null.
					Load(currentInterstitial);
				}
			}, 15000L);
		}

		@Override
		public void OnInterstitialsShow (@NonNull final Parameters.EProviders provider) {
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run () {
					if (listener != null) {
						listener.OnInterstitialsShow(provider);
					}
				}
			});
		}

		@Override
		public void OnInterstitialsHide (@NonNull final Parameters.EProviders provider) {
			interstitialStatus = InterstitialStatus.NONE;
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run () {
					if (listener != null) {
						listener.OnInterstitialsHide(provider);
					}
				}
			});

			// Works only because the status was reset to NONE above; otherwise Load would skip the
			// same provider.
			Load(currentInterstitial);
		}
	};

	@NonNull
	private InterstitialStatus interstitialStatus = InterstitialStatus.NONE;
	/**
	 * Provider chosen by the last Refresh; only Load replaces it.
	 */
	@Nullable
	private IInterstitialsService currentInterstitial = null;
	/**
	 * Every built provider, searched in order by Refresh; emptied by Release.
	 */
	@NonNull
	private IInterstitialsService[] interstitials = new IInterstitialsService[0];

	@SuppressWarnings("squid:S2637")
	@Nullable
	final IInterstitials listener;

	@Keep
	public Interstitials (
			@NonNull Communicator communicator, @Nullable IInterstitials listener,
			@NonNull Map<Integer, Object> params
	) {
		super(communicator, "Interstitials");
		this.listener = listener;

		List<IInterstitialsService> bus =
				Provider.BuildAll(Parameters.EModule.INTERSTITIALS, params,
						IInterstitialsService.class);
		interstitials = bus.toArray(new IInterstitialsService[bus.size()]);

		// The shared listener is attached to every provider before PostInit registers the module,
		// so events from any provider reach this module.
		for (IInterstitialsService inter : interstitials) {
			inter.InterstitialAddListener(providersListener);
		}

		PostInit();
	}

	@Keep
	@Override
	public void Release () {
		// Listeners are detached before the state is reset, and super.Release then unregisters the
		// module by name.
		for (IInterstitialsService inter : interstitials) {
			inter.InterstitialRemoveListener(providersListener);
		}

		interstitialStatus = InterstitialStatus.NONE;
		currentInterstitial = null;
		interstitials = new IInterstitialsService[0];

		super.Release();
	}

	@Keep
	public boolean Show () {
		// Only a PREPARED ad can be shown; while LOADING, already displayed, or after a failure,
		// this returns false and does nothing.
		if (interstitialStatus == InterstitialStatus.PREPARED && currentInterstitial != null) {
			interstitialStatus = InterstitialStatus.BEING_DISPLAYED;
			currentInterstitial.InterstitialShow();
			return true;
		}

		return false;
	}

	/**
	 * Starts a load only when the provider changes or the status is NONE. For example, Refresh
	 * picking the same provider while LOADING or PREPARED is ignored, while after a hide (NONE)
	 * the same provider loads again. A null provider only clears the current one.
	 */
	private void Load (@Nullable IInterstitialsService provider) {
		if (provider != currentInterstitial || interstitialStatus == InterstitialStatus.NONE) {
			currentInterstitial = provider;

			if (currentInterstitial != null) {
				interstitialStatus = InterstitialStatus.LOADING;

				currentInterstitial.InterstitialLoad();
			}
		}
	}

	@Override
	protected void Refresh (int RefreshType, @NonNull JSONObject data) {
		IInterstitialsService provider = null;

		String feature = data.optString("Feature");
		// The first provider whose RespondsTo accepts the feature wins, so array order sets
		// priority.
		for (IInterstitialsService inter : interstitials) {
			if (((Provider)inter).RespondsTo(feature)) {
				provider = inter;
				break;
			}
		}

		// An unmatched feature is logged only at the ALL level and still reaches Load as null.
		if (provider == null && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))  {
			Log.e(TAG, "System received request for interstitial from unknown provider: " + feature);
		}

		Load(provider);
	}

	@Override
	protected void
	RefreshFromCache (@NonNull JSONObject data, long valid_time, long update_time) {
		// Cached data is handled like a live refresh with type 0, and the valid and update times
		// are ignored.
		Refresh(0, data);
	}
}
