/*
 * Base for ad-system modules: it keeps the communicator, the module name and the AdSystem instance
 * taken at construction. A subclass calls PostInit once it is built to register itself with the
 * communicator under its name. Release clears that registration. The refresh, cache, start,
 * failure and language hooks do nothing by default, and BuildRefreshQuery returns the base query
 * unchanged, so subclasses override only what they use.
 */
package com.obvovel.adsystem;

import android.support.annotation.CallSuper;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.json.JSONObject;

@Keep
public abstract class Module {
	@NonNull
	private final Communicator communicator;

	@NonNull
	private final String name;

	@NonNull
	private final AdSystem adSystem;

	@Keep
	public Module (@NonNull Communicator communicator, @NonNull String name) {
		this.communicator = communicator;
		this.name= name;
		adSystem = AdSystem.GetInstance();
	}

	/**
	 * Called at the end of a subclass constructor so the module is registered only once it is
	 * fully set up.
	 */
	@Keep
	protected void PostInit () {
		communicator.SetModule(name, this);
	}

	/**
	 * Overrides must call this after their own cleanup; it unregisters the module by mapping its
	 * name to null.
	 */
	@CallSuper
	@Keep
	public void Release () {
		communicator.SetModule(name, null);
	}

	@CheckResult
	@Keep
	@NonNull
	protected Communicator Communicator () {
		return communicator;
	}

	@CheckResult
	@Keep
	@NonNull
	protected Connection Connection () {
		return communicator.DefaultConnection();
	}

	/**
	 * Goes through the communicator's default connection on every call rather than a stored one.
	 */
	@CheckResult
	@Keep
	@NonNull
	protected Session OpenSession () {
		return Connection().OpenSession();
	}

	@CheckResult
	@Keep
	protected boolean IsTestMode () {
		return communicator.IsTestMode();
	}

	@CheckResult
	@Keep
	@NonNull
	protected String GetName () {
		return name;
	}

	@CheckResult
	@NonNull
	protected AdSystem GetAdSystem () {
		return adSystem;
	}

	protected void Start() {
	}

	protected void Refresh (int refresh_type, @NonNull JSONObject data) {
	}

	protected void RefreshFailed (int refresh_type) {
	}

	protected void
	RefreshFromCache (@NonNull JSONObject data, long valid_time, long update_time) {
	}

	@NonNull
	protected JSONObject BuildRefreshQuery (
			int refresh_type, @NonNull JSONObject base, boolean is_test
	) {
		return base;
	}

	protected void OnLanguageChanged (@NonNull String new_language) {
	}
}
