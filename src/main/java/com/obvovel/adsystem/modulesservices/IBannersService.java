/*
 * Contract the banner module drives each provider through: add or remove listeners, hand over its
 * view, report availability, and show, hide or refresh.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.NonNull;
import android.view.View;

import com.obvovel.adsystem.Banners;

public interface IBannersService
{
	void BannersAddListener(@NonNull Banners.IBanners listener);
	void BannersRemoveListener(@NonNull Banners.IBanners listener);
	@NonNull View BannersGetView();
	boolean BannersAvailable();
	void BannersShow();
	void BannersHide();
	void BannersRefresh();
}
