package com.obvovel.adsystem;

import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends each event to every built events provider and hands the Obvovel provider's pending
 * events to the refresh query.
 */
@Keep
public class Events extends Module {
	private static final String TAG = "AdSystem: Events";

	@Nullable IObvovelEventsService obvovel = null;

	private @NonNull IEventsService events[] = new IEventsService[0];

	private @Nullable JSONObject consumingEvents = null;
	private int consumingEventsId = 0;

	@Keep
	public Events(@NonNull Communicator communicator, @NonNull Map<Integer, Object> providersParams) {
		super(communicator, "Events");

		final List<IEventsService> eventsList =
			Provider.BuildAll(Parameters.EModule.EVENTS, providersParams, IEventsService.class);

		events = eventsList.toArray(new IEventsService[eventsList.size()]);

		// Only the first provider whose id matches Obvovel is kept for the pending events and
		// store locale.
		for (final IEventsService e : events)
			if (((Provider)e).GetId() == Parameters.EProviders.OBVOVEL.asInt()) {
				obvovel = (IObvovelEventsService)e;
				break;
			}

		PostInit();
	}

	@Override
	@Keep
	public void Release() {
		events = new IEventsService[0];
		obvovel = null;

		super.Release();
	}

	@Keep
	public void SendEvent(final @NonNull String category) {
		for (final IEventsService e : events)
			e.SendEvent(category);
	}

	@Keep
	public void SendEvent(final @NonNull String category, final @NonNull Map<String, String> pairs) {
		for (final IEventsService e : events)
			e.SendEvent(category, pairs);
	}

	@Keep
	public void SendEvent(final int name, final @IntRange(from = 1) int value) {
		for (final IEventsService e : events)
			e.SendEvent(name, value);
	}

	@Keep
	public void SetStoreLocale(final @NonNull String locale) {
		// With no Obvovel provider the locale is dropped, and only logged in test mode.
		if (obvovel != null)
			obvovel.SetStoreLocale(locale);
		else if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.e(TAG, "Could not set store locale for communicator, Obvovel provider does not exists.");
	}

	@Override
	protected void Refresh(final int id, final @NonNull JSONObject result) {
		synchronized (this) {
			// The Obvovel events are consumed only once the refresh that carried them
			// succeeds; id 0 never matches a real batch.
			if (id != 0 && id == consumingEventsId) {
				if (consumingEvents != null && obvovel != null)
					obvovel.ConsumeEvents(consumingEvents);

				consumingEvents = null;
				consumingEventsId = 0;
			}
		}
	}

	@Override
	protected void RefreshFailed(final int id) {
		synchronized (this) {
			// On failure the batch is dropped without being consumed, so the provider can return
			// it again on a later GetEvents.
			if (id == consumingEventsId) {
				consumingEvents = null;
				consumingEventsId = 0;
			}
		}
	}

	@Override
	protected @NonNull JSONObject BuildRefreshQuery(final int id, final @NonNull JSONObject q, final boolean testMode) {
		synchronized (this) {
			// Only one batch is in flight at a time; a new one is taken only after the previous
			// refresh succeeds or fails.
			if (consumingEvents == null && obvovel != null) {
				final JSONObject events = obvovel.GetEvents();

				if (events != null && events.length() > 0) {
					consumingEvents = events;
					consumingEventsId = id;

					Utils.JSONPut(q, "events", events);
					Utils.JSONPut(q, "sc", obvovel.GetStoreLocale());
				}
			}
		}

		// This uses the events field, not the local batch of the same name inside the block above.
		if (testMode)
			Utils.JSONExtendParams(q, events);

		return q;
	}
}
