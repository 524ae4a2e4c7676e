/*
 * Gives views TV-remote focus feedback by setting StateListDrawable backgrounds built from rounded
 * GradientDrawables and colors from the current PremiumUi palette, and checks whether the device
 * is a television. Each styling method makes the view focusable and converts its corner radii,
 * stroke widths and padding from dp to pixels using the display density.
 */
package ru.obtatix.vpn;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

final class TvUi {
    private TvUi() {}

    static boolean isTelevision(Context context) {
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // && binds before ||, so the result is true when the UI mode is television, or, even
        // without a UiModeManager, when the device reports the leanback feature.
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    static void focusable(View view, int color) {
        float density = view.getResources().getDisplayMetrics().density;
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focused = shape(
                PremiumUi.currentPalette().color(ThemePalette.Role.ACCENT_SOFT
        ), density);
        focused.setStroke(Math.round(3 * density),
                PremiumUi.currentPalette().color(ThemePalette.Role.ACCENT));
        GradientDrawable pressed = shape(
                PremiumUi.currentPalette().color(ThemePalette.Role.PRESSED),
                density);
        pressed.setStroke(Math.round(3 * density),
                PremiumUi.currentPalette().color(ThemePalette.Role.ACCENT));
        // A StateListDrawable uses the first matching entry, so pressed is added before focused
        // and wins when both apply; the empty state set comes last as the catch-all with the
        // caller's color.
        state.addState(new int[]{android.R.attr.state_pressed}, pressed);
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[]{}, shape(color, density));
        view.setBackground(state);
        view.setFocusable(true);
        // Padding is 14 dp sideways and 10 dp vertically; at density 2.0 that is 28 and 20 pixels,
        // and the 3 dp stroke becomes 6 pixels.
        view.setPadding(Math.round(14 * density), Math.round(10 * density),
                Math.round(14 * density), Math.round(10 * density));
    }

    /**
     * Unlike the other two methods, uses the caller's drawable as the unfocused look, an 18 dp
     * corner, leaves padding unchanged and also makes the view clickable.
     */
    static void focusRow(View view, Drawable base) {
        float density = view.getResources().getDisplayMetrics().density;
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(
                PremiumUi.currentPalette().color(ThemePalette.Role.ACCENT_SOFT
        ));
        focused.setCornerRadius(18 * density);
        focused.setStroke(Math.round(3 * density),
                PremiumUi.currentPalette().color(ThemePalette.Role.ACCENT));
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[]{}, base);
        view.setBackground(state);
        view.setFocusable(true);
        view.setClickable(true);
    }

    /**
     * Keeps the caller's color in both states and shows focus only as a white 3 dp stroke, with 18
     * by 8 dp padding.
     */
    static void focusStrong(View view, int color) {
        float density = view.getResources().getDisplayMetrics().density;
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focused = shape(color, density);
        focused.setStroke(Math.round(3 * density), Color.WHITE);
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[]{}, shape(color, density));
        view.setBackground(state);
        view.setFocusable(true);
        view.setPadding(Math.round(18 * density), Math.round(8 * density),
                Math.round(18 * density), Math.round(8 * density));
    }

    /**
     * Plain rounded fill with a 12 dp corner radius, used as the base by focusable and
     * focusStrong.
     */
    private static GradientDrawable shape(int color, float density) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(12 * density);
        return drawable;
    }
}
