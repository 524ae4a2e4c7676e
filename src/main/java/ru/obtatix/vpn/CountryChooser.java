/*
 * Builds the connection-country picker: it reads codes and names from the flags/countries.txt
 * asset, orders them, shows them in a drop-down PopupWindow anchored to a button, and saves the
 * pick under "country" in the "interface" preferences. all() supplies the rows for decorate(),
 * availableNames() and show(), and flag() serves flag bitmaps from a shared LruCache keyed by
 * code. The open popup is tracked through a weak reference, and show() calls dismiss() first so an
 * earlier popup is closed before a new one opens. The onChanged callback is used once: a click
 * takes it and clears it, and runs it only when the pick differs from the saved choice.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class CountryChooser {
    /**
     * Callers set this before the popup is used; the item click listener reads it and sets it to
     * null even when it does not run it.
     */
    static volatile Runnable onChanged;
    /**
     * Weak so a closed popup and its views can be collected; dismiss() clears it, and show()
     * replaces it.
     */
    private static WeakReference<PopupWindow> current = new WeakReference<>(null);
    /**
     * LruCache counts each entry as one unless sizeOf is overridden, so this keeps at most 24
     * decoded flags, whatever their pixel size.
     */
    private static final LruCache<String, Bitmap> FLAGS = new LruCache<>(24);
    /**
     * A code's index here is its sort rank inside its group; codes not in the list rank 1000 and
     * are then ordered by name.
     */
    private static final List<String> PREFERRED = Arrays.asList(
            "AUTO", "JP", "NL", "GB", "RU", "US", "DE", "AE", "ES", "DK", "GB", "FR", "SG", "CA",
            "CH", "SE", "FI", "NO", "AU", "HK", "KR", "PL", "TR", "IT", "AT", "CZ", "BE", "IE", "IN",
            "BR", "ID", "TH", "PT", "RO", "HU", "MX", "NZ", "KZ", "AM", "GE", "RS");

    static String selected(Context c) {
        String code = c.getSharedPreferences("interface", Context.MODE_PRIVATE)
                .getString("country", "AUTO");
        // Any stored value that is neither AUTO nor exactly two uppercase letters, e.g. "jp" or
        // "USA", comes back as AUTO, so callers get a code that flag() and decorate() accept.
        return code.equals("AUTO") || code.matches("[A-Z]{2}") ? code : "AUTO";
    }

    /**
     * With no live popup this only clears the reference.
     */
    static void dismiss() {
        PopupWindow popup = current.get();
        if (popup != null) popup.dismiss();
        current.clear();
    }

    private static int dp(Context c, int value) {
        // Converts dp to pixels with rounding; at density 2.75, 12 dp becomes 33 px.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    private static String tr(String ru, String en) {
        // Hands both the Russian and the English text, plus the resolved app language, to
        // GeneratedTranslations, which returns the string to show.
        return GeneratedTranslations.text(ru, en, AppLanguage.resolved());
    }

    /**
     * Returns AUTO plus each valid asset line, sorted. A line must be code|Russian name|English
     * name with a two-letter uppercase code, or it is skipped; US always gets the Russian name
     * США. If opening or reading the asset throws, Japan is appended after any rows already read.
     */
    private static List<Country> all(Context c) {
        ServerCountries.rows(c);
        ArrayList<Country> items = new ArrayList<>();
        items.add(new Country("AUTO", "Автоматически", "Automatic"));
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                c.getAssets().open("flags/countries.txt"), StandardCharsets.UTF_8))) {
            String row;
            while ((row = r.readLine()) != null) {
                String[] f = row.split("\\|");
                if (f.length == 3 && f[0].matches("[A-Z]{2}"))
                    items.add(new Country(f[0], f[0].equals("US") ? "США" : f[1], f[2]));
            }
        } catch (IOException ignored) {
            items.add(new Country("JP", "Япония", "Japan"));
        }
        // Order is AUTO first, then available countries, then unavailable ones; inside a group by
        // PREFERRED position, then by localized name ignoring case. E.g. available NL (rank 2)
        // comes before available US (rank 5), and both come before an unavailable JP.
        items.sort((a, b) -> {
            int group = Integer.compare(group(a), group(b));
            if (group != 0) return group;
            int ab = rank(a.code), bb = rank(b.code);
            return ab == bb ? a.name().compareToIgnoreCase(b.name()) : Integer.compare(ab, bb);
        });
        return items;
    }

    private static int group(Country country) {
        return country.code.equals("AUTO") ? 0 : country.available() ? 1 : 2;
    }

    private static int rank(String code) {
        int i = PREFERRED.indexOf(code);
        return i < 0 ? 1000 : i;
    }

    /**
     * Package-visible entry to flag(), used by CountryPopupActivity.
     */
    static Drawable flagFor(Context ctx, String code) { return flag(ctx, code); }

    /**
     * Returns null when no bitmap can be made: a code that is neither AUTO nor two uppercase
     * letters, a missing asset, or a PNG that fails to decode. Nulls are not cached, so such codes
     * are tried again on each call.
     */
    private static Drawable flag(Context c, String code) {
        Bitmap b = FLAGS.get(code);
        if (b == null) {
            if (code.equals("AUTO")) {
                // AUTO gets a drawn 96x72 globe icon: a dark rounded rectangle with a green
                // circle, a vertical oval and an equator line.
                b = Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.rgb(24, 65, 56));
                canvas.drawRoundRect(0f, 0f, 96f, 72f, 12f, 12f, paint);
                paint.setColor(Color.rgb(44, 216, 164));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f);
                canvas.drawCircle(48f, 36f, 24f, paint);
                canvas.drawOval(37f, 12f, 59f, 60f, paint);
                canvas.drawLine(24f, 36f, 72f, 36f, paint);
            } else if (code.matches("[A-Z]{2}")) {
                // The asset name is the lowercased code, e.g. NL loads flags/nl.png.
                try (InputStream in = c.getAssets().open("flags/" + code.toLowerCase(Locale.ROOT) + ".png")) {
                    b = BitmapFactory.decodeStream(in);
                } catch (IOException ignored) {
                    return null;
                }
            }
            if (b == null) return null;
            FLAGS.put(code, b);
        }
        // Each call wraps the shared cached bitmap in a new drawable; explicit 32x24 dp bounds are
        // needed because setCompoundDrawablesRelative draws drawables at their bounds.
        BitmapDrawable d = new BitmapDrawable(c.getResources(), b);
        d.setBounds(0, 0, dp(c, 32), dp(c, 24));
        return d;
    }

    /**
     * AUTO shows Japan's name and flag with an auto suffix, and a code missing from all() also
     * falls back to Japan. Buttons tagged "compact-country" drop the arrow; on TV they keep the
     * flag with wider padding and 17sp text, elsewhere the flag is removed and text is 15sp. The
     * content description uses the label without the arrow.
     */
    static void decorate(Button b, String code) {
        Context c = b.getContext();
        boolean auto = code.equals("AUTO");
        String wanted = auto ? "JP" : code;
        Country selected = null;
        for (Country item : all(c)) if (item.code.equals(wanted)) selected = item;
        if (selected == null) selected = new Country("JP", "Япония", "Japan");
        String label = selected.name() + (auto ? tr(" (авто)", " (auto)") : "");
        b.setText(label + "  ▾");
        b.setSingleLine(false);
        b.setEllipsize(null);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setTextSize(14f);
        b.setCompoundDrawablesRelative(flag(c, selected.code), null, null, null);
        b.setCompoundDrawablePadding(dp(c, 12));
        if ("compact-country".equals(b.getTag())) {
            b.setText(label);
            if (TvUi.isTelevision(c)) {
                b.setCompoundDrawablePadding(dp(c, 14));
                b.setTextSize(17f);
            } else {
                b.setCompoundDrawablesRelative(null, null, null, null);
                b.setTextSize(15f);
            }
        }
        b.setContentDescription(tr("Страна подключения: ", "Connection country: ") + label);
    }

    static void updatePing(Button b, long latency) {
        // Keeps only the start drawable, the flag, and clears the other three; the latency appears
        // only in the content description, and a negative value means not measured.
        b.setCompoundDrawablesRelative(b.getCompoundDrawablesRelative()[0], null, null, null);
        b.setContentDescription(b.getText() + tr(", задержка: ", ", latency: ")
                + (latency >= 0 ? latency + tr(" мс", " ms") : tr("не измерена", "not measured")));
    }

    /**
     * Joins the names of available countries other than AUTO with " · " in sort order; returns an
     * empty string when none are available.
     */
    private static String availableNames(Context c) {
        StringBuilder names = new StringBuilder();
        for (Country item : all(c)) {
            if (item.code.equals("AUTO") || !item.available()) continue;
            if (names.length() > 0) names.append(" · ");
            names.append(item.name());
        }
        return names.toString();
    }

    static void show(Button button) {
        dismiss();
        Context app = button.getContext().getApplicationContext();
        // The refresh runs on its own thread with the application context, so the thread does not
        // hold the button's activity; the list below is built from the state at this moment and is
        // not re-sorted when the refresh finishes.
        new Thread(() -> ServerCountries.refresh(app), "obtatix-countries").start();
        Context c = button.getContext();
        String selected = selected(c);
        // The adapter and click listener read visible, a copy of items.
        final List<Country> items = all(c), visible = new ArrayList<>(items);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(c, 10), dp(c, 10), dp(c, 10), dp(c, 8));
        root.setBackground(PremiumUi.card(root, 14));
        TextView title = new TextView(c);
        title.setText(tr("Страна подключения", "Connection country"));
        title.setTextColor(PremiumUi.TEXT); title.setTextSize(16f); PremiumUi.bold(title);
        title.setGravity(Gravity.CENTER_VERTICAL); title.setPadding(0, dp(c, 8), 0, dp(c, 8));
        root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(c);
        list.setDivider(null); list.setCacheColorHint(Color.TRANSPARENT); list.setVerticalScrollBarEnabled(true);
        list.setContentDescription(tr("Страны и доступность серверов","Countries and server availability"));
        // Height 0 with weight 1 makes the list take whatever space the title and footer leave.
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView servers = new TextView(c); servers.setText(availableNames(c));
        servers.setTextColor(PremiumUi.MUTED); servers.setTextSize(11f); servers.setGravity(Gravity.CENTER);
        servers.setPadding(0, dp(c, 8), 0, dp(c, 8)); PremiumUi.font(servers);
        root.addView(servers, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Rect visibleFrame = new Rect(); button.getWindowVisibleDisplayFrame(visibleFrame);
        // Width is the button's width but at most the visible frame minus 20 dp; height is 450 dp
        // but at most the frame minus 50 dp. E.g. a 400 dp-high frame gives 350 dp. The true
        // argument makes the popup focusable.
        PopupWindow popup = new PopupWindow(root,
                Math.min(button.getWidth(), visibleFrame.width() - dp(c, 20)),
                Math.min(dp(c, 450), visibleFrame.height() - dp(c, 50)), true);
        // Stored so a later dismiss() or show() can close this popup.
        current = new WeakReference<>(popup);
        PremiumUi.trackFloating(root);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(dp(c, 8));
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public Country getItem(int i) { return visible.get(i); }
            @Override public long getItemId(int i) { return i; }
            // ListView consults isEnabled only when this returns false, so unavailable countries
            // cannot be selected.
            @Override public boolean areAllItemsEnabled() { return false; }
            @Override public boolean isEnabled(int i) { return getItem(i).available(); }
            // Rows are built once and then rebound by child position: flag at 0, text column at 1,
            // mark at 2; the binding code below depends on that order. Availability is re-read
            // through available() on every bind. The RU note is shown even when RU is unavailable,
            // and the mark is ✓ for the saved choice, ○ for available and — for unavailable.
            @Override public View getView(int i, View convert, ViewGroup parent) {
                Country item = getItem(i); LinearLayout row;
                if (convert == null) {
                    row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(c, 12), dp(c, 7), dp(c, 12), dp(c, 7)); row.setMinimumHeight(dp(c, 72));
                    ImageView flagView = new ImageView(c); flagView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    row.addView(flagView, new LinearLayout.LayoutParams(dp(c, 34), dp(c, 26)));
                    LinearLayout text = new LinearLayout(c); text.setOrientation(LinearLayout.VERTICAL);
                    text.setPadding(dp(c, 14), 0, dp(c, 5), 0);
                    row.addView(text, new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    TextView name = new TextView(c); name.setTextSize(16f); PremiumUi.bold(name); name.setSingleLine(false); text.addView(name);
                    TextView note = new TextView(c); note.setTextSize(12f); note.setTextColor(PremiumUi.MUTED); text.addView(note);
                    TextView check = new TextView(c); check.setTextSize(20f); row.addView(check, new LinearLayout.LayoutParams(
                            dp(c, 25), ViewGroup.LayoutParams.WRAP_CONTENT));
                } else row = (LinearLayout) convert;
                ((ImageView) row.getChildAt(0)).setImageDrawable(flag(c, item.code));
                LinearLayout text = (LinearLayout) row.getChildAt(1);
                ((TextView) text.getChildAt(0)).setText(item.name()); ((TextView) text.getChildAt(0)).setTextColor(item.available()
                        ? PremiumUi.TEXT : PremiumUi.currentPalette().color(ThemePalette.Role.DISABLED_TEXT));
                ((TextView) text.getChildAt(1)).setText(item.code.equals("AUTO")
                        ? tr("Лучший пинг", "Best ping") : item.code.equals("RU")
                        ? tr("Российский IP", "Russian IP") : item.available() ? ""
                        : tr("Пока недоступно", "Not available yet"));
                TextView check = (TextView) row.getChildAt(2); check.setText(item.code.equals(selected)
                        ? "✓" : item.available() ? "○" : "—");
                check.setTextColor(item.code.equals(selected) ? PremiumUi.SUCCESS : PremiumUi.MUTED);
                // A new background on every bind makes a recycled row drop the highlight of the
                // item it showed before.
                GradientDrawable fill = new GradientDrawable();
                fill.setColor(item.code.equals(selected) ? PremiumUi.currentPalette().color(ThemePalette.Role.ACTIVE) : Color.TRANSPARENT);
                fill.setCornerRadius(dp(c, 10)); row.setBackground(fill);
                PremiumUi.typographyTree(row);
                return row;
            }
        });
        // A click on an unavailable row does nothing; otherwise the code is saved, the button is
        // redecorated and the popup closes before onChanged is taken. It runs only when the code
        // differs from the choice saved when the popup opened.
        list.setOnItemClickListener((ignoredParent, ignoredView, index, ignoredId) -> {
            Country item = visible.get(index); if (!item.available()) return;
            c.getSharedPreferences("interface", Context.MODE_PRIVATE).edit().putString("country", item.code).apply();
            decorate(button, item.code); popup.dismiss();
            Runnable action = onChanged; onChanged = null;
            if (action != null && !item.code.equals(selected)) action.run();
        });
        root.setFocusableInTouchMode(true); root.requestFocus();
        // Opens 4 dp below the anchor button.
        popup.showAsDropDown(button, 0, dp(c, 4));
    }

    /**
     * One row of the picker; availability is read from the ServerCountries cache on each call, and
     * AUTO is always available.
     */
    private static final class Country {
        final String code, ruName, englishName;
        Country(String code, String ruName, String englishName) {
            this.code = code; this.ruName = ruName; this.englishName = englishName;
        }
        boolean available() {
            return code.equals("AUTO") || ServerCountries.isAvailableCached(code);
        }
        String name() {
            if (code.equals("AUTO")) return AppLanguage.text(ruName);
            // The platform's name for the code in the resolved app language is preferred; the
            // asset names, chosen through tr, are used only when the platform returns an empty
            // name.
            String name = new Locale("", code).getDisplayCountry(Locale.forLanguageTag(AppLanguage.resolved()));
            return name.isEmpty() ? tr(ruName, englishName) : name;
        }
    }
}
