/*
 * Runs a sign-in flow in which the device shows a short code that the user confirms in a browser
 * or, when the intent carries "phonePath", on a computer. onCreate builds the screen and requests
 * the challenge on a single worker thread; back on the main thread it schedules the expiry timeout
 * and a poll every three seconds, and each poll runs on the worker and posts its outcome back. A
 * cookie string finishes with RESULT_OK and the cookies, network errors keep polling, and other
 * errors stop through fail. onDestroy cancels everything and revokes the challenge unless sign-in
 * completed.
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BrowserLoginActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final BrowserLogin login = new BrowserLogin();
    private TextView status;
    private TextView code;
    private Button open;
    private String url;
    /**
     * Elapsed-realtime instant when the challenge expires; poll is only scheduled after it is set.
     */
    private long deadline;
    /**
     * Set only in onDestroy; posted callbacks check it so nothing touches the views after
     * destruction.
     */
    private boolean ended;
    /**
     * True once cookies were returned, which keeps onDestroy from revoking the successful login.
     */
    private boolean complete;
    /**
     * Set by fail to halt polling while the error stays on screen.
     */
    private boolean stopped;
    /**
     * True while a poll request runs on the worker, so a poll that fires meanwhile returns at once
     * instead of stacking requests.
     */
    private boolean pending;
    private boolean phoneLogin;

    /**
     * Fires once after the challenge lifetime: calls login.abort and reports Expired unless the
     * activity is already destroyed.
     */
    private final Runnable timeout = () -> {
        if (!ended) {
            login.abort();
            fail(new BrowserLogin.Expired());
        }
    };

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (ended || stopped || pending) return;
            // Checked against the same deadline as the posted timeout, so a poll that runs late
            // after network retries still stops at expiry.
            if (SystemClock.elapsedRealtime() >= deadline) {
                timeout.run();
                return;
            }
            pending = true;
            worker.execute(() -> {
                try {
                    // Blocking call kept off the main thread; a null result leads to another poll
                    // three seconds later.
                    String cookies = login.poll();
                    ui.post(() -> {
                        pending = false;
                        if (ended || stopped) return;
                        if (cookies != null) {
                            complete = true;
                            // Return the session cookies to the caller.
                            setResult(RESULT_OK, new Intent()
                                    .putExtra("sessionCookies", cookies)
                                    .putExtra("loginRequest", getIntent()
                                            .getLongExtra("loginRequest", -1)));
                            finish();
                        } else {
                            ui.postDelayed(poll, 3_000);
                        }
                    });
                } catch (Exception error) {
                    ui.post(() -> {
                        pending = false;
                        if (ended || stopped) return;
                        // Connection-type failures count as temporary: polling continues until the
                        // deadline instead of failing.
                        if (error instanceof SocketTimeoutException
                                || error instanceof UnknownHostException
                                || error instanceof ConnectException) {
                            status.setText(tr("Ожидаем интернет. Вход продолжится, пока действует код.", "Waiting for internet. Sign-in will continue while the code is valid."));
                            ui.postDelayed(poll, 3_000);
                        } else {
                            fail(error);
                        }
                    });
                }
            });
        }
    };

    private String tr(String ru, String en) { return AppUpdates.tr(ru, en); }

    private int dp(int value) {
        // Converts density-independent units to pixels, e.g. 24 at density 2.0 gives 48.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Preserve the caller request identifier for every completion path.
        setResult(RESULT_CANCELED, new Intent().putExtra(
                "loginRequest", getIntent().getLongExtra("loginRequest", -1)));
        PremiumUi.configure(this);
        String phoneCode = getIntent().getStringExtra("phonePath");
        // The presence of the extra selects the QR flow; its value is passed to beginPhone.
        phoneLogin = phoneCode != null;
        // FLAG_SECURE keeps the sign-in code out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(32), dp(24), dp(24));
        root.setBackgroundColor(PremiumUi.BG);

        TextView title = new TextView(this);
        title.setText(tr(phoneLogin ? "Вход по QR-коду" : "Вход через браузер", phoneLogin ? "Sign in with QR" : "Sign in using your browser"));
        title.setTextColor(PremiumUi.TEXT);
        title.setTextSize(24);
        root.addView(title);

        status = new TextView(this);
        status.setTextColor(PremiumUi.MUTED);
        status.setTextSize(16);
        status.setPadding(0, dp(20), 0, dp(20));
        status.setText(tr("Готовим защищённый вход…", "Preparing secure sign-in…"));
        root.addView(status);

        code = new TextView(this);
        code.setTextColor(PremiumUi.TEXT);
        code.setTextSize(38);
        code.setGravity(Gravity.CENTER);
        code.setText("—");
        root.addView(code);

        open = new Button(this);
        open.setText(tr("Открыть браузер", "Open browser"));
        open.setEnabled(false);
        open.setOnClickListener(view -> openBrowser());
        root.addView(open);
        PremiumUi.button(open, true);

        Button back = new Button(this);
        back.setText(tr("Отмена", "Cancel"));
        back.setOnClickListener(view -> finish());
        PremiumUi.button(back, false);
        root.addView(back);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // In the phone flow the browser button is hidden and stays disabled.
        if (phoneLogin) open.setVisibility(View.GONE);

        worker.execute(() -> {
            try {
                BrowserLogin.Challenge challenge = phoneLogin
                        ? login.beginPhone(phoneCode) : login.begin();
                ui.post(() -> {
                    // The challenge is applied only if the activity has not been destroyed
                    // meanwhile.
                    if (ended) return;
                    url = challenge.url;
                    code.setText(challenge.code);
                    open.setEnabled(!phoneLogin);
                    // Uses elapsedRealtime so wall-clock changes do not shift expiry; multiplying
                    // by 1_000L keeps long arithmetic, e.g. 600 seconds gives 600000.
                    deadline = SystemClock.elapsedRealtime()
                            + challenge.seconds * 1_000L;
                    status.setText(tr(phoneLogin
                            ? "Сверьте этот код на компьютере и нажмите там «Подтвердить вход на телефон». Приложение войдёт автоматически."
                            : "В браузере выберите аккаунт и подтвердите этот код. Затем вернитесь в OBTATIX VPN.",
                            phoneLogin
                            ? "Match this code on your computer and approve sign-in there. This app will sign in automatically."
                            : "Choose your account and confirm this code in the browser, then return to OBTATIX VPN."));
                    // The timeout and first poll are scheduled only once the challenge exists, so
                    // polling never starts without a deadline.
                    ui.postDelayed(timeout, challenge.seconds * 1_000L);
                    ui.postDelayed(poll, 3_000);
                    // The browser flow opens the link once automatically; the button lets the user
                    // reopen it.
                    if (!phoneLogin) openBrowser();
                });
            } catch (Exception error) {
                ui.post(() -> fail(error));
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        ThemePalette selected = PremiumUi.configure(this);
        // Views are recolored only when configure returns a palette other than
        // PremiumUi.snapshot().
        if (selected != PremiumUi.snapshot()) {
            PremiumUi.recolor(getWindow().getDecorView(), selected);
            PremiumUi.recolorDialogs(selected);
        }
    }

    private void openBrowser() {
        // Ignored before the challenge URL arrives or after destruction.
        if (ended || url == null) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            // No app can open the link; suggest another way to sign in.
            status.setText(tr(
                    "Установите браузер или используйте вход по логину и паролю.", "Install a browser or sign in with your username and password."));
        }
    }

    private void fail(Exception error) {
        if (ended) return;
        // Polling and the timeout are cancelled and the error is shown; the activity stays open
        // until the user leaves.
        stopped = true;
        ui.removeCallbacks(poll);
        ui.removeCallbacks(timeout);
        open.setEnabled(false);
        status.setText(AppLanguage.error(error));
    }

    @Override
    public void onBackPressed() { finish(); }

    @Override
    protected void onDestroy() {
        // Set first so callbacks already queued, or posted later by the worker, do nothing.
        ended = true;
        ui.removeCallbacksAndMessages(null);
        login.abort();
        // Revoke is queued before shutdown, which still runs already-submitted tasks, so an
        // unfinished challenge is revoked after any running request ends.
        if (!complete) worker.execute(login::revoke);
        worker.shutdown();
        super.onDestroy();
    }
}
