/*
 * Builds the update dialogs as a rounded card with a title, optional body text, an optional
 * bulleted list that scrolls past a height cap, an optional horizontal progress bar, and up to two
 * action controls. sheet does all of the layout and shows the dialog before returning. available,
 * sources and message are presets that only choose its arguments. sheet returns a Sheet holding
 * the dialog, body view, bar and both controls, so a caller can change text or progress while the
 * dialog is on screen. Layout direction becomes right-to-left only when AppLanguage resolves to
 * "ar".
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

final class UpdateUi {
    private UpdateUi() {
    }

    /**
     * Passes the Russian and English variants to AppUpdates.tr, so the rule for picking one lives
     * there.
     */
    static String tr(String ru, String en) {
        return AppUpdates.tr(ru, en);
    }

    /**
     * Converts density-independent pixels to physical pixels, rounded to the nearest whole pixel:
     * at a density of 2.75, 22 dp is 60.5, which rounds to 61 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A null primaryText or secondaryText hides that control. A null callback still lets the
     * control dismiss the dialog. The cancelable flag goes straight to the dialog builder.
     */
    static Sheet sheet(Activity activity, String title, String body, List<String> changes,
                       boolean progress, String primaryText, Runnable onPrimary, String secondaryText,
                       Runnable onSecondary, boolean cancelable) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection("ar".equals(AppLanguage.resolved()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(dp(activity, 22), dp(activity, 22), dp(activity, 22), dp(activity, 14));
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(PremiumUi.TEXT);
        titleView.setTextSize(21);
        PremiumUi.heading(titleView);
        root.addView(titleView);

        TextView text = new TextView(activity);
        text.setTextColor(PremiumUi.MUTED);
        text.setTextSize(14);
        text.setPadding(0, dp(activity, 8), 0, 0);
        // The body view is added even when hidden, so the Sheet's text field always refers to a
        // view inside this layout.
        if (body != null && !body.isEmpty()) {
            text.setText(body);
            root.addView(text);
        } else {
            text.setVisibility(View.GONE);
            root.addView(text);
        }
        // A null or empty list adds nothing, so no scroll view or top padding appears.
        if (changes != null && !changes.isEmpty()) {
            LinearLayout changeList = new LinearLayout(activity);
            changeList.setOrientation(LinearLayout.VERTICAL);
            changeList.setPadding(0, dp(activity, 12), 0, 0);
            for (String change : changes) {
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView bullet = new TextView(activity);
                bullet.setText("\u2022");
                bullet.setTextColor(0xFF2F80ED);
                bullet.setTextSize(16);
                // The bullet gets a fixed 18 dp column and the item takes the remaining width by
                // weight 1, so wrapped lines of an item stay aligned after the bullet.
                row.addView(bullet, new LinearLayout.LayoutParams(dp(activity, 18), LinearLayout.LayoutParams.WRAP_CONTENT));
                TextView itemText = new TextView(activity);
                itemText.setText(change);
                itemText.setTextColor(PremiumUi.TEXT);
                itemText.setTextSize(15);
                row.addView(itemText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dp(activity, 8);
                changeList.addView(row, params);
            }
            // The change list scrolls once it exceeds 42% of the screen height.
            int maxChangeHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.42f);
            // The height passed in is replaced with an AT_MOST spec at the cap. A short list
            // therefore wraps to its content, and a long one stops at the cap and scrolls. For
            // example, a 2000 px tall screen gives an 840 px cap.
            ScrollView changeScroll = new ScrollView(activity) {
                @Override
                protected void onMeasure(int width, int height) {
                    super.onMeasure(width, MeasureSpec.makeMeasureSpec(maxChangeHeight, MeasureSpec.AT_MOST));
                }
            };
            changeScroll.setVerticalScrollBarEnabled(false);
            changeScroll.addView(changeList);
            root.addView(changeScroll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // The bar is always created and returned, but it is only attached when progress is true.
        // Its maximum of 100 lets callers set percentages.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        if (progress) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 8));
            params.topMargin = dp(activity, 14);
            root.addView(bar, params);
        }

        // The secondary text sits at the start and the weighted spacer pushes the primary button
        // to the end. In right-to-left layout the two sides swap.
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, dp(activity, 18), 0, 0);
        TextView secondary = new TextView(activity);
        secondary.setTextSize(14);
        secondary.setTextColor(PremiumUi.MUTED);
        secondary.setPadding(dp(activity, 8), dp(activity, 12), dp(activity, 8), dp(activity, 12));
        secondary.setMinHeight(dp(activity, 44));
        secondary.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(secondary);
        View spacer = new View(activity);
        actions.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        Button primary = new Button(activity);
        primary.setAllCaps(false);
        primary.setTextSize(16);
        PremiumUi.button(primary, true);
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 52));
        primary.setMinWidth(dp(activity, 150));
        primary.setPadding(dp(activity, 22), 0, dp(activity, 22), 0);
        actions.addView(primary, primaryParams);
        root.addView(actions);

        // Click listeners are attached after create() because each one dismisses this dialog
        // object.
        AlertDialog dialog = PremiumUi.dialog(activity)
                .setView(root)
                .setCancelable(cancelable)
                .create();
        if (secondaryText == null) {
            secondary.setVisibility(View.GONE);
        } else {
            secondary.setText(secondaryText);
            // The dialog is dismissed first, then the optional callback runs.
            secondary.setOnClickListener(view -> {
                dialog.dismiss();
                if (onSecondary != null) onSecondary.run();
            });
        }
        if (primaryText == null) {
            primary.setVisibility(View.GONE);
        } else {
            primary.setText(primaryText);
            primary.setOnClickListener(view -> {
                dialog.dismiss();
                if (onPrimary != null) onPrimary.run();
            });
        }
        // The window's own background is made transparent, so only the rounded surface set on root
        // below shows, with its 24 dp corners.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(PremiumUi.BG);
        surface.setCornerRadius(dp(activity, 24));
        root.setBackground(surface);
        return new Sheet(dialog, text, bar, primary, secondary);
    }

    /**
     * When required is true, there is no Later control and the dialog is not cancelable, so only
     * the install button closes it. The version is wrapped in Unicode left-to-right isolate marks
     * (U+2066 … U+2069), so it keeps its digit order inside right-to-left text.
     */
    static void available(Activity activity, String version, List<String> changes, boolean required, Runnable install) {
        String title = required
                ? tr("Нужно обновить приложение", "Please update the app")
                : tr("Доступно обновление ", "Update available ") + "\u2066" + version + "\u2069";
        String body = required
                ? String.format(tr("Эта версия больше не поддерживается. Версия %s готова к загрузке.", "This version is no longer supported. Version %s is ready to download."), "\u2066" + version + "\u2069")
                : tr("Что нового в версии ", "What's new in ") + "\u2066" + version + "\u2069";
        sheet(activity, title, body, changes, false,
                tr("Обновить сейчас", "Update now"), install,
                required ? null : tr("Позже", "Later"), null, !required);
    }

    /**
     * Shows the three steps for allowing installs from this source. The primary button runs
     * openSettings, while Later only dismisses and the dialog stays cancelable.
     */
    static void sources(Activity activity, Runnable openSettings) {
        List<String> steps = Arrays.asList(
                tr("Нажмите «Открыть настройки».", "Tap Open settings."),
                tr("Включите «Разрешить из этого источника».", "Turn on Allow from this source."),
                tr("Вернитесь назад и нажмите «Установить».", "Go back and tap Install."));
        sheet(activity, tr("Разрешите установку", "Allow installation"),
                tr("Android просит подтвердить один раз.", "Android asks to confirm once."),
                steps, false,
                tr("Открыть настройки", "Open settings"), openSettings,
                tr("Позже", "Later"), null, true);
    }

    /**
     * Shows a plain notice with a single OK button that only dismisses, with no list, bar or
     * secondary control.
     */
    static void message(Activity activity, String title, String body) {
        sheet(activity, title, body, null, false, "OK", null, null, null, true);
    }

    /**
     * Holds the views created by sheet for later updates. The bar may not be attached to the
     * layout, and a hidden control keeps its empty state.
     */
    static final class Sheet {
        final AlertDialog dialog;
        final TextView text;
        final ProgressBar bar;
        final Button primary;
        final TextView secondary;

        Sheet(AlertDialog dialog, TextView text, ProgressBar bar, Button primary, TextView secondary) {
            this.dialog = dialog;
            this.text = text;
            this.bar = bar;
            this.primary = primary;
            this.secondary = secondary;
        }
    }
}
