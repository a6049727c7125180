/*
 * Keeps a local tally of numeric event codes and a store locale in the host activity's private
 * preferences, and lets callers read and consume that tally. Events are stored as one JSON object
 * string that maps code strings to counts. SendEvent adds to a count and ConsumeEvents subtracts
 * from it; both reread the stored string through GetEvents, change it and write it back. GetEvents
 * also accepts a Base64 encoded Java serialized HashMap and converts it to the JSON form. The
 * Factory ignores its parameters, so this provider is built every time.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.obvovel.adsystem.Base64;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep class Obvovel extends Provider implements IEventsService, IObvovelEventsService
{
    @Keep public static class Factory implements Provider.Factory
    {
        @Keep @Override public Provider Build(final @NonNull Map<Integer, Object> parameters, final int keyBase)
        {
            return new Obvovel();
        }
    }

    // IEventsService
    @Override public void SendEvent(final @NonNull String name)
    {
    }

    @Override public void SendEvent(final @NonNull String name, final @NonNull Map<String, String> parameters)
    {
    }

    /**
     * The read-modify-write is synchronized on this instance so two concurrent calls cannot both
     * read the same old count and lose an increment. For example, with {"12":3} stored,
     * SendEvent(12, 2) writes {"12":5}, and a code not yet seen starts from 0.
     */
    @Override public synchronized void SendEvent(final int eventCode, final int countValue)
    {
        final JSONObject events = GetEvents();
        if (events == null)
        {
            // When the stored value can't be parsed, the increment is dropped and the unreadable
            // string is left in place rather than overwritten.
            Log.d("AdSystem: Events", "Couldn't log event!");
        }
        else {
            final String eventCodeString = String.valueOf(eventCode);
            final int oldCount = events.optInt(eventCodeString, 0);
            final int newCount = oldCount + countValue;

            Utils.JSONPut(events, eventCodeString, newCount);

            final Activity activity = GetAdSystem().GetActivity();
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            final String eventsString = events.toString();
            editor.putString("AdSystem_Events", eventsString);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following GetEvents already sees the new count.
            editor.apply();
        }
    }

    @Override public synchronized void SetStoreLocale(final String locale)
    {
        final Activity activity = GetAdSystem().GetActivity();
        final SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("AdSystem_Locale", locale);
        editor.apply();
    }

    @Override public String GetStoreLocale()
    {
        final Activity activity = GetAdSystem().GetActivity();
        final SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        // Returns null when no locale has been stored yet.
        return sharedPref.getString("AdSystem_Locale", null);
    }

    @Override public JSONObject GetEvents()
    {
        final Activity activity = GetAdSystem().GetActivity();
        final SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        final String eventsString = sharedPref.getString("AdSystem_Events", null);

        // The result is null only when a stored string exists but neither format parses; with
        // nothing stored, an empty object is returned.
        JSONObject events = null;

        if (eventsString == null)
        {
            events = new JSONObject();
        }
        else
        {
            // Try to parse as Json
            try
            {
                events = new JSONObject(eventsString);
            }
            catch (JSONException jsonException)
            {
                // Try to parse as HashMap serialized then convert it to Json
                boolean success = false;
                try
                {
                    // The fallback treats the string as Base64 of a serialized
                    // HashMap<Integer,Integer>. Any exception from decoding, deserializing or
                    // reading the entries lands in the catch below.
                    final InputStream stream = new ByteArrayInputStream(Base64.decode(eventsString));
                    final ObjectInputStream objectInputStream = new ObjectInputStream(stream);
                    final HashMap<Integer, Integer> map = (HashMap<Integer, Integer>)objectInputStream.readObject();
                    // JSONObject(Map) needs String keys, so the Integer codes are put one by one.
                    events = new JSONObject();
                    for (Map.Entry<Integer, Integer> entry : map.entrySet())
                        events.put(String.valueOf(entry.getKey()), entry.getValue());
                    // The converted object is not written back here; the JSON form is saved only
                    // when a later SendEvent or ConsumeEvents stores it.
                    success = true;
                } catch (Exception objectInputStreamException)
                {
                }

                if (!success)
                {
                    Log.d("AdSystem: Events", "Couldn't get logged events!");
                    events = null;
                }
            }
        }

        return events;
    }

    /**
     * Synchronized like SendEvent so a consume and an increment cannot interleave between reading
     * and saving the tally.
     */
    @Override public synchronized void ConsumeEvents(final @NonNull JSONObject eventsToConsume)
    {
        final JSONObject events = GetEvents();
        if (events == null)
        {
            Log.d("AdSystem: Events", "Couldn't consume events!");
        }
        else
        {
            Iterator<String> iterator = eventsToConsume.keys();
            while (iterator.hasNext())
            {
                String overallEventsToEventCodeStr = iterator.next();
                int eventsToConsumeCount = eventsToConsume.optInt(overallEventsToEventCodeStr);
                int oldCount = events.optInt(overallEventsToEventCodeStr);
                // For example, with {"12":5} stored, consuming {"12":3} leaves 2, while consuming
                // {"12":7} gives -2. A code missing from storage counts as 0.
                int newCount = oldCount - eventsToConsumeCount;
                // Counts that drop to zero or below are written as null instead of zero or a
                // negative number.
                Utils.JSONPut(events, overallEventsToEventCodeStr, newCount <= 0 ? null : newCount);
            }
            final Activity activity = GetAdSystem().GetActivity();
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            final String eventsString = events.toString();
            editor.putString("AdSystem_Events", eventsString);
            editor.apply();
        }
    }

    // Provider
    @Override protected void OnDeviceIdGenerated(final @NonNull String generatedDeviceId) {}

    @Override public boolean RespondsTo(final @NonNull String title) { return title.trim().compareToIgnoreCase(GetName()) == 0; }

    @Override public @NonNull JSONObject GetParameters(final @NonNull JSONObject result)
    {
        JSONObject json = Utils.JSONEmptyIfNull(result);

        // Fixed values: this provider has no external SDK whose state could be queried.
        Utils.JSONPut(json, "Exists", "Yes");
        Utils.JSONPut(json, "Status", "initialized");

        return json;
    }

    // private
    private Obvovel()
    {
        super("Obvovel");
    }
}
