/*
 * UI tests of MainActivity under Robolectric. The first test checks that the launcher resolves to
 * it and that the home screen has its power button, theme toggle, pull-to-refresh layout and the
 * "compact-country" button. The second flips the theme through Settings and expects the hidden
 * home screen, the stored preference and the background to follow. The third turns on the leanback
 * feature and expects a TvBackdrop and focusable rows. Expected texts pass through
 * AppLanguage.text, so they match whichever language resolves.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensTheHomeScreen() {
        // Limiting the query to this package checks the launcher entry of this app only.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        MainActivity activity = Jobs.launch();
        // Jobs.find asserts each view is present, so these lines are the checks.
        Jobs.find(activity, VpnPowerButton.class);
        Jobs.find(activity, ThemeToggleButton.class);
        Jobs.find(activity, PullRefreshLayout.class);
        Button country = activity.getWindow().getDecorView().findViewWithTag("compact-country");
        // startsWith allows text after the country name; the message shows the actual text on
        // failure.
        assertTrue(country.getText().toString(), country.getText().toString().startsWith(AppLanguage.text("Япония")));
        assertTrue(Jobs.texts(activity).contains(AppLanguage.text("VPN выключен")));
    }

    @Test
    public void themeToggleRecoloursTheScreen() {
        MainActivity activity = Jobs.launch();
        // The starting palette is recorded so the test holds whichever theme it begins in.
        boolean dark = PremiumUi.snapshot().dark;
        // The first child of the content view is the app's root; clicks are scoped to it.
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Jobs.click(screen, AppLanguage.text("Настройки"));
        Jobs.find(activity, ThemeToggleButton.class).performClick();
        assertEquals(!dark, PremiumUi.snapshot().dark);
        // Home, hidden behind Settings, follows the new palette too.
        Jobs.click(screen, AppLanguage.text("Главная"));
        assertEquals(PremiumUi.TEXT, ((TextView) Jobs.withText(screen, AppLanguage.text("VPN выключен"))).getCurrentTextColor());
        // The stored theme names the new palette: "light" when the test started dark.
        assertEquals(dark ? "light" : "dark", activity.getSharedPreferences("obtatix-appearance", Context.MODE_PRIVATE).getString("theme", ""));
        assertEquals(PremiumUi.BG, ((ColorDrawable) screen.getBackground()).getColor());
        // The background colour is the new palette's BG role.
        assertEquals((dark ? ThemePalette.LIGHT : ThemePalette.DARK).color(ThemePalette.Role.BG), PremiumUi.BG);
    }

    @Test
    public void televisionHomeUsesTheBackdropAndFocusRows() {
        // The leanback feature is set before launch, so the activity builds its television layout.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // The light palette, where the theme's own light text would not show on the panel.
        PremiumUi.saveDarkPreference(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = Jobs.launch();
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(screen.getBackground() instanceof TvBackdrop);
        Button country = activity.getWindow().getDecorView().findViewWithTag("compact-country");
        // On the television layout the row has to take focus and gets a state-list background.
        assertTrue(country.isFocusable());
        assertTrue(country.getBackground() instanceof StateListDrawable);
        assertEquals(PremiumUi.TEXT, country.getCurrentTextColor());
    }
}
