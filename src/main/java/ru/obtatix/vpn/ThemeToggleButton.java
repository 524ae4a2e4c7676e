/*
 * Clickable view that draws a rounded, bordered tile with a round two-tone icon in its center,
 * reading dark or light mode from PremiumUi on every draw. Its border switches color while focused
 * or pressed, and accessibility services are told it is a button.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

final class ThemeToggleButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    ThemeToggleButton(Context context) {
        super(context); setClickable(true); setFocusable(true);
        // dp(int) rounds the scaled size, e.g. 44 at density 2.75 gives 121 pixels.
        setMinimumWidth(dp(44)); setMinimumHeight(dp(44));
        setContentDescription(AppUpdates.tr("Сменить тему", "Switch theme"));
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    private int dp(int value) { return Math.round(dp((float) value)); }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName("android.widget.Button");
    }
    /**
     * Redraws when pressed or focused state changes, since onDraw picks the border color from
     * those states.
     */
    @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean dark = PremiumUi.snapshot().dark;
        // Insetting by half the 1 dp stroke keeps the whole border inside the view bounds.
        float stroke = dp(1f), inset = stroke / 2f;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStyle(Paint.Style.FILL); paint.setColor(PremiumUi.PANEL);
        canvas.drawRoundRect(bounds, dp((float) ThemePalette.BUTTON_RADIUS_DP), dp((float) ThemePalette.BUTTON_RADIUS_DP), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke);
        paint.setColor(isFocused() || isPressed() ? PremiumUi.PLATINUM : dark ? 0xff1c2638 : 0xffdde3ec);
        canvas.drawRoundRect(bounds, dp((float) ThemePalette.BUTTON_RADIUS_DP), dp((float) ThemePalette.BUTTON_RADIUS_DP), paint);

        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = dp(11f);
        int sun = dark ? 0xffc3cede : 0xffe8eef6;
        int moon = dark ? 0xff1c2638 : 0xff0e1626;
        paint.setStyle(Paint.Style.FILL); paint.setColor(sun);
        canvas.drawCircle(cx, cy, r, paint);
        // The icon is an 11 dp circle in one color with its right half-disc in the other, then
        // half-radius circles above and below the center in swapped colors, each holding a smaller
        // dot of the opposite color.
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        paint.setColor(moon); canvas.drawArc(bounds, -90, 180, true, paint);
        canvas.drawCircle(cx, cy - r / 2f, r / 2f, paint);
        paint.setColor(sun); canvas.drawCircle(cx, cy + r / 2f, r / 2f, paint);
        canvas.drawCircle(cx, cy - r / 2f, r / 6f, paint);
        paint.setColor(moon); canvas.drawCircle(cx, cy + r / 2f, r / 6f, paint);
    }
}
