/*
 * Follows local notifications from scheduling to display and removal. addNotification schedules an
 * RTC_WAKEUP alarm whose intent carries the body, summary, title and a running id.
 * AlarmHelper.AlarmReceiver turns that intent into a notification, and once two are shown a group
 * summary is added. removeNotifications cancels the alarms and empties the "alerts" preferences. A
 * new AlarmHelper continues numbering from what is still stored.
 */
package com.obvovel.cafe;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.seldera.gear.AppTest;
import com.seldera.gear.ShadowGameLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class NotificationsTest extends AppTest
{
	@Test public void notificationsAreScheduledShownAndCancelled() throws Exception
	{
		launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
		long now = ShadowSystem.currentTimeMillis();
		// A 60-second delay gives a trigger time of now + 60000 ms. The second call, with delay 0,
		// must schedule no alarm, so only one alarm exists.
		activity.addNotification("Your soup is ready", "3 dishes ready", 60);
		activity.addNotification("Your cake is ready", "3 dishes ready", 0);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(now + 60000, alarm.getTriggerAtMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("Your soup is ready", fired.getStringExtra("body"));
		assertEquals("3 dishes ready", fired.getStringExtra("summary"));
		assertEquals("Cafe", fired.getStringExtra("title"));
		// Ids start at 1, and the title comes from the app ("Cafe"), not from the caller.
		assertEquals(1, fired.getIntExtra("id", 0));

		ShadowNotificationManager notifications = shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE));
		AlarmHelper.AlarmReceiver receiver = new AlarmHelper.AlarmReceiver();
		// Calling onReceive directly stands for the alarm firing, and it posts the notification
		// under the intent's id.
		receiver.onReceive(activity, fired);
		assertEquals(1, notifications.size());
		Notification shown = notifications.getNotification(1);
		assertEquals(R.drawable.ic_stat_name, shown.getSmallIcon().getResId());
		assertEquals("Cafe", shadowOf(shown).getContentTitle().toString());
		assertEquals("Your soup is ready", shadowOf(shown).getContentText().toString());
		// The sound is the app's raw notification resource, addressed through an android.resource
		// URI with the package name.
		assertEquals(Uri.parse("android.resource://com.obvovel.cafe/" + R.raw.notification), shown.sound);
		assertEquals(CafeMainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The second alarm gets id 2. Receiving it shows that notification and also a group
		// summary under id 0, which makes three, and the summary uses the summary text as its
		// content.
		activity.addNotification("Your cake is ready", "3 dishes ready", 120);
		assertEquals(2, alarms.getScheduledAlarms().size());
		Intent second = shadowOf(alarms.getScheduledAlarms().get(1).operation).getSavedIntent();
		assertEquals(2, second.getIntExtra("id", 0));
		receiver.onReceive(activity, second);
		assertEquals(3, notifications.size());
		assertEquals("3 dishes ready", shadowOf(notifications.getNotification(0)).getContentText().toString());
		assertTrue((notifications.getNotification(0).flags & Notification.FLAG_GROUP_SUMMARY) != 0);

		// After removal the next notification gets id 1 again, so the counter follows what is
		// stored in "alerts".
		activity.removeNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(activity.getSharedPreferences("alerts", Context.MODE_PRIVATE).getAll().isEmpty());
		activity.addNotification("Again", "1 dish ready", 30);
		assertEquals(1, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("id", 0));
		// after a restart a new helper numbers on from the alarms still stored, so it cancels them too
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlarmHelper restarted = new AlarmHelper(activity);
		restarted.setNotification(90, "Later", "2 dishes ready", "Cafe");
		// The restarted helper's alarm gets id 2, after the stored id 1, and its
		// cancelNotifications then removes both alarms.
		assertEquals(2, shadowOf(alarms.getScheduledAlarms().get(1).operation).getSavedIntent().getIntExtra("id", 0));
		restarted.cancelNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// This follows the NotificationManager's enabled flag, which the shadow switches off here.
		assertTrue(activity.isPushNotificationsEnabled());
		notifications.setNotificationsEnabled(false);
		assertFalse(activity.isPushNotificationsEnabled());
	}
}
