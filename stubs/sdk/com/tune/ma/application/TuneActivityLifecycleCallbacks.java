// Stand-in for the Tune SDK's lifecycle callbacks (an analytics service, not rebuilt): logs the
// session events it would send.
package com.tune.ma.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class TuneActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	@Override public void onActivityStarted(Activity activity) { Log.i("Tune", "session start " + activity.getClass().getSimpleName()); }
	@Override public void onActivityResumed(Activity activity) { Log.i("Tune", "session resume " + activity.getClass().getSimpleName()); }
	@Override public void onActivityPaused(Activity activity) {}
	@Override public void onActivityStopped(Activity activity) {}
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	@Override public void onActivityDestroyed(Activity activity) {}
}
