/*
 * Contract for an offerwall provider: refresh, show with a boolean result, and add or remove
 * Offerwalls listeners.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.NonNull;

import com.obvovel.adsystem.Offerwalls;

public interface IOfferwallsService
{
	void Refresh();
	boolean OfferwallsShow();
	void OfferwallsAddListener(@NonNull Offerwalls.IOfferwalls listener);
	void OfferwallsRemoveListener(@NonNull Offerwalls.IOfferwalls listener);
}
