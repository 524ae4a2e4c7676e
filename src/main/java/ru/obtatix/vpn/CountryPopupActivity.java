/*
 * Shows a dimmed activity with a centered card listing countries the server list marks available,
 * and on a tap on a different country sends the VPN service a SWITCH_COUNTRY request. The marked
 * country is the one the service reports, else the saved choice with AUTO shown as JP; it is put
 * at the top when the list lacks it. Colors follow the system night mode. Tapping a row or the
 * backdrop finishes the activity, and the scroll area is limited to half the screen height before
 * the first draw.
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Dialog-like activity listing the available server countries to switch to. */
public final class CountryPopupActivity extends Activity {
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Night mode comes from the system configuration and picks the three colors below.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        int panel = dark ? 0xff1b1f27 : 0xffffffff;
        int text = dark ? 0xfff2f4f8 : 0xff14171c;
        int muted = dark ? 0xff9aa3b2 : 0xff6b7380;
        // Prefer the location the service currently uses; fall back to the saved choice.
        String selected = ObtatixVpnService.currentLocation();
        // An empty location means the service reports none, so the saved choice is used.
        if (selected.isEmpty()) {
            selected = CountryChooser.selected(this);
            if ("AUTO".equals(selected)) selected = "JP";
        }
        String current = selected;
        List<String> servers = new ArrayList<>();
        // Only available rows with two-letter uppercase codes are kept; a RuntimeException keeps
        // whatever was collected before it.
        try {
            for (AutoCountry.Row row : ServerCountries.rows(this)) {
                if (row.available && row.code.matches("[A-Z]{2}")) servers.add(row.code);
            }
        } catch (RuntimeException ignored) { }
        // Puts the marked country first when missing, so the list always has at least one row.
        if (!servers.contains(current)) servers.add(0, current);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable back = new GradientDrawable();
        back.setColor(panel); back.setCornerRadius(dp(20)); card.setBackground(back);
        card.setPadding(dp(6), dp(12), dp(6), dp(8));

        TextView title = new TextView(this);
        title.setText(AppUpdates.tr("Страна подключения", "Connection country"));
        title.setTextColor(text); title.setTextSize(15); title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(14), 0, dp(14), dp(8));
        card.addView(title);

        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (final String code : servers) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), 0, dp(12), 0);
            boolean marked = code.equals(current);
            GradientDrawable selectedBack = new GradientDrawable();
            selectedBack.setCornerRadius(dp(14));
            // The selected row gets a translucent blue: alpha 0x33 on the dark panel, 0x1a on the
            // light one.
            selectedBack.setColor(marked ? (dark ? 0x332f80ed : 0x1a2f80ed) : Color.TRANSPARENT);
            row.setBackground(selectedBack);
            ImageView flag = new ImageView(this);
            Drawable drawable = CountryChooser.flagFor(this, code);
            // A null from flagFor leaves the image empty while keeping its 32x24 dp slot, so names
            // stay aligned.
            if (drawable != null) flag.setImageDrawable(drawable);
            row.addView(flag, new LinearLayout.LayoutParams(dp(32), dp(24)));
            TextView name = new TextView(this);
            String countryName = TrafficFormat.countryName(code, AppLanguage.resolved());
            // Falls back to the raw code when no country name is found.
            name.setText(countryName.isEmpty() ? code : countryName);
            name.setTextColor(text); name.setTextSize(15);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            nameParams.setMarginStart(dp(14)); row.addView(name, nameParams);
            TextView check = new TextView(this);
            check.setText(marked ? "✓" : ""); check.setTextColor(0xff2f80ed); check.setTextSize(18);
            row.addView(check);
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View ignored) {
                // Tapping the current country only closes; other codes start the service as a
                // foreground service with the country extra. A RuntimeException from starting it
                // is ignored and the activity still finishes.
                if (!code.equals(current)) try {
                    startForegroundService(new Intent(CountryPopupActivity.this, ObtatixVpnService.class)
                            .setAction("ru.obtatix.vpn.action.SWITCH_COUNTRY").putExtra("country", code));
                } catch (RuntimeException ignoredService) { }
                finish();
            }});
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            rowParams.topMargin = dp(2);
            rows.addView(row, rowParams);
        }
        final ScrollView scrollArea = new ScrollView(this);
        scrollArea.setVerticalScrollBarEnabled(false);
        scrollArea.addView(rows);
        // Half the display height in pixels, e.g. 2400 px gives 1200.
        final int maxH = Math.round(getResources().getDisplayMetrics().heightPixels * 0.5f);
        card.addView(scrollArea, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView serverList = new TextView(this);
        serverList.setText(AppUpdates.tr(
                "Серверы из списка приложения", "Servers from the app list"));
        serverList.setTextColor(muted); serverList.setTextSize(11); serverList.setGravity(Gravity.CENTER);
        serverList.setPadding(0, dp(8), 0, dp(2));
        card.addView(serverList);

        LinearLayout root = new LinearLayout(this);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0x99000000);
        root.setPadding(dp(32), dp(48), dp(32), dp(48));
        root.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        // Runs once before the first draw, when the scroll area has been measured, then removes
        // itself so later frames are not capped again; returning true lets that frame draw.
        scrollArea.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                ViewGroupCap.cap(scrollArea, maxH);
                scrollArea.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }});
        setContentView(root);
    }

    private static final class ViewGroupCap {
        /**
         * Only shrinks: shorter content keeps WRAP_CONTENT. E.g. 1500 px of rows with a 1200 px
         * limit sets the height to 1200 and requests a new layout.
         */
        static void cap(View scroll, int maxHeight) {
            if (scroll.getHeight() > maxHeight) {
                scroll.getLayoutParams().height = maxHeight;
                scroll.requestLayout();
            }
        }
    }
}
