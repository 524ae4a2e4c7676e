package ru.obtatix.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The main screen: connection status, the power button, the country choice and the theme toggle,
 * inside a pull-to-refresh home.
 */
public final class MainActivity extends Activity {
    static final String EXTRA_TARGET = "target";
    /** Request code of the system's VPN consent dialog. */
    static final int REQUEST_VPN = 4101;

    private LinearLayout screen;
    private LinearLayout home;
    private ScrollView scroll;
    private PullRefreshLayout pull;
    private TextView status;
    private VpnPowerButton power;
    private Button country;
    private boolean television;
    private boolean listening;
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { render(); }
    };

    /**
     * Opens this screen on one of its targets: "connection" (home), "payment" or "updates". An
     * existing screen is brought to the front and receives the target in onNewIntent.
     */
    static Intent notificationIntent(Context context, String target) {
        return new Intent(context, MainActivity.class)
                .setAction("ru.obtatix.vpn.open." + target)
                .putExtra(EXTRA_TARGET, target)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same start-up the service does for itself.
        AppLanguage.initialize(this);
        ApiClient.useVersion(this);
        ControlNotifications.ensureChannels(this);
        PremiumUi.configure(this);
        television = TvUi.isTelevision(this);
        if (television) {
            TvSessionStore.initialize(this);
            ApiClient.useCookieSource(TvSessionStore::get);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        build();
        open(getIntent());
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void build() {
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(20), dp(12), dp(12), dp(4));
        TextView title = new TextView(this);
        title.setText("OBTATIX VPN");
        title.setTextSize(20);
        title.setTextColor(PremiumUi.TEXT);
        PremiumUi.heading(title);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        ThemeToggleButton theme = new ThemeToggleButton(this);
        theme.setOnClickListener(v -> toggleTheme());
        bar.addView(theme, new LinearLayout.LayoutParams(dp(44), dp(44)));
        screen.addView(bar);

        home = new LinearLayout(this);
        home.setOrientation(LinearLayout.VERTICAL);
        home.setGravity(Gravity.CENTER_HORIZONTAL);
        home.setPadding(dp(20), dp(16), dp(20), dp(24));
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(16);
        status.setTextColor(PremiumUi.TEXT);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        home.addView(status, new LinearLayout.LayoutParams(-1, -2));
        power = new VpnPowerButton(this);
        power.setOnClickListener(v -> toggleConnection());
        LinearLayout.LayoutParams powerSize = new LinearLayout.LayoutParams(dp(220), dp(220));
        powerSize.topMargin = dp(20);
        powerSize.bottomMargin = dp(20);
        home.addView(power, powerSize);
        country = new Button(this);
        country.setTag("compact-country");
        country.setOnClickListener(v -> chooseCountry());
        if (television) TvUi.focusRow(country, PremiumUi.card(country, 14));
        else PremiumUi.button(country, false);
        home.addView(country, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(this);
        scroll.addView(home, new FrameLayout.LayoutParams(-1, -2));
        pull = new PullRefreshLayout(this, scroll, new PullRefreshLayout.Listener() {
            @Override public boolean canRefresh() { return true; }
            @Override public boolean gestureAllowed() { return !television; }
            @Override public boolean atTop() { return scroll.getScrollY() == 0; }
            @Override public void beginGesture(float x, float y) { }
            @Override public void refresh() { refreshHome(); }
        });
        screen.addView(pull, new LinearLayout.LayoutParams(-1, 0, 1));
        if (television) {
            screen.setBackground(new TvBackdrop(PremiumUi.BG,
                    PremiumUi.currentPalette().color(ThemePalette.Role.ACCENT)));
            TvUi.focusable(theme, PremiumUi.PANEL);
            power.requestFocus();
        } else {
            screen.setBackgroundColor(PremiumUi.BG);
        }
        setContentView(screen);
        PremiumUi.typographyTree(screen);
        render();
    }

    /** Shows the service's status on the button, the text and the country choice. */
    void render() {
        ObtatixVpnService.Snapshot snapshot = ObtatixVpnService.snapshot();
        String state = snapshot.isConnected() || !"connected".equals(snapshot.state) ? snapshot.state : "stopped";
        power.connectionState(state);
        power.setText(TrafficFormat.actionLabel(connected(snapshot) ? 2 : 0, ControlNotifications.ru()));
        status.setText(AppLanguage.text(snapshot.message));
        CountryChooser.decorate(country, CountryChooser.selected(this));
        if (snapshot.isConnected()) {
            CountryChooser.updatePing(country, getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE)
                    .getLong("latency_ms", -1L));
        }
    }

    private static boolean connected(ObtatixVpnService.Snapshot snapshot) {
        return snapshot.isConnected() || "starting".equals(snapshot.state) && ObtatixVpnService.isServiceAlive();
    }

    private void toggleConnection() {
        if (connected(ObtatixVpnService.snapshot())) {
            startService(new Intent(this, ObtatixVpnService.class).setAction(ObtatixVpnService.ACTION_DISCONNECT));
            return;
        }
        Intent consent;
        try {
            consent = VpnService.prepare(this);
        } catch (RuntimeException unavailable) {
            consent = null;
        }
        if (consent == null) connect();
        else startActivityForResult(consent, REQUEST_VPN);
    }

    private void connect() {
        startForegroundService(new Intent(this, ObtatixVpnService.class).setAction(ObtatixVpnService.ACTION_CONNECT));
    }

    private void chooseCountry() {
        // A new country takes effect on the next connect; a running tunnel reconnects to it.
        CountryChooser.onChanged = () -> {
            if (connected(ObtatixVpnService.snapshot())) connect();
        };
        CountryChooser.show(country);
    }

    private void toggleTheme() {
        PremiumUi.saveDarkPreference(this, !PremiumUi.snapshot().dark);
        ThemePalette previous = PremiumUi.configure(this);
        screen.setBackgroundColor(PremiumUi.BG);
        PremiumUi.recolor(screen, previous);
        PremiumUi.recolorDialogs(previous);
        screen.invalidate();
    }

    private void refreshHome() {
        Context app = getApplicationContext();
        new Thread(() -> {
            ServerCountries.refresh(app);
            runOnUiThread(() -> {
                pull.setRefreshing(false);
                render();
            });
        }, "obtatix-home-refresh").start();
    }

    /** Goes to the screen a notification or the tile asked for. */
    private void open(Intent intent) {
        String target = intent == null ? null : intent.getStringExtra(EXTRA_TARGET);
        if ("connection".equals(target)) scroll.scrollTo(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ObtatixVpnService.ACTION_STATUS);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(statusReceiver, filter);
        listening = true;
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        power.foreground(true);
    }

    @Override
    protected void onPause() {
        power.foreground(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (listening) unregisterReceiver(statusReceiver);
        listening = false;
        CountryChooser.dismiss();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN) {
            if (resultCode == RESULT_OK) connect();
            return;
        }
        if (QuickControlWizard.current != null) QuickControlWizard.current.onActivityResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (QuickControlWizard.current != null) QuickControlWizard.current.onPermissionResult(requestCode, grantResults);
    }
}
