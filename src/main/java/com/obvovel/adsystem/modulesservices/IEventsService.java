/*
 * Contract for sending events: by name, by name with string parameters, or as a code with a count.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.NonNull;

import java.util.Map;

public interface IEventsService
{
	void SendEvent(@NonNull String name);
	void SendEvent(@NonNull String name, @NonNull Map<String, String> parameters);
	void SendEvent(int eventCode, int countValue);
}
