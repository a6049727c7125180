/*
 * Schedules local notifications with AlarmManager and shows them when each alarm fires.
 * setNotification stores each alarm's request code in the "alerts" preferences under "alertid"
 * plus a number, so cancelNotifications can rebuild matching PendingIntents and cancel them.
 * AlarmReceiver builds the notification from the extras that setNotification attached. Once more
 * than one has been shown, it also posts a group summary. Its static sent count is shared with
 * cancelNotifications, which resets it.
 */
package com.obvovel.cafe;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

public class AlarmHelper
{
	private static final String TAG = "AlarmHelper";
	private final Activity activity;
	private int localNotificationCount = 0;

	public AlarmHelper(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * time is a delay in seconds from now, and zero or negative schedules nothing. text becomes
	 * the body, subText the title, and bigText is shown only in the group summary.
	 */
	public void setNotification(long time, String text, String bigText, String subText)
	{
		if(time > 0)
		{
			// Ids start at 1 and match the "alertid" keys that cancelNotifications walks from 1
			// upward; they go on from the keys still stored, so a helper made after a restart
			// does not overwrite the earlier alarms' keys.
			localNotificationCount = this.activity.getSharedPreferences("alerts", Context.MODE_PRIVATE).getAll().size() + 1;

			AlarmManager alarmManager = (AlarmManager) this.activity.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(this.activity, AlarmReceiver.class);
			alarmIntent.putExtra("body", text);
			alarmIntent.putExtra("summary", bigText);
			alarmIntent.putExtra("title", subText);
			alarmIntent.putExtra("id", localNotificationCount);
			// The clock value cut to an int is the request code. Distinct codes keep each alarm's
			// PendingIntent separate rather than letting FLAG_UPDATE_CURRENT replace an earlier
			// one. This is the value that cancelNotifications reads back.
			int pushId = (int) System.currentTimeMillis();
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this.activity, pushId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Seconds become milliseconds, so a time of 60 fires 60000 ms later; RTC_WAKEUP wakes
			// the device if it is asleep.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (time * 1000), pendingIntent);

			SharedPreferences store = this.activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = store.edit();
			edit.putInt("alertid" + localNotificationCount, pushId);
			// commit writes synchronously, so the key is stored before this method returns.
			edit.commit();

			Log.d(TAG, "Created pending intent with id " + pushId + " after " + time + " seconds with text: " + text);
		}
	}

	public static class AlarmReceiver extends BroadcastReceiver
	{
		/**
		 * Counts notifications shown since the process started or since cancelNotifications last
		 * reset it.
		 */
		static int notificationsSent;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "Ring ring ring!");

			notificationsSent++;

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

			Intent startIntent = new Intent(context, CafeMainActivity.class);
			// With these flags, tapping reuses an existing CafeMainActivity on top of the task
			// instead of stacking a new one.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			int iconId = R.drawable.ic_stat_name;

			NotificationCompat.Builder pushNotificationBuilder = new NotificationCompat.Builder(context)
					.setAutoCancel(true)
					.setContentTitle(intent.getCharSequenceExtra("title"))
					.setContentText(intent.getCharSequenceExtra("body"))
					.setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_VIBRATE)
					.setPriority(android.app.Notification.PRIORITY_DEFAULT)
					.setSmallIcon(iconId)
					.setContentIntent(notifyPendingIntent)
					.setGroup("group")
					.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification));

			android.app.Notification pushNotification = pushNotificationBuilder.build();

			android.app.Notification summaryNotification = null;
			// The first notification stands alone; from the second onward, a summary groups them.
			if (notificationsSent > 1)
				summaryNotification = new NotificationCompat.Builder(context)
						.setAutoCancel(true)
						.setContentTitle(intent.getCharSequenceExtra("title"))
						.setContentText(intent.getCharSequenceExtra("summary"))
						.setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_VIBRATE)
						.setPriority(android.app.Notification.PRIORITY_DEFAULT)
						.setSmallIcon(iconId)
						.setContentIntent(notifyPendingIntent)
						.setGroup("group")
						.setGroupSummary(true)
						.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification))
						.build();

			try
			{
				// Each alarm's id comes from its extra, defaulting to 1, while the summary uses 0,
				// which is below the ids setNotification assigns from 1.
				notificationManager.notify(intent.getIntExtra("id", 1), pushNotification);
				if (summaryNotification != null)
					notificationManager.notify(0, summaryNotification);
			}
			catch (SecurityException e)
			{
				// ignore
			}
		}
	}

	public void cancelNotifications()
	{
		SharedPreferences store = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = store.edit();

		AlarmManager alarmManager = (AlarmManager) this.activity.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(this.activity, AlarmReceiver.class);

		// Edits are committed only after the loop, so the stored size, and with it the bound,
		// stays fixed while keys 1 to n are walked.
		for (int i = 1; i <= store.getAll().size(); i++)
		{
			int intentId = store.getInt("alertid" + i, -1);
			if(intentId != -1)
			{
				// Intent matching ignores extras, so the same receiver with the stored request
				// code finds the PendingIntent that was scheduled.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this.activity, intentId,
						alarmIntent, 0);
				alarmManager.cancel(pendingIntent);
				// Cancelling the alarm stops it firing, and cancelling the PendingIntent also
				// drops the system's record of it.
				pendingIntent.cancel();
				edit.remove("alertid" + i);
				Log.d(TAG, "Removed intent with id " + intentId );
			}
		}

		localNotificationCount = 0;
		AlarmReceiver.notificationsSent = 0;

		edit.commit();
	}

	public boolean isPushNotificationsEnabled()
	{
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.activity);
		return notificationManagerCompat.areNotificationsEnabled();
	}
}
