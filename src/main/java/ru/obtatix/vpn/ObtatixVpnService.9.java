/*
 * Runs the VPN service side of a connection attempt: it enforces a time-limited access term,
 * records a typed outcome for each attempt, and writes failure diagnostics. The ticket held in
 * latest identifies the current attempt, and every asynchronous step compares the ticket it
 * captured against it, quitting once it is superseded. acceptTerms stores new terms and posts a
 * main-thread timer. When the term runs out, that timer fences tunnel starts, tears down the
 * transport, engine and tunnel descriptor on expiryWorker, and then queues stopForExpired on
 * worker. Errors pass through typedCause into AttemptIdentity records and through recordDiagnostic
 * into telemetry, trace reports and shared preferences.
 */
package ru.obtatix.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

public final class ObtatixVpnService extends VpnService {
  /**
   * Static, so it is shared across instances. It is replaced as a whole pair in acceptTerms and
   * never changed in place.
   */
  private static volatile TermsSnapshot latestTerms;
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  /**
   * Runs the expiry teardown apart from worker; once the teardown finishes, it queues
   * stopForExpired on worker.
   */
  private final ScheduledExecutorService expiryWorker =
      Executors.newSingleThreadScheduledExecutor();
  private final LegacyTunnelRetention legacyTunnelRetention =
      new LegacyTunnelRetention();
  /**
   * Ticket of the current attempt. Callbacks capture a ticket and compare it with latest.get() to
   * find out whether they have been superseded.
   */
  private final AtomicLong latest = new AtomicLong();
  /**
   * refFor hands this back only when its ticket matches, so outcomes for a stale attempt are
   * dropped in typed.
   */
  private volatile AttemptRef attemptRef = new AttemptRef(0, "");
  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile boolean connectionRequested;
  private CoreConfig config;
  private ParcelFileDescriptor tun;
  private ConnectivityManager connectivity;
  private volatile Network currentNetwork;
  private volatile PoolLease poolLease;
  private volatile AccessTerms accessTerms;
  private Runnable expiryCallback;
  private long nextTermsRefresh;
  /**
   * Engine process id, or -1 when there is none. The expiry teardown reads it and resets it to -1
   * before stopping, so a later teardown finds nothing to stop.
   */
  private volatile int pid = -1;
  private boolean nativeMode;
  private final NativeAwgTransport nativeTransport = new NativeAwgTransport();
  private long attemptBegan;
  private long startupBegan;
  private EngineDiagnostics.StartupTrace startupTrace;
  private ConnectionTrace connectionTrace;
  private String telemetryOwner = "";
  private String attemptLocation = "AUTO";

  private static final class TermsSnapshot {
    final String accessId;
    final AccessTerms terms;

    TermsSnapshot(String accessId, AccessTerms terms) {
      this.accessId = accessId;
      this.terms = terms;
    }
  }

  private static final class AttemptRef {
    final long ticket;
    final String id;
    /**
     * Captured once at construction and passed to AttemptIdentity on every record for this
     * attempt.
     */
    final ServiceAttemptHooks.Ref typed;

    AttemptRef(long ticket, String id) {
      this.ticket = ticket;
      this.id = id;
      this.typed = AttemptIdentity.capture(ticket, id);
    }
  }

  private static final class AccessStatusDeniedException
      extends AutoStartRetry.DeniedException {
    AccessStatusDeniedException() {
      super("Доступ больше недействителен. Обновите кабинет.");
    }
  }

  private static final class AccessExpiredException extends IOException {
    AccessExpiredException() {
      super("Срок доступа закончился. Откройте «Тариф и оплата» для продления.");
    }
  }

  private void acceptTerms(
      long ticket, int generation, String accessId, String token, AccessTerms terms) {
    checkCurrent(ticket);
    // Uses reference comparison, so only a different terms object renews the start generation;
    // accepting the same instance again keeps it.
    if (accessTerms != terms) legacyTunnelRetention.renewStartGeneration();
    accessTerms = terms;
    latestTerms = new TermsSnapshot(accessId, terms);
    PoolLease currentPoolLease = poolLease;
    // Lease expiry is armed only while a lease exists and has not already expired.
    if (currentPoolLease != null && !currentPoolLease.expired()) {
      armLeaseExpiry(ticket, generation, accessId, token);
    }
    // Uses the elapsed-realtime clock, which does not jump when the wall clock is changed; the
    // next refresh falls one minute after acceptance.
    nextTermsRefresh = SystemClock.elapsedRealtime() + 60_000L;
    // Drops the timer posted for the previous terms, so only the callback for the newest terms
    // stays tracked.
    if (expiryCallback != null) main.removeCallbacks(expiryCallback);
    expiryCallback = null;
    warnAboutTerm(terms);
    // Unenforced or unlimited terms get no expiry timer.
    if (terms.enforced && !terms.unlimited) {
      // Captured at acceptance so invalidateStarts can tell whether this generation is still the
      // live one when the timer fires.
      final long lifecycleGeneration = legacyTunnelRetention.generation();
      expiryCallback = () -> {
        // Runs on the main thread. It acts only if the same attempt, the same terms object and a
        // live connection request are all still in place and the terms now count as blocked.
        if (ticket != latest.get() || !connectionRequested || accessTerms != terms || !terms.blocked(SystemClock.elapsedRealtime())) {
          return;
        }
        long fence = legacyTunnelRetention.invalidateStarts(lifecycleGeneration);
        // A negative fence means this generation was already closed elsewhere.
        if (fence < 0) {
          return;
        }
        // Cleanup and cancellation happen on the main thread first; the heavier teardown then
        // moves off it.
        legacyTunnelRetention.terminalCleanup();
        cancelRequest();
        expiryWorker.execute(() -> {
          legacyTunnelRetention.serializeOwnerTeardown(() -> {
            // State can change between posting and running, so every condition is checked again.
            // The generation must also still equal the fence, which means any renewal since then
            // cancels the teardown.
            if (legacyTunnelRetention.generation() != fence || ticket != latest.get()
                || !connectionRequested || accessTerms != terms
                || !terms.blocked(SystemClock.elapsedRealtime())) {
              return;
            }
            // Order matters: the native transport closes first, then the engine process stops,
            // then the tunnel descriptor closes.
            if (nativeMode) nativeTransport.close();
            int engine = pid;
            pid = -1;
            if (engine > 0) {
              try {
                NativeCore.stop(engine);
              } catch (LinkageError unavailable) {
                // Still close the tunnel descriptor below.
              }
            }
            ParcelFileDescriptor current = tun;
            tun = null;
            if (current != null) {
              try {
                current.close();
              } catch (IOException ignored) {}
            }
          });
          // Hand the expiry stop to the worker after the tunnel is torn down.
          if (ticket != latest.get() || !connectionRequested || accessTerms != terms) {
            return;
          }
          try {
            worker.execute(() -> {
              // Checked once more on worker, because new terms may have arrived while the task
              // waited in the queue.
              if (ticket == latest.get() && connectionRequested && accessTerms == terms && terms.blocked(SystemClock.elapsedRealtime())) {
                stopForExpired(ticket, generation, accessId, token);
              }
            });
          } catch (RejectedExecutionException ignored) {
            // The worker has been shut down.
          }
        });
      };
      // The delay is the time left in the term; for example, with 90 000 ms remaining the callback
      // runs 90 seconds later.
      main.postDelayed(expiryCallback, terms.remainingMillis(SystemClock.elapsedRealtime()));
    }
  }

  /**
   * Records an AUTH failure while the ref still matches the ticket. It then clears
   * connectionRequested so pending expiry checks give up, cleans up, publishes the "expired"
   * status and a notification, and leaves the foreground.
   */
  private void stopForExpired(long ticket, int generation, String accessId, String token) {
    if (ticket != latest.get()) return;
    typed(refFor(ticket), BetaAttempt.Kind.FAILURE, BetaAttempt.Cause.AUTH);
    connectionRequested = false;
    cleanup();
    publish(ticket, "expired", "Срок доступа закончился. Нажмите «Оплатить доступ».", accessId, token);
    termNotification("Срок доступа истёк", "Откройте приложение и нажмите «Оплатить доступ».");
    finishForeground(ticket, generation);
  }

  /**
   * Warns at most once per warningKey; the last key warned about is kept under "warned_expiry" in
   * the status preferences.
   */
  private void warnAboutTerm(AccessTerms terms) {
    if (!terms.warning(SystemClock.elapsedRealtime())) return;
    String interval = terms.warningKey();
    if (interval.equals(getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).getString("warned_expiry", ""))) {
      return;
    }
    getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit()
        .putString("warned_expiry", interval)
        .apply();
    // Rounds seconds up to whole minutes with a floor of 1. For example, 61 s gives (61+59)/60 =
    // 2, and 0 s gives 0, which is raised to 1.
    long minutes = Math.max(1, (terms.remainingSeconds(SystemClock.elapsedRealtime()) + 59) / 60);
    termNotification(
        AppLanguage.text("Доступ заканчивается через ")
            + NumberFormat.getIntegerInstance(Locale.forLanguageTag(AppLanguage.resolved()))
                .format(minutes)
            + AppLanguage.text(" мин."),
        "Для продления откройте приложение и выберите «Тариф и оплата».");
  }

  /**
   * Both strings go through AppLanguage.text. The fixed id 902 makes each term notification
   * replace the one before it.
   */
  private void termNotification(String title, String text) {
    title = AppLanguage.text(title);
    text = AppLanguage.text(text);
    Intent payment = MainActivity.notificationIntent(this, "payment");
    Notification.Builder builder = new Notification.Builder(this, "obtatix_access_term")
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setSmallIcon(R.drawable.ic_stat_obtatix)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setAutoCancel(true);
    // Tapping the notification opens the payment screen only when MainActivity supplies an intent.
    // Request code 3 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
    if (payment != null) {
      builder.setContentIntent(PendingIntent.getActivity(
          this,
          3,
          payment,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    try {
      getSystemService(NotificationManager.class).notify(902, builder.build());
    } catch (SecurityException ignored) {
      // Posting the notification may be denied; it is optional.
    }
  }

  /**
   * Maps the startup stage to a step name, treating a missing trace as session_allocate. It then
   * derives an error code and publishes both to ClientContext, telemetry and the connection trace,
   * and finally stores the support text under a fresh random report_id.
   */
  private void recordDiagnostic(Throwable error) {
    trace("failure");
    String step = startupTrace == null
        ? "session_allocate"
        : switch (startupTrace.stage) {
          case CREATE_TUN -> "tunnel_install";
          case START_ENGINE, WAIT_ENGINE -> "engine_prepare";
          case PREPARE_PROFILE -> "config_build";
          case CHECK_SERVER -> "handshake";
          case AUTH_SESSION, CHECK_ACCESS -> "support_check";
          case SESSION_ALLOCATE -> "session_allocate";
          case CONNECTED -> "unexpected_stop";
          default -> "session_allocate";
        };
    // A null error means the engine stopped on its own. An ApiClient.Failure with status 403
    // yields "api_403".
    String code = error == null ? "engine_stopped" : error instanceof SocketTimeoutException
        ? "timeout"
        : error instanceof ApiClient.Failure
            ? "api_" + ((ApiClient.Failure) error).status
            : "connection_failed";
    ClientContext.step = step;
    ClientContext.errorCode = code;
    ClientContext.coreMessage = error == null ? "" : String.valueOf(error.getMessage());
    ConnectionTelemetry.event(this, telemetryOwner, step, false, code,
        SystemClock.elapsedRealtime() - attemptBegan, attemptLocation);
    String status = "not-started";
    // If the native library is unavailable, the status stays "not-started".
    try {
      status = nativeMode
          ? nativeTransport.running() ? "native-awg-running" : "native-awg-stopped"
          : NativeCore.exitStatus();
    } catch (LinkageError unavailable) {}
    // The elapsed time and network are stamped onto the trace before it is described, so both
    // appear in the report.
    if (startupTrace != null) {
      startupTrace.elapsedMillis = SystemClock.elapsedRealtime() - startupBegan;
      startupTrace.network = diagnosticNetwork();
    }
    String support = EngineDiagnostics.describeFailure(this,
        config == null ? null : config.logFile, status, error, startupTrace);
    // Errors while building or sending the report are swallowed; the preferences write below still
    // happens.
    try {
      AutomaticDiagnostic.Snapshot snapshot = AutomaticDiagnostic.format(
          this, error, startupTrace, config == null ? null : config.logFile);
      if (connectionTrace != null) {
        connectionTrace.report(support, snapshot);
      } else {
        ConnectionTrace.rememberLocalReport(this, telemetryOwner, support, snapshot);
      }
    } catch (Exception ignored) {
    }
    getSharedPreferences("obtatix_vpn_status", MODE_PRIVATE).edit()
        .putString("diagnostic", support)
        .putString("report_id", UUID.randomUUID().toString())
        .apply();
  }

  /**
   * When the active network is a VPN, the capabilities of currentNetwork are used instead. Wi-Fi
   * takes precedence over cellular, then Ethernet. A RuntimeException from the connectivity
   * service yields UNKNOWN.
   */
  private EngineDiagnostics.NetworkKind diagnosticNetwork() {
    try {
      Network network = connectivity.getActiveNetwork();
      NetworkCapabilities caps = network == null ? null : connectivity.getNetworkCapabilities(network);
      if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        caps = currentNetwork == null ? null : connectivity.getNetworkCapabilities(currentNetwork);
      }
      if (caps == null) return EngineDiagnostics.NetworkKind.NONE;
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return EngineDiagnostics.NetworkKind.WIFI;
      }
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        return EngineDiagnostics.NetworkKind.CELLULAR;
      }
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        return EngineDiagnostics.NetworkKind.ETHERNET;
      }
      return EngineDiagnostics.NetworkKind.OTHER;
    } catch (RuntimeException ignored) {
      return EngineDiagnostics.NetworkKind.UNKNOWN;
    }
  }

  /**
   * Polls every 100 ms for up to 20 s, stopping early if the engine process dies. The engine
   * counts as ready when its version text contains the expected string and its tun config is
   * enabled with file descriptor 3.
   */
  private void waitForCore(long ticket) throws Exception {
    long deadline = SystemClock.elapsedRealtime() + 20_000L;
    while (SystemClock.elapsedRealtime() < deadline) {
      checkCurrent(ticket);
      if (!NativeCore.isAlive(pid)) {
        throw new IOException("VPN-движок не смог запуститься на устройстве.");
      }
      try {
        // Each controller call may take up to 800 ms, so the last round can run past the 20 s
        // deadline.
        JSONObject ready = controller(ticket, "/version", 800);
        JSONObject configuration = controller(ticket, "/configs", 800);
        JSONObject tunConfig = configuration.optJSONObject("tun");
        if (ready.optString("version").contains("1.19.30")
            && tunConfig != null
            && tunConfig.optBoolean("enable")
            && tunConfig.optInt("file-descriptor") == 3) {
          return;
        }
      } catch (IOException ignored) {
        // Not ready yet; retry.
      }
      Thread.sleep(100);
    }
    // typedCause classifies this exception as TIMEOUT.
    throw new StartupProbe.BudgetExpired("VPN-движок не подтвердил готовность интерфейса. Попробуйте подключиться снова.");
  }

  /**
   * Returns null for a stale ticket, which makes typed a no-op.
   */
  private AttemptRef refFor(long ticket) {
    AttemptRef ref = attemptRef;
    return ref.ticket == ticket ? ref : null;
  }

  /**
   * A missing network or a RuntimeException from the connectivity service yields UNKNOWN.
   */
  private BetaAttempt.Network typedNetwork(Network network) {
    try {
      return typedNetwork(network == null
          ? null
          : connectivity.getNetworkCapabilities(network));
    } catch (RuntimeException ignored) {
      return BetaAttempt.Network.UNKNOWN;
    }
  }

  /**
   * Null capabilities map to UNKNOWN here, whereas diagnosticNetwork maps them to NONE. Wi-Fi
   * takes precedence over cellular, then Ethernet.
   */
  private BetaAttempt.Network typedNetwork(NetworkCapabilities caps) {
    if (caps == null) return BetaAttempt.Network.UNKNOWN;
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      return BetaAttempt.Network.WIFI;
    }
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      return BetaAttempt.Network.CELLULAR;
    }
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
      return BetaAttempt.Network.ETHERNET;
    }
    return BetaAttempt.Network.UNKNOWN;
  }

  /**
   * NONE is returned only when no underlying network has been recorded.
   */
  private BetaAttempt.Network typedNetwork() {
    Network network = currentNetwork;
    return network == null ? BetaAttempt.Network.NONE : typedNetwork(network);
  }

  /**
   * Samples currentNetwork at the moment the outcome is recorded.
   */
  private void typed(AttemptRef ref, BetaAttempt.Kind kind,
      BetaAttempt.Cause cause) {
    typed(ref, kind, typedNetwork(), cause);
  }

  private void typed(AttemptRef ref, BetaAttempt.Kind kind,
      BetaAttempt.Network network, BetaAttempt.Cause cause) {
    if (ref == null) return;
    AttemptIdentity.record(ref.typed, kind, network, cause);
  }

  /**
   * The first matching rule wins. Startup timeouts come first, then boot failures found along the
   * cause chain, then a JSON error during the CONFIG or BUILD phase. Everything else goes to
   * ServiceAttemptHooks with a denied flag built from the top-level error only.
   */
  private BetaAttempt.Cause typedCause(AttemptRef ref, Throwable error) {
    int status = error instanceof ApiClient.Failure
        ? ((ApiClient.Failure) error).status
        : 0;
    boolean denied = status == 401
        || status == 403
        || error instanceof AccessStatusDeniedException
        || error instanceof AccessExpiredException
        || error instanceof RoutingBaseCache359.AuthorityDenied
        || error instanceof PoolLease.Revoked;
    if (error instanceof BootStartupRetry.Expired
        || error instanceof StartupProbe.BudgetExpired) {
      return BetaAttempt.Cause.TIMEOUT;
    }
    Throwable cur = error;
    // Checks at most the error and seven of its causes. A LastFailure with any other status or
    // kind does not end the walk.
    for (int d = 0; d < 8 && cur != null; cur = cur.getCause(), d++) {
      if (cur instanceof BootStartupRetry.LastFailure) {
        BootStartupRetry.LastFailure boot =
            (BootStartupRetry.LastFailure) cur;
        if (boot.httpStatus == 401 || boot.httpStatus == 403) {
          return BetaAttempt.Cause.AUTH;
        }
        if (boot.kind == BootStartupRetry.TransportKind.SOCKET_TIMEOUT) {
          return BetaAttempt.Cause.TIMEOUT;
        }
        if (boot.kind == BootStartupRetry.TransportKind.UNKNOWN_HOST) {
          return BetaAttempt.Cause.DNS;
        }
      }
    }
    ServiceAttemptHooks.Phase phase = AttemptIdentity.phase(ref == null ? null : ref.typed);
    if (error instanceof JSONException
        && (phase == ServiceAttemptHooks.Phase.CONFIG
            || phase == ServiceAttemptHooks.Phase.BUILD)) {
      return BetaAttempt.Cause.CONFIG;
    }
    return ServiceAttemptHooks.cause(error, denied, phase);
  }

  /**
   * A CANCELLED cause is recorded as a CANCEL kind; every other cause is recorded as a FAILURE.
   */
  private void typedFailure(AttemptRef ref, Throwable error) {
    BetaAttempt.Cause cause = typedCause(ref, error);
    typed(ref, cause == BetaAttempt.Cause.CANCELLED
        ? BetaAttempt.Kind.CANCEL : BetaAttempt.Kind.FAILURE, cause);
  }

  /**
   * Does nothing without a connection trace. The details combine the transport counters from the
   * log with the network kind in lower case, a transport label and, when a startup trace exists,
   * its probe count and an HTTP status clamped to at least 0 (so -1 becomes 0).
   */
  private void trace(String event) {
    try {
      if (connectionTrace == null) return;
      JSONObject details = EngineDiagnostics.transportCounters(this,
              config == null ? null : config.logFile)
          .put("network", diagnosticNetwork().name().toLowerCase(Locale.ROOT))
          .put("transport", nativeMode ? "native-awg" : "mihomo-awg");
      if (startupTrace != null) {
        details.put("probe_count", startupTrace.attempts)
            .put("http_status", Math.max(0, startupTrace.httpStatus));
      }
      connectionTrace.event(event, details);
    } catch (Exception ignored) {
      // Tracing is best effort.
    }
  }

}
