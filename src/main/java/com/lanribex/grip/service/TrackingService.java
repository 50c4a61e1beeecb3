/*
 * Supplies the app-specific parts of a foreground tracking service whose lifecycle is handled by
 * FreetrackService: the intent that names this service and the notification shown while tracking
 * is active. Tapping the notification opens the app through ActivityLauncher as a launcher start.
 */
package com.lanribex.grip.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.lanribex.grip.R;
import com.lanribex.grip.ui.ActivityLauncher;
import com.lanribex.lib.freetrack.service.FreetrackService;

public class TrackingService extends FreetrackService {

    @Override
    protected Intent getForegroundServiceIntent() {
        return new Intent(this, TrackingService.class);
    }

    @Override
    protected Notification buildTrackingActiveNotification() {
        // The channel id must match a channel registered with the system, or the notification is
        // not shown on Android 8 and later.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), "com.lanribex.grip.notification_channel")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(getApplicationContext().getString(R.string.app_name))
                        .setContentText(getApplicationContext().getString(R.string.tracking_service_notification_message))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across rebuilds and
        // replaces its extras. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, getIntentForClickableNotification(getApplicationContext()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent);

        return builder.build();
    }

    private Intent getIntentForClickableNotification(Context context) {
        // MAIN action plus launcher category mimic a home-screen launch, and NEW_TASK is needed
        // because the activity is started from outside an activity context.
        Intent resultIntent = new Intent(context, ActivityLauncher.class);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return resultIntent;
    }
}
