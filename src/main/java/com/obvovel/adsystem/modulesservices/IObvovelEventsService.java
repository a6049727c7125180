/*
 * Store locale setter and getter, plus events fetched as a JSON object and later passed back to be
 * consumed.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public interface IObvovelEventsService
{
	void SetStoreLocale(String locale);
	String GetStoreLocale();
	JSONObject GetEvents();
	void ConsumeEvents(@NonNull JSONObject eventsToConsume);
}
