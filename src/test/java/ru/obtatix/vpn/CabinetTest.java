/*
 * Drives sign-in, sign-out, notifications, diagnostics upload and the embedded cabinet WebView
 * through MainActivity on Robolectric. Each test launches the screen with Jobs, presses buttons by
 * their translated labels and waits on background work with Jobs.await. Results are read back from
 * the screen text, shadows, stored preferences or Jobs.serverLog(). Activity results are passed
 * back by hand: a started intent is captured, the child activity is built from it, and its result
 * is returned with receiveResult. Static stores such as TvSessionStore, ConnectionTrace and
 * ApiClient's cookie source are shared across tests, so some tests reset or reroute them first.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class CabinetTest {
    /**
     * The false flag matches ConnectUnpaidTest's, so a connect attempt here ends in the "expired"
     * state, which the tariff test below relies on.
     */
    @ClassRule public static final StandIns STAND_INS = new StandIns(false);
    private final Application app = RuntimeEnvironment.getApplication();

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void browserSignInShowsTheUsername() throws Exception {
        MainActivity main = Jobs.launch();
        Jobs.click(root(main), AppLanguage.text("Войти в кабинет"));
        // The captured intent is kept so that the same request can be answered with receiveResult
        // later in the test.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<BrowserLoginActivity> login = Robolectric.buildActivity(BrowserLoginActivity.class, started).setup();
        // The user opens the browser from the sign-in screen and approves there.
        String open = AppUpdates.tr("Открыть браузер", "Open browser");
        // The browser button starts disabled and is waited on for up to 10 seconds before it is
        // pressed.
        Jobs.await(() -> Jobs.withText(root(login.get()), open).isEnabled(), 10_000);
        Jobs.click(root(login.get()), open);
        // Fetching the URL that the login screen tried to open in a browser stands for the
        // approval step made outside the app.
        Jobs.fetch(shadowOf(login.get()).getNextStartedActivity().getData().toString());
        // The phone turns while the approved sign-in is polled; the screen keeps its sign-in.
        Configuration turned = new Configuration(login.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        login.configurationChange(turned);
        // Each round advances the main looper by 3 virtual seconds and sleeps 50 ms of real time
        // so that the polling threads can run. This gives at most 300 virtual seconds and about 5
        // real seconds before the loop gives up.
        for (int i = 0; i < 100 && !login.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Thread.sleep(50);
        }
        // The login screen's result code and intent are handed back to MainActivity, as the system
        // would after the screen finishes.
        shadowOf(main).receiveResult(started, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        Jobs.await(() -> Jobs.texts(main).contains("demo"), 10_000);
        assertTrue(ControlNotifications.signedIn());
    }

    @Test
    public void scannedPhoneCodeReachesTheClaim() throws Exception {
        MainActivity main = Jobs.launch();
        Jobs.click(root(main), AppUpdates.tr("Войти по QR-коду с компьютера", "Sign in with a QR code from a computer"));
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        // The scanner must be started in phone-login mode for the scanned path to lead to a claim.
        assertTrue(scanner.getBooleanExtra("phoneLogin", false));
        String token = "PhoneToken0123456789abcdefghijklmnopqrstu";
        // phonePath reduces the scanned URL to its path, as the extra checked below shows:
        // "/auth/phone/scan/<token>/".
        Intent scanned = new Intent().putExtra("path", LoginQrScanner.phonePath("https://portal.example/auth/phone/scan/" + token + "/"));
        // A result that does not answer the latest request is stale.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent(scanned).putExtra("loginRequest", -1L));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK,
                scanned.putExtra("loginRequest", scanner.getLongExtra("loginRequest", -1)));
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("/auth/phone/scan/" + token + "/", login.getStringExtra("phonePath"));
        Robolectric.buildActivity(BrowserLoginActivity.class, login).setup();
        // Building the login screen from that intent makes it send the claim, which the server log
        // records with the token.
        Jobs.await(() -> Jobs.serverLog().contains("/auth/phone/claim/ token=" + token), 10_000);
    }

    @Test
    public void televisionPasswordSignInAsksForTheCode() throws Exception {
        // With the leanback feature the device counts as a television, so MainActivity shows its
        // own username and password fields.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        MainActivity main = Jobs.launch();
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        // Fields are gathered in view-tree order. The test takes index 0 as the username, 1 as the
        // password and 2 as the confirmation code field, which becomes visible only after the
        // first press.
        collect(root(main), fields);
        fields.get(0).setText("otp-user");
        fields.get(1).setText("otp-password");
        Jobs.click(root(main), AppLanguage.text("Войти"));
        Jobs.await(() -> fields.get(2).getVisibility() == View.VISIBLE, 10_000);
        assertTrue(Jobs.texts(main).contains(AppUpdates.tr("Введите код подтверждения.", "Enter the confirmation code.")));
        fields.get(2).setText("246810");
        Jobs.click(root(main), AppLanguage.text("Войти"));
        // Success needs both a stored television session and the username on the screen.
        Jobs.await(() -> TvSessionStore.get() != null && Jobs.texts(main).contains("otp-user"), 10_000);
        assertNotNull(SessionCookies.session(ApiClient.currentSessionCookie()));
        // Cabinet pages on the television open with its session.
        main.openCabinet("/profile/");
        // openCabinet must copy the television session into the WebView cookie jar for the origin.
        assertTrue(CookieManager.getInstance().getCookie(ApiClient.ORIGIN).contains(SessionCookies.session(TvSessionStore.get())));
    }

    /**
     * Depth-first, pre-order walk that appends every EditText under the view in layout order.
     */
    private static void collect(View view, java.util.List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        // With notifications set to ALWAYS, the control notification is shown while signed in, so
        // sign-out can be checked to remove it.
        ControlNotifications.setSetting(app, ControlNotifications.ALWAYS);
        StandIns.signIn();
        MainActivity main = Jobs.launch();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(ControlNotifications.ID));
        Jobs.await(() -> Jobs.texts(main).contains("demo"), 10_000);
        Jobs.click(root(main), AppLanguage.text("Настройки"));
        Jobs.click(root(main), AppLanguage.text("Выйти"));
        assertFalse(ControlNotifications.signedIn());
        assertTrue(Jobs.texts(main).contains(AppLanguage.text("Войти в кабинет")));
        assertNull(shadowOf(notifications).getNotification(ControlNotifications.ID));
    }

    @Test
    public void bellListsOpensAndMarksRead() throws Exception {
        StandIns.signIn();
        MainActivity main = Jobs.launch();
        Jobs.await(() -> Jobs.texts(main).contains("demo"), 10_000);
        // Clicking the bell opens a dialog whose items arrive in the background, hence the wait
        // for the notice title.
        Jobs.find(main, NotificationCenter.class).performClick();
        Jobs.await(() -> ShadowDialog.getLatestDialog() != null
                && Jobs.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Продлите доступ") != null, 10_000);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Jobs.click(dialog, "Продлите доступ");
        Jobs.click(dialog, AppUpdates.tr("Отметить прочитанным", "Mark as read"));
        // The server log holds the request body as escaped JSON, so the quotes appear with
        // backslashes in the match.
        Jobs.await(() -> Jobs.serverLog().contains("POST primary-panel.example/api/notifications/ {\\\"id\\\":\\\"notice:2\\\"}"), 10_000);
        Jobs.click(dialog, AppUpdates.tr("Тариф и оплата", "Plan and payment"));
        assertEquals(ApiClient.ORIGIN + "/payments/", shadowOf(Jobs.find(main, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void newsJobPostsANewNotice() throws Exception {
        StandIns.signIn();
        // onStartJob is called directly with null job parameters. The test relies on the job doing
        // its work on another thread, so each result is awaited.
        NewsJobService job = Robolectric.buildService(NewsJobService.class).create().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        job.onStartJob(null);
        // The first run only records the notice it saw in "news_notified" and posts no
        // notification.
        Jobs.await(() -> app.getSharedPreferences("news_notified", Context.MODE_PRIVATE).getAll().size() == 1, 10_000);
        assertEquals(0, shadowOf(notifications).size());
        ApiClient api = new ApiClient();
        api.session();
        // The test relies on this diagnostics post to give the next run a notice that has not been
        // recorded yet, so exactly one notification follows.
        api.post("/api/device/diagnostics/", new JSONObject().put("report", "test"));
        job.onStartJob(null);
        Jobs.await(() -> shadowOf(notifications).size() == 1, 10_000);
        api.post("/api/device/diagnostics/", new JSONObject().put("report", "test"));
        // On a television the job runs in a process of its own, with the session only in TvSessionStore.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        TvSessionStore.initialize(app);
        TvSessionStore.set(TvLogin.authenticate("demo", "demo-password"));
        // Clearing cookies and reading the session through LegacySessionMigration::current leaves
        // TvSessionStore as the only place the job can find a session.
        CookieManager.getInstance().removeAllCookies(null);
        ApiClient.useCookieSource(LegacySessionMigration::current);
        job.onStartJob(null);
        Jobs.await(() -> shadowOf(notifications).size() == 2, 10_000);
    }

    @Test
    public void statusSnapshotIsSentAgainAfterDelivery() throws Exception {
        // A new process: the report store still bound to an earlier test's application is let go.
        java.lang.reflect.Field store = ConnectionTrace.class.getDeclaredField("context");
        store.setAccessible(true);
        store.set(null, null);
        StandIns.signIn();
        MainActivity main = Jobs.launch();
        Jobs.await(() -> Jobs.texts(main).contains("demo"), 10_000);
        java.util.Set<String> delivered = new java.util.HashSet<>();
        // Each press must add a newly delivered report id to the set. A resend of an id already
        // delivered does not grow the set, so reaching 2 proves that a second, separate snapshot
        // was delivered.
        for (int press = 1; press <= 2; press++) {
            // Uploads wait out the first five seconds of an unfinished connection attempt.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Jobs.click(root(main), AppLanguage.text("Диагностика"));
            Jobs.click(root(main), AppUpdates.tr("Отправить снимок состояния", "Send a status snapshot"));
            int count = press;
            Jobs.await(() -> {
                try {
                    JSONObject report = ConnectionTrace.manualReport(app, "demo");
                    String id = report.optString("id");
                    if ("delivered".equals(report.optString("state")) && Jobs.serverLog().contains(id)) delivered.add(id);
                } catch (Exception unavailable) {
                    return false;
                }
                return delivered.size() == count;
            }, 20_000);
        }
    }

    @Test
    public void cabinetPageLoadsThemedAndRetriesOnce() throws Exception {
        StandIns.signIn();
        MainActivity main = Jobs.launch();
        main.openCabinet("/devices/");
        WebView web = Jobs.find(main, WebView.class);
        String url = ApiClient.ORIGIN + "/devices/";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The client answers the app's stylesheet path itself with a text/css response.
        WebResourceResponse css = client.shouldInterceptRequest(web, request(ApiClient.ORIGIN + NativeClientTheme.STYLESHEET_PATH, false));
        assertEquals("text/css", css.getMimeType());
        // Loading about:blank first makes a retry's reload visible as a change of the last loaded
        // URL.
        web.loadUrl("about:blank");
        // The first main-frame failure reloads the page once.
        client.onReceivedError(web, request(url, true), null);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        web.loadUrl("about:blank");
        // The second failure does not reload; the page stays blank and the error text is shown
        // instead.
        client.onReceivedError(web, request(url, true), null);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertTrue(Jobs.texts(main).contains(AppLanguage.text("Страница не ответила. Проверьте интернет.")));
        // A retry that loads gets the theme, and a later page's failure is shown.
        main.openCabinet("/devices/");
        WebView retried = Jobs.find(main, WebView.class);
        android.webkit.WebViewClient retriedClient = shadowOf(retried).getWebViewClient();
        // This error arrives before the new WebView's page has started. The page then starts and
        // finishes normally, and the theme script must still be evaluated.
        retriedClient.onReceivedError(retried, request(url, true), null);
        retriedClient.onPageStarted(retried, url, null);
        retriedClient.onPageFinished(retried, url);
        assertNotNull(shadowOf(retried).getLastEvaluatedJavascript());
        // A new navigation to /profile/ has started, so its failure is a first failure and is
        // shown.
        retriedClient.onPageStarted(retried, ApiClient.ORIGIN + "/profile/", null);
        retriedClient.onReceivedError(retried, request(ApiClient.ORIGIN + "/profile/", true), null);
        assertTrue(Jobs.texts(main).contains(AppLanguage.text("Страница не ответила. Проверьте интернет.")));
    }

    @Test
    public void aNavigationReportsItsFirstFailureOnly() {
        // Navigation 1 is opened with begin. failed() returns a Failure only for the first failure
        // of that navigation and null after it, and retryStarted reports that this first failure
        // gets a retry.
        WebDocumentErrors errors = new WebDocumentErrors();
        String url = ApiClient.ORIGIN + "/devices/";
        errors.begin(1, url);
        WebDocumentErrors.Failure first = errors.failed(1, url, true, "GET", WebDocumentErrors.Kind.HTTP);
        assertNull(errors.failed(1, url, true, "GET", WebDocumentErrors.Kind.NETWORK));
        assertTrue(errors.retryStarted(first));
    }

    /**
     * Builds a minimal request for the given URL: the method is always GET, headers are empty, and
     * it is never a redirect or a user gesture. main marks it as a main-frame load.
     */
    private static android.webkit.WebResourceRequest request(String url, boolean main) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void tariffShowsTheTermsAndPaymentOpensTheCabinet() throws Exception {
        StandIns.signIn();
        StandIns.installEngine(app);
        StandIns.wifi(app);
        // A null prepare result makes VpnService.prepare report that the VPN permission is already
        // granted, so no consent screen is started.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = Jobs.launch();
        Jobs.find(main, VpnPowerButton.class).performClick();
        // A null controller asks Jobs to build the service from the started intents and run them.
        ServiceController<ObtatixVpnService> service = Jobs.runStartedServices(null);
        Jobs.await(() -> "expired".equals(ObtatixVpnService.snapshot().state), 30_000);
        Jobs.click(root(main), AppLanguage.text("Тариф"));
        // The assertion message carries all the screen text, so a failure shows what the tariff
        // page showed instead of the zero countdown.
        assertTrue(Jobs.texts(main), Jobs.texts(main).contains("00:00:00"));
        assertTrue(Jobs.texts(main).contains(AppUpdates.tr("Написать в Telegram", "Message on Telegram")));
        // A "payment" notification intent that reaches a running activity through onNewIntent
        // opens the cabinet payments page.
        main.onNewIntent(MainActivity.notificationIntent(app, "payment"));
        assertEquals(ApiClient.ORIGIN + "/payments/", shadowOf(Jobs.find(main, WebView.class)).getLastLoadedUrl());
        // This class has no @After step, so the service is destroyed here.
        service.destroy();
    }
}
