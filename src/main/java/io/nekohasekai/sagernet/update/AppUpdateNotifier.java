/*
 * Shows or clears one persistent status notification that announces a newer app version.
 * syncOngoing makes the decision: if updates are disabled or the result is not newer than the
 * installed build, it cancels the notification; otherwise it saves the result through
 * AppUpdateChecker and posts the notification. notifyIfNeeded only forwards to syncOngoing.
 * NOTIF_ID is used as the notification id, by cancel() and as the PendingIntent request code, so
 * each new post replaces the previous one instead of adding another.
 */
package io.nekohasekai.sagernet.update;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.ktx.UtilsKt;
import io.nekohasekai.sagernet.ui.MainActivity;

public final class AppUpdateNotifier {
    private static final int NOTIF_ID = 10;
    public static final String EXTRA_SHOW_APP_UPDATE = "show_app_update";
    public static final AppUpdateNotifier INSTANCE = new AppUpdateNotifier();

    private AppUpdateNotifier() {
    }

    public static void cancel() {
        NotificationManagerCompat.from(UtilsKt.getApp()).cancel(NOTIF_ID);
    }

    public final void notifyIfNeeded(@NonNull AppUpdateChecker.Result result) {
        syncOngoing(result);
    }

    public static void syncOngoing(@NonNull AppUpdateChecker.Result result) {
        // A disabled-updates setting wins even when a newer version exists, so turning updates off
        // removes an update notice that is already showing.
        if (DataStore.INSTANCE.getDisableUpdates() || !result.isNewerThanInstalled()) {
            cancel();
            return;
        }
        AppUpdateChecker.INSTANCE.persistPendingUpdate(result);
        showOngoing(result);
    }

    private static void showOngoing(@NonNull AppUpdateChecker.Result result) {
        String versionLabel = result.getVersionName();
        String text = UtilsKt.getApp().getString(R.string.app_update_notification_text, versionLabel);
        Intent intent = new Intent(UtilsKt.getApp(), MainActivity.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than an activity. CLEAR_TOP reuses an existing MainActivity instead of stacking a second
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_SHOW_APP_UPDATE, true);
        PendingIntent contentIntent = PendingIntent.getActivity(
                UtilsKt.getApp(), NOTIF_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat manager = NotificationManagerCompat.from(UtilsKt.getApp());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(UtilsKt.getApp(), "app-update-v2");
        builder.setSmallIcon(R.drawable.ic_baseline_update_24);
        builder.setContentTitle(UtilsKt.getApp().getString(R.string.app_update_notification_title));
        builder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        // Ongoing with auto-cancel off keeps the notice until cancel() runs. The next four calls
        // post it with no sound, vibration or default light.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSilent(true);
        builder.setVibrate(null);
        builder.setDefaults(0);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(contentIntent);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        manager.notify(NOTIF_ID, builder.build());
    }
}
