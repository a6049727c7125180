/*
 * Contract for an interstitial provider: load and show an interstitial, and add or remove
 * Interstitials listeners for its callbacks.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.NonNull;

import com.obvovel.adsystem.Interstitials;

public interface IInterstitialsService
{
	void InterstitialShow();
	void InterstitialLoad();
	void InterstitialAddListener(@NonNull Interstitials.IInterstitials listener);
	void InterstitialRemoveListener(@NonNull Interstitials.IInterstitials listener);
}
