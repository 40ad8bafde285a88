/*
 * Schedules and routes the periodic water-gate notification check. setupAlarm registers a
 * repeating wake-up alarm whose pending broadcast returns to this receiver with the start action.
 * onReceive turns that broadcast into a start intent for NotificationService, and turns a
 * dismissed-notification broadcast into a delete intent for the same service. For the count
 * broadcast sent by the service, it stores the count in App and rebroadcasts a package-scoped
 * badge update action. The start and delete pending intents share request code 0 but differ by
 * action, so they stay distinct.
 */
package com.sylefen.ews.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.service.NotificationService;

import java.util.Calendar;
import java.util.Date;

public class NotificationServiceReceiver extends BroadcastReceiver {
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";
    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    public static final String ACTION_NOTIF_RECEIVED = "NOTIF_RECEIVED";
    public static final String PARAM_NOTIF_COUNT = "NOTIF_COUNT";

    /**
     * setupAlarm multiplies this value by 60 * 1000, so a value of 15 gives a repeat period of
     * 900000 ms.
     */
    private static final int NOTIFICATIONS_INTERVAL_IN_MINS = App.NOTIF_INTERVAL_MINUTE; //set the interval here

    private static PendingIntent getStartPendingIntent(Context context) {
        final Intent intent = new Intent(context, NotificationServiceReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        // FLAG_UPDATE_CURRENT keeps a single pending intent for this action, so calling setupAlarm
        // again replaces the existing alarm instead of adding a second one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Intent serviceIntent = null;
        if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
            serviceIntent = NotificationService.createIntentStartNotificationService(context);
        } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
            serviceIntent = NotificationService.createIntentDeleteNotification(context);
        } else if (ACTION_NOTIF_RECEIVED.equals(action)) {
            // If the count extra is missing, the stored count becomes 0.
            int notifCount = intent.getIntExtra(PARAM_NOTIF_COUNT, 0);
            App.setNotifCount(notifCount);
            // The action is the package name joined to the badge constant with a dot, so only
            // listeners registered for that exact string react.
            Intent updateBadgeIntent = new Intent(context.getPackageName() + "." + Constant.BC_UPDATE_NOTIF_BADGE);
            context.sendBroadcast(updateBadgeIntent);
        }

        if (serviceIntent != null) {
            context.startService(serviceIntent);
        }
    }

    public static void setupAlarm(Context context) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pendingIntent = getStartPendingIntent(context);
        final Date currentTime = new Date();
        // The first trigger is the current moment, so the check fires at once and then repeats
        // every interval.
        am.setRepeating(AlarmManager.RTC_WAKEUP, getTriggerAt(currentTime), NOTIFICATIONS_INTERVAL_IN_MINS * 60 * 1000, pendingIntent);
    }

    /**
     * Returns the date's millisecond time unchanged; passing it through the calendar adds no
     * offset.
     */
    private static long getTriggerAt(Date now) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        return calendar.getTimeInMillis();
    }

    public static PendingIntent getDeleteIntent(Context context) {
        final Intent intent = new Intent(context, NotificationServiceReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
