/*
 * Reacts to DownloadManager completion broadcasts only for the download whose id AppUpdates saved
 * under "download", and posts a notification saying whether it succeeded or failed. Tapping the
 * notification opens MainActivity through its notificationIntent for "updates". Any exception
 * along the way is swallowed, and then nothing is shown.
 */
package ru.obtatix.vpn;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public final class UpdateDownloadReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
        long expected = AppUpdates.prefs(context).getLong("download", -1);
        // The different defaults, -1 for the preference and -2 for the extra, stop a broadcast
        // with no id from matching when no download is saved.
        if (expected < 0
                || expected != intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2))
            return;
        // try-with-resources skips closing a null cursor, and the next line handles that case.
        try (Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                .query(new DownloadManager.Query().setFilterById(expected))) {
            if (cursor == null || !cursor.moveToFirst()) return;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // Only the two final statuses notify; pending, running or paused downloads return
            // without a notification.
            if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) return;
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists does not add a second one, so this
            // can run on every completion.
            manager.createNotificationChannel(new NotificationChannel(
                    "app_updates",
                    AppUpdates.tr("Обновления приложения", "App updates"),
                    NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent open = PendingIntent.getActivity(context, 2403,
                    MainActivity.notificationIntent(context, "updates"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder notification = new Notification.Builder(context, "app_updates")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done);
            notification.setContentTitle(status == DownloadManager.STATUS_SUCCESSFUL
                    ? AppUpdates.tr("Обновление скачано", "Update downloaded")
                    : AppUpdates.tr("Не удалось скачать обновление", "Update download failed"))
                    .setContentText(AppUpdates.tr(
                            "Нажмите, чтобы продолжить в OBTATIX VPN.",
                            "Tap to continue in OBTATIX VPN."))
                    .setContentIntent(open)
                    .setAutoCancel(true);
            // A later notification with id 2403 replaces this one, so only one update notice is
            // shown at a time.
            manager.notify(2403, notification.build());
        } catch (Exception ignored) {}
    }
}
