package ru.obtatix.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

final class ControlNotifications {
    private ControlNotifications() {}
    static {
        // Runs on first load of this class, before any method here calls TrafficFormat.
        TrafficFormat.translator = AppUpdates::tr;
    }

    static final String CHANNEL = "obtatix_vpn_control";
    static final String MIN_CHANNEL = "obtatix_vpn_minimal";
    static final String TERM_CHANNEL = "obtatix_access_term";
    static final int ID = 901;
    static final int PACKAGE_HINT = 904;

    private static final String PREFS = "control_notification";

    /** Режим уведомления 0 «всегда» ◁ уведомление видно всегда. */
    static final int ALWAYS = 0;
    /** Режим 1 «по умолчанию» ▷ видно только во время VPN-сессии. */
    static final int CONNECTED_ONLY = 1;
    /** Режим 2 «отключено» ▷ минимальное уведомление; кнопки только в приложении. */
    static final int OFF = 2;

    /** Русская локаль? Берётся из языка приложения. */
    static boolean ru() {
        return AppLanguage.resolved().startsWith("ru");
    }

    static void ensureChannels(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // IMPORTANCE_LOW ◁ постоянно в шторке, но молчаливо (без звука/вибрации).
        NotificationChannel c = new NotificationChannel(CHANNEL,
                AppUpdates.tr("Управление VPN", "VPN control"), NotificationManager.IMPORTANCE_LOW);
        // Sound, vibration, badge and lock-screen settings apply only when the channel is first
        // created. After that the user's channel settings win, so edits here do not reach existing
        // installs.
        c.setSound(null, null);
        c.enableVibration(false);
        c.setShowBadge(false);
        c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(c);
        // Старый канал «уведомления сервиса» больше не используется ▷ прибираем, чтоб
        // не плодить неактивную запись в системных настройках приложения.
        nm.deleteNotificationChannel("obtatix_vpn");
        // Отдельный МИНИМАЛЬНЫЙ канал ▷ IMPORTANCE_MIN: тихий, без значка,
        // скрыт на лок-скрине (VISIBILITY_SECRET).
        NotificationChannel min = new NotificationChannel(MIN_CHANNEL,
                AppUpdates.tr("VPN включён (минимально)", "VPN on (minimal)"),
                NotificationManager.IMPORTANCE_MIN);
        min.setSound(null, null);
        min.enableVibration(false);
        min.setShowBadge(false);
        min.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        nm.createNotificationChannel(min);
        // Напоминания о сроке доступа и продлении ▷ отдельный канал.
        nm.createNotificationChannel(new NotificationChannel(TERM_CHANNEL, AppLanguage.text("Срок доступа и продление"),
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Текущий режим уведомления (0/1/2). Совместимость: старый bool «always» → 0/1. */
    static int setting(Context context) {
        android.content.SharedPreferences p = prefs(context);
        // Stored mode is clamped to 0..2 on read, so 5 reads as OFF and -1 as ALWAYS. The legacy
        // "always" flag counts only until "mode" is first written.
        if (p.contains("mode")) return Math.max(ALWAYS, Math.min(OFF, p.getInt("mode", CONNECTED_ONLY)));
        return p.getBoolean("always", false) ? ALWAYS : CONNECTED_ONLY;
    }

    /** Сохранить режим и ОДНИМ действием применить: перерисовать idle-уведомление и
     *  попросить сервис (если жив) перерисовать/убрать ВПН-уведомление. */
    static void setSetting(Context context, int mode) {
        // The mode is stored unclamped; setting() clamps it.
        prefs(context).edit().putInt("mode", mode).apply();
        refreshIdle(context);
        try {
            // Only a running service redraws its own notification. A failed start is swallowed so
            // the saved mode still takes effect.
            if (ObtatixVpnService.isServiceAlive())
                context.startService(new Intent(context, ObtatixVpnService.class)
                        .setAction("ru.obtatix.vpn.action.REFRESH_NOTIFICATION"));
        } catch (RuntimeException ignored) {
        }
    }

    static boolean alwaysShow(Context context) {
        return setting(context) == ALWAYS;
    }

    static boolean signedIn() {
        try {
            return SessionCookies.session(ApiClient.currentSessionCookie()) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean canConnectWithoutApp(Context context) {
        try {
            // prepare() returns null only when VPN consent is already granted. Otherwise the
            // consent dialog needs an Activity, so any doubt or exception yields false and the
            // button opens the app instead.
            return signedIn() && VpnService.prepare(context) == null && !VpnConflict.present(context);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static PendingIntent openApp(Context context) {
        return PendingIntent.getActivity(context, 1, MainActivity.notificationIntent(context, "connection"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent connectAction(Context context) {
        Intent intent = new Intent(context, ObtatixVpnService.class).setAction("ru.obtatix.vpn.action.CONNECT");
        // Foreground-service start, since CONNECT launches the service from the shade while the
        // app may be in the background.
        return PendingIntent.getForegroundService(context, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent disconnectAction(Context context) {
        Intent intent = new Intent(context, ObtatixVpnService.class).setAction("ru.obtatix.vpn.action.DISCONNECT");
        // DISCONNECT is attached only when state is not OFF, that is while the service is connecting
        // or connected.
        return PendingIntent.getService(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Строит уведомление. {@code state}: TrafficFormat.OFF — ожидание, CONNECTING — подключение,
     * CONNECTED — подключено.
     * Для ожидания страна/скорость не показываются и большого вида с выбором страны нет.
     */
    static Notification build(Context context, int state, String message, String country,
                              TrafficMeter.Sample sample) {
        boolean ru = ru();
        // Режим «отключено» ▷ минимальное уведомление, пока VPN вкл., но
        // БЕЗ кнопок и скрытое на лок-скрине. Кнопки — только в приложении.
        if (state != TrafficFormat.OFF && setting(context) == OFF)
            return new Notification.Builder(context, MIN_CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_obtatix)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setContentTitle("OBTATIX VPN")
                    .setContentText(TrafficFormat.stateWord(state, ru))
                    .setContentIntent(openApp(context))
                    .build();
        Notification.Builder b = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_obtatix)
                .setOngoing(state != TrafficFormat.OFF)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentTitle(TrafficFormat.title(state, ru))
                .setContentIntent(openApp(context));
        // The lock screen shows only this version under VISIBILITY_PRIVATE: no country, traffic or
        // buttons.
        b.setPublicVersion(new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_obtatix)
                .setContentTitle("OBTATIX VPN")
                .setContentText(TrafficFormat.stateWord(state, ru))
                .setShowWhen(false)
                .build());
        String stateWord = TrafficFormat.stateWord(state, ru);

        // Вторая строка ▷ показывает полезное действие в каждом состоянии: запрос ждёт
        // подключения, активный VPN — итоговые значения, ожидание ▷ понятный совет.
        TrafficMeter.Sample s = sample != null ? sample : new TrafficMeter.Sample(0, 0, 0, 0);
        String action;
        if (state == TrafficFormat.CONNECTED) action = TrafficFormat.lineCompact(country, s, ru);
        else if (state == TrafficFormat.CONNECTING)
            action = AppLanguage.text(message != null && !message.isEmpty() ? message : "Подключаем VPN…");
        else
            action = AppUpdates.tr("Нажмите, чтобы подключиться", "Tap to connect");
        b.setContentText(action);

        // Лейбл кнопки ▷ из общей таблицы (TrafficFormat.actionLabel).
        // Цвет слова состояния: зелёный — подключено, оранжевый — подключение, серый — ожидание.
        int stateColor = state == TrafficFormat.CONNECTED ? 0xFF22B573
                : (state == TrafficFormat.CONNECTING ? 0xFFE5A100 : 0xFF8A9099);
        // Действие кнопки. Пока VPN не разрешён системным диалогом (или нет входа,
        // или мешает другой VPN), открываем приложение и выполняем диалог в переднем плане.
        PendingIntent primaryAction;
        // The order matters: idle without sign-in, without consent, or with a conflicting VPN
        // opens the app; idle otherwise connects; any other state disconnects.
        if (state == TrafficFormat.OFF && !canConnectWithoutApp(context)) primaryAction = openApp(context);
        else if (state == TrafficFormat.OFF) primaryAction = connectAction(context);
        else primaryAction = disconnectAction(context);
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_control_small);
        small.setTextViewText(R.id.title, "OBTATIX VPN · ");
        small.setTextViewText(R.id.state, stateWord);
        small.setTextColor(R.id.state, stateColor);
        small.setTextViewText(R.id.line, action);
        small.setTextViewText(R.id.btn1, TrafficFormat.actionLabel(state, ru));
        small.setOnClickPendingIntent(R.id.btn1, primaryAction);
        b.setStyle(new Notification.DecoratedCustomViewStyle()).setCustomContentView(small);

        // Idle and connecting reuse the small layout as the expanded view, so the country chip
        // appears only when connected.
        if (state != TrafficFormat.CONNECTED) {
            b.setCustomBigContentView(small);
            return b.build();
        }
        // Big (только при активном VPN) ▷ заголовок, строка трафика, чип страны с ▾
        // (открывает меню) и главная кнопка.
        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_control_big);
        big.setTextViewText(R.id.title, "OBTATIX VPN · ");
        big.setTextViewText(R.id.state, stateWord);
        big.setTextColor(R.id.state, stateColor);
        big.setTextViewText(R.id.line, action);
        // An empty country still gets a tappable chip with a placeholder label.
        String bigCountry = country != null && !country.isEmpty()
                ? country : AppUpdates.tr("Страна", "Country");
        big.setTextViewText(R.id.btnCountry, bigCountry + "  ▾");
        big.setOnClickPendingIntent(R.id.btnCountry, countryMenu(context));
        big.setTextViewText(R.id.btnMain, TrafficFormat.actionLabel(state, ru));
        big.setOnClickPendingIntent(R.id.btnMain, primaryAction);
        b.setCustomBigContentView(big);
        return b.build();
    }

    /** Меню выбора страны ▷ лёгкая Activity поверх шторки. */
    static PendingIntent countryMenu(Context context) {
        Intent menu = new Intent(context, CountryPopupActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return PendingIntent.getActivity(context, 7, menu,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Коды стран для чипов ▷ доступные страны из каталога серверов, не больше {@code limit}.
     *  Если стран не меньше, последний чип занимает свой код {@code own} (если его нет среди
     *  первых); иначе свой код, если его нет в списке, ставится первым. */
    static java.util.List<String> chipCodes(Context ctx, String own, int limit) {
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        try {
            for (AutoCountry.Row r : ServerCountries.rows(ctx))
                if (r.available && r.code.matches("[A-Z]{2}")) list.add(r.code);
        } catch (RuntimeException ignored) {}
        if (list.size() >= limit) {
            java.util.ArrayList<String> sub = new java.util.ArrayList<>(list.subList(0, limit));
            // Needs limit >= 1. Example: list [DE, FI, JP, NL], limit 3, own "US" gives [DE, FI,
            // US].
            if (own != null && !own.isEmpty() && !sub.contains(own)) sub.set(limit - 1, own);
            return sub;
        }
        // Here the list is shorter than limit, so prepending own keeps it within limit.
        if (own != null && !own.isEmpty() && !list.contains(own)) list.add(0, own);
        return list;
    }

    /** Другие доступные страны от сервера: до {@code limit} штук, без текущей страны.
     *  Текущая страна — из LOCATION сервиса, иначе выбранная в приложении (AUTO ▷ JP). */
    static java.util.List<String> otherCountries(Context ctx, String lastCountry, int limit) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            String own = ObtatixVpnService.currentLocation();
            // An empty location means the service reports none. AUTO has no concrete code, so JP
            // stands in.
            if (own.isEmpty()) {
                own = CountryChooser.selected(ctx);
                if ("AUTO".equals(own)) own = "JP";
            }
            for (AutoCountry.Row r : ServerCountries.rows(ctx)) {
                // A limit of 0 or less yields an empty list.
                if (out.size() >= limit) break;
                if (!r.available || !r.code.matches("[A-Z]{2}")) continue;
                // The result never contains the current country.
                if (r.code.equals(own)) continue;        // свою страну не показываем
                out.add(r.code);
            }
        } catch (RuntimeException ignored) {}
        // After an exception, the codes gathered so far are returned.
        return out;
    }

    /** Переключение на страну [code] через сервис. requestCode по ПАРЕ букв,
     *  чтоб соседние кнопки не сливали PendingIntent'ы. */
    static PendingIntent switchAction(Context context, String code) {
        Intent i = new Intent(context, ObtatixVpnService.class)
                .setAction("ru.obtatix.vpn.action.SWITCH_COUNTRY").putExtra("country", code);
        // Request code is unique per two-letter code, so buttons for different countries get
        // separate PendingIntents even though the intents differ only in the "country" extra.
        // Example: "JP" gives 100 + 9*26 + 15 = 349. "AA" to "ZZ" maps onto 100..775, which stays
        // clear of codes 1, 2, 3 and 7. The code must hold at least two characters, uppercase A–Z
        // as the callers filter.
        int rc = 100 + (code.charAt(0) - 'A') * 26 + (code.charAt(1) - 'A');
        return PendingIntent.getForegroundService(context, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Показать или убрать «постоянное» уведомление ТОЛЬКО ожидания (настройка режима).
     *  Не трогает живой сервис ▷ там уведомлением управляет сам сервис. */
    static void refreshIdle(Context context) {
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // Пока VPN-сервис жив, статус-уведомление ведёт он сам (по режиму в build()).
            // Отдельное «idle»-уведомление показываем ТОЛЬКО когда сервис мёртв, режим
            // «постоянно» и пользователь вошёл.
            if (ObtatixVpnService.isServiceAlive()) return;
            if (!alwaysShow(context) || !signedIn()) {
                nm.cancel(ID);
                return;
            }
            // The channel must exist before notify, or the notification is not shown.
            ensureChannels(context);
            nm.notify(ID, build(context, TrafficFormat.OFF, "", "", null));
        } catch (RuntimeException ignored) {
        }
    }

    /** Подсказка об установленном приложении, которое пойдёт мимо VPN только после
     *  ПЕРЕПОДКЛЮЧЕНИЯ. */
    static void packageHint(Context context, String packageName) {
        try {
            ru();
            String text = String.format(AppUpdates.tr("«%s» установлено и работает без VPN после переподключения",
                    "\"%s\" is installed and will bypass the VPN after reconnecting"), packageName);
            Notification notification = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_obtatix)
                    .setContentTitle("OBTATIX VPN")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setContentIntent(openApp(context))
                    .addAction(new Notification.Action.Builder(null, AppUpdates.tr("Переподключить", "Reconnect"), connectAction(context)).build())
                    .build();
            // PACKAGE_HINT differs from ID, so the hint does not replace the control notification.
            // Auto-cancel removes it on tap.
            context.getSystemService(NotificationManager.class).notify(PACKAGE_HINT, notification);
        } catch (RuntimeException ignored) {
            // Не рушим сам VPN из-за шторки.
        }
    }
}
