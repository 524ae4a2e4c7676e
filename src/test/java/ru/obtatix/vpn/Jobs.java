/*
 * Helpers that let the Robolectric tests drive the app from the test thread. launch opens
 * MainActivity from a launcher intent. runStartedServices replays the service starts the app
 * queued into one ObtatixVpnService controller. await and click idle the main looper, so work
 * posted by handlers or worker threads runs before the next assertion. The view searches walk the
 * hierarchy depth-first and skip views that are not VISIBLE, except find. serverLog and fetch read
 * HTTP responses as UTF-8 text.
 */
package ru.obtatix.vpn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Drives the app the way the phone does: the launcher opens screens, started services run. */
final class Jobs {
    private Jobs() {
    }

    static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("ru.obtatix.vpn", MainActivity.class.getName());
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Runs the service commands the app has started so far; returns the last controller. */
    static ServiceController<ObtatixVpnService> runStartedServices(ServiceController<ObtatixVpnService> service) {
        Context app = RuntimeEnvironment.getApplication();
        Intent started;
        // Each getNextStartedService call removes one recorded start, so later calls see only
        // starts made since the previous drain.
        while ((started = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
            // Starts aimed at other services are consumed and ignored.
            if (!ObtatixVpnService.class.getName().equals(started.getComponent().getClassName())) continue;
            // The controller is built once, from the first matching intent, and reused, so every
            // later command reaches the same service instance.
            if (service == null) service = Robolectric.buildService(ObtatixVpnService.class, started).create();
            service.withIntent(started).startCommand(0, 1);
        }
        return service;
    }

    /** Lets the main thread run what the workers post until the condition holds. */
    static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Idles the looper, checks the condition, then sleeps 25 ms so background threads can
        // progress; the condition is checked only after each idle pass.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        // The failure message carries the service snapshot, the stored "diagnostic" text and every
        // logged throwable, for diagnosing a timeout.
        fail("timed out; service state " + ObtatixVpnService.snapshot().state + ": "
                + ObtatixVpnService.snapshot().message + "\n" + RuntimeEnvironment.getApplication()
                .getSharedPreferences("obtatix_vpn_status", Context.MODE_PRIVATE).getString("diagnostic", "") + logs());
    }

    private static String logs() {
        StringBuilder out = new StringBuilder();
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            // Only log entries that carry a throwable are kept, each followed by its stack trace.
            if (item.throwable != null) out.append('\n').append(item.tag).append(": ").append(item.msg)
                    .append(" ").append(android.util.Log.getStackTraceString(item.throwable));
        }
        return out.toString();
    }

    /** Clicks the view showing this text, or its nearest clickable parent. */
    static void click(View root, String text) {
        // The exact, trimmed match is tried first, so a short label does not hit a longer text
        // that merely contains it; a substring match is the fallback.
        View view = withExactText(root, text);
        if (view == null) view = withText(root, text);
        // Fails with the sought text as the message; the loop below climbs to the nearest
        // clickable ancestor, because the text is often a label inside a clickable row.
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Idling runs what the click handler posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View withExactText(View root, String text) {
        // A hidden subtree is skipped as a whole, so text on a screen behind another is never
        // matched; the first match in child order wins.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof android.widget.TextView
                && ((android.widget.TextView) root).getText().toString().trim().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withExactText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View withText(View root, String text) {
        // Same walk as withExactText, but with an untrimmed substring match.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof android.widget.TextView
                && ((android.widget.TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The panel's record of the requests it received. */
    static String serverLog() {
        try {
            // Any failure, including a server that is not running, yields an empty string, so
            // contains checks fail instead of throwing.
            return fetch("https://primary-panel.example/_standin/log");
        } catch (Exception unavailable) {
            return "";
        }
    }

    static String fetch(String url) throws Exception {
        // getInputStream throws for HTTP error statuses, so only a successful body is returned.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Every text on the screen, one per line. */
    static String texts(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Each visible TextView adds its text, including empty text, on its own line in
        // depth-first order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.TextView) out.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // Unlike the text searches, this ignores visibility; it returns the root itself or the
        // first match found depth-first.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(MainActivity activity, Class<T> type) {
        // Fails with the type's simple name when no such view exists.
        T view = find(activity.getWindow().getDecorView(), type);
        assertNotNull(type.getSimpleName(), view);
        return view;
    }
}
