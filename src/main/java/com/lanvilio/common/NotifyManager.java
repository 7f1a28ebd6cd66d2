/*
 * Turns the unread missed-call count from CalllogManager into one notification. init registers the
 * listener once; later calls return early, so the count is shown only once. showMissedCalls
 * cancels the notification when the count is 0 or less, and otherwise posts or replaces it under
 * the same id.
 */
package com.lanvilio.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Shows the count of unread missed calls as a notification once the SDK has started.
 */
public class NotifyManager {
    static final int ID_MISSED_CALLS = 1;
    private static final String CHANNEL = "lanvilio_missed_calls";
    /**
     * Guarded by the synchronized init, so two threads cannot register two listeners.
     */
    private static boolean sInited;

    public static synchronized void init() {
        if (sInited) {
            return;
        }
        sInited = true;
        CalllogManager.getInstance().registerListener(new CalllogManager.CalllogListener() {
            @Override
            public void onCalllogChanged() {
            }

            @Override
            public void onUnreadChanged(int count) {
                showMissedCalls(count);
            }
        });
    }

    static void showMissedCalls(int count) {
        // Uses the Application from AppWrapper, so setApp must have run before the first unread
        // event.
        Context app = AppWrapper.getApp();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A count of 0 or less removes the notification instead of showing "0".
        if (count <= 0) {
            nm.cancel(ID_MISSED_CALLS);
            return;
        }
        Notification.Builder builder;
        // From Android O on, a notification needs a channel; creating a channel that already
        // exists again does no harm, so this runs on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "未接来电", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(app, CHANNEL);
        } else {
            builder = new Notification.Builder(app);
        }
        // The fixed id means each new count replaces the notification shown before.
        nm.notify(ID_MISSED_CALLS, builder.setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle("未接来电").setContentText(count + " 个未接来电").build());
    }
}
