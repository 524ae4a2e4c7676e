/*
 * Turns fetched notices into system notifications and remembers, per account, which unread ids
 * were already handled. The seen set is stored in SharedPreferences under a key built from the
 * username's hash. onFetched adds each new unread id, posts at most three notifications per call
 * through show, then trims and saves the set. On the first call for an account nothing is shown,
 * so unread items that already exist do not flood the notification shade.
 */
package ru.obtatix.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Память показанных новостей: первый успешный ответ по аккаунту молча
 * запоминает текущее как «уже видели», дальше — системные уведомления
 * о новых unread.
 */
final class NewsNotifier {
    static final String CHANNEL = "obtatix_news";
    private static final int MAX_SHOWN_AT_ONCE = 3;
    private static final int MAX_SEEN = 200;

    static void onFetched(Context context, String username,
                          List<NotificationRules.Notice> notices) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "news_notified", Context.MODE_PRIVATE);
            // The key hashes the username, so two usernames with the same hashCode share one seen
            // set.
            String key = "seen:" + Integer.toHexString(username.hashCode());
            boolean first = !prefs.contains(key);
            // The set is copied because the one returned by getStringSet must not be modified in
            // place.
            Set<String> seen = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
            int shown = 0;
            for (NotificationRules.Notice n : notices) {
                // An id is marked seen before show is tried. A notice skipped by the limit of
                // three, or because notifications are disabled, is therefore never shown on a
                // later run. Read notices are never recorded.
                if (!n.unread || !seen.add(n.id)) continue;
                if (!first && shown < MAX_SHOWN_AT_ONCE && show(context, n)) shown++;
            }
            // Слишком большой набор обрезается до id текущего списка.
            if (seen.size() > MAX_SEEN) {
                Set<String> live = new HashSet<>();
                for (NotificationRules.Notice n : notices) live.add(n.id);
                seen.retainAll(live);
            }
            // apply writes asynchronously. An exception anywhere above is swallowed before this
            // point, so the stored set stays unchanged.
            prefs.edit().putStringSet(key, seen).apply();
        } catch (RuntimeException ignored) {
        }
    }

    private static boolean show(Context context, NotificationRules.Notice notice) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Returning false leaves the caller's shown counter unchanged.
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        // The channel is created on first use; later calls find it and leave the user's settings
        // for it untouched.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    AppUpdates.tr("Новости OBTATIX", "OBTATIX news"),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Тап открывает приложение.
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return false;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the id's hash as the request code keeps pending intents of different notices apart
        // in most cases.
        PendingIntent pi = PendingIntent.getActivity(context, notice.id.hashCode(),
                launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = notice.title.isEmpty()
                ? AppUpdates.tr("Сообщение", "Message") : notice.title;
        Notification.Builder b = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(NotificationRules.brief(notice.body))
                .setStyle(new Notification.BigTextStyle()
                        .bigText(NotificationRules.brief(notice.body)))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setCategory("msg");
        // Тег по id записи: одно уведомление на запись.
        nm.notify("news:" + notice.id, 1, b.build());
        Log.i("ObtatixNews", "notified " + notice.id);
        return true;
    }
}
