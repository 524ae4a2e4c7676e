/*
 * Decides which apps bypass the VPN tunnel and offers a dialog to edit that choice. Choices are
 * stored as per-package booleans in a private preferences file. A catalog package counts as
 * bypassed when it has no stored value, and any other package counts as not bypassed. apply walks
 * the catalog and then the stored extra packages, handing each bypassed one to an Excluder such as
 * VpnService.Builder. show builds the dialog on the UI thread, scans packages and loads icons on
 * one background worker, and writes edits on a separate thread only when Save is pressed; package
 * add/remove broadcasts trigger a debounced rescan until dismissal.
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class ApplicationBypass {

  /**
   * Category given to launcher apps that are not in the catalog; categoryLabel checks for it to
   * pick a two-language label instead of passing it through AppLanguage.text.
   */
  static final String OTHER = "Другие приложения";
  
  /**
   * Builds the set of catalog package names on the first call and reuses it afterwards. It is
   * synchronized because the scan worker thread and the UI thread both call it.
   */
  private static synchronized boolean inCatalog(String packageName) {
    if (catalogNames == null) { Set<String> names = new HashSet<>(); for (Entry entry : ApplicationBypassCatalog.ENTRIES) names.add(entry.packageName); catalogNames = names; }
    return catalogNames.contains(packageName);
  }
  /**
   * Null until inCatalog fills it once; it is read only inside that synchronized method.
   */
  private static Set<String> catalogNames;

  /**
   * One row of the bypass list. catalog is true for ApplicationBypassCatalog entries, which
   * default to bypassed, and false for launcher apps found at scan time, which are filed under
   * OTHER.
   */
  static final class Entry {
    final String packageName, label, category; final boolean catalog;
    /**
     * Entries built with three arguments are always catalog entries.
     */
    Entry(String packageName, String label, String category) { this(packageName, label, category, true); }
    Entry(String packageName, String label, String category, boolean catalog) {
      this.packageName = packageName; this.label = label; this.category = category; this.catalog = catalog;
    }
  }

  /**
   * Lists launcher activities, keeps one result per package, and skips null names and the caller's
   * own package. Catalog packages only go into installed because they already have an Entry; every
   * other package becomes an OTHER entry. installed is an out-parameter that the caller's set
   * receives. A RuntimeException from the query ends the scan but keeps the entries collected so
   * far.
   */
  static List<Entry> scanInstalled(PackageManager packageManager, String ownPackage,
      java.util.Set<String> installed) {
    List<Entry> user = new ArrayList<>();
    try {
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      Set<String> seen = new HashSet<>();
      for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
        if (info.activityInfo == null) continue;
        String packageName = info.activityInfo.packageName;
        // seen.add returns false for a second launcher activity of the same package, so an app
        // with two launcher icons yields a single entry.
        if (packageName == null || packageName.equals(ownPackage) || !seen.add(packageName)) continue;
        if (inCatalog(packageName)) { installed.add(packageName); continue; }
        CharSequence rawLabel;
        // If the label cannot be loaded, or is empty, the package name is used as the label.
        try { rawLabel = info.loadLabel(packageManager); } catch (RuntimeException ignored) { rawLabel = null; }
        String label = rawLabel == null || rawLabel.length() == 0 ? packageName : rawLabel.toString();
        user.add(new Entry(packageName, label, OTHER, false));
        installed.add(packageName);
      }
    } catch (RuntimeException ignored) {
    }
    // Lower-casing with Locale.ROOT keeps the order independent of the device locale, so "alpha"
    // sorts before "Beta".
    Collections.sort(user, (left, right) -> left.label.toLowerCase(Locale.ROOT)
        .compareTo(right.label.toLowerCase(Locale.ROOT)));
    return user;
  }


  /**
   * Keys are package names and values are booleans, where true means the package bypasses the VPN.
   */
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("application_bypass", Context.MODE_PRIVATE);
  }

  /**
   * The default is entry.catalog. A catalog entry with no stored value reads as bypassed, and a
   * scanned user entry reads as not bypassed.
   */
  static boolean enabled(Context context, Entry entry) {
    return prefs(context).getBoolean(entry.packageName, entry.catalog);
  }

  /**
   * Applies the same default rule to a bare package name. A null name and this app's own package
   * always return false.
   */
  static boolean excluded(Context context, String packageName) {
    if (packageName == null || packageName.equals(context.getPackageName())) return false;
    return prefs(context).getBoolean(packageName, inCatalog(packageName));
  }

  /**
   * Requires at least two dot-separated segments of letters, digits or underscores, at most 255
   * characters in all. For example "com.example" passes, while "example" and "com..x" fail.
   */
  private static boolean validPackage(String packageName) {
    return packageName != null && packageName.length() <= 255
        && packageName.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+");
  }

  /**
   * Receives each package to exclude. A NameNotFoundException, thrown for a package that is not
   * installed, is swallowed by apply and not counted.
   */
  interface Excluder {
    void exclude(String packageName) throws PackageManager.NameNotFoundException;
  }

  /**
   * Works in two passes: first every catalog entry whose enabled() is true, including those with
   * no stored value; then stored TRUE keys that are not in the catalog, are well formed and are
   * not this app. Skipping catalog names in the second pass avoids excluding them twice. Example:
   * catalog A is unstored and the stored values are {B:true, C:false}; A and B are attempted, and
   * if A is missing the result is 1.
   */
  static int apply(Context context, Excluder excluder) {
    int applied = 0;
    for (Entry entry : ApplicationBypassCatalog.ENTRIES)
      if (enabled(context, entry)) try { excluder.exclude(entry.packageName); applied++; }
          catch (PackageManager.NameNotFoundException ignored) {
          }
    // Boolean.TRUE.equals filters out false values and any non-Boolean values in the preferences.
    for (Map.Entry<String, ?> stored : prefs(context).getAll().entrySet()) {
      String packageName = stored.getKey();
      if (!Boolean.TRUE.equals(stored.getValue()) || inCatalog(packageName) || !validPackage(packageName)
          || packageName.equals(context.getPackageName())) continue;
      try { excluder.exclude(packageName); applied++; } catch (PackageManager.NameNotFoundException ignored) {
      }
    }
    return applied;
  }

  /**
   * addDisallowedApplication throws NameNotFoundException for an unknown package, and the Excluder
   * path ignores it.
   */
  static void apply(Context context, VpnService.Builder builder) {
    apply(context, builder::addDisallowedApplication);
  }

  /**
   * Converts dp to pixels with rounding; for example, 20 dp at density 2.75 gives 55 px.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Passes value through AppLanguage.text and applies the shared text colour and font.
   */
  private static TextView text(Activity activity, String value, int size) {
    TextView view = new TextView(activity);
    view.setText(AppLanguage.text(value));
    view.setTextSize(size);
    view.setTextColor(PremiumUi.TEXT);
    PremiumUi.font(view);
    return view;
  }

  private static String categoryLabel(String category) {
    return OTHER.equals(category) ? AppUpdates.tr("Другие приложения", "Other apps") : AppLanguage.text(category);
  }

  private static String selectionLabel(boolean enabled) {
    return AppLanguage.text(enabled ? "Без VPN" : "По правилам VPN");
  }

  /**
   * Picks the installed or not-installed format, localizes it, then fills %1$s with the category
   * and %2$s with the selection label.
   */
  private static String rowSubtitle(boolean installed, String category, boolean enabled) {
    String format = installed ? "Установлено · %1$s · %2$s" : "Не установлено · %1$s · %2$s";
    return String.format(Locale.ROOT, AppLanguage.text(format), categoryLabel(category), selectionLabel(enabled));
  }

  private static String countLabel(int visible, int installed) {
    return String.format(Locale.ROOT, AppUpdates.tr("Показано: %1$d · Установлено: %2$d",
        "Shown: %1$d · Installed: %2$d"), visible, installed);
  }

  private static GradientDrawable surface(Context context, int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, radius));
    return drawable;
  }

  /**
   * Enables or disables the view and all its descendants recursively, so every row switch, the
   * search field and the spinner are locked while saving.
   */
  private static void inputsEnabled(View view, boolean enabled) {
    view.setEnabled(enabled);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) inputsEnabled(group.getChildAt(index), enabled);
    }
  }

  /**
   * Builds, shows and returns the editor dialog. It creates views and a main-looper Handler, so it
   * runs on the UI thread. The lambdas below share the local state: rows are drawn by render, and
   * toggles change states.
   */
  static AlertDialog show(Activity activity) {
    // Mutable copy: each scan replaces the user entries appended after the catalog entries, which
    // stay first in catalog order.
    List<Entry> entries = new ArrayList<>(Arrays.asList(ApplicationBypassCatalog.ENTRIES));
    Handler handler = new Handler(Looper.getMainLooper());
    // One-element arrays give the lambdas mutable shared slots, because captured locals must be
    // effectively final.
    BroadcastReceiver[] receiverHolder = new BroadcastReceiver[1];
    // states holds the working toggle values. initialStates is the snapshot that attemptClose
    // compares against to detect unsaved edits.
    Map<String, Boolean> states = new HashMap<>();
    // Caches at most 40 icons, counted by entry.
    LruCache<String, Drawable> icons = new LruCache<>(40);
    // Packages whose icon load is already queued, so repeated scroll events do not submit
    // duplicates. It is touched only on the UI thread.
    Set<String> iconsInFlight = new HashSet<>();
    // Zero core threads, at most one thread, a 15 s keep-alive and an unbounded queue. Icon loads
    // and package scans therefore run one at a time in submission order, and the worker thread
    // exits when idle.
    ExecutorService loader = new ThreadPoolExecutor(
        0,
        1,
        15,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(),
        runnable -> new Thread(runnable, "obtatix-bypass-load"));
    // Set by the dismiss listener and read by worker tasks so they stop work for a closed dialog.
    AtomicBoolean dismissed = new AtomicBoolean();
    final boolean[] appsLoaded = {false};
    final Runnable[] scrollIcons = new Runnable[1];
    final Runnable[] requestScan = new Runnable[1];
    Set<String> installedNames = new HashSet<>();
    PackageManager packageManager = activity.getPackageManager();
    // Seeds states from the preferences for catalog entries only; user entries are added when a
    // scan finishes.
    for (Entry entry : entries) states.put(entry.packageName, enabled(activity, entry));
    Map<String, Boolean> initialStates = new HashMap<>(states);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 12));
    content.setBackground(surface(activity, PremiumUi.BG, 24));
    content.setClipToOutline(true);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(surface(activity, PremiumUi.BG, 24));
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    scroll.addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    TextView title = text(activity, "Приложения без VPN", 21);
    PremiumUi.heading(title);
    title.setPadding(0, dp(activity, 8), 0, dp(activity, 14));
    content.addView(title);
    TextView intro = text(activity, "Выбранные приложения используют интернет оператора или Wi-Fi без VPN.", 14);
    content.addView(intro);
    EditText search = new EditText(activity);
    search.setSingleLine(true);
    search.setTextSize(16);
    search.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
    PremiumUi.input(search);
    search.setHint(AppLanguage.text("Поиск приложения"));
    search.setTextColor(PremiumUi.TEXT);
    search.setHintTextColor(PremiumUi.MUTED);
    content.addView(search, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    Switch showAll = new Switch(activity);
    showAll.setShowText(false);
    showAll.setText(AppLanguage.text("Показать весь каталог"));
    showAll.setTextColor(PremiumUi.TEXT);
    showAll.setTextSize(14);
    PremiumUi.choice(showAll);
    content.addView(showAll);
    // LinkedHashSet keeps the "all categories" item first and the other categories in
    // first-appearance order with no duplicates. OTHER is appended later, once a scan finds user
    // apps.
    LinkedHashSet<String> categorySet = new LinkedHashSet<>();
    categorySet.add("Все категории");
    for (Entry entry : entries) categorySet.add(entry.category);
    List<String> categories = new ArrayList<>(categorySet);
    Spinner categorySpinner = new Spinner(activity);
    ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
        activity,
        android.R.layout.simple_spinner_dropdown_item,
        categories) {
      // Displays the translated label, while filtering still compares the raw category keys.
      @Override public View getView(int position, View view, ViewGroup parent) {
        View shown = super.getView(position, view, parent);
        TextView label = (TextView) shown;
        label.setText(categoryLabel(categories.get(position)));
        label.setTextColor(PremiumUi.TEXT);
        PremiumUi.font(label);
        return shown;
      }

      @Override public View getDropDownView(int position, View view, ViewGroup parent) {
        View option = super.getDropDownView(position, view, parent);
        TextView label = (TextView) option;
        label.setText(categoryLabel(categories.get(position)));
        option.setBackgroundColor(PremiumUi.PANEL);
        label.setTextColor(PremiumUi.TEXT);
        PremiumUi.font(label);
        return option;
      }
    };
    categorySpinner.setAdapter(categoryAdapter);
    categorySpinner.setMinimumHeight(dp(activity, 48));
    content.addView(categorySpinner, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView counts = text(activity, "", 12);
    content.addView(counts);
    LinearLayout rowsLayout = new LinearLayout(activity);
    rowsLayout.setOrientation(LinearLayout.VERTICAL);
    content.addView(rowsLayout, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView note = text(activity, "Сохранение применится после переподключения VPN. Для отсутствующих приложений выбор сохранится. Android может сообщать, что VPN включён.", 12);
    note.setPadding(0, dp(activity, 10), 0, 0);
    content.addView(note);
    TextView hidden = text(activity, AppUpdates.tr(
        "Не видите нужное приложение? Некоторые оболочки Android (например, MIUI) скрывают список установленных программ: разрешите OBTATIX доступ к списку приложений в настройках телефона.",
        "Can't find an app? Some Android skins (for example MIUI) hide the installed-app list: allow OBTATIX to read the app list in your phone settings."), 12);
    hidden.setTextColor(PremiumUi.MUTED);
    hidden.setPadding(0, dp(activity, 8), 0, 0);
    content.addView(hidden);
    // Rebuilds every row on each call and shows only an ellipsis until the first scan finishes.
    // Rows sort into installed catalog (0), installed user (1, alphabetical) and not installed
    // (2). Collections.sort is stable and the comparator returns 0 inside groups 0 and 2, so those
    // groups keep catalog order.
    Runnable render = () -> {
        rowsLayout.removeAllViews();
        if (!appsLoaded[0]) { counts.setText("…"); return; }
        String filter = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        // Math.max maps INVALID_POSITION (-1) to the first item.
        String category = categories.get(Math.max(0, categorySpinner.getSelectedItemPosition()));
        List<Entry> rendered = new ArrayList<>(entries);
        Collections.sort(rendered, (left, right) -> {
          int leftOrder = installedNames.contains(left.packageName) ? (left.catalog ? 0 : 1) : 2;
          int rightOrder = installedNames.contains(right.packageName) ? (right.catalog ? 0 : 1) : 2;
          if (leftOrder != rightOrder) return leftOrder - rightOrder;
          if (leftOrder != 1) return 0;
          return left.label.toLowerCase(Locale.ROOT).compareTo(right.label.toLowerCase(Locale.ROOT));
        });
        int visible = 0;
        for (Entry entry : rendered) {
          boolean present = installedNames.contains(entry.packageName);
          // Unless showAll is checked, only installed packages are listed; then the category
          // filter applies.
          if ((!showAll.isChecked() && !present)
              || (!"Все категории".equals(category) && !category.equals(entry.category))) continue;
          // Matches the filter as a substring of the label and package name joined together; for
          // example, "tele" matches if either part contains it.
          if (!filter.isEmpty() && !(entry.label + " " + entry.packageName).toLowerCase(Locale.ROOT).contains(filter)) continue;
          visible++;
          LinearLayout row = new LinearLayout(activity);
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.setPadding(dp(activity, 10), dp(activity, 8), dp(activity, 4), dp(activity, 8));
          row.setBackground(surface(activity, PremiumUi.PANEL, 14));
          ImageView iconView = new ImageView(activity);
          iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
          iconView.setImageResource(android.R.drawable.sym_def_app_icon);
          // Only installed rows carry a package tag. loadVisibleIcons uses the tag to find icons
          // to fetch, so uninstalled rows keep the default icon.
          if (present) {
            iconView.setTag(entry.packageName);
            Drawable cached = icons.get(entry.packageName);
            if (cached != null) iconView.setImageDrawable(cached);
          }
          row.addView(iconView, new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 40)));
          LinearLayout labels = new LinearLayout(activity);
          labels.setOrientation(LinearLayout.VERTICAL);
          labels.setPadding(dp(activity, 12), 0, dp(activity, 4), 0);
          TextView name = new TextView(activity);
          name.setText(entry.label);
          name.setTextSize(15);
          name.setTextColor(PremiumUi.TEXT);
          labels.addView(name);
          TextView subtitle = text(activity, rowSubtitle(present, entry.category, Boolean.TRUE.equals(states.get(entry.packageName))), 12);
          subtitle.setTextColor(PremiumUi.MUTED);
          labels.addView(subtitle);
          row.addView(labels, new LinearLayout.LayoutParams(
                  0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
          Switch toggle = new Switch(activity);
          toggle.setShowText(false);
          PremiumUi.choice(toggle);
          toggle.setContentDescription(entry.label + AppLanguage.text(" — без VPN"));
          toggle.setChecked(Boolean.TRUE.equals(states.get(entry.packageName)));
          // A toggle writes only to states, and nothing is persisted until Save. The subtitle is
          // updated in place with no re-render.
          toggle.setOnCheckedChangeListener((button, isChecked) -> { states.put(entry.packageName, isChecked); subtitle.setText(rowSubtitle(present, entry.category, isChecked)); });
          row.addView(toggle, new LinearLayout.LayoutParams(dp(activity, 56), dp(activity, 48)));
          // Tapping anywhere on the row flips the switch, which runs the same listener.
          row.setOnClickListener(clicked -> toggle.setChecked(!toggle.isChecked()));
          LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          rowParams.bottomMargin = dp(activity, 6);
          rowsLayout.addView(row, rowParams);
        }
        counts.setText(countLabel(visible, installedNames.size()));
        if (visible == 0) {
          TextView empty = text(activity, "Приложения не найдены. Измените поиск или включите весь каталог.", 14);
          empty.setPadding(0, dp(activity, 20), 0, dp(activity, 20));
          rowsLayout.addView(empty);
        }
        // Scrolls back to the top, then posts the icon pass so it runs after layout, when
        // getGlobalVisibleRect reflects the new rows.
        scroll.scrollTo(0, 0);
        if (scrollIcons[0] != null) scroll.post(scrollIcons[0]);
    };
    // Every text change rebuilds the list.
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
        render.run();
      }

      @Override public void afterTextChanged(Editable text) {
      }
    });
    showAll.setOnCheckedChangeListener((button, isChecked) -> render.run());
    categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
        render.run();
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    LinearLayout dialogButtons = new LinearLayout(activity);
    dialogButtons.setGravity(Gravity.END);
    dialogButtons.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 12));
    Button cancel = new Button(activity);
    cancel.setText(AppLanguage.text("Отмена"));
    cancel.setAllCaps(false);
    PremiumUi.button(cancel, false);
    Button save = new Button(activity);
    save.setText(AppLanguage.text("Сохранить"));
    save.setAllCaps(false);
    PremiumUi.button(save, true);
    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    cancelParams.setMarginEnd(dp(activity, 10));
    dialogButtons.addView(cancel, cancelParams);
    dialogButtons.addView(save, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    root.addView(dialogButtons);
    AlertDialog dialog = PremiumUi.dialog(activity)
        .setView(root)
        .create();
    // Save stays disabled until the first scan completes, so user entries and their states exist
    // before anything can be written.
    save.setEnabled(false);
    // For each row it uses a cached icon, or, if the row is on screen and not already queued,
    // queues a load. The result is cached on the UI thread and applied only if the view's tag
    // still matches, because render may have replaced the row. Null icons are not cached, so a
    // later scroll retries them.
    Runnable loadVisibleIcons = () -> {
      if (dismissed.get() || !dialog.isShowing() || activity.isDestroyed()) return;
      Rect visible = new Rect();
      for (int index = 0; index < rowsLayout.getChildCount(); index++) {
        View rowView = rowsLayout.getChildAt(index);
        // Skips the "nothing found" TextView and any child that is not a row.
        if (!(rowView instanceof LinearLayout) || ((LinearLayout) rowView).getChildCount() == 0
            || !(((LinearLayout) rowView).getChildAt(0) instanceof ImageView)) continue;
        ImageView iconView = (ImageView) ((LinearLayout) rowView).getChildAt(0);
        Object packageTag = iconView.getTag();
        if (!(packageTag instanceof String)) continue;
        String packageName = (String) packageTag;
        Drawable cached = icons.get(packageName);
        if (cached != null) { iconView.setImageDrawable(cached); continue; }
        // getGlobalVisibleRect returns false for rows outside the visible area, so their icons are
        // not requested.
        if (!iconView.getGlobalVisibleRect(visible) || !iconsInFlight.add(packageName)) continue;
        loader.execute(() -> {
          Drawable icon;
          try { icon = packageManager.getApplicationIcon(packageName); } catch (PackageManager.NameNotFoundException | RuntimeException failure) { icon = null; }
          final Drawable loadedIcon = icon;
          activity.runOnUiThread(() -> {
            iconsInFlight.remove(packageName);
            if (dismissed.get() || activity.isDestroyed() || !dialog.isShowing() || loadedIcon == null) return;
            icons.put(packageName, loadedIcon);
            if (packageName.equals(iconView.getTag())) iconView.setImageDrawable(loadedIcon);
          });
        });
      }
    };
    // Stored in the slot so render, defined earlier, can post it.
    scrollIcons[0] = loadVisibleIcons;
    scroll.getViewTreeObserver().addOnScrollChangedListener(() -> { if (scrollIcons[0] != null) scrollIcons[0].run(); });
    // Sets dismissed first so running tasks bail out, then cancels pending rescans, unregisters
    // the receiver, interrupts the loader and drops the cached icons.
    dialog.setOnDismissListener(closedDialog -> {
      dismissed.set(true);
      handler.removeCallbacksAndMessages(null);
      if (receiverHolder[0] != null) {
        try { activity.unregisterReceiver(receiverHolder[0]); } catch (RuntimeException ignored) {
        }
        receiverHolder[0] = null;
      }
      loader.shutdownNow();
      icons.evictAll();
    });
    AtomicBoolean saving = new AtomicBoolean();
    AtomicBoolean confirmingExit = new AtomicBoolean();
    // Does nothing while saving, and closes at once when nothing changed. Otherwise it shows one
    // confirmation at a time, guarded by confirmingExit, which resets when that confirmation
    // closes.
    Runnable attemptClose = () -> {
      if (saving.get()) return;
      // Map.equals compares every key and value. Scan-added user entries go into both maps, so
      // they do not count as edits.
      if (initialStates.equals(states)) { dialog.dismiss(); return; }
      if (!confirmingExit.compareAndSet(false, true)) return;
      AlertDialog confirmation = PremiumUi.dialog(activity)
          .setTitle(AppUpdates.tr("Изменения не сохранены", "Unsaved changes"))
          .setMessage(AppUpdates.tr("Закрыть каталог без сохранения выбора?", "Close the catalog without saving your selection?"))
          .setNegativeButton(AppUpdates.tr("Остаться", "Stay"), null)
          .setPositiveButton(AppUpdates.tr("Не сохранять", "Discard"),
          (confirm, button) -> dialog.dismiss()).create();
      confirmation.setOnDismissListener(ignored -> confirmingExit.set(false));
      confirmation.show();
    };
    // Not cancelable, so Back or an outside touch cannot skip the unsaved-changes check; the key
    // listener handles Back instead.
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnKeyListener((ignored, keyCode, event) -> {
      if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) return false;
      // Consumes both DOWN and UP but acts only on UP, so one press triggers one close attempt.
      if (event.getAction() == KeyEvent.ACTION_UP) attemptClose.run();
      return true;
    });
    cancel.setOnClickListener(view -> attemptClose.run());
    // A compareAndSet guard blocks double taps. Catalog entries are always written explicitly, so
    // unticking a catalog default persists false. User entries are stored only when true and
    // removed otherwise. The commit runs on a separate thread.
    save.setOnClickListener(view -> {
      if (!saving.compareAndSet(false, true)) return;
      SharedPreferences.Editor editor = prefs(activity).edit();
      Set<String> displayed = new HashSet<>();
      for (Entry entry : entries) {
        boolean bypass = Boolean.TRUE.equals(states.get(entry.packageName));
        displayed.add(entry.packageName);
        if (entry.catalog) editor.putBoolean(entry.packageName, bypass);
        else if (bypass) editor.putBoolean(entry.packageName, true);
        else editor.remove(entry.packageName);
      }
      // Drops stored keys that are neither listed nor in the catalog, such as a user app that is
      // no longer installed.
      for (String stored : prefs(activity).getAll().keySet())
        if (!displayed.contains(stored) && !inCatalog(stored)) editor.remove(stored);
      inputsEnabled(content, false);
      cancel.setEnabled(false);
      save.setEnabled(false);
      new Thread(() -> {
        boolean committed;
        // A false result or an exception gives the failure toast, and the dialog stays open with
        // its inputs re-enabled.
        try { committed = editor.commit(); } catch (RuntimeException failure) { committed = false; }
        final boolean success = committed;
        activity.runOnUiThread(() -> {
          // Cleared before the destroyed check so the flag cannot remain set after an early
          // return.
          saving.set(false);
          if (activity.isDestroyed() || !dialog.isShowing()) return;
          inputsEnabled(content, true);
          cancel.setEnabled(true);
          save.setEnabled(true);
          if (success) {
            Toast.makeText(activity, AppUpdates.tr("Сохранено. Переподключите VPN для применения.", "Saved. Reconnect VPN to apply."), Toast.LENGTH_LONG).show();
            dialog.dismiss();
          } else Toast.makeText(activity, AppUpdates.tr("Не удалось сохранить выбор. Попробуйте ещё раз.", "Could not save your selection. Try again."), Toast.LENGTH_LONG).show();
        });
      }, "obtatix-bypass-save").start();
    });
    dialog.show();
    // A transparent window background lets the rounded root surface show.
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      PremiumUi.fitDialog(activity, dialog, 760);
    }
    // The first render shows only the ellipsis, because appsLoaded is still false.
    render.run();
    // On the loader, probes each catalog package with getApplicationInfo, then lets scanInstalled
    // add launcher apps. On the UI thread it replaces the user entries, records new user packages
    // in both state maps, adds OTHER once, enables Save and renders. Packages already in states
    // keep their unsaved values across rescans.
    Runnable scanPackages = () -> {
      if (dismissed.get()) return;
      try { loader.execute(() -> {
        Set<String> installed = new HashSet<>();
        for (Entry entry : ApplicationBypassCatalog.ENTRIES) {
          // Stops early after dismissal or when shutdownNow interrupts the worker.
          if (dismissed.get() || Thread.currentThread().isInterrupted()) return;
          try { packageManager.getApplicationInfo(entry.packageName, 0); installed.add(entry.packageName); }
          catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
          }
        }
        List<Entry> user = scanInstalled(packageManager, activity.getPackageName(), installed);
        activity.runOnUiThread(() -> {
          if (dismissed.get() || activity.isDestroyed() || !dialog.isShowing()) return;
          installedNames.clear();
          installedNames.addAll(installed);
          Iterator<Entry> existing = entries.iterator();
          while (existing.hasNext()) if (!existing.next().catalog) existing.remove();
          entries.addAll(user);
          for (Entry entry : user) {
            if (states.containsKey(entry.packageName)) continue;
            boolean enabled = enabled(activity, entry);
            states.put(entry.packageName, enabled);
            initialStates.put(entry.packageName, enabled);
          }
          if (!user.isEmpty() && !categories.contains(OTHER)) { categories.add(OTHER); categoryAdapter.notifyDataSetChanged(); }
          appsLoaded[0] = true;
          save.setEnabled(true);
          render.run();
        });
      }); } catch (RejectedExecutionException closed) {
        // The dialog has been dismissed and its loader is shut down.
      }
    };
    requestScan[0] = scanPackages;
    // Calls through the requestScan slot, so the Runnable has a stable identity for
    // removeCallbacks.
    Runnable requestScanDebounced = () -> requestScan[0].run();
    // Each broadcast reschedules the scan 400 ms later. Three broadcasts 100 ms apart therefore
    // cause one scan 400 ms after the last.
    receiverHolder[0] = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        handler.removeCallbacks(requestScanDebounced);
        handler.postDelayed(requestScanDebounced, 400);
      }
    };
    IntentFilter packageEvents = new IntentFilter();
    packageEvents.addAction(Intent.ACTION_PACKAGE_ADDED);
    packageEvents.addAction(Intent.ACTION_PACKAGE_REMOVED);
    packageEvents.addDataScheme("package");
    try {
      // API 33 and later use RECEIVER_NOT_EXPORTED. If registration fails, the holder is null,
      // dismissal skips unregistering, and the list relies on the first scan.
      if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiverHolder[0], packageEvents, Context.RECEIVER_NOT_EXPORTED);
      else activity.registerReceiver(receiverHolder[0], packageEvents);
    } catch (RuntimeException failure) { receiverHolder[0] = null; }
    // Starts the first scan; its result fills the list and enables Save.
    scanPackages.run();
    return dialog;
  }
}
