/*
 * Each public method builds its notification through builder(), which sets the icon, title, text
 * and current time, and then posts it with notify() under a fixed id for its kind. The missed,
 * busy and error notifications close when tapped, the permissions one opens the app's settings
 * page, and the ongoing call one stays until cancelCallNotification removes it.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import ru.zalvolia.voice.WMCall;

/**
 * The app's status-bar notifications, one id per kind, all on one channel (API 26 and later).
 */
public class NotificationHelper {

    private static final String CHANNEL = "calls";
    /**
     * Posting again under the same id replaces the shown notification, so two missed calls in a
     * row leave only the later one visible.
     */
    private static final int ID_CALL = 1;
    private static final int ID_MISSED = 2;
    private static final int ID_BUSY = 3;
    private static final int ID_ERROR = 4;
    private static final int ID_PERMISSIONS = 5;

    /**
     * the signaling server refused the stored device secret or answered with an error
     * (SignalingClient.resetSession)
     */
    public static void showErrorNotification(Context context) {
        notify(context, ID_ERROR, builder(context, R.drawable.stat_notify_error, context.getString(R.string.notif_error_title),
                context.getString(R.string.notif_error_text)).setAutoCancel(true));
    }

    /**
     * from API 23 the permissions are granted at run time; a tap opens the app's settings
     */
    public static void showSecondaryErrorNotification(Context context) {
        // The "package:" URI points the settings screen at this app's own detail page, where the
        // user can grant the permissions.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        notify(context, ID_PERMISSIONS, builder(context, R.drawable.stat_notify_error, context.getString(R.string.notif_permissions_title),
                context.getString(R.string.notif_permissions_text)).setAutoCancel(true).setContentIntent(activity(context, intent)));
    }

    /**
     * info may be null when the caller is not known
     */
    public static void showMissedCallNotification(Context context, long date, ContactInfo info) {
        // A missed call from an unknown caller shows a fixed text, while a busy call below falls
        // back to the raw address.
        String caller = info != null ? info.getDisplayName() : context.getString(R.string.notif_unknown_caller);
        notify(context, ID_MISSED, builder(context, R.drawable.stat_notify_missed, context.getString(R.string.notif_missed_call), caller)
                .setWhen(date).setAutoCancel(true));
    }

    /**
     * a call that came in and was refused while another call was running
     */
    public static void showCallNotification(Context context, String address, long date, long rawContactId, ContactInfo info) {
        String caller = info != null ? info.getDisplayName() : address;
        // Calling setWhen(date) after builder() replaces the current time that builder() set, so
        // the notification shows when the call came in.
        notify(context, ID_BUSY, builder(context, R.drawable.stat_notify_missed, context.getString(R.string.notif_busy_call), caller)
                .setWhen(date).setAutoCancel(true));
    }

    /**
     * stays until cancelCallNotification; a tap brings the call screen back
     */
    public static void showOngoingCallNotification(Context context, String name, long rawContactId) {
        // Because it is ongoing, the user cannot swipe it away; only cancelCallNotification
        // removes it.
        notify(context, ID_CALL, builder(context, R.drawable.stat_notify_call, context.getString(R.string.notif_ongoing_call), name)
                .setOngoing(true).setContentIntent(activity(context, WMCall.resumeIntent(context))));
    }

    public static void cancelCallNotification(Context context) {
        manager(context).cancel(ID_CALL);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static PendingIntent activity(Context context, Intent intent) {
        // Both callers use request code 0, so equal intents share one PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras each time it is requested.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Notification.Builder builder(Context context, int icon, String title, String text) {
        Notification.Builder builder;
        // Notification channels exist only from API 26; there, the channel must be registered
        // before a builder can post to it, and recreating it with the same id keeps the existing
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager(context).createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.notif_channel_calls), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis());
    }

    private static void notify(Context context, int id, Notification.Builder builder) {
        // getNotification() produces the Notification the same way build() does.
        manager(context).notify(id, builder.getNotification());
    }
}
