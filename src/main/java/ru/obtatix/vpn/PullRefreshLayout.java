/*
 * Adds pull-down-to-refresh to a single content view by watching the touch stream in
 * onInterceptTouchEvent and handing it to a PullGesture. Once the gesture reports a qualifying
 * move and the Listener still allows a refresh, the frame takes over the stream, shifts the
 * content down and shows a floating chip with a hint. On release it either starts a refresh
 * (spinner chip, content parked at a fixed offset, Listener.refresh called) or snaps everything
 * back. The refreshing state stays until setRefreshing(false) is called.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class PullRefreshLayout extends FrameLayout {
    /**
     * Each gesture step asks these callbacks: canRefresh and atTop decide whether a touch-down may
     * start a pull, and gestureAllowed is checked again both when taking over the stream and on
     * release.
     */
    interface Listener {
        boolean canRefresh();
        boolean gestureAllowed();
        boolean atTop();
        void beginGesture(float x, float y);
        void refresh();
    }

    private final View content;
    private final Listener listener;
    private final PullGesture gesture;
    private final LinearLayout indicator;
    private final ProgressBar progress;
    private final TextView label;
    /**
     * Set while a refresh is shown; it keeps the content parked at its offset and blocks new pulls
     * from starting.
     */
    private boolean refreshing;
    /**
     * True once this frame has claimed the stream, which sends the remaining events of that
     * gesture to onTouchEvent instead of the child.
     */
    private boolean intercepted;

    PullRefreshLayout(Context context, View content, Listener listener) {
        super(context);
        this.content = content;
        this.listener = listener;
        gesture = new PullGesture(ViewConfiguration.get(context).getScaledTouchSlop(), dp(104));
        addView(content, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new LinearLayout(context);
        indicator.setGravity(Gravity.CENTER_VERTICAL);
        indicator.setPadding(dp(14), dp(9), dp(14), dp(9));
        GradientDrawable chipBackground = new GradientDrawable();
        chipBackground.setColor(PremiumUi.PANEL);
        chipBackground.setCornerRadius(dp(18));
        indicator.setBackground(chipBackground);
        indicator.setElevation(dp(4));
        progress = new ProgressBar(context);
        progress.setIndeterminateTintList(
                ColorStateList.valueOf(PremiumUi.PLATINUM));
        indicator.addView(progress, new LinearLayout.LayoutParams(dp(20), dp(20)));
        label = new TextView(context);
        label.setTextColor(PremiumUi.TEXT);
        label.setTextSize(13);
        label.setPadding(dp(9), 0, 0, 0);
        label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        indicator.addView(label);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = dp(8);
        addView(indicator, params);
        indicator.setVisibility(GONE);
    }

    /**
     * Rounds to whole pixels, e.g. 9 at density 2.75 gives 24.75, stored as 25.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Cancels any running gesture and animation first, so a new translation never races an older
     * one.
     */
    void setRefreshing(boolean value) {
        refreshing = value;
        gesture.cancel();
        content.animate().cancel();
        if (value) {
            progress.setVisibility(View.VISIBLE);
            label.setText(AppLanguage.text("Обновляем…"));
            indicator.setVisibility(View.VISIBLE);
            content.animate().translationY(dp(54)).setDuration(120).start();
        } else {
            indicator.setVisibility(GONE);
            content.animate().translationY(0).setDuration(160).start();
        }
    }

    void cancelPull() {
        gesture.cancel();
        intercepted = false;
        // An active refresh is left as it is; otherwise the chip is hidden and the content
        // animates back to zero.
        if (!refreshing) setRefreshing(false);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // While a pull is tracked, a child's request to block interception is dropped so this
        // frame can still claim the gesture.
        if (disallow && gesture.tracking()) return;
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                intercepted = false;
                // During a refresh the content keeps its offset, so only a settled layout is
                // reset.
                if (!refreshing) {
                    content.animate().cancel();
                    content.setTranslationY(0);
                }
                boolean eligible = !refreshing && listener.canRefresh() && listener.atTop();
                gesture.begin(event.getX(), event.getY(), eligible, event.getPointerCount());
                if (eligible) listener.beginGesture(event.getX(), event.getY());
                // Touch-down is never claimed, so children still get taps and normal scrolling
                // until a pull is recognised.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (gesture.move(event.getX(), event.getY(),
                        listener.atTop(), event.getPointerCount())
                        && listener.gestureAllowed()
                        && listener.canRefresh()) {
                    intercepted = true;
                    showPull();
                    // Returning true makes the child receive a cancel, and later events arrive in
                    // onTouchEvent.
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                gesture.cancel();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                cancelPull();
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events this frame has not claimed get the default handling.
        if (!intercepted) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (gesture.move(event.getX(), event.getY(),
                        listener.atTop(), event.getPointerCount())) {
                    showPull();
                } else if (!refreshing) {
                    indicator.setVisibility(GONE);
                    content.setTranslationY(0);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Listener conditions are checked again at release, since they may have changed
                // during the drag.
                boolean refresh = gesture.release()
                        && listener.canRefresh() && listener.gestureAllowed();
                intercepted = false;
                if (refresh) {
                    setRefreshing(true);
                    listener.refresh();
                } else {
                    setRefreshing(false);
                }
                // Reports the finished gesture as a click, which keeps accessibility services
                // informed.
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                gesture.reject();
                if (!refreshing) {
                    indicator.setVisibility(GONE);
                    content.setTranslationY(0);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void showPull() {
        progress.setVisibility(View.GONE);
        label.setText(AppLanguage.text(gesture.fraction() >= 1f
                ? "Отпустите, чтобы обновить" : "Потяните, чтобы обновить"));
        indicator.setVisibility(View.VISIBLE);
        // The content follows the finger at 48% speed up to 78dp, e.g. at density 2 a distance of
        // 200 gives 96px, while 400 gives 192, capped to 156.
        content.setTranslationY(Math.min(dp(78), gesture.distance() * .48f));
    }
}
