package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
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
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        MainActivity activity = Jobs.launch();
        Jobs.find(activity, VpnPowerButton.class);
        Jobs.find(activity, ThemeToggleButton.class);
        Jobs.find(activity, PullRefreshLayout.class);
        Button country = activity.getWindow().getDecorView().findViewWithTag("compact-country");
        assertTrue(country.getText().toString(), country.getText().toString().startsWith(AppLanguage.text("Япония")));
        assertTrue(Jobs.texts(activity).contains(AppLanguage.text("VPN выключен")));
    }
}
