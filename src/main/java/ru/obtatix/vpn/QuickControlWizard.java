package ru.obtatix.vpn;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Locale;

/**
 * Setup page with five steps:
 * <p>
 *   1. Notifications.
 *   2. Quick Settings tile.
 *   3. Control notification.
 *   4. Background work.
 *   5. The maker's autostart switch where the phone has one.
 *      <p>
 *   Each step performs the real action and then shows the result the system
 *   reports. Any step can be skipped.
 */
final class QuickControlWizard {

    /**
     * Name of the preferences file; the same file also holds the tile_added, battery_confirmed and
     * autostart_confirmed flags that probe() and needsAttention() read.
     */
    private static final String PREFS = "control_notification";

    /**
     * The Activity must pass these request codes back unchanged; the result handlers match each
     * code against the current step, so a result that arrives for another step is ignored.
     */
    static final int REQ_BATTERY = 7420;
    static final int REQ_AUTOSTART = 7421;
    static final int REQ_PERMISSION = 9;

    private static final int TODO = 0, OK = 1, FAIL = 2, SKIP = 3, NOW = 4, INFO = 5;
    /**
     * ARGB values with full alpha, used only for the step dots.
     */
    private static final int RED = 0xFFE5484D;
    private static final int ORANGE = 0xFFF5A623;
    private static final int GREEN = 0xFF22B573;
    private static final int GREY = 0xFF8A9099;
    private static final int BLUE = 0xFF2F80ED;

    /** The wizard most recently started. */
    static QuickControlWizard current;
    static Runnable more;

    private final Activity activity;
    /**
     * Slot i in each of these arrays belongs to the same step, in the order names() returns them;
     * the size 5 must match the step switch in next().
     */
    private final int[] state = new int[5];
    private final boolean[] visible = new boolean[5];
    private final android.widget.TextView[] dots = new android.widget.TextView[5];
    private final android.widget.TextView[] captions = new android.widget.TextView[5];
    private final android.widget.TextView[] skips = new android.widget.TextView[5];
    /**
     * One chip per notification mode; the chip's index is the mode value that is stored through
     * ControlNotifications.setSetting.
     */
    private final android.widget.TextView[] modeChips = new android.widget.TextView[3];
    private final android.widget.LinearLayout[] rows = new android.widget.LinearLayout[5];
    private android.widget.TextView empty, close;
    private android.widget.Button go;
    private android.app.AlertDialog dialog;

    /**
     * Index of the step now running, or -1 before the first next(). The result callbacks compare
     * against it so they act only for the step that made the request.
     */
    private int step = -1;
    private boolean running;
    // Set when the tile was newly added in this run, so its caption asks the
    // user to move it to the first page.
    private boolean tileAddedNow;

    private QuickControlWizard(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers the new wizard as current before anything else, so the Activity can route results
     * to it, and probes before show() because show() reads state[] and visible[].
     */
    static QuickControlWizard start(Activity activity) {
        QuickControlWizard wizard = new QuickControlWizard(activity);
        current = wizard;
        wizard.probe();
        wizard.show();
        return wizard;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only a successful tile request in stepTile sets this to true; the tile step is judged by
     * this flag alone.
     */
    static void setTileAdded(Context context, boolean added) {
        prefs(context).edit().putBoolean("tile_added", added).apply();
    }

    static boolean tileAdded(Context context) {
        return prefs(context).getBoolean("tile_added", false);
    }

    /** True when some step still needs the user. */
    static boolean needsAttention(Activity activity) {
        // Below API 33 notifications need no runtime permission, so they count as allowed.
        boolean perm = Build.VERSION.SDK_INT < 33
                || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        // Background work counts as done when the system reports the exemption, or when the wizard
        // stored a confirmation earlier.
        boolean battery = AutoStartSettings.battery(activity)
                == AutoStartSettings.Battery.EXEMPT || prefs(activity).getBoolean("battery_confirmed", false);
        // Autostart is not part of this check. Example: permission granted and tile added, but no
        // battery exemption or confirmation, gives true.
        return !perm || !tileAdded(activity) || !battery;
    }

    /**
     * Picks the Russian or English text through AppUpdates.tr.
     */
    private static String tr(String ru, String en) {
        return AppUpdates.tr(ru, en);
    }

    /**
     * Converts dp to pixels with the screen density; for example, at density 2.75, 20 dp becomes
     * 55 px.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private String[] names() {
        return new String[]{
                tr("Уведомления", "Notifications"),
                tr("Плитка в шторке", "Quick Settings tile"),
                tr("Уведомление-пульт", "Control notification"),
                tr("Работа в фоне", "Background work"),
                tr("Автозапуск телефона", "Phone autostart"),
        };
    }

    /**
     * The same rule as in needsAttention: granted below API 33, otherwise a runtime check.
     */
    private boolean notificationsAllowed() {
        return Build.VERSION.SDK_INT < 33
                || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ----- state -----

    private void probe() {
        SharedPreferences p = prefs(activity);
        state[0] = notificationsAllowed() ? OK : TODO;
        state[1] = tileAdded(activity) ? OK : TODO;
        state[2] = OK;
        // The || binds tighter than ?:, so either the exemption or the saved confirmation gives
        // OK.
        state[3] = AutoStartSettings.battery(activity) == AutoStartSettings.Battery.EXEMPT
                || p.getBoolean("battery_confirmed", false) ? OK : TODO;
        // Autostart is skipped on phones without a known autostart screen.
        Intent maker = makerIntent();
        // Autostart needs both a known maker screen and AutoStartSettings.trusted returning a
        // non-null intent for it.
        boolean exists = maker != null && AutoStartSettings.trusted(activity, maker) != null;
        state[4] = !exists ? SKIP : p.getBoolean("autostart_confirmed", false) ? OK : TODO;
        // Rows that are already done or skipped start hidden.
        for (int i = 0; i < state.length; i++) {
            visible[i] = state[i] != OK && state[i] != SKIP;
        }
    }

    // ----- page -----

    private void show() {
        // Holds the lead text, the mode chips, the step rows, the empty message and the buttons;
        // it is later wrapped in shell under the heading.
        android.widget.LinearLayout root = new android.widget.LinearLayout(activity);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(8), dp(20), dp(4));

        android.widget.TextView lead = new android.widget.TextView(activity);
        lead.setText(tr("Нажмите «Разрешить» и подтверждайте запросы телефона. Любой шаг можно пропустить.",
                "Tap Allow and confirm the phone prompts. Any step can be skipped."));
        lead.setTextColor(PremiumUi.MUTED);
        lead.setTextSize(13);
        lead.setPadding(0, 0, 0, dp(10));
        root.addView(lead);

        // The notification mode is chosen in place.
        android.widget.TextView modeTitle = new android.widget.TextView(activity);
        modeTitle.setText(tr("Строка уведомления", "Notification line"));
        modeTitle.setTextColor(PremiumUi.TEXT);
        modeTitle.setTextSize(16);
        modeTitle.setPadding(0, dp(4), 0, dp(6));
        root.addView(modeTitle);
        android.widget.LinearLayout modes = new android.widget.LinearLayout(activity);
        modes.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        modes.setBaselineAligned(false);
        String[] labels = {tr("Всегда", "Always"),
                tr("Только при подключении", "Only while connected"), tr("Выключено", "Off")};
        for (int m = 0; m < 3; m++) {
            android.widget.TextView chip = new android.widget.TextView(activity);
            chip.setText(labels[m]);
            chip.setTextSize(12);
            chip.setGravity(android.view.Gravity.CENTER);
            chip.setPadding(dp(6), dp(8), dp(6), dp(8));
            chip.setMinHeight(dp(44));
            final int mode = m;
            // A mode tap takes effect at once and does not depend on run(); paintModes reads the
            // stored value back.
            chip.setOnClickListener(v -> {
                ControlNotifications.setSetting(activity, mode);
                paintModes();
            });
            android.widget.LinearLayout.LayoutParams cp = new android.widget.LinearLayout.LayoutParams(
                    0, dp(56), 1f);
            if (m > 0) {
                cp.setMarginStart(dp(6));
            }
            modes.addView(chip, cp);
            modeChips[m] = chip;
        }
        root.addView(modes);
        paintModes();

        String[] names = names();
        for (int i = 0; i < names.length; i++) {
            android.widget.LinearLayout line = new android.widget.LinearLayout(activity);
            line.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            line.setGravity(android.view.Gravity.CENTER_VERTICAL);

            android.widget.TextView dot = new android.widget.TextView(activity);
            dot.setGravity(android.view.Gravity.CENTER);
            dot.setTextColor(0xFFFFFFFF);
            dot.setTextSize(15);
            dot.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            line.addView(dot, new android.widget.LinearLayout.LayoutParams(dp(30), dp(30)));

            android.widget.LinearLayout text = new android.widget.LinearLayout(activity);
            text.setOrientation(android.widget.LinearLayout.VERTICAL);
            android.widget.TextView title = new android.widget.TextView(activity);
            title.setText(names[i]);
            title.setTextColor(PremiumUi.TEXT);
            title.setTextSize(16);
            android.widget.TextView caption = new android.widget.TextView(activity);
            caption.setTextSize(12);
            text.addView(title);
            text.addView(caption);
            android.widget.LinearLayout.LayoutParams tp = new android.widget.LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            tp.setMarginStart(dp(14));
            line.addView(text, tp);

            final int index = i;
            android.widget.TextView skip = link(tr("Пропустить", "Skip"));
            skip.setTextSize(13);
            skip.setOnClickListener(v -> {
                // Ignored while a run is in progress, so a step that is waiting on a system screen
                // cannot be skipped.
                if (running) {
                    return;
                }
                // Skipping is allowed and recorded.
                state[index] = SKIP;
                paint(index, false);
                refreshButtons();
            });
            line.addView(skip);
            skips[i] = skip;

            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(10);
            root.addView(line, lp);
            dots[i] = dot;
            captions[i] = caption;
            rows[i] = line;
            // Hidden rows still get their views and paint so that set() can reveal them during a
            // run.
            line.setVisibility(visible[i] ? View.VISIBLE : View.GONE);
            paint(i, false);
        }

        // Shown only when no row is visible.
        empty = new android.widget.TextView(activity);
        // refreshButtons shows this only when every row is hidden, for example when probe found
        // all steps OK or SKIP.
        empty.setText(tr("Всё готово: плитка, уведомление и работа в фоне включены.",
                "All set: tile, notification and background work are on."));
        empty.setTextColor(PremiumUi.TEXT);
        empty.setTextSize(15);
        empty.setPadding(0, dp(6), 0, dp(6));
        root.addView(empty);

        android.widget.LinearLayout buttons = new android.widget.LinearLayout(activity);
        buttons.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        buttons.setGravity(android.view.Gravity.CENTER_VERTICAL);
        buttons.setPadding(0, dp(18), 0, dp(6));
        android.widget.TextView guide = link(tr("Инструкция", "Instructions"));
        guide.setOnClickListener(v -> showGuide());
        buttons.addView(guide);
        // This empty view has weight 1, so it takes the free width and pushes Close and the main
        // button to the far edge.
        buttons.addView(new android.view.View(activity),
                new android.widget.LinearLayout.LayoutParams(0, 1, 1));
        close = link(tr("Закрыть", "Close"));
        buttons.addView(close);
        go = new android.widget.Button(activity);
        go.setAllCaps(false);
        go.setTextSize(16);
        PremiumUi.button(go, true);
        android.widget.LinearLayout.LayoutParams gp = new android.widget.LinearLayout.LayoutParams(
                dp(150), dp(52));
        gp.setMarginStart(dp(12));
        buttons.addView(go, gp);
        root.addView(buttons);

        android.widget.TextView hero = new android.widget.TextView(activity);
        hero.setText(tr("Новые функции, нужны ваши разрешения",
                "New features need your permissions"));
        hero.setTextColor(PremiumUi.TEXT);
        hero.setTextSize(21);
        PremiumUi.heading(hero);
        hero.setPadding(dp(20), dp(20), dp(20), 0);
        android.widget.LinearLayout shell = new android.widget.LinearLayout(activity);
        shell.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Arabic gets a right-to-left layout; every other resolved language is laid out left to
        // right.
        shell.setLayoutDirection("ar".equals(AppLanguage.resolved())
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        shell.addView(hero);
        shell.addView(root);
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(shell);
        dialog = PremiumUi.dialog(activity)
                .setView(scroll).setCancelable(false).create();
        dialog.show();
        if (dialog.getWindow() != null) {
            // Makes the window background clear so that only the rounded sheet set on shell below
            // shows.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        android.graphics.drawable.GradientDrawable sheet =
                new android.graphics.drawable.GradientDrawable();
        sheet.setColor(PremiumUi.BG);
        sheet.setCornerRadius(dp(24));
        shell.setBackground(sheet);

        // Sets up the main button and the Close link for the first time.
        refreshButtons();
    }

    /**
     * Reads the stored mode back rather than trusting the tap, so the highlighted chip always
     * matches what ControlNotifications keeps.
     */
    private void paintModes() {
        int mode = ControlNotifications.setting(activity);
        for (int m = 0; m < 3; m++) {
            android.graphics.drawable.GradientDrawable bg =
                    new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(dp(12));
            boolean chosen = m == mode;
            // The chosen chip is solid blue; the others use a faint grey with an alpha of 0x1F.
            bg.setColor(chosen ? 0xFF2F80ED : 0x1F8A9099);
            modeChips[m].setBackground(bg);
            modeChips[m].setTextColor(chosen ? 0xFFFFFFFF : PremiumUi.TEXT);
        }
    }

    /**
     * A plain TextView styled as a link, at least 44 dp tall so it is easy to tap.
     */
    private android.widget.TextView link(String text) {
        android.widget.TextView tv = new android.widget.TextView(activity);
        tv.setText(text);
        tv.setTextSize(14);
        tv.setTextColor(PremiumUi.MUTED);
        tv.setPadding(dp(8), dp(12), dp(8), dp(12));
        tv.setMinHeight(dp(44));
        tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
        return tv;
    }

    private boolean pendingWork() {
        for (int st : state) {
            if (st == TODO || st == FAIL) return true;
        }
        return false;
    }

    private boolean anyFailed() {
        for (int st : state) {
            if (st == FAIL) return true;
        }
        return false;
    }

    /**
     * Syncs row visibility, skip links, the empty message and both buttons with state[], visible[]
     * and running; it runs after each skip, at the start and end of a run, and once from show().
     */
    private void refreshButtons() {
        boolean more = pendingWork();
        boolean any = false;
        for (int i = 0; i < state.length; i++) {
            rows[i].setVisibility(visible[i] ? View.VISIBLE : View.GONE);
            if (visible[i]) {
                any = true;
            }
            // The skip link is shown only on rows that are still waiting.
            skips[i].setVisibility(running || (state[i] != TODO && state[i] != FAIL)
                    ? View.GONE : View.VISIBLE);
        }
        empty.setVisibility(any ? View.GONE : View.VISIBLE);
        // Rebinds Close to dismiss the dialog; rebinding on each call does no harm.
        close.setOnClickListener(v -> dialog.dismiss());
        // During a run both controls are disabled; they come back when next() reaches the end and
        // calls this again.
        if (running) {
            go.setEnabled(false);
            close.setEnabled(false);
            return;
        }
        go.setEnabled(true);
        close.setEnabled(true);
        // With nothing pending, the main button becomes Done and closes the page, and the separate
        // Close link is hidden.
        if (!more) {
            // Nothing left to do: the main button just closes the page.
            go.setText(tr("Готово", "Done"));
            go.setOnClickListener(v -> dialog.dismiss());
            close.setVisibility(View.GONE);
            return;
        }
        close.setVisibility(View.VISIBLE);
        // Shows Retry when any step failed, otherwise Allow; both start run().
        go.setText(anyFailed() ? tr("Повторить", "Retry") : tr("Разрешить", "Allow"));
        go.setOnClickListener(v -> run());
    }

    // ----- run -----

    private void run() {
        for (int i = 0; i < state.length; i++) {
            if (state[i] == FAIL) {
                state[i] = TODO;   // retried
            }
        }
        running = true;
        // Starting from -1 lets the first next() move to index 0; tileAddedNow is cleared so an
        // old tile caption does not carry over.
        step = -1;
        tileAddedNow = false;
        refreshButtons();
        next();
    }

    /**
     * Repaints one row's dot, mark and caption from state[index]; pop adds a scale-in animation.
     */
    private void paint(int index, boolean pop) {
        int st = state[index];
        int color = st == OK ? GREEN : st == FAIL ? RED
                : st == NOW ? BLUE : st == INFO || st == SKIP ? GREY : ORANGE;
        String mark = st == OK ? "✓" : st == FAIL ? "✕"
                : st == NOW ? "…" : st == INFO ? "i" : st == SKIP ? "–" : "!";
        String caption;
        if (st == OK) {
            // A newly added tile asks the user to drag it to the first page; step 4 says the user
            // allowed it in settings; any other OK reads On.
            caption = index == 1 && tileAddedNow
                    ? tr("Добавлена в конец списка — потяните её на первую страницу",
                    "Added at the end of the list - drag it to the first page")
                    : index == 4 ? tr("Вы разрешили в настройках телефона",
                    "You allowed it in the phone settings") : tr("Включено", "On");
        } else if (st == FAIL) {
            caption = tr("Не удалось — повторите", "Failed - retry");
        } else if (st == NOW) {
            caption = tr("Включаем…", "Turning on…");
        } else if (st == INFO) {
            caption = tr("Проверьте вручную: нажмите, чтобы открыть",
                    "Check by hand: tap to open");
        } else if (st == SKIP) {
            caption = tr("Пропущено", "Skipped");
        } else {
            caption = tr("Не включено", "Not on yet");
        }

        android.graphics.drawable.GradientDrawable circle =
                new android.graphics.drawable.GradientDrawable();
        circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circle.setColor(color);
        dots[index].setBackground(circle);
        dots[index].setText(mark);

        captions[index].setText(caption);
        captions[index].setTextColor(st == OK ? GREEN : st == FAIL ? RED : PremiumUi.MUTED);

        // The dot starts at 40% size and grows to full size over 380 ms.
        if (pop) {
            // Pop the dot in when a step finishes.
            dots[index].setScaleX(0.4f);
            dots[index].setScaleY(0.4f);
            android.animation.ObjectAnimator sx = android.animation.ObjectAnimator
                    .ofFloat(dots[index], View.SCALE_X, 0.4f, 1f);
            android.animation.ObjectAnimator sy = android.animation.ObjectAnimator
                    .ofFloat(dots[index], View.SCALE_Y, 0.4f, 1f);
            // The overshoot tension of 2.2 makes the dot grow past full size briefly before it
            // settles.
            sx.setInterpolator(new android.view.animation.OvershootInterpolator(2.2f));
            sy.setInterpolator(new android.view.animation.OvershootInterpolator(2.2f));
            sx.setDuration(380);
            sy.setDuration(380);
            sx.start();
            sy.start();
        }
    }

    /**
     * Always makes the row visible, even if it started hidden; only OK and FAIL pop, while NOW and
     * SKIP repaint without animation.
     */
    private void set(int index, int result) {
        state[index] = result;
        visible[index] = true;
        paint(index, result == OK || result == FAIL);
    }

    private void next() {
        step++;
        while (step < state.length && state[step] != TODO) {
            step++;
        }
        // Past the last step the run ends and refreshButtons shows Retry, Allow or Done based on
        // the final states.
        if (step >= state.length) {
            running = false;
            refreshButtons();
            return;
        }
        set(step, NOW);
        switch (step) {
            case 0: stepNotifications(); break;
            case 1: stepTile(); break;
            case 2: stepControl(); break;
            case 3: stepBattery(); break;
            // The default branch covers index 4, the autostart step.
            default: stepAutostart(); break;
        }
    }

    /** Hides the wizard while a system prompt is on screen. */
    private void hideList() {
        // Hiding instead of dismissing keeps the views and state so showList can bring the same
        // dialog back; RuntimeExceptions from the window are swallowed.
        try {
            dialog.hide();
        } catch (RuntimeException ignored) {
        }
    }

    private void showList() {
        try {
            dialog.show();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Brings the list back, records the result for the current step, and then posts next() through
     * a view's handler so it runs on the UI thread after a pause.
     */
    private void done(int result) {
        showList();
        set(step, result);
        // 450 ms after OK gives the 380 ms pop time to play; other results move on after 150 ms.
        dots[0].postDelayed(this::next, result == OK ? 450 : 150);
    }

    // ----- steps -----

    private void stepNotifications() {
        // No prompt is needed if permission is already granted, and below API 33 this is always
        // true.
        if (notificationsAllowed()) {
            done(OK);
            return;
        }
        // The list is hidden for the system prompt; the answer comes back through
        // onPermissionResult, whose done() shows the list again.
        hideList();
        activity.requestPermissions(
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_PERMISSION);
    }

    /** Called by the Activity with a permission result. */
    void onPermissionResult(int requestCode, int[] results) {
        // Acts only while the notification step is running, so a stray code 9 at another time does
        // nothing.
        if (requestCode != REQ_PERMISSION || step != 0) {
            return;
        }
        // An empty results array, as when the request is interrupted, counts as FAIL.
        done(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED ? OK : FAIL);
    }

    private void stepTile() {
        // requestAddTileService exists only from API 33; older phones fall through to the manual
        // hint.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                android.app.StatusBarManager manager =
                        activity.getSystemService(android.app.StatusBarManager.class);
                // The wizard is hidden while the system prompt is shown.
                hideList();
                // The system calls back on the main executor; the runOnUiThread wrapper then runs
                // done() on the UI thread either way.
                manager.requestAddTileService(new ComponentName(activity, VpnTileService.class),
                        "OBTATIX VPN",
                        android.graphics.drawable.Icon.createWithResource(activity, R.drawable.ic_stat_obtatix),
                        activity.getMainExecutor(), result -> activity.runOnUiThread(() -> {
                            boolean ok = result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
                                    || result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED;
                            if (ok) {
                                setTileAdded(activity, true);
                                // Only a newly added tile sets tileAddedNow, which switches the
                                // caption to the drag-to-first-page hint; a tile that was already
                                // there shows plain On.
                                tileAddedNow = result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED;
                            }
                            done(ok ? OK : FAIL);
                        }));
                return;
            } catch (RuntimeException ignored) {
            }
        }
        // Without the system request, tell the user how to add the tile by hand.
        Toast.makeText(activity, tr("Шторка → карандаш → перетащите «OBTATIX VPN»",
                "Shade > pencil > drag OBTATIX VPN"), Toast.LENGTH_LONG).show();
        // Reached below API 33 or when the request throws; the step fails, and the toast tells the
        // user how to add the tile by hand.
        done(FAIL);
    }

    private void stepControl() {
        // Mode 2 is Off, the third chip; it is switched to mode 1, Only while connected.
        int mode = ControlNotifications.setting(activity);
        if (mode == 2) {
            // Turn the control notification back on when it was off.
            ControlNotifications.setSetting(activity, 1);
        }
        // The step succeeds only when notifications are allowed.
        done(notificationsAllowed() ? OK : FAIL);
    }

    private void stepBattery() {
        try {
            // On Xiaomi the MIUI battery saver screen is opened when it is
            // available; otherwise the system exemption prompt is used.
            if (AutoStartSettings.xiaomi()) {
                Intent power = new Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY")
                        .putExtra("package_name", activity.getPackageName())
                        .putExtra("package_label", "OBTATIX VPN");
                // trusted returns null when the MIUI screen cannot be used; the code then falls
                // through to the standard exemption prompt.
                Intent trusted = AutoStartSettings.trusted(activity, power);
                if (trusted != null) {
                    Toast.makeText(activity, tr("Выберите «Нет ограничений»",
                            "Choose No restrictions"), Toast.LENGTH_LONG).show();
                    activity.startActivityForResult(trusted, REQ_BATTERY);
                    return;
                }
            }
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName()));
            // The outcome arrives through onActivityResult with REQ_BATTERY while step is 3.
            activity.startActivityForResult(intent, REQ_BATTERY);
        } catch (RuntimeException ignored) {
            // If either screen cannot be started, the step fails at once instead of waiting for a
            // result that will not come.
            done(FAIL);
        }
    }

    private Intent makerIntent() {
        // Manufacturer and brand are joined and lowercased so that a match in either string
        // counts, such as a phone whose brand but not manufacturer says honor.
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        // Xiaomi is checked first through AutoStartSettings and uses its own intent.
        if (AutoStartSettings.xiaomi()) {
            return AutoStartSettings.manufacturerIntent();
        }
        Intent intent = null;
        if (maker.contains("huawei") || maker.contains("honor")) {
            intent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        } else if (maker.contains("oppo") || maker.contains("realme") || maker.contains("oneplus")) {
            intent = new Intent().setComponent(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"));
        } else if (maker.contains("vivo")) {
            intent = new Intent().setComponent(new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        } else if (maker.contains("samsung")) {
            intent = new Intent().setComponent(new ComponentName("com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"));
        }
        // Other makers get null, which makes probe mark autostart SKIP and stepAutostart finish
        // with SKIP.
        return intent;
    }

    private void openAutostartScreen() {
        Intent intent = makerIntent();
        Intent trusted = intent == null ? null : AutoStartSettings.trusted(activity, intent);
        if (trusted == null) {
            showGuide();
            return;
        }
        try {
            activity.startActivityForResult(trusted, REQ_AUTOSTART);
        } catch (RuntimeException e) {
            showGuide();
        }
    }

    private void stepAutostart() {
        Intent intent = makerIntent();
        Intent trusted = intent == null ? null : AutoStartSettings.trusted(activity, intent);
        // The same test as in probe; it is repeated because it can come out differently at run
        // time.
        if (trusted == null) {
            // No known autostart screen on this phone.
            done(SKIP);
            return;
        }
        Toast.makeText(activity, tr("Найдите «OBTATIX VPN» и включите переключатель",
                "Find OBTATIX VPN and turn the switch on"), Toast.LENGTH_LONG).show();
        try {
            // The outcome arrives through onActivityResult with REQ_AUTOSTART while step is 4; a
            // launch failure ends the step as FAIL.
            activity.startActivityForResult(trusted, REQ_AUTOSTART);
        } catch (RuntimeException e) {
            done(FAIL);
        }
    }

    /**
     * Called by the Activity with the request code of a finished screen.
     * Returns true when the result belonged to the current wizard step.
     */
    boolean onActivityResult(int requestCode) {
        // On return from a battery screen, the exemption is checked again. On Xiaomi, coming back
        // always counts as confirmed, and a confirmation is stored so later probes treat the step
        // as done.
        if (requestCode == REQ_BATTERY && step == 3) {
            boolean confirmed = AutoStartSettings.battery(activity)
                    == AutoStartSettings.Battery.EXEMPT || AutoStartSettings.xiaomi();
            if (confirmed) {
                prefs(activity).edit().putBoolean("battery_confirmed", true).apply();
            }
            done(confirmed ? OK : FAIL);
            return true;
        }
        // The autostart switch is not checked; coming back from the maker screen is taken as the
        // user's confirmation and stored for later probes.
        if (requestCode == REQ_AUTOSTART && step == 4) {
            prefs(activity).edit().putBoolean("autostart_confirmed", true).apply();
            done(OK);
            return true;
        }
        // False tells the Activity that this result was not for the wizard, so it can handle it
        // itself.
        return false;
    }

    private String nl() {
        return String.valueOf('\n');
    }

    /** Shows the manual guide without opening the wizard. */
    static void showGuide(Activity activity) {
        // This instance is not stored in current, so result callbacks never reach it; it only
        // shows the guide dialog.
        new QuickControlWizard(activity).showGuide();
    }

    private void showGuide() {
        // The settings paths differ by maker, so pick the ones for this phone.
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        String tile, battery, autostart;
        // Xiaomi is detected through AutoStartSettings; the other makers are matched by substrings
        // of manufacturer plus brand, and vivo also matches iqoo here, unlike makerIntent.
        if (AutoStartSettings.xiaomi()) {
            tile = tr("Потяните шторку вниз → «Изменить» (карандаш) → перетащите «OBTATIX VPN» на первую страницу",
                    "Pull the shade down > Edit (pencil) > drag OBTATIX VPN to the first page");
            battery = tr("Настройки → Приложения → OBTATIX VPN → Батарея → «Нет ограничений»",
                    "Settings > Apps > OBTATIX VPN > Battery > No restrictions");
            autostart = tr("Безопасность → Автозапуск → включите «OBTATIX VPN»",
                    "Security > Autostart > turn on OBTATIX VPN");
        } else if (maker.contains("samsung")) {
            tile = tr("Потяните шторку вниз дважды → «+» → перетащите «OBTATIX VPN» в панель",
                    "Pull the shade down twice > + > drag OBTATIX VPN into the panel");
            battery = tr("Настройки → Приложения → OBTATIX VPN → Батарея → «Без ограничений»",
                    "Settings > Apps > OBTATIX VPN > Battery > Unrestricted");
            autostart = tr("Обслуживание устройства → Батарея → Фоновые ограничения → уберите OBTATIX VPN из «спящих»",
                    "Device care > Battery > Background limits > remove OBTATIX VPN from sleeping apps");
        } else if (maker.contains("huawei") || maker.contains("honor")) {
            tile = tr("Потяните шторку вниз → карандаш → перетащите «OBTATIX VPN» вверх",
                    "Pull the shade down > pencil > drag OBTATIX VPN up");
            battery = tr("Настройки → Батарея → Запуск приложений → OBTATIX VPN → «Управлять вручную», включите все три",
                    "Settings > Battery > App launch > OBTATIX VPN > Manage manually, turn all three on");
            autostart = tr("Там же: «Автозапуск» включить",
                    "Same screen: turn Auto-launch on");
        } else if (maker.contains("oppo") || maker.contains("realme") || maker.contains("oneplus")) {
            tile = tr("Потяните шторку вниз → карандаш → добавьте «OBTATIX VPN»",
                    "Pull the shade down > pencil > add OBTATIX VPN");
            battery = tr("Настройки → Батарея → OBTATIX VPN → «Разрешить работу в фоне»",
                    "Settings > Battery > OBTATIX VPN > Allow background activity");
            autostart = tr("Настройки → Приложения → OBTATIX VPN → Автозапуск включить",
                    "Settings > Apps > OBTATIX VPN > turn Auto-start on");
        } else if (maker.contains("vivo") || maker.contains("iqoo")) {
            tile = tr("Потяните шторку вниз → «Изменить» → добавьте «OBTATIX VPN»",
                    "Pull the shade down > Edit > add OBTATIX VPN");
            battery = tr("Настройки → Батарея → Фоновое потребление → OBTATIX VPN → «Разрешить»",
                    "Settings > Battery > Background power > OBTATIX VPN > Allow");
            autostart = tr("Настройки → Приложения → Автозапуск → включить OBTATIX VPN",
                    "Settings > Apps > Autostart > turn on OBTATIX VPN");
        } else {
            tile = tr("Потяните шторку вниз → карандаш (Изменить) → перетащите «OBTATIX VPN» в активные",
                    "Pull the shade down > pencil (Edit) > drag OBTATIX VPN to the active tiles");
            battery = tr("Настройки → Приложения → OBTATIX VPN → Батарея → «Без ограничений»",
                    "Settings > Apps > OBTATIX VPN > Battery > Unrestricted");
            autostart = tr("Если в телефоне есть пункт «Автозапуск» — включите для OBTATIX VPN",
                    "If your phone has an Autostart item, turn it on for OBTATIX VPN");
        }

        // The guide text is built in the current language: an intro, then four numbered sections,
        // each followed by a How line, with the maker-specific paths chosen above in sections 2 to
        // 4.
        String body = tr("Обычно ничего читать не нужно: нажмите «Включить», и окно само откроет нужные экраны. "
                        + "Эти шаги — только если какой-то не получился.",
                "Normally there is nothing to read: tap Turn on and the window opens the screens itself. "
                        + "These steps are only if one did not work.")
                + nl() + nl()
                + tr("1. Уведомления — чтобы карточка была в шторке.",
                "1. Notifications - so the card shows in the shade.")
                + nl()
                + tr("Как: Настройки → Приложения → OBTATIX VPN → Уведомления → включить.",
                "How: Settings > Apps > OBTATIX VPN > Notifications > on.")
                + nl() + nl()
                + tr("2. Плитка — кнопка включения VPN рядом с Wi-Fi.",
                "2. Tile - the VPN button next to Wi-Fi.")
                + nl()
                + tr("Как: ", "How: ") + tile + nl() + nl()
                + tr("3. Работа в фоне — чтобы телефон не выключал VPN сам.",
                "3. Background work - so the phone does not stop the VPN.")
                + nl()
                + tr("Как: ", "How: ") + battery + nl() + nl()
                + tr("4. Автозапуск — чтобы VPN включался после перезагрузки.",
                "4. Autostart - so the VPN starts after a reboot.")
                + nl()
                + tr("Как: ", "How: ") + autostart;

        // A null listener on the positive button just closes the guide.
        PremiumUi.dialog(activity)
                .setTitle(tr("Инструкция", "Instructions")).setMessage(body)
                .setPositiveButton(tr("Понятно", "Got it"), null).show();
    }
}
