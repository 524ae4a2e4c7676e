/*
 * Builds the whole main screen in code and switches its content area between the home layout, kept
 * inside a pull-to-refresh layout, and pages that are built fresh for each visit. Connection state
 * comes from ObtatixVpnService.snapshot and is redrawn on each status broadcast while the screen
 * is started; the same receiver finishes a sign-out that is waiting for a disconnect. Network
 * calls run one at a time on a single worker thread, and their results come back through
 * runOnUiThread. Sign-in arrives as an activity result from the browser or the QR scanner, or
 * through the television's own form. After that, loadCabinet fetches the session and fills the
 * rules-editor gate.
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The main screen: home (connection status, the power button, the country choice, sign-in and the
 * update card, inside pull to refresh), tariff, diagnostics and settings, the notification bell,
 * the theme toggle and cabinet pages in a WebView on the panel's origin.
 */
public final class MainActivity extends Activity {
    /**
     * Its values are "connection", "payment" and "updates"; open ignores anything else.
     */
    static final String EXTRA_TARGET = "target";
    /** Request codes: the system's VPN consent dialog, browser sign-in and the QR scanner. */
    static final int REQUEST_VPN = 4101;
    static final int REQUEST_LOGIN = 4102;
    static final int REQUEST_QR = 4103;

    /**
     * One client is kept for the screen's lifetime; signing in or out clears it instead of
     * replacing it.
     */
    private final ApiClient api = new ApiClient();
    private final RoutingEditorSource.Gate gate = new RoutingEditorSource.Gate();
    /**
     * A single thread, so cabinet loads, the television sign-in and report sending run in the
     * order they were submitted; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final WebDocumentErrors webErrors = new WebDocumentErrors();
    /**
     * Id of the latest tracked WebView load; each begin gets the next value, and the WebView
     * callbacks pass the current value to webErrors.
     */
    private long webDocument;
    /**
     * The navigation id that belongs to the automatic retry, so that retry's own failure is shown
     * instead of being retried again.
     */
    private long retriedNavigation;
    private String username = "";
    private NotificationCenter bell;
    private FrameLayout content;
    private LinearLayout account;
    private WebView web;
    private TextView webError;
    private LinearLayout screen;
    private LinearLayout home;
    private ScrollView scroll;
    private PullRefreshLayout pull;
    private TextView status;
    private VpnPowerButton power;
    private Button country;
    private boolean television;
    /**
     * Tells whether the receiver is registered, so onStop unregisters it only once.
     */
    private boolean listening;
    /**
     * Set while a sign-out waits for the VPN to go down; the receiver clears it.
     */
    private boolean signingOut;
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Registered without a handler, the receiver runs on the main thread, so it can touch
            // views directly.
            render();
            if (signingOut) {
                // The sign-out ends after the lease release that the disconnect queued.
                if (!connected(ObtatixVpnService.snapshot())) {
                    // Reset before queuing, so later broadcasts do not queue clearSession a second
                    // time.
                    signingOut = false;
                    // The release queue runs one task at a time in order, so this runs after
                    // releases queued before it and then moves to the UI thread.
                    LeaseReleaseQueue.submit(() -> runOnUiThread(MainActivity.this::clearSession));
                }
                return;
            }
            // A connect brings the access terms that the cabinet's rules binding needs.
            if (signedIn() && gate.binding() == null && gate.status() != RoutingEditorSource.Status.LOADING
                    && ObtatixVpnService.termsSnapshot(lastAccessId()) != null) loadCabinet();
        }
    };

    /**
     * Opens this screen on one of its targets: "connection" (home), "payment" or "updates". An
     * existing screen is brought to the front and receives the target in onNewIntent.
     */
    static Intent notificationIntent(Context context, String target) {
        // The target is also part of the action; Intent equality ignores extras, so intents for
        // different targets stay distinct.
        return new Intent(context, MainActivity.class)
                .setAction("ru.obtatix.vpn.open." + target)
                .putExtra(EXTRA_TARGET, target)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language, API version, notification channels and theme are set before any view is built,
        // because build reads them.
        super.onCreate(savedInstanceState);
        // The same start-up the service does for itself.
        AppLanguage.initialize(this);
        ApiClient.useVersion(this);
        ControlNotifications.ensureChannels(this);
        PremiumUi.configure(this);
        television = TvUi.isTelevision(this);
        // A television keeps its session in TvSessionStore and gives it to the API client; other
        // devices keep cookies in the WebView's CookieManager.
        if (television) {
            TvSessionStore.initialize(this);
            ApiClient.useCookieSource(TvSessionStore::get);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        // build must come first, because open uses the views it creates.
        build();
        open(getIntent());
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds to the nearest pixel; for example, 48 at density 2.0
        // gives 96.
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
        bar.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The username is passed as a supplier, so the bell always reads the current value after
        // sign-in or sign-out.
        bell = new NotificationCenter(this, api, () -> username, this::openCabinet);
        bar.addView(bell, new LinearLayout.LayoutParams(dp(48), dp(48)));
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
        home.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        power = new VpnPowerButton(this);
        power.setOnClickListener(v -> toggleConnection());
        power.emblemSize(200);
        LinearLayout.LayoutParams powerSize = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        powerSize.topMargin = dp(20);
        powerSize.bottomMargin = dp(20);
        home.addView(power, powerSize);
        country = new Button(this);
        country.setTag("compact-country");
        country.setOnClickListener(v -> chooseCountry());
        if (television) {
            TvUi.focusRow(country, PremiumUi.card(country, 14));
            country.setTextColor(PremiumUi.TEXT);
        } else {
            PremiumUi.button(country, false);
        }
        home.addView(country, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        account = new LinearLayout(this);
        account.setOrientation(LinearLayout.VERTICAL);
        account.setPadding(0, dp(16), 0, 0);
        home.addView(account, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout updateCard = new LinearLayout(this);
        updateCard.setOrientation(LinearLayout.VERTICAL);
        home.addView(updateCard, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AppUpdates.bindCard(this, updateCard);

        scroll = new ScrollView(this);
        scroll.addView(home, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Pull to refresh is always allowed on touch devices and never as a gesture on a
        // television; it starts only when the scroll view is at the top.
        pull = new PullRefreshLayout(this, scroll, new PullRefreshLayout.Listener() {
            @Override public boolean canRefresh() { return true; }
            @Override public boolean gestureAllowed() { return !television; }
            @Override public boolean atTop() { return scroll.getScrollY() == 0; }
            @Override public void beginGesture(float x, float y) { }
            @Override public void refresh() { refreshHome(); }
        });
        content = new FrameLayout(this);
        content.addView(pull);
        screen.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(dp(8), dp(4), dp(8), dp(8));
        tab(tabs, R.drawable.ic_compact_home, "Главная", this::showHome);
        tab(tabs, R.drawable.ic_compact_tariff, "Тариф", this::showTariff);
        tab(tabs, R.drawable.ic_compact_diagnostics, "Диагностика", this::showDiagnostics);
        tab(tabs, R.drawable.ic_compact_settings, "Настройки", this::showSettings);
        screen.addView(tabs);
        // The background is set before the tree is attached, and set again when the theme changes.
        background();
        if (television) {
            TvUi.focusable(theme, PremiumUi.PANEL);
            // On a television, focus starts on the power button.
            power.requestFocus();
        }
        setContentView(screen);
        PremiumUi.typographyTree(screen);
        // The account area and the cabinet load run as soon as the views exist; loadCabinet only
        // clears the gate when no one is signed in.
        renderAccount();
        loadCabinet();
    }

    private void tab(LinearLayout tabs, int icon, String label, Runnable open) {
        Button button = new Button(this);
        button.setText(AppLanguage.text(label));
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, icon, 0, 0);
        button.setBackground(null);
        button.setTextColor(PremiumUi.TEXT);
        if (television) TvUi.focusable(button, PremiumUi.PANEL);
        button.setOnClickListener(v -> open.run());
        tabs.addView(button, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /** Replaces what the content area shows; home stays built underneath. */
    private LinearLayout page() {
        // Only the content area changes; the home layout is detached, not destroyed, so showHome
        // can attach it again.
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(8), dp(20), dp(24));
        ScrollView scroller = new ScrollView(this);
        scroller.addView(page);
        content.removeAllViews();
        content.addView(scroller);
        return page;
    }

    /**
     * Home is redrawn on return, because status broadcasts may have come in while another page was
     * showing.
     */
    private void showHome() {
        content.removeAllViews();
        content.addView(pull);
        render();
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(AppLanguage.text(value));
        view.setTextColor(PremiumUi.TEXT);
        view.setTextSize(15);
        view.setPadding(0, dp(8), 0, dp(8));
        PremiumUi.font(view);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(AppLanguage.text(label));
        if (television) {
            TvUi.focusable(button, PremiumUi.PANEL);
            button.setTextColor(PremiumUi.TEXT);
        } else {
            PremiumUi.button(button, primary);
        }
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        parent.addView(button, params);
        return button;
    }

    private void background() {
        if (television) {
            screen.setBackground(new TvBackdrop(PremiumUi.BG, PremiumUi.currentPalette().color(ThemePalette.Role.ACCENT)));
        } else {
            screen.setBackgroundColor(PremiumUi.BG);
        }
    }

    /** Shows the service's status on the button, the text and the country choice. */
    void render() {
        ObtatixVpnService.Snapshot snapshot = ObtatixVpnService.snapshot();
        // A "connected" state that the snapshot does not confirm is drawn as "stopped"; any other
        // state is passed through as it is.
        String state = snapshot.isConnected() || !"connected".equals(snapshot.state) ? snapshot.state : "stopped";
        power.connectionState(state);
        // The label follows connected(), so a start still in progress already offers the
        // disconnect action.
        power.setText(TrafficFormat.actionLabel(connected(snapshot) ? TrafficFormat.CONNECTED : TrafficFormat.OFF,
                ControlNotifications.ru()));
        status.setText(AppLanguage.text(snapshot.message));
        CountryChooser.decorate(country, CountryChooser.selected(this));
        if (snapshot.isConnected()) {
            // The latency is read from the status prefs only while connected; -1 means none is
            // stored.
            CountryChooser.updatePing(country, getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE)
                    .getLong("latency_ms", -1L));
        }
    }

    private static boolean connected(ObtatixVpnService.Snapshot snapshot) {
        // && binds tighter than ||: "starting" counts only while the service process is alive, so
        // a leftover "starting" is shown as off.
        return snapshot.isConnected() || "starting".equals(snapshot.state) && ObtatixVpnService.isServiceAlive();
    }

    /**
     * While connected or starting, the same button disconnects; otherwise it connects, asking for
     * consent first if needed.
     */
    private void toggleConnection() {
        if (connected(ObtatixVpnService.snapshot())) {
            startService(new Intent(this, ObtatixVpnService.class).setAction(ObtatixVpnService.ACTION_DISCONNECT));
            return;
        }
        Intent consent;
        try {
            // prepare returns null once consent has been given; a RuntimeException from it is
            // treated the same way, so the connect goes ahead directly.
            consent = VpnService.prepare(this);
        } catch (RuntimeException unavailable) {
            consent = null;
        }
        if (consent == null) connect();
        else startActivityForResult(consent, REQUEST_VPN);
    }

    private void connect() {
        // A connect starts the service in the foreground, and Android then requires it to call
        // startForeground soon after.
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
        // configure returns the palette that was in use before the change; recolor uses it to map
        // the old colours to the new ones.
        ThemePalette previous = PremiumUi.configure(this);
        background();
        PremiumUi.recolor(screen, previous);
        // Home is detached while another page shows.
        if (pull.getParent() == null) PremiumUi.recolor(pull, previous);
        PremiumUi.recolorDialogs(previous);
        screen.invalidate();
    }

    private void refreshHome() {
        Context app = getApplicationContext();
        // The refresh runs on its own thread instead of the worker, so it never waits behind
        // cabinet or report tasks.
        new Thread(() -> {
            ServerCountries.refresh(app);
            runOnUiThread(() -> {
                // Stops the spinner, then redraws home and reloads the cabinet with the refreshed
                // countries.
                pull.setRefreshing(false);
                render();
                loadCabinet();
            });
        }, "obtatix-home-refresh").start();
    }

    /** Goes to the screen a notification or the tile asked for. */
    private void open(Intent intent) {
        // A null intent or an unknown target leaves the screen as it is.
        String target = intent == null ? null : intent.getStringExtra(EXTRA_TARGET);
        if ("connection".equals(target)) {
            showHome();
            scroll.scrollTo(0, 0);
        } else if ("payment".equals(target)) {
            openCabinet("/payments/");
        } else if ("updates".equals(target)) {
            showHome();
            AppUpdates.cardTap(this);
        }
    }

    // ---- sign-in and the cabinet ------------------------------------------------------------

    private boolean signedIn() {
        return ControlNotifications.signedIn();
    }

    /** The account area on home: the ways to sign in, or the signed-in account. */
    private void renderAccount() {
        account.removeAllViews();
        if (signedIn()) {
            // An empty username means the session load has not finished yet.
            text(account, username.isEmpty() ? AppUpdates.tr("Кабинет загружается…", "Loading your account…")
                    : AppUpdates.tr("Кабинет: ", "Account: ") + username);
            // Approving a television sign-in needs a camera, so this button is left out on a
            // television.
            if (!television) button(account, AppUpdates.tr("Подтвердить вход на телевизоре", "Approve a TV sign-in"), false, () -> scan(false));
        } else if (television) {
            tvSignIn();
        } else {
            // Each launch gets a new request number; onActivityResult drops any result that does
            // not echo the latest one.
            button(account, "Войти в кабинет", true, () -> startActivityForResult(
                    new Intent(this, BrowserLoginActivity.class).putExtra("loginRequest", ++loginRequest),
                    REQUEST_LOGIN));
            button(account, AppUpdates.tr("Войти по QR-коду с компьютера", "Sign in with a QR code from a computer"), false, () -> scan(true));
        }
        PremiumUi.typographyTree(account);
    }

    /**
     * Counts sign-in launches from the browser and the QR scanner together, so only the last one
     * launched is answered.
     */
    private long loginRequest;

    /**
     * phoneLogin true scans a code from a computer to sign this phone in; false scans a
     * television's code to approve it.
     */
    private void scan(boolean phoneLogin) {
        startActivityForResult(new Intent(this, LoginQrScanner.class).putExtra("phoneLogin", phoneLogin)
                .putExtra("loginRequest", ++loginRequest), REQUEST_QR);
    }

    /** The television's own sign-in: login and password, then the one-time code when asked. */
    private void tvSignIn() {
        EditText login = new EditText(this);
        login.setHint(AppLanguage.text("Логин"));
        login.setSingleLine(true);
        PremiumUi.input(login);
        account.addView(login);
        LinearLayout passwordRow = new LinearLayout(this);
        EditText password = new EditText(this);
        password.setHint(AppLanguage.text("Пароль"));
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        PremiumUi.input(password);
        passwordRow.addView(password, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton eye = new ImageButton(this);
        eye.setBackground(null);
        passwordRow.addView(eye, new LinearLayout.LayoutParams(dp(48), dp(48)));
        new PasswordVisibility(password, eye);
        account.addView(passwordRow);
        // The code field stays hidden until the server asks for a second factor.
        EditText otp = new EditText(this);
        otp.setHint(AppUpdates.tr("Код подтверждения", "Confirmation code"));
        otp.setSingleLine(true);
        otp.setInputType(InputType.TYPE_CLASS_NUMBER);
        otp.setVisibility(View.GONE);
        PremiumUi.input(otp);
        account.addView(otp);
        TextView message = text(account, "");
        // The null action never runs, because the listener is replaced on the next line.
        Button enter = button(account, "Войти", true, null);
        enter.setOnClickListener(v -> {
            // The button stays disabled while the request runs; on success the account area is
            // rebuilt, and on failure the button is enabled again.
            enter.setEnabled(false);
            // The field texts are read on the UI thread before the task goes to the worker.
            String name = login.getText().toString();
            String secret = password.getText().toString();
            String code = otp.getText().toString();
            worker.execute(() -> {
                try {
                    String session = TvLogin.authenticate(name, secret, code);
                    runOnUiThread(() -> {
                        // The session is stored before signedInNow, so the API client's cookie
                        // source finds it when the cabinet loads.
                        TvSessionStore.set(session);
                        signedInNow();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        enter.setEnabled(true);
                        if (error instanceof TvLogin.SecondFactorRequired) {
                            otp.setVisibility(View.VISIBLE);
                            otp.requestFocus();
                            message.setText(AppUpdates.tr("Введите код подтверждения.", "Enter the confirmation code."));
                        } else {
                            message.setText(AppLanguage.error(error));
                        }
                    });
                }
            });
        });
    }

    /**
     * The idle notification, the API client, the bell and the account area are reset before the
     * cabinet is loaded with the new session.
     */
    private void signedInNow() {
        ControlNotifications.refreshIdle(this);
        api.clear();
        bell.reset();
        renderAccount();
        loadCabinet();
    }

    /**
     * Loads the signed-in cabinet: the session and username, and the binding that the rules editor
     * uses (customer from the last access terms, this installation's id).
     */
    void loadCabinet() {
        // Signed out, the gate is cleared, so the rules editor has no binding.
        if (!signedIn()) {
            gate.clear();
            return;
        }
        // The epoch from begin goes back to accept or failed together with this load's result.
        long epoch = gate.begin();
        // The cookie is read on the UI thread when the load starts, and that value is the one
        // bound to the result.
        String cookie = ApiClient.currentSessionCookie();
        worker.execute(() -> {
            try {
                JSONObject session = api.session();
                JSONObject found = session.getJSONObject("user");
                // Creates the installation id on first use; its synchronous prefs write runs here
                // on the worker, not on the UI thread.
                String device = InstallationIdentity.getOrCreate(this);
                AccessTerms terms = ObtatixVpnService.termsSnapshot(lastAccessId());
                runOnUiThread(() -> {
                    username = found.optString("username");
                    // The binding needs the customer id from the access terms, so until a connect
                    // has brought terms, the load counts as failed.
                    if (terms != null) gate.accept(epoch, username, cookie, terms.customerId, device);
                    else gate.failed(epoch);
                    renderAccount();
                    bell.poll(false);
                    NewsJobService.schedule(this);
                    if (pull.isShown()) pull.setRefreshing(false);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // A 401 denies the gate without an epoch; any other error marks only this load
                    // as failed.
                    if (error instanceof ApiClient.Failure && ((ApiClient.Failure) error).status == 401) gate.deny();
                    else gate.failed(epoch);
                    pull.setRefreshing(false);
                });
            }
        });
    }

    private String lastAccessId() {
        // Falls back to the access id saved in the status prefs when the running service reports
        // none; both can be empty.
        String accessId = ObtatixVpnService.snapshot().accessId;
        return accessId.isEmpty() ? getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE)
                .getString("accessId", "") : accessId;
    }

    /**
     * Signs out: the VPN disconnects first, so the service releases its lease with the session
     * still present; then the session, the cabinet binding and the bell go.
     */
    void signOut() {
        // While connected, clearing is left to the status receiver after the disconnect; otherwise
        // the session is cleared at once.
        if (connected(ObtatixVpnService.snapshot())) {
            signingOut = true;
            startService(new Intent(this, ObtatixVpnService.class).setAction(ObtatixVpnService.ACTION_DISCONNECT));
            return;
        }
        clearSession();
    }

    private void clearSession() {
        // Both stores are cleared, the television's store and the WebView cookies, and flush
        // writes the removal to storage.
        if (television) TvSessionStore.clear();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        api.clear();
        gate.clear();
        bell.reset();
        // The terms snapshot is dropped too, so the next account's cabinet cannot bind to the old
        // customer.
        ObtatixVpnService.clearTermsSnapshot();
        username = "";
        ControlNotifications.refreshIdle(this);
        renderAccount();
        showHome();
    }

    /** A cabinet page in a WebView on the panel's origin, with the app's theme. */
    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    void openCabinet(String path) {
        // Each call builds a new page and a new WebView; the previous ones are dropped with the
        // old content.
        LinearLayout page = page();
        button(page, "Назад", false, this::showHome);
        webError = text(page, "");
        webError.setVisibility(View.GONE);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request goes through NativeClientTheme.intercept, which receives the
                // panel's origin.
                return NativeClientTheme.intercept(MainActivity.this, request, ApiClient.ORIGIN);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webErrors.started(webDocument, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The theme script is injected only when webErrors reports the finished page as a
                // good load of the current document.
                if (webErrors.finished(webDocument, url)) {
                    view.evaluateJavascript(NativeClientTheme.script(ApiClient.ORIGIN, PremiumUi.snapshot().dark), null);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                failed(view, request, WebDocumentErrors.Kind.NETWORK);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                failed(view, request, WebDocumentErrors.Kind.HTTP);
            }
        });
        page.addView(web, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(560)));
        String url = ApiClient.ORIGIN + path;
        // A television keeps its session outside the WebView; the page gets it as a cookie.
        String tvSession = television ? TvSessionStore.get() : null;
        if (tvSession != null) {
            // The stored session may hold several cookies separated by ";", and each one is set on
            // the origin separately.
            for (String cookie : tvSession.split(";")) CookieManager.getInstance().setCookie(ApiClient.ORIGIN, cookie.trim());
        }
        // begin is called with the new id before loadUrl, so the callbacks for this load already
        // see it.
        webErrors.begin(++webDocument, url);
        web.loadUrl(url);
    }

    /** A failed page is loaded again once; a second failure shows the error. */
    private void failed(WebView view, WebResourceRequest request, WebDocumentErrors.Kind kind) {
        // A null result means webErrors does not treat this error as a failure of the tracked
        // document.
        WebDocumentErrors.Failure failure = webErrors.failed(webDocument, request.getUrl().toString(),
                request.isForMainFrame(), request.getMethod(), kind);
        if (failure == null) return;
        // One automatic retry per navigation; the retry's own failure is shown.
        if (failure.navigation != retriedNavigation && webErrors.retryStarted(failure)) {
            // The retry is a tracked load of its own, which begin counts as the next navigation.
            webErrors.begin(++webDocument, failure.url);
            retriedNavigation = failure.navigation + 1;
            view.loadUrl(failure.url);
            return;
        }
        // The error text appears above the WebView; the failed page stays where it is.
        webError.setText(AppLanguage.text("Страница не ответила. Проверьте интернет."));
        webError.setVisibility(View.VISIBLE);
    }

    // ---- tariff, diagnostics, settings -------------------------------------------------------

    private void showTariff() {
        LinearLayout page = page();
        AccessTerms terms = ObtatixVpnService.termsSnapshot(lastAccessId());
        // Without terms for the last access id, no countdown and no contact buttons are shown.
        if (terms == null) {
            text(page, "Срок не получен");
        } else {
            TextView countdown = text(page, "");
            countdown.setTextSize(22);
            countdown.setText(terms.countdown(android.os.SystemClock.elapsedRealtime()));
            // The countdown is recomputed from elapsedRealtime every second, so changes to the
            // wall clock do not move it.
            countdown.postDelayed(new Runnable() {
                @Override public void run() {
                    // The countdown stops once the tariff page is closed.
                    if (!countdown.isAttachedToWindow()) return;
                    countdown.setText(terms.countdown(android.os.SystemClock.elapsedRealtime()));
                    countdown.postDelayed(this, 1000);
                }
            }, 1000);
            // Contact buttons appear only for links the terms actually carry.
            if (!terms.telegram.isEmpty()) button(page, AppUpdates.tr("Написать в Telegram", "Message on Telegram"), false, () -> view(terms.telegram));
            if (!terms.whatsapp.isEmpty()) button(page, AppUpdates.tr("Написать в WhatsApp", "Message on WhatsApp"), false, () -> view(terms.whatsapp));
        }
        // The payment page is offered whether or not terms are known.
        button(page, "Оплатить доступ", true, () -> openCabinet("/payments/"));
    }

    private void view(String link) {
        try {
            // With no app to open the link, the exception is caught and the link is shown in a
            // toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (RuntimeException noBrowser) {
            Toast.makeText(this, link, Toast.LENGTH_LONG).show();
        }
    }

    private void showDiagnostics() {
        LinearLayout page = page();
        // Any saved startup failure is restored before the stored report is read, so it is
        // included here.
        ObtatixVpnService.restoreStartupFailure(this);
        String failure = getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).getString("diagnostic", "");
        TextView state = text(page, "");
        // An empty "diagnostic" value means there is no failure report, so only the note and the
        // snapshot button are shown.
        if (failure.isEmpty()) {
            text(page, "Отчёта об ошибке пока нет.");
        } else {
            TextView body = text(page, "");
            body.setText(failure);
            body.setTextIsSelectable(true);
            button(page, "Скопировать", false, () -> {
                getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("OBTATIX VPN", failure));
                state.setText(AppLanguage.text("Отчёт скопирован."));
            });
            // The report is queued first, then read back, so the screen shows its state after
            // queuing.
            button(page, "Отправить отчёт владельцу", true, () -> report(state, () -> {
                ConnectionTrace.queueLocalReport(this, failure, username);
                return ConnectionTrace.localReport(this, failure);
            }));
            try {
                // Opening the page shows the current delivery state of the stored report; if
                // reading it throws, the error is shown instead.
                state.setText(AppLanguage.text(ConnectionTrace.deliveryMessage(ConnectionTrace.localReport(this, failure))));
            } catch (Exception unavailable) {
                state.setText(AppLanguage.error(unavailable));
            }
        }
        button(page, AppUpdates.tr("Отправить снимок состояния", "Send a status snapshot"), false, () -> report(state, () -> {
            JSONObject snapshot = ConnectionTrace.manualReport(this, username);
            // A delivered snapshot gives way to a new one of the current state.
            if (ConnectionTrace.isManualSnapshot(snapshot) && "delivered".equals(snapshot.optString("state"))) {
                snapshot = ConnectionTrace.createNewManualReport(this, snapshot.getString("id"), username);
            }
            ConnectionTrace.queueCapturedReport(this, snapshot.getString("id"), username);
            return ConnectionTrace.capturedReport(this, snapshot.getString("id"), username);
        }));
        LinearLayout group = SettingsUi.group(this, page, AppLanguage.text("Ошибки и диагностика"));
        Switch automatic = SettingsUi.toggle(this, group, SettingsUi.Icon.CHECK,
                AppUpdates.tr("Автоматические отчёты об ошибках", "Automatic error reports"),
                AppLanguage.text("Технические события подключения отправляются автоматически: этап, код ошибки и версия. Без ключей и истории посещений."),
                AutomaticDiagnostic.enabled(this));
        // The switch writes "automatic_error_reports" in "diagnostic_settings" directly; its
        // starting position comes from AutomaticDiagnostic.enabled.
        automatic.setOnCheckedChangeListener((v, on) -> getSharedPreferences("diagnostic_settings", MODE_PRIVATE)
                .edit().putBoolean("automatic_error_reports", on).apply());
    }

    /**
     * A report action that runs on the worker and may throw; report shows its exception as an
     * error message.
     */
    private interface Report {
        JSONObject run() throws Exception;
    }

    /** Queues a report for sending and follows its delivery state on screen. */
    private void report(TextView state, Report queue) {
        // The action runs on the worker and the result goes back to the UI thread; the state text
        // shows either the delivery message or the error.
        worker.execute(() -> {
            try {
                JSONObject report = queue.run();
                runOnUiThread(() -> state.setText(AppLanguage.text(ConnectionTrace.deliveryMessage(report))));
            } catch (Exception error) {
                runOnUiThread(() -> state.setText(AppLanguage.error(error)));
            }
        });
    }

    private void showSettings() {
        LinearLayout page = page();
        LinearLayout connection = SettingsUi.group(this, page, AppLanguage.text("Подключение"));
        row(connection, SettingsUi.Icon.APPS, "Приложения без VPN", "", () -> ApplicationBypass.show(this));
        // Without a binding, the summary gets null and is based on the installation id alone.
        row(connection, SettingsUi.Icon.RULES, "Свои правила",
                RoutingContext.summary(this, gate.binding() == null ? null : bindingJson(), installation()),
                this::showRules);
        row(connection, SettingsUi.Icon.POWER, "Автозапуск VPN", "",
                () -> AutoStartSettings.show(this, this::askConsent));
        Switch autostart = SettingsUi.toggle(this, connection, SettingsUi.Icon.POWER,
                AppLanguage.text("Включать VPN после перезагрузки устройства."), "", AutoStartStore.enabled(this));
        // The choice is stored locally and also sent to the service, with a different action for
        // on and off.
        autostart.setOnCheckedChangeListener((v, on) -> {
            AutoStartStore.setEnabled(this, on);
            startService(new Intent(this, ObtatixVpnService.class).setAction(on
                    ? ObtatixVpnService.ACTION_SAVE_AUTOSTART : ObtatixVpnService.ACTION_AUTOSTART_DISABLED));
        });
        row(connection, SettingsUi.Icon.CHECK, AppUpdates.tr("Быстрое управление", "Quick controls"),
                QuickControlWizard.needsAttention(this) ? AppUpdates.tr("Требует внимания", "Needs attention") : "",
                () -> QuickControlWizard.start(this));
        row(connection, SettingsUi.Icon.HELP, AppUpdates.tr("Как настроить вручную", "Manual setup guide"), "", () -> QuickControlWizard.showGuide(this));
        LinearLayout cabinet = SettingsUi.group(this, page, AppLanguage.text("Кабинет"));
        row(cabinet, SettingsUi.Icon.ACCOUNT, "Профиль", username, () -> openCabinet("/profile/"));
        row(cabinet, SettingsUi.Icon.DEVICES, "Мои устройства", "", () -> openCabinet("/devices/"));
        row(cabinet, SettingsUi.Icon.PAYMENT, "Тариф и оплата", "", () -> openCabinet("/payments/"));
        row(cabinet, SettingsUi.Icon.MESSAGE, AppUpdates.tr("Сообщения", "Messages"), "", () -> openCabinet("/messages/"));
        row(cabinet, SettingsUi.Icon.HELP, AppUpdates.tr("Поддержка", "Support"), "", () -> openCabinet("/support/"));
        LinearLayout app = SettingsUi.group(this, page, AppUpdates.tr("Приложение", "App"));
        row(app, SettingsUi.Icon.UPDATE, "Версии и обновления", "", () -> AppUpdates.check(this, true));
        String[] languages = {"system", "ru", "en"};
        String[] names = {AppLanguage.text("Как в системе"), "Русский", "English"};
        // indexOf gives -1 for a preference outside the list, and Math.max turns that into 0, the
        // system entry.
        int language = java.util.Arrays.asList(languages).indexOf(AppLanguage.preference());
        row(app, SettingsUi.Icon.ABOUT, "Язык приложения", names[Math.max(language, 0)], () -> PremiumUi.dialog(this)
                .setItems(names, (dialog, which) -> {
                    // The activity is recreated only when save reports a change, so the new
                    // language shows everywhere.
                    if (AppLanguage.save(languages[which])) recreate();
                }).show());
        row(app, SettingsUi.Icon.SHARE, "Поделиться OBTATIX VPN", "", () -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ServiceDomain.ORIGIN), null)));
        SettingsUi.information(this, app, SettingsUi.Icon.ABOUT, "OBTATIX VPN", version());
        // The sign-out row appears only when someone is signed in.
        if (signedIn()) row(app, SettingsUi.Icon.EXIT, "Выйти", "", this::signOut);
    }

    private void row(LinearLayout group, SettingsUi.Icon icon, String title, String subtitle, Runnable action) {
        // A television gets focusable tiles and a phone gets action rows; only the title is
        // translated here, not the subtitle.
        if (television) group.addView(SettingsUi.tvTile(this, icon, AppLanguage.text(title), subtitle, action));
        else SettingsUi.action(this, group, icon, AppLanguage.text(title), subtitle, action);
    }

    private String installation() {
        // Reads the id InstallationIdentity stores but does not create it; the result is empty
        // until getOrCreate has run.
        return getSharedPreferences("installation", MODE_PRIVATE).getString("device_id", "");
    }

    private String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception unknown) {
            return "";
        }
    }

    /** The cabinet's routing binding as RoutingContext.summary reads it. */
    private JSONObject bindingJson() {
        try {
            AccessTerms terms = ObtatixVpnService.termsSnapshot(lastAccessId());
            // The summary needs only the customer id; missing terms or an error give null.
            return terms == null ? null : new JSONObject().put("customer_id", terms.customerId);
        } catch (Exception unavailable) {
            return null;
        }
    }

    private void showRules() {
        LinearLayout page = page();
        button(page, "Назад", false, this::showSettings);
        RoutingEditorSource.Binding binding = gate.binding();
        // Without a binding from loadCabinet, there is nothing to edit yet.
        if (binding == null) {
            text(page, "Режим будет получен при подключении");
            return;
        }
        LinearLayout editor = new LinearLayout(this);
        editor.setOrientation(LinearLayout.VERTICAL);
        page.addView(editor);
        // The editor keeps working only while the gate still holds this binding and the activity
        // is not finishing; its reload action runs loadCabinet again.
        RoutingSettings.render(this, editor, null, binding, api, worker, () -> gate.current(binding) && !isFinishing(),
                () -> { }, this::loadCabinet, () -> { });
    }

    private void askConsent() {
        // Asks for consent only; the distinct request code makes onActivityResult ignore the
        // answer instead of connecting.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, REQUEST_VPN + 100);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // created the screen.
        setIntent(intent);
        open(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ObtatixVpnService.ACTION_STATUS);
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // status broadcasts.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(statusReceiver, filter);
        listening = true;
        // Every start, the first one included, shows the current status once.
        ObtatixVpnService.restoreStartupFailure(this);
        ControlNotifications.refreshIdle(this);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The power button is told whether the screen is in the foreground, from onResume until
        // onPause.
        power.foreground(true);
        // The bell is polled on every resume, but only when someone is signed in.
        if (signedIn()) bell.poll(false);
        UpdateNotice.check(this);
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
        // The country chooser is closed when the screen stops.
        CountryChooser.dismiss();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued tasks finish but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN) {
            // Consent refused leaves the VPN off without further notice.
            if (resultCode == RESULT_OK) connect();
            return;
        }
        if (requestCode == REQUEST_VPN + 100) return;
        // Only the answer to the latest sign-in request counts.
        if ((requestCode == REQUEST_LOGIN || requestCode == REQUEST_QR)
                && (data == null || data.getLongExtra("loginRequest", -1) != loginRequest)) return;
        if (requestCode == REQUEST_LOGIN) {
            String cookies = data.getStringExtra("sessionCookies");
            if (resultCode == RESULT_OK && cookies != null) {
                // The browser returns its cookies as one ";"-separated string; each cookie is set
                // on the panel's origin and then flushed.
                for (String cookie : cookies.split(";")) CookieManager.getInstance().setCookie(ApiClient.ORIGIN, cookie.trim());
                CookieManager.getInstance().flush();
                signedInNow();
            }
            return;
        }
        if (requestCode == REQUEST_QR) {
            String path = data.getStringExtra("path");
            if (resultCode != RESULT_OK || path == null) return;
            // A code from the computer signs this phone in; a television's code is approved in the cabinet.
            if (path.startsWith("/auth/phone/scan/")) {
                startActivityForResult(new Intent(this, BrowserLoginActivity.class).putExtra("phonePath", path)
                        .putExtra("loginRequest", ++loginRequest), REQUEST_LOGIN);
            } else {
                openCabinet(path);
            }
            return;
        }
        // Any other request code belongs to the quick-control wizard, if one is open.
        if (QuickControlWizard.current != null) QuickControlWizard.current.onActivityResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers are passed on only when a quick-control wizard is open.
        if (QuickControlWizard.current != null) QuickControlWizard.current.onPermissionResult(requestCode, grantResults);
    }
}
