/*
 * Applies a dark or light palette to Android views, and repaints views that were already styled
 * when the palette changes. configure picks the palette from the system night mode and a stored
 * preference, then copies its role colors into the static int fields. The styling methods build
 * drawables from those colors and record, in weak maps keyed by view or drawable, which style or
 * roles they applied. recolor later walks a view tree, reapplies those records with the new
 * palette and maps any other plain colors from the old palette. The styling and recolor entry
 * points throw unless called on the main thread.
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class PremiumUi {
  /**
   * Copies of the current palette's role colors, rewritten by publish on each configure; PLATINUM
   * holds the ACCENT role. Only palette itself is volatile.
   */
  static int BG;
  static int PANEL;
  static int TEXT;
  static int MUTED;
  static int PLATINUM;
  static int SUCCESS;
  static int ERROR;
  static int WARNING;
  static int BORDER;
  static int INPUT;
  static int ON_ACCENT;

  /**
   * Starts as DARK, so colors are defined before the first configure call.
   */
  private static volatile ThemePalette palette = ThemePalette.DARK;
  /**
   * Remembers which managed style a view received; walk reapplies it only while ownedBackgrounds
   * still matches the view's current background.
   */
  private static final WeakHashMap<View, Style> styles = new WeakHashMap<>();
  /**
   * Background drawable installed by applyButton or applyInput, held weakly so it can be compared
   * by identity against the view's background during walk.
   */
  private static final WeakHashMap<View, WeakReference<Drawable>> ownedBackgrounds =
      new WeakHashMap<>();
  /**
   * Card drawables mapped to their corner radius in pixels, so recolor can rebuild a card's face
   * at the same radius.
   */
  private static final WeakHashMap<Drawable, Integer> cards = new WeakHashMap<>();
  /**
   * Shapes registered through shape, with the roles used to repaint them.
   */
  private static final WeakHashMap<GradientDrawable, ShapeRoles> shapes = new WeakHashMap<>();
  /**
   * Dialog windows and tracked floating roots that recolorDialogs repaints; entries stay until the
   * window or view is garbage collected.
   */
  private static final WeakHashMap<Window, Boolean> dialogWindows = new WeakHashMap<>();
  private static final WeakHashMap<View, Boolean> floatingRoots = new WeakHashMap<>();
  /**
   * TextViews marked through heading; font gives them the heading family and weight.
   */
  private static final WeakHashMap<TextView, Boolean> headingFonts = new WeakHashMap<>();
  /**
   * Typeface cache keyed by family plus weight, such as "Manrope700". It is a plain HashMap, so it
   * relies on font running only on the main thread.
   */
  private static final Map<String, Typeface> fonts = new HashMap<>();
  /**
   * Switches styled as pills; applyChoice gives these their own thumb and track tints.
   */
  private static final WeakHashMap<Switch, Boolean> pillChoices = new WeakHashMap<>();

  static {
    // Fills the color fields from the initial DARK palette when the class loads.
    publish(palette);
  }

  private enum Style { PRIMARY, SECONDARY, URGENT, INPUT }

  /**
   * Counters filled by one recolor pass, for example the number of views visited and the number of
   * colors that actually changed. unknownGradientStrokes counts unregistered gradients whose fill
   * was remapped but whose stroke was left as it was.
   */
  static final class RecolorReport {
    int views;
    int mappedColors;
    int managedViews;
    int managedCards;
    int overriddenManagedStyles;
    int unmanagedStateLists;
    int unmanagedDrawables;
    int oldApiStateDrawables;
    int unknownGradientStrokes;
  }

  private static final class ShapeRoles {
    final ThemePalette.Role fill, border;
    final int width;
    ShapeRoles(ThemePalette.Role fill, ThemePalette.Role border, int width) {
      this.fill = fill; this.border = border; this.width = width;
    }
  }

  private PremiumUi() {}

  /**
   * Registers the roles before painting, so a later recolor repaints this drawable with the new
   * palette. width is passed to setStroke as is.
   */
  static void shape(GradientDrawable drawable, ThemePalette.Role fill,
      ThemePalette.Role border, int width) {
    mainThread();
    ShapeRoles roles = new ShapeRoles(fill, border, width);
    shapes.put(drawable, roles);
    applyShape(drawable, roles);
  }

  /**
   * With a null border role, any stroke already on the drawable is kept.
   */
  private static void applyShape(GradientDrawable drawable, ShapeRoles roles) {
    drawable.setColor(roleColor(roles.fill));
    if (roles.border != null)
      drawable.setStroke(roles.width, roleColor(roles.border));
  }

  /**
   * Sizes a shown dialog's window: at most maxWidthDp wide and 16dp clear of each screen edge;
   * the height follows the content.
   */
  static void fitDialog(Activity activity, AlertDialog dialog, int maxWidthDp) {
    Window window = dialog.getWindow();
    if (window == null) return;
    int screen = activity.getResources().getDisplayMetrics().widthPixels;
    // The window is the smaller of maxWidthDp and the screen width minus 32dp. For example, 360dp
    // on a 1080px screen at density 2.625 gives min(945, 1080 - 84) = 945px.
    int width = Math.min(dp(window.getDecorView(), maxWidthDp),
        screen - dp(window.getDecorView(), 32));
    // Math.max keeps the width at 1px or more when the screen is narrower than 32dp.
    window.setLayout(Math.max(width, 1), ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * A registered root is recolored by recolorDialogs only while it is attached.
   */
  static void trackFloating(View root) {
    mainThread();
    floatingRoots.put(root, Boolean.TRUE);
  }

  /**
   * The dialog theme is chosen from the palette current when the builder is made. create registers
   * the window for recolorDialogs and restyles the content after the window attaches.
   */
  static AlertDialog.Builder dialog(Context context) {
    mainThread();
    return new AlertDialog.Builder(context,
        palette.dark ? R.style.ObtatixDialogDark : R.style.ObtatixDialogLight) {
      @Override public AlertDialog create() {
        AlertDialog value = super.create();
        if (value.getWindow() != null) {
          dialogWindows.put(value.getWindow(), Boolean.TRUE);
          value.getWindow().getDecorView().addOnAttachStateChangeListener(
              new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {
                  // Posting defers the styling to a later pass of the message loop. The
                  // isAttachedToWindow check skips it if the dialog was dismissed before then. The
                  // listener stays registered, so a reattach styles the dialog again.
                  view.post(() -> {
                    if (view.isAttachedToWindow()) {
                      typographyTree(view);
                      styleDialog(value);
                    }
                  });
                }
                @Override public void onViewDetachedFromWindow(View view) {}
              });
        }
        return value;
      }
      // Routes show through the overriding create, so the window is registered and styled.
      @Override public AlertDialog show() {
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
      }
    };
  }

  private static void styleDialog(AlertDialog dialog) {
    Window window = dialog.getWindow();
    if (window == null) return;
    // Card background with an 18dp radius, the same radius recolorDialogs rebuilds.
    window.setBackgroundDrawable(card(window.getDecorView(), 18));
    TextView message = dialog.findViewById(android.R.id.message);
    if (message != null) {
      message.setTextColor(TEXT);
      message.setLinkTextColor(PLATINUM);
    }
    // The title view is looked up by name in the framework package; a result of 0 means the id was
    // not found, and the title is skipped.
    int id = dialog.getContext().getResources().getIdentifier(
        "alertTitle", "id", "android");
    TextView title = id == 0 ? null : dialog.findViewById(id);
    if (title != null) {
      title.setTextColor(TEXT);
      font(title);
    }
    for (int which : new int[]{
        DialogInterface.BUTTON_POSITIVE,
        DialogInterface.BUTTON_NEGATIVE,
        DialogInterface.BUTTON_NEUTRAL}) {
      Button button = dialog.getButton(which);
      if (button != null) {
        button.setTextColor(PLATINUM);
        button.setAllCaps(false);
        font(button);
      }
    }
  }

  /**
   * Iterates over copies of the key sets, so changes to the weak maps cannot disturb the loops.
   * Colors are mapped from the given palette into the current one. Detached windows are skipped,
   * and each attached dialog gets a fresh card background.
   */
  static void recolorDialogs(ThemePalette nextPalette) {
    mainThread();
    for (Window window : new ArrayList<>(dialogWindows.keySet()))
      if (window != null && window.getDecorView().isAttachedToWindow()) {
        recolor(window.getDecorView(), nextPalette);
        window.setBackgroundDrawable(card(window.getDecorView(), 18));
      }
    for (View root : new ArrayList<>(floatingRoots.keySet()))
      if (root != null && root.isAttachedToWindow())
        recolor(root, nextPalette);
  }

  /**
   * Weight is 600 for headings, 700 for a view whose current typeface is bold, and 400 otherwise.
   * For example, a bold non-heading label uses key "Manrope700": fonts/Manrope.ttf is loaded with
   * wght 700 and then cached for later calls.
   */
  static void font(TextView view) {
    mainThread();
    Boolean unbounded = headingFonts.get(view);
    boolean heading = Boolean.TRUE.equals(unbounded);
    int weight = heading ? 600
        : view.getTypeface() != null && view.getTypeface().isBold() ? 700 : 400;
    String family = heading ? "Unbounded" : "Manrope";
    String key = family + weight;
    Typeface typeface = fonts.get(key);
    if (typeface == null) {
      typeface = new Typeface.Builder(view.getContext().getAssets(),
          "fonts/" + family + ".ttf")
        .setFontVariationSettings("'wght' " + weight)
        .setWeight(weight)
        .build();
      fonts.put(key, typeface);
    }
    view.setTypeface(typeface);
  }

  /**
   * Sets a default bold face first, so that font sees isBold and picks weight 700.
   */
  static void bold(TextView view) {
    view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    font(view);
  }

  /**
   * The mark lasts as long as the view is alive, so later font calls and recolor walks keep the
   * heading face.
   */
  static void heading(TextView view) {
    headingFonts.put(view, Boolean.TRUE);
    font(view);
  }

  /**
   * Stops at a WebView, which is a ViewGroup, so its child views are not walked. Every other
   * TextView in the tree gets font.
   */
  static void typographyTree(View view) {
    if (view instanceof WebView) return;
    if (view instanceof TextView) font((TextView) view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++)
        typographyTree(group.getChildAt(index));
    }
  }

  /**
   * Compares the calling thread's looper with the main looper and throws IllegalStateException on
   * any other thread.
   */
  private static void mainThread() {
    if (Looper.myLooper() != Looper.getMainLooper())
      throw new IllegalStateException("UI thread required");
  }

  static ThemePalette snapshot() { return palette; }
  static ThemePalette currentPalette() { return palette; }

  /**
   * "dark" always gives true and "light" always gives false. Any other value, including the empty
   * default, follows the system; for example, "" with systemDark true gives true.
   */
  static boolean preferredDark(boolean systemDark, String chosen) {
    return "dark".equals(chosen) || !"light".equals(chosen) && systemDark;
  }

  /**
   * commit writes synchronously and returns whether the write succeeded. The palette itself
   * changes only on the next configure, which reads this key.
   */
  static boolean saveDarkPreference(Context context, boolean dark) {
    mainThread();
    return context.getApplicationContext().getSharedPreferences(
        "obtatix-appearance", Context.MODE_PRIVATE)
        .edit().putString("theme", dark ? "dark" : "light").commit();
  }

  /**
   * Returns the palette that was active before, so the caller can pass it to recolor as the source
   * palette. publish refreshes the color fields before returning.
   */
  static ThemePalette configure(Context context) {
    mainThread();
    ThemePalette previous = palette;
    boolean systemDark = (context.getResources().getConfiguration().uiMode &
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    String preference = context.getApplicationContext()
        .getSharedPreferences("obtatix-appearance", Context.MODE_PRIVATE)
        .getString("theme", "");
    palette = preferredDark(systemDark, preference)
        ? ThemePalette.DARK : ThemePalette.LIGHT;
    publish(palette);
    return previous;
  }

  private static void publish(ThemePalette palette) {
    BG = palette.color(ThemePalette.Role.BG);
    PANEL = palette.color(ThemePalette.Role.PANEL);
    TEXT = palette.color(ThemePalette.Role.TEXT);
    MUTED = palette.color(ThemePalette.Role.MUTED);
    PLATINUM = palette.color(ThemePalette.Role.ACCENT);
    SUCCESS = palette.color(ThemePalette.Role.SUCCESS);
    ERROR = palette.color(ThemePalette.Role.ERROR);
    WARNING = palette.color(ThemePalette.Role.WARNING);
    BORDER = palette.color(ThemePalette.Role.BORDER);
    INPUT = palette.color(ThemePalette.Role.INPUT);
    ON_ACCENT = palette.color(ThemePalette.Role.ON_ACCENT);
  }

  /**
   * Reads the volatile palette for roles that have no static field.
   */
  private static int roleColor(ThemePalette.Role role) { return palette.color(role); }

  /**
   * Converts dp to pixels with rounding; for example, 14dp at density 2.75 gives 38.5, which
   * rounds to 39px.
   */
  private static int dp(View view, float value) {
    return Math.round(value * view.getResources().getDisplayMetrics().density);
  }

  /**
   * Stores the radius in pixels; recolor recomputes the 1dp stroke from whichever view it is
   * walking.
   */
  static GradientDrawable card(View view, int radiusDp) {
    mainThread();
    GradientDrawable card = new GradientDrawable();
    cards.put(card, dp(view, radiusDp));
    cardFace(card, dp(view, radiusDp), dp(view, 1));
    return card;
  }

  /**
   * Vertical gradient from PANEL_TOP to PANEL with a BORDER stroke.
   */
  private static void cardFace(GradientDrawable card, int radius, int stroke) {
    card.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
    card.setColors(new int[]{roleColor(ThemePalette.Role.PANEL_TOP), PANEL});
    card.setCornerRadius(radius);
    card.setStroke(stroke, BORDER);
  }

  /**
   * Fill priority: disabled first, then primary (pressed or plain), then selected, then pressed,
   * else PANEL. The stroke is 2dp when focused: ON_ACCENT on primary, FOCUS otherwise. Unfocused,
   * it is SUCCESS when selected, the fill color on primary, and BORDER otherwise.
   */
  private static Drawable buttonFace(View view, boolean primary, boolean pressed,
      boolean focused, boolean selected, boolean disabled) {
    final ThemePalette.Role role;
    final int fill =
        disabled
            ? roleColor(role = ThemePalette.Role.DISABLED)
            : primary
                ? roleColor(role = pressed
                    ? ThemePalette.Role.ACCENT_PRESSED
                    : ThemePalette.Role.PRIMARY)
                : selected
                    ? roleColor(role = ThemePalette.Role.ACTIVE)
                    : pressed ? roleColor(role = ThemePalette.Role.PRESSED) : PANEL;
    GradientDrawable face = new GradientDrawable();
    face.setColor(fill);
    face.setCornerRadius(dp(view, ThemePalette.BUTTON_RADIUS_DP));
    face.setStroke(dp(view, focused ? 2 : 1),
        focused
            ? primary ? ON_ACCENT : roleColor(ThemePalette.Role.FOCUS)
            : selected ? SUCCESS : primary ? fill : BORDER);
    return face;
  }

  static void button(TextView target, boolean primary) {
    mainThread();
    font(target);
    styles.put(target, primary ? Style.PRIMARY : Style.SECONDARY);
    applyButton(target, primary);
  }

  static void urgentButton(TextView target) {
    mainThread();
    font(target);
    styles.put(target, Style.URGENT);
    applyButton(target, false, true);
  }

  private static void applyButton(TextView target, boolean primary) {
    applyButton(target, primary, false);
  }

  /**
   * StateListDrawable uses the first matching entry, so disabled must come first. Pressed comes
   * before focused and is drawn with the focus stroke. The text color array follows the same order
   * as the states.
   */
  private static void applyButton(TextView target, boolean primary, boolean urgent) {
    int[][] states = {
        {-android.R.attr.state_enabled},
        {android.R.attr.state_pressed},
        {android.R.attr.state_focused},
        {android.R.attr.state_activated},
        new int[0]};
    StateListDrawable faces = new StateListDrawable();
    faces.addState(states[0], buttonFace(target, primary, false, false, false, true));
    faces.addState(states[1], buttonFace(target, primary, true, true, false, false));
    faces.addState(states[2], buttonFace(target, primary, false, true, false, false));
    faces.addState(states[3], buttonFace(target, primary, false, false, true, false));
    faces.addState(states[4], buttonFace(target, primary, false, false, false, false));
    // Zero fade durations make state changes swap faces at once.
    faces.setEnterFadeDuration(0);
    faces.setExitFadeDuration(0);
    // Pushes the view's current state into the faces before and after wrapping them in the ripple,
    // so the right face shows before the next state change.
    faces.setState(target.getDrawableState());
    RippleDrawable ripple = new RippleDrawable(
        ColorStateList.valueOf(roleColor(ThemePalette.Role.RIPPLE)), faces, null);
    faces.setState(target.getDrawableState());
    ripple.setState(target.getDrawableState());
    // Clears any background tint so it does not cover the face colors.
    target.setBackgroundTintList(null);
    target.setBackground(ripple);
    // Recorded by identity; walk treats the style as overridden once the background is replaced.
    ownedBackgrounds.put(target, new WeakReference<>(target.getBackground()));
    target.setTextColor(new ColorStateList(states, new int[]{
        roleColor(ThemePalette.Role.DISABLED_TEXT),
        primary ? ON_ACCENT : urgent ? ERROR : TEXT,
        primary ? ON_ACCENT : urgent ? ERROR : TEXT,
        primary ? ON_ACCENT : urgent ? ERROR : TEXT,
        primary ? ON_ACCENT : urgent ? ERROR : TEXT}));
    target.setElevation(0);
    target.setFocusable(true);
    // Sets both the TextView and the View minimum sizes, so the minimum touch target is applied
    // through both.
    target.setMinHeight(dp(target, ThemePalette.MIN_TARGET_DP));
    target.setMinimumHeight(dp(target, ThemePalette.MIN_TARGET_DP));
    target.setMinWidth(dp(target, ThemePalette.MIN_TARGET_DP));
    target.setMinimumWidth(dp(target, ThemePalette.MIN_TARGET_DP));
    target.setSingleLine(false);
    // Pushes the drawable state into the ripple's layers too, so each layer matches the view's
    // current state.
    Drawable owned = target.getBackground();
    if (owned != null) owned.setState(target.getDrawableState());
    if (owned instanceof LayerDrawable) {
      LayerDrawable layers = (LayerDrawable) owned;
      for (int index = 0; index < layers.getNumberOfLayers(); index++) {
        Drawable layer = layers.getDrawable(index);
        if (layer != null) layer.setState(target.getDrawableState());
      }
    }
  }

  static void input(TextView target) {
    mainThread();
    font(target);
    styles.put(target, Style.INPUT);
    applyInput(target, true);
  }

  /**
   * Entry 0 is disabled, entry 1 focused (2dp FOCUS stroke) and entry 2 the default. During
   * recolor, padding is false, so padding set by the layout is kept.
   */
  private static void applyInput(TextView target, boolean padding) {
    StateListDrawable faces = new StateListDrawable();
    int[][] states = {{-android.R.attr.state_enabled},
        {android.R.attr.state_focused}, new int[0]};
    for (int index = 0; index < states.length; index++) {
      GradientDrawable face = new GradientDrawable();
      face.setColor(index == 0
          ? roleColor(ThemePalette.Role.DISABLED)
          : INPUT);
      face.setCornerRadius(dp(target, ThemePalette.INPUT_RADIUS_DP));
      face.setStroke(dp(target, index == 1 ? 2 : 1),
          roleColor(index == 1
              ? ThemePalette.Role.FOCUS
              : ThemePalette.Role.INPUT_BORDER));
      faces.addState(states[index], face);
    }
    target.setBackgroundTintList(null);
    target.setBackground(faces);
    ownedBackgrounds.put(target, new WeakReference<>(target.getBackground()));
    if (padding) {
      target.setPadding(
          dp(target, 14), dp(target, 12), dp(target, 14), dp(target, 12));
    }
    target.setMinHeight(dp(target, ThemePalette.INPUT_MIN_DP));
    target.setMinimumHeight(dp(target, ThemePalette.INPUT_MIN_DP));
    target.setTextColor(new ColorStateList(
        new int[][]{{-android.R.attr.state_enabled}, new int[0]},
        new int[]{
            roleColor(ThemePalette.Role.DISABLED_TEXT),
            TEXT}));
    target.setHintTextColor(MUTED);
    // Keeps the accent's RGB and sets alpha to 0x55; for example, 0xFFAABBCC becomes 0x55AABBCC.
    target.setHighlightColor(PLATINUM & 0x00FFFFFF | 0x55000000);
    // These getters exist from API 29. Each drawable is mutated before tinting, so the tint does
    // not reach other users of the same drawable state.
    if (android.os.Build.VERSION.SDK_INT >= 29) {
      Drawable cursor = target.getTextCursorDrawable();
      if (cursor != null) {
        cursor = cursor.mutate();
        cursor.setTint(PLATINUM);
        target.setTextCursorDrawable(cursor);
      }
      Drawable handle = target.getTextSelectHandle();
      if (handle != null) {
        handle = handle.mutate();
        handle.setTint(PLATINUM);
        target.setTextSelectHandle(handle);
      }
      Drawable handleLeft = target.getTextSelectHandleLeft();
      if (handleLeft != null) {
        handleLeft = handleLeft.mutate();
        handleLeft.setTint(PLATINUM);
        target.setTextSelectHandleLeft(handleLeft);
      }
      Drawable handleRight = target.getTextSelectHandleRight();
      if (handleRight != null) {
        handleRight = handleRight.mutate();
        handleRight.setTint(PLATINUM);
        target.setTextSelectHandleRight(handleRight);
      }
    }
  }

  /**
   * The white 17dp thumb is inset by 3dp, which gives 23dp and matches the 38x23dp track. The
   * switch is registered before choice runs, so applyChoice picks the pill tints.
   */
  static void pillChoice(Switch target) {
    mainThread();
    pillChoices.put(target, Boolean.TRUE);
    GradientDrawable thumb = new GradientDrawable();
    thumb.setColor(0xFFFFFFFF);
    thumb.setCornerRadius(dp(target, 20));
    thumb.setSize(dp(target, 17), dp(target, 17));
    target.setThumbDrawable(new InsetDrawable(thumb, dp(target, 3)));
    GradientDrawable track = new GradientDrawable();
    track.setCornerRadius(dp(target, 20));
    track.setSize(dp(target, 38), dp(target, 23));
    track.setColor(BORDER);
    target.setTrackDrawable(track);
    target.setSplitTrack(false);
    target.setSwitchMinWidth(dp(target, 38));
    choice(target);
  }

  static void choice(CompoundButton choice) {
    mainThread();
    font(choice);
    applyChoice(choice);
  }

  /**
   * State order sets priority: disabled first, then checked and pressed, checked, focused, and the
   * default. A Switch gets thumb and track tints; pill switches then get a white thumb and an
   * accent track when checked. Other compound buttons tint the button itself.
   */
  private static void applyChoice(CompoundButton choice) {
    int[][] states = {{-android.R.attr.state_enabled},
        {android.R.attr.state_checked, android.R.attr.state_pressed},
        {android.R.attr.state_checked}, {android.R.attr.state_focused},
        new int[0]};
    ColorStateList tint = new ColorStateList(states, new int[]{
        roleColor(ThemePalette.Role.DISABLED_TEXT),
        roleColor(ThemePalette.Role.ACCENT_PRESSED), PLATINUM, PLATINUM, MUTED});
    if (choice instanceof Switch) {
      Switch field = (Switch) choice;
      field.setThumbTintList(tint);
      field.setTrackTintList(new ColorStateList(states, new int[]{
          roleColor(ThemePalette.Role.DISABLED),
          roleColor(ThemePalette.Role.ACCENT_SOFT),
          roleColor(ThemePalette.Role.ACCENT_SOFT),
          roleColor(ThemePalette.Role.PRESSED), BORDER}));
      if (Boolean.TRUE.equals(pillChoices.get(field))) {
        field.setThumbTintList(new ColorStateList(
            new int[][]{{-android.R.attr.state_enabled}, new int[0]},
            new int[]{
                roleColor(ThemePalette.Role.DISABLED_TEXT),
                0xFFFFFFFF}));
        field.setTrackTintList(new ColorStateList(
            new int[][]{{-android.R.attr.state_enabled},
                {android.R.attr.state_checked}, new int[0]},
            new int[]{roleColor(ThemePalette.Role.DISABLED),
                PLATINUM, BORDER}));
      }
    }
    else choice.setButtonTintList(tint);
    choice.setTextColor(new ColorStateList(
        new int[][]{{-android.R.attr.state_enabled}, new int[0]},
        new int[]{
            roleColor(ThemePalette.Role.DISABLED_TEXT),
            TEXT}));
    choice.setMinHeight(dp(choice, ThemePalette.MIN_TARGET_DP));
    choice.setMinimumHeight(dp(choice, ThemePalette.MIN_TARGET_DP));
    choice.setMinimumWidth(dp(choice, ThemePalette.MIN_TARGET_DP));
  }

  /**
   * from is the palette whose plain colors are mapped to the current one; managed views and
   * drawables are rebuilt from the current palette.
   */
  static RecolorReport recolor(View root, ThemePalette from) {
    mainThread();
    RecolorReport report = new RecolorReport();
    walk(root, from, report);
    return report;
  }

  /**
   * Padding is read before any background is replaced and restored afterwards for managed views. A
   * stored style counts only if the view still shows the exact background it installed. Compound
   * buttons always get their choice tints again. Other views have their text colors, icons and
   * background remapped. Background tints and foregrounds are remapped on every view, and then the
   * children are walked.
   */
  private static void walk(View view, ThemePalette from, RecolorReport report) {
    if (view == null) return;
    report.views++;
    boolean text = view instanceof TextView;
    if (text) font((TextView) view);
    int left = view.getPaddingLeft();
    int top = view.getPaddingTop();
    int right = view.getPaddingRight();
    int bottom = view.getPaddingBottom();
    Style managed = styles.get(view);
    WeakReference<Drawable> owned = ownedBackgrounds.get(view);
    if (managed != null && (owned == null || owned.get() != view.getBackground())) {
      managed = null;
      report.overriddenManagedStyles++;
    }
    if (managed != null && text) {
      if (managed == Style.INPUT) applyInput((TextView) view, false);
      else applyButton((TextView) view, managed == Style.PRIMARY, managed == Style.URGENT);
      view.setPadding(left, top, right, bottom);
      report.managedViews++;
    } else if (view instanceof CompoundButton) {
      applyChoice((CompoundButton) view);
      report.managedViews++;
    } else {
      if (text) {
        TextView label = (TextView) view;
        label.setTextColor(remap(label.getTextColors(), from, report));
        label.setHintTextColor(remap(label.getHintTextColors(), from, report));
        label.setLinkTextColor(remap(label.getLinkTextColors(), from, report));
        for (Drawable icon : label.getCompoundDrawablesRelative())
          recolorDrawable(icon, view, from, report);
      }
      recolorDrawable(view.getBackground(), view, from, report);
    }
    if (view.getBackgroundTintList() != null)
      view.setBackgroundTintList(remap(view.getBackgroundTintList(), from, report));
    recolorDrawable(view.getForeground(), view, from, report);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++)
        walk(group.getChildAt(index), from, report);
    }
    view.invalidate();
  }

  /**
   * A null list becomes TEXT. A stateful list is returned unchanged and counted; a single color is
   * mapped through the palette.
   */
  private static ColorStateList remap(ColorStateList value, ThemePalette from,
      RecolorReport report) {
    if (value == null) return ColorStateList.valueOf(TEXT);
    if (value.isStateful()) {
      report.unmanagedStateLists++;
      return value;
    }
    return ColorStateList.valueOf(mapped(value.getDefaultColor(), from, report));
  }

  /**
   * Counts a color only when mapping changed it.
   */
  private static int mapped(int color, ThemePalette from, RecolorReport report) {
    int remapped = palette.mapFrom(color, from);
    if (remapped != color) report.mappedColors++;
    return remapped;
  }

  /**
   * Registered shapes and cards are rebuilt from their records and return early. Other drawables
   * are handled by type: plain colors, gradient fills (the colors array is cloned before writing),
   * layers, state lists, and inset or scale wrappers. Anything else is counted as unmanaged.
   */
  private static void recolorDrawable(Drawable drawable, View view,
      ThemePalette from, RecolorReport report) {
    if (drawable == null) return;
    if (drawable instanceof GradientDrawable
        && shapes.containsKey(drawable)) {
      applyShape((GradientDrawable) drawable, shapes.get(drawable));
      report.managedCards++;
      drawable.invalidateSelf();
      return;
    } else if (drawable instanceof GradientDrawable
        && cards.containsKey(drawable)) {
      cardFace((GradientDrawable) drawable, cards.get(drawable), dp(view, 1));
      report.managedCards++;
      drawable.invalidateSelf();
      return;
    } else if (drawable instanceof ColorDrawable) {
      ColorDrawable fill = (ColorDrawable) drawable;
      fill.setColor(mapped(fill.getColor(), from, report));
    } else if (drawable instanceof GradientDrawable) {
      GradientDrawable shape = (GradientDrawable) drawable;
      int[] colors = shape.getColors();
      if (colors != null) {
        colors = colors.clone();
        for (int index = 0; index < colors.length; index++)
          colors[index] = mapped(colors[index], from, report);
        shape.setColors(colors);
      } else if (shape.getColor() != null)
          shape.setColor(remap(shape.getColor(), from, report));
      report.unknownGradientStrokes++;
    } else if (drawable instanceof LayerDrawable) {
      LayerDrawable layers = (LayerDrawable) drawable;
      // RippleDrawable is a LayerDrawable, so it is handled here: the ripple color is reset, then
      // each layer is recolored.
      if (layers instanceof RippleDrawable) {
        ((RippleDrawable) layers).setColor(ColorStateList.valueOf(
            roleColor(ThemePalette.Role.RIPPLE)));
      }
      for (int index = 0; index < layers.getNumberOfLayers(); index++)
        recolorDrawable(layers.getDrawable(index), view, from, report);
    } else if (drawable instanceof StateListDrawable) {
      StateListDrawable state = (StateListDrawable) drawable;
      // Before API 29, only the currently shown state drawable can be reached, so the other states
      // keep their old colors; this is counted.
      if (android.os.Build.VERSION.SDK_INT >= 29) {
        for (int index = 0; index < state.getStateCount(); index++)
          recolorDrawable(
              state.getStateDrawable(index), view, from, report);
      } else {
        Drawable current = state.getCurrent();
        recolorDrawable(current, view, from, report);
        report.oldApiStateDrawables++;
      }
    } else if (drawable instanceof InsetDrawable)
      recolorDrawable(((InsetDrawable) drawable).getDrawable(), view, from, report);
    else if (drawable instanceof ScaleDrawable)
      recolorDrawable(((ScaleDrawable) drawable).getDrawable(), view, from, report);
    else report.unmanagedDrawables++;
    drawable.invalidateSelf();
  }
}
