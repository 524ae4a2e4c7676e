/*
 * Builds the settings screen out of plain views: group adds a bold caption and a rounded card
 * container to the list, and action, information and toggle each append one row to such a
 * container through the shared row builder. row puts a divider before every row but the first,
 * then an icon, a weighted label column and a ripple background, and merges title and subtitle
 * into one accessibility description. tvTile makes a larger standalone clickable tile for TV mode.
 * Icons are drawn by IconView on a 34-unit canvas in the current palette colours.
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Построение групп и строк экрана настроек. */
final class SettingsUi {
    private SettingsUi() {
    }

    /**
     * Converts dp to pixels with rounding: 14 dp at density 2.75 is 38.5, which rounds to 39 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Sizes are in sp, since the one-argument setTextSize uses scaled pixels; font padding is
     * turned off so the paddings callers set are the visible gaps.
     */
    private static TextView text(Activity activity, String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        PremiumUi.font(view);
        return view;
    }

    /**
     * Returns the card container, not the heading; callers pass it as group to the row methods.
     */
    static LinearLayout group(Activity activity, LinearLayout list, String title) {
        TextView heading = text(activity, title, 11, PremiumUi.MUTED);
        heading.setTypeface(heading.getTypeface(), android.graphics.Typeface.BOLD);
        heading.setPadding(0, dp(activity, 22), 0, dp(activity, 8));
        // Accessibility headings exist only from API 28, so older devices get a plain text view.
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        list.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackground(PremiumUi.card(content, 18));
        // Clips children, including row ripples and dividers, to the outline of the card
        // background so they follow its rounded corners.
        content.setClipToOutline(true);
        list.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }

    private static LinearLayout row(Activity activity, LinearLayout group, Icon icon,
            String title, String subtitle) {
        // A divider goes in only when the group already has a child, so the first row has none and
        // each later row is separated from the one above; it is 1 dp high and inset 14 dp at both
        // ends.
        if (group.getChildCount() > 0) {
            View divider = new View(activity);
            GradientDrawable dividerBackground = new GradientDrawable();
            PremiumUi.shape(dividerBackground, ThemePalette.Role.BORDER, null, 0);
            divider.setBackground(dividerBackground);
            LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1));
            line.setMarginStart(dp(activity, 14));
            line.setMarginEnd(dp(activity, 14));
            group.addView(divider, line);
        }
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(activity, 66));
        row.setPaddingRelative(dp(activity, 14), dp(activity, 13), dp(activity, 14), dp(activity, 13));
        // The panel-coloured shape is the ripple's content layer and no mask is given, so the
        // ripple is bounded by that content.
        GradientDrawable backgroundMask = new GradientDrawable();
        PremiumUi.shape(backgroundMask, ThemePalette.Role.PANEL, null, 0);
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(
                PremiumUi.currentPalette().color(ThemePalette.Role.RIPPLE)), backgroundMask, null));
        IconView iconView = new IconView(activity, icon);
        // The 34 dp square matches the 34-unit drawing space of IconView.
        row.addView(iconView, new LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34)));
        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView label = text(activity, title, 14, PremiumUi.TEXT);
        label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
        labels.addView(label);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView detail = text(activity, subtitle, 12, PremiumUi.MUTED);
            detail.setPadding(0, dp(activity, 3), 0, 0);
            labels.addView(detail);
        }
        // Zero width with weight 1 lets the labels take all leftover width, pushing any trailing
        // chevron or switch to the end of the row.
        LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelsParams.setMarginStart(dp(activity, 12));
        labelsParams.setMarginEnd(dp(activity, 10));
        row.addView(labels, labelsParams);
        // The icon and the label subtree are hidden from accessibility and the row carries a
        // combined description, so a screen reader reads the row once.
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // A title "Updates" with subtitle "Checked daily" gives "Updates. Checked daily"; a null
        // or empty subtitle gives only the title.
        row.setContentDescription(title + (subtitle != null && !subtitle.isEmpty()
                ? ". " + subtitle : ""));
        group.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** Крупная строка TV-режима с иконкой, заголовком и подписью. */
    static LinearLayout tvTile(Activity activity, Icon icon, String title,
            String subtitle, Runnable action) {
        // Unlike row, the tile is not added to any parent; the caller places it.
        LinearLayout tile = new LinearLayout(activity);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setMinimumHeight(dp(activity, 76));
        tile.setPaddingRelative(
                dp(activity, 16), dp(activity, 6),
                dp(activity, 16), dp(activity, 6));
        // The card background is handed to TvUi.focusRow, which sets up the tile's focus
        // appearance.
        TvUi.focusRow(tile, PremiumUi.card(tile, 18));
        IconView iconView = new IconView(activity, icon);
        tile.addView(iconView, new LinearLayout.LayoutParams(
                dp(activity, 36), dp(activity, 36)));
        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        // The title here is 19 sp and not bold, unlike the 14 sp bold title of settings rows.
        labels.addView(text(activity, title, 19, PremiumUi.TEXT));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView detail = text(activity, subtitle, 14, PremiumUi.MUTED);
            detail.setPadding(0, dp(activity, 2), 0, 0);
            labels.addView(detail);
        }
        LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelsParams.setMarginStart(dp(activity, 14));
        tile.addView(labels, labelsParams);
        // Same "title. subtitle" description rule as row, but the labels are not hidden from
        // accessibility here.
        tile.setContentDescription(title
                + (subtitle != null && !subtitle.isEmpty() ? ". " + subtitle : ""));
        tile.setOnClickListener(view -> action.run());
        return tile;
    }

    static View action(Activity activity, LinearLayout group, Icon icon, String title,
            String subtitle, Runnable action) {
        LinearLayout row = row(activity, group, icon, title, subtitle);
        // The chevron is decorative and hidden from accessibility; its fixed 14 dp width leaves
        // the labels the remaining space.
        TextView chevron = text(activity, "›", 22, PremiumUi.MUTED);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Mirrored horizontally when the group is laid out right to left, so it still points
        // toward the row's end.
        chevron.setScaleX(group.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1f : 1f);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(activity, 14),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Focusable so keyboard and D-pad users can reach the row; each click runs the supplied
        // action.
        row.setFocusable(true);
        row.setOnClickListener(view -> action.run());
        return row;
    }

    static void information(Activity activity, LinearLayout group, Icon icon,
            String title, String subtitle) {
        // A row with no click listener or focus setting: it only shows text.
        row(activity, group, icon, title, subtitle);
    }

    static Switch toggle(Activity activity, LinearLayout group, Icon icon, String title,
            String subtitle, boolean checked) {
        LinearLayout row = row(activity, group, icon, title, subtitle);
        Switch toggle = new Switch(activity);
        toggle.setChecked(checked);
        toggle.setShowText(false);
        toggle.setMinHeight(dp(activity, 40));
        // The switch copies the row's combined description, since the row itself is hidden from
        // accessibility below.
        toggle.setContentDescription(row.getContentDescription());
        PremiumUi.pillChoice(toggle);
        row.addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only the row itself is hidden; its labels were hidden already, so the switch is the one
        // element announced.
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Taps anywhere on the row flip the switch through performClick, which also runs any
        // listener the caller attaches; while the switch is disabled, row taps do nothing.
        row.setOnClickListener(view -> {
            if (toggle.isEnabled()) toggle.performClick();
        });
        // The switch is returned so the caller can attach a change listener and enable or disable
        // it.
        return toggle;
    }

    /**
     * Thirteen glyphs, each with its own branch in IconView.onDraw.
     */
    enum Icon {
        APPS, RULES, POWER, CHECK, ACCOUNT, SHARE, HELP, UPDATE, ABOUT, DEVICES,
        PAYMENT, MESSAGE, EXIT
    }

    /** Линейные иконки, нарисованные на Canvas. */
    private static final class IconView extends View {
        private final Icon icon;
        /**
         * One anti-aliased Paint reused for all drawing; onDraw sets its style and colour again on
         * each pass.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        IconView(Activity activity, Icon icon) {
            super(activity);
            this.icon = icon;
        }

        private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Scales so that 34 canvas units fill the view: a 102 px view gives factor 3, and all
            // coordinates below stay in 0–34 units.
            canvas.scale(getWidth() / 34f, getHeight() / 34f);
            paint.setStyle(Paint.Style.FILL);
            // Colours are read from the current palette on every draw, so a redraw after a theme
            // change uses the new colours.
            paint.setColor(PremiumUi.currentPalette().color(ThemePalette.Role.ACCENT_SOFT));
            // Filled rounded square with a corner radius of 10 units as the icon background.
            canvas.drawRoundRect(0, 0, 34, 34, 10, 10, paint);
            // Shifts the origin 5 units in, so glyphs use a 24-unit box centred in the 34-unit
            // square (5 + 24 + 5).
            canvas.translate(5, 5);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(PremiumUi.currentPalette().color(ThemePalette.Role.ACCENT));
            // Stroke width is in scaled units too, so lines thicken with the view size.
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            switch (icon) {
                case APPS:
                    // x and y each take 3 and 14, drawing four 7-unit squares in a two-by-two
                    // grid.
                    for (int x = 3; x <= 14; x += 11) {
                        for (int y = 3; y <= 14; y += 11) {
                            canvas.drawRoundRect(x, y, x + 7, y + 7, 1.5f, 1.5f, paint);
                        }
                    }
                    break;
                case RULES:
                    line(canvas, 4, 8, 20, 8);
                    line(canvas, 16, 4, 20, 8);
                    line(canvas, 16, 12, 20, 8);
                    line(canvas, 20, 16, 4, 16);
                    line(canvas, 8, 12, 4, 16);
                    line(canvas, 8, 20, 4, 16);
                    break;
                case POWER:
                    // Starts at −50° and sweeps 280° to 230°; with 0° at three o'clock and angles
                    // growing clockwise, the 80° gap is centred at the top, where the vertical
                    // line goes.
                    canvas.drawArc(4, 4, 20, 20, -50, 280, false, paint);
                    line(canvas, 12, 3, 12, 11);
                    break;
                case CHECK:
                    line(canvas, 5, 12, 9, 16);
                    line(canvas, 9, 16, 19, 6);
                    break;
                case ACCOUNT:
                    canvas.drawCircle(12, 8, 3, paint);
                    // Starting at 180° and sweeping 180° clockwise draws the upper half of the
                    // oval as shoulders below the head circle.
                    canvas.drawArc(5, 12, 19, 26, 180, 180, false, paint);
                    break;
                case SHARE:
                    line(canvas, 8, 16, 20, 4);
                    line(canvas, 12, 4, 20, 4);
                    line(canvas, 20, 4, 20, 12);
                    line(canvas, 8, 4, 4, 4);
                    line(canvas, 4, 4, 4, 20);
                    line(canvas, 4, 20, 20, 20);
                    line(canvas, 20, 20, 20, 16);
                    break;
                case HELP:
                    canvas.drawCircle(12, 12, 9, paint);
                    Path question = new Path();
                    question.moveTo(9, 9);
                    question.cubicTo(9, 4, 18, 6, 14, 11);
                    question.cubicTo(13, 12, 12, 12, 12, 14);
                    canvas.drawPath(question, paint);
                    // A 0.1-unit line with round caps renders as a dot.
                    line(canvas, 12, 17, 12, 17.1f);
                    break;
                case UPDATE:
                    line(canvas, 12, 3, 12, 15);
                    line(canvas, 7, 10, 12, 15);
                    line(canvas, 12, 15, 17, 10);
                    line(canvas, 4, 17, 4, 21);
                    line(canvas, 4, 21, 20, 21);
                    line(canvas, 20, 21, 20, 17);
                    break;
                case ABOUT:
                    canvas.drawCircle(12, 12, 9, paint);
                    line(canvas, 12, 11, 12, 17);
                    // The same near-zero line as in HELP, drawn as the dot above the stem.
                    line(canvas, 12, 7, 12, 7.1f);
                    break;
                case DEVICES:
                    canvas.drawRoundRect(6, 2, 18, 22, 2, 2, paint);
                    line(canvas, 10, 18, 14, 18);
                    break;
                case PAYMENT:
                    canvas.drawRoundRect(2, 5, 22, 19, 2, 2, paint);
                    line(canvas, 2, 10, 22, 10);
                    line(canvas, 6, 15, 10, 15);
                    break;
                case MESSAGE:
                    canvas.drawRoundRect(3, 4, 21, 18, 2, 2, paint);
                    line(canvas, 7, 9, 17, 9);
                    line(canvas, 7, 13, 14, 13);
                    line(canvas, 7, 18, 7, 22);
                    line(canvas, 7, 22, 12, 18);
                    break;
                case EXIT:
                    line(canvas, 10, 4, 4, 4);
                    line(canvas, 4, 4, 4, 20);
                    line(canvas, 4, 20, 10, 20);
                    line(canvas, 10, 12, 21, 12);
                    line(canvas, 17, 8, 21, 12);
                    line(canvas, 21, 12, 17, 16);
                    break;
            }
            // Restores the canvas so the scale and translation do not carry over to later drawing
            // on it.
            canvas.restore();
        }
    }
}
