/*
 * Builds an autostart-check dialog that reports whether VPN permission is granted and how
 * Android's power management treats the app, with buttons that open the matching system screens.
 * battery() classifies the power state, and batteryDescription() turns it into text. On phones,
 * show() builds a scrollable custom dialog; on television, showLegacy() builds a plain message
 * dialog instead. Every system screen is launched through open(), which first runs the intent
 * through trusted() so that only an enabled, exported activity of a system app can start.
 * openBattery() walks a chain of settings screens and ends in an explanatory dialog if none of
 * them opens.
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class AutoStartSettings {
    /**
     * Returns one of the two variants, chosen by AppUpdates.tr, so every user-visible text here is
     * passed in both a Russian and an English version.
     */
    private static String tr(String ru, String en) { return AppUpdates.tr(ru, en); }
    /**
     * UNKNOWN covers both a missing PowerManager and any runtime failure while querying the system
     * services.
     */
    enum Battery { STANDARD, EXEMPT, RESTRICTED, UNKNOWN }

    /**
     * The background-restriction check runs first, so on API 28+ a restricted app reports
     * RESTRICTED even if it is also exempt from battery optimizations. Otherwise the exemption
     * flag decides between EXEMPT and STANDARD.
     */
    static Battery battery(Context context) {
        try {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            // isBackgroundRestricted exists only from API 28, so older devices skip straight to
            // the PowerManager query.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && am != null && am.isBackgroundRestricted()) {
                return Battery.RESTRICTED;
            }
            PowerManager powerManager = context.getSystemService(PowerManager.class);
            if (powerManager == null) {
                return Battery.UNKNOWN;
            }
            return powerManager.isIgnoringBatteryOptimizations(context.getPackageName())
                    ? Battery.EXEMPT
                    : Battery.STANDARD;
        } catch (RuntimeException ignored) {
            // A failing system call becomes UNKNOWN instead of crashing the dialog that called
            // this.
            return Battery.UNKNOWN;
        }
    }

    static boolean xiaomi() {
        // Manufacturer and brand are joined and lowercased with Locale.ROOT, so matching does not
        // depend on letter case or the device locale. A device matches when either field contains
        // one of the three names.
        String brand = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        return brand.contains("xiaomi")
                || brand.contains("redmi")
                || brand.contains("poco");
    }

    /**
     * UNKNOWN falls through to the default text.
     */
    static String batteryDescription(Battery value) {
        switch (value) {
            case EXEMPT:
                return tr("Батарея: OBTATIX исключён из стандартной оптимизации Android.",
                        "Battery: OBTATIX is exempt from standard Android optimization.");
            case STANDARD:
                return tr("Батарея: обычная оптимизация Android. Это не означает, что разрешение VPN отсутствует.",
                        "Battery: standard Android optimization. This does not mean VPN permission is missing.");
            case RESTRICTED:
                return tr("Android ограничивает запуск OBTATIX в фоне. Проверьте раздел питания приложения.",
                        "Android restricts OBTATIX in the background. Check the app battery settings.");
            default:
                return tr("Телефон не сообщил состояние ограничений батареи.",
                        "The phone did not report its battery restrictions.");
        }
    }

    /**
     * Resolves the intent to the single best activity (flags 0). It returns null unless that
     * activity is enabled, exported and belongs to an app flagged as system or updated system. On
     * success it returns a copy pinned to that exact component, so the later launch cannot reach a
     * different handler. Any runtime failure also yields null.
     */
    static Intent trusted(Context context, Intent intent) {
        try {
            ResolveInfo info = context.getPackageManager()
                    .resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null
                    || !info.activityInfo.enabled
                    || !info.activityInfo.exported) {
                return null;
            }
            // The mask combines both flags, so the test below passes when either bit is set in the
            // app's flags.
            int system = android.content.pm.ApplicationInfo.FLAG_SYSTEM
                    | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
            if ((info.activityInfo.applicationInfo.flags & system) == 0) {
                return null;
            }
            // new Intent(intent) keeps the action, data and extras of the request; only an
            // explicit component is added.
            return new Intent(intent).setComponent(new ComponentName(
                    info.activityInfo.packageName,
                    info.activityInfo.name));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns false both when resolution fails and when startActivity throws, for example when the
     * activity is not found or is refused. openBattery and the autostart buttons use false to move
     * on to their next fallback.
     */
    static boolean open(Activity activity, Intent intent) {
        Intent trusted = trusted(activity, intent);
        if (trusted == null) return false;
        try {
            activity.startActivity(trusted);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A fresh explicit intent on each call. show() and showLegacy() resolve it through trusted()
     * to decide whether the autostart button appears at all.
     */
    static Intent manufacturerIntent() {
        return new Intent().setComponent(new ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
    }

    /**
     * Tries screens in order and stops at the first one that opens. For STANDARD, it starts with
     * the per-app exemption request. For STANDARD, EXEMPT or UNKNOWN, it next tries the general
     * optimization list. Every state then tries the app details page, and last a dialog is shown.
     * Example: RESTRICTED skips the first two steps and goes straight to app details.
     */
    static void openBattery(Activity activity) {
        Battery current = battery(activity);
        Intent exemption = new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        if (current == Battery.STANDARD
                && open(activity, exemption)) return;
        if (current != Battery.RESTRICTED
                && open(activity, new Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            return;
        }
        if (open(activity, new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())))) {
            return;
        }
        PremiumUi.dialog(activity)
                .setTitle(tr("Настройки телефона",
                        "Phone settings"))
                .setMessage(tr("Не удалось открыть настройки батареи автоматически. "
                                + "Откройте их в системных настройках. "
                                + "Отдельного разрешения «Работа в фоне» может не быть.",
                        "Could not open battery settings automatically. "
                                + "Open them in system settings. "
                                + "A separate background activity permission may not exist."))
                .setPositiveButton(AppLanguage.text("Понятно"), null)
                .show();
    }

    /**
     * Television devices get the simpler button-based dialog; everything below builds a custom
     * layout.
     */
    static void show(Activity activity, Runnable prepare) {
        if (TvUi.isTelevision(activity)) {
            showLegacy(activity, prepare);
            return;
        }
        // VpnService.prepare returns null once the user has already consented for this app.
        boolean vpnAllowed = VpnService.prepare(activity) == null;
        Battery battery = battery(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 20), dp(activity, 18),
                dp(activity, 20), dp(activity, 16));
        TextView title = copy(activity,
                tr("Проверка автозапуска", "Autostart check"), 18, PremiumUi.TEXT);
        PremiumUi.heading(title);
        root.addView(title);
        // The click handlers created below reach the dialog through this one-element array so they
        // can dismiss it before leaving for another screen.
        AlertDialog[] holder = new AlertDialog[1];
        AlertDialog.Builder dialogBuilder = PremiumUi.dialog(activity);
        // The dialog is created before its content exists; the view is attached at the end, just
        // before show().
        AlertDialog dialog = dialogBuilder.create();
        holder[0] = dialog;

        LinearLayout vpnGroup = SettingsUi.group(activity, root,
                tr("VPN-разрешение", "VPN permission"));
        status(activity, vpnGroup, tr(vpnAllowed
                        ? "Разрешение VPN уже выдано."
                        : "Сначала подтвердите системный запрос VPN.",
                vpnAllowed
                        ? "VPN permission is already granted."
                        : "First approve the Android VPN prompt."));
        if (!vpnAllowed) {
            action(activity, vpnGroup,
                    tr("Разрешить VPN", "Allow VPN"), true, () -> {
                holder[0].dismiss();
                // Permission is checked again after dismissing, so the prepare callback runs only
                // if consent is still missing.
                if (VpnService.prepare(activity) != null) prepare.run();
            });
        }

        LinearLayout backgroundGroup = SettingsUi.group(activity, root,
                tr("Работа в фоне", "Background activity"));
        status(activity, backgroundGroup, batteryDescription(battery));
        // The battery button appears only after VPN consent and only when the app is not already
        // exempt.
        if (vpnAllowed && battery != Battery.EXEMPT) {
            action(activity, backgroundGroup,
                    tr("Настройки питания", "Battery settings"), false, () -> {
                holder[0].dismiss();
                openBattery(activity);
            });
        }
        if (xiaomi()) {
            status(activity, backgroundGroup, tr(
                    "Xiaomi: проверьте автозапуск отдельно. OBTATIX не может узнать состояние этой настройки.",
                    "Xiaomi: check autostart separately. OBTATIX cannot read this setting."));
            // The autostart button is offered only if the vendor screen resolves to a system
            // activity. If opening it fails later, the click falls back to openBattery.
            if (trusted(activity, manufacturerIntent()) != null) {
                action(activity, backgroundGroup,
                        tr("Настройки автозапуска", "Autostart settings"), false, () -> {
                    holder[0].dismiss();
                    if (!open(activity, manufacturerIntent())) openBattery(activity);
                });
            }
        }

        // The vendor note is prepended, separated by a blank line, only on matching devices; the
        // reboot advice is always included.
        TextView details = copy(activity, (xiaomi()
                ? tr("На Xiaomi, Redmi и POCO автозапуск может настраиваться отдельно: Настройки → Приложения → Разрешения → Автозапуск в фоне. В некоторых версиях пункт расположен прямо в разделе «Приложения». Его состояние приложение проверить не может.",
                "Xiaomi, Redmi and POCO may have a separate setting: Settings → Apps → Permissions → Background autostart. Some versions place it directly under Apps. OBTATIX cannot read this setting.")
                + "\n\n" : "") + tr(
                "После перезагрузки один раз разблокируйте телефон. Для подключения нужен сохранённый вход в OBTATIX. Камера и уведомления не заменяют настройки питания.",
                "Unlock the phone once after reboot. A saved OBTATIX sign-in is needed to connect. Camera and notification permissions are separate from battery settings."),
                12, PremiumUi.MUTED);
        details.setPadding(0, dp(activity, 10), 0, dp(activity, 8));
        details.setVisibility(View.GONE);
        // The button is created with a no-op click and then given its real listener, because the
        // toggle has to change this same view's text.
        TextView more = action(activity, root,
                tr("Подробнее", "More details"), false, () -> { });
        more.setOnClickListener(ignored -> {
            // Each click flips the details between GONE and VISIBLE and swaps the label to match.
            boolean show = details.getVisibility() != View.VISIBLE;
            details.setVisibility(show ? View.VISIBLE : View.GONE);
            more.setText(show ? tr("Скрыть подробности", "Hide details")
                    : tr("Подробнее", "More details"));
        });
        // Details are added after the toggle button, so they expand below it.
        root.addView(details);

        action(activity, root, AppLanguage.text("Закрыть"), false,
                holder[0]::dismiss);
        // Caps the content height at 78% of the screen height so long text scrolls inside the
        // dialog. Example: on a 2400px-tall display the cap is 1872px; if the parent offers
        // 1500px, the child is measured AT_MOST 1500px, and with UNSPECIFIED it gets 1872px.
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.78f);
                int spec = MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                                ? maxHeight : Math.min(maxHeight, MeasureSpec.getSize(heightSpec)),
                        MeasureSpec.AT_MOST);
                super.onMeasure(widthSpec, spec);
            }
        };
        scroll.setFillViewport(false);
        scroll.addView(root);
        dialog.setView(scroll);
        dialog.show();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 18dp gives 49.5, which rounds to 50px.
     */
    private static int dp(Activity activity, int dp) {
        return Math.round(dp * activity.getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Shared text factory: disabling font padding keeps line boxes tight, and PremiumUi.font
     * applies the app typeface.
     */
    private static TextView copy(Activity activity, String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        PremiumUi.font(view);
        return view;
    }

    /**
     * Status lines span the full width of their group, with inner padding.
     */
    private static void status(Activity activity, LinearLayout parent, String text) {
        TextView view = copy(activity, text, 13, PremiumUi.MUTED);
        view.setPadding(dp(activity, 14), dp(activity, 12),
                dp(activity, 14), dp(activity, 12));
        parent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds a full-width clickable button and adds it to the parent. The created view is returned
     * so callers can change it afterwards, as the details toggle does.
     */
    private static TextView action(Activity activity, LinearLayout parent,
                                   String text, boolean primary, Runnable onClick) {
        TextView view = copy(activity, text, 13, PremiumUi.TEXT);
        PremiumUi.button(view, primary);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(activity, 12), dp(activity, 10),
                dp(activity, 12), dp(activity, 10));
        view.setOnClickListener(ignored -> onClick.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 8);
        // Inside a parent that has its own background, the button gets side and bottom margins so
        // it sits inset from the parent's edges.
        if (parent.getBackground() != null) {
            params.setMarginStart(dp(activity, 10));
            params.setMarginEnd(dp(activity, 10));
            params.bottomMargin = dp(activity, 10);
        }
        parent.addView(view, params);
        return view;
    }

    /**
     * Same information as show(), joined into one message with blank lines between sections.
     * Standard dialog buttons dismiss the dialog on their own, so the handlers here do not dismiss
     * it.
     */
    private static void showLegacy(Activity activity, Runnable prepare) {
        boolean vpnAllowed = VpnService.prepare(activity) == null;
        Battery battery = battery(activity);
        StringBuilder message = new StringBuilder();
        message.append(tr(vpnAllowed
                        ? "Разрешение VPN уже выдано."
                        : "Сначала подтвердите системный запрос VPN.",
                vpnAllowed
                        ? "VPN permission is already granted."
                        : "First approve the Android VPN prompt."))
                .append("\n\n").append(batteryDescription(battery));
        if (xiaomi()) {
            message.append("\n\n").append(tr(
                    "На Xiaomi, Redmi и POCO автозапуск может настраиваться отдельно: Настройки → Приложения → Разрешения → Автозапуск в фоне. В некоторых версиях пункт расположен прямо в разделе «Приложения». Его состояние приложение проверить не может.",
                    "Xiaomi, Redmi and POCO may have a separate setting: Settings → Apps → Permissions → Background autostart. Some versions place it directly under Apps. OBTATIX cannot read this setting."));
        }
        message.append("\n\n").append(tr(
                "После перезагрузки один раз разблокируйте телефон. Для подключения нужен сохранённый вход в OBTATIX. Камера и уведомления не заменяют настройки питания.",
                "Unlock the phone once after reboot. A saved OBTATIX sign-in is needed to connect. Camera and notification permissions are separate from battery settings."));
        AlertDialog.Builder builder = PremiumUi.dialog(activity)
                .setTitle(tr("Проверка автозапуска",
                        "Autostart check"))
                .setMessage(message.toString())
                .setNegativeButton(AppLanguage.text("Закрыть"), null);
        // Only one positive button is possible: VPN consent takes priority, and the battery button
        // appears only once consent exists and the app is not exempt. Unlike show(), the consent
        // handler runs prepare without checking again.
        if (!vpnAllowed) {
            builder.setPositiveButton(tr("Разрешить VPN",
                    "Allow VPN"), (dialog, which) -> prepare.run());
        } else if (battery != Battery.EXEMPT) {
            builder.setPositiveButton(tr("Настройки питания",
                            "Battery settings"),
                    (dialog, which) -> openBattery(activity));
        }
        // The neutral button follows the same rule as in show(): it is shown only when the vendor
        // screen resolves, and it falls back to openBattery.
        if (xiaomi() && trusted(activity, manufacturerIntent()) != null) {
            builder.setNeutralButton(tr("Настройки автозапуска",
                    "Autostart settings"),
                    (dialog, which) -> {
                        if (!open(activity, manufacturerIntent())) {
                            openBattery(activity);
                        }
                    });
        }
        builder.show();
    }
}
