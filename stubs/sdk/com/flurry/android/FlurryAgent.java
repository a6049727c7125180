// Stand-in for the Flurry SDK (an analytics service, not rebuilt): logs what it would send.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void init(Context context, String apiKey) { Log.i(TAG, "init " + apiKey); }
	/**
	 * The level is ignored here, while Flurry sets its logging level.
	 */
	public static void setLogLevel(int level) {}
	public static void onStartSession(Context context, String apiKey) { Log.i(TAG, "session start " + apiKey); }
	public static void onEndSession(Context context) { Log.i(TAG, "session end"); }
	public static void logEvent(String name) { Log.i(TAG, "event " + name); }
	public static void logEvent(String name, Map<String, String> parameters) { Log.i(TAG, "event " + name + " " + parameters); }
	/**
	 * This returns fixed text, where Flurry returns its release version.
	 */
	public static String getReleaseVersion() { return "stand-in"; }
}
