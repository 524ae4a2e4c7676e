/*
 * Keeps one scope's routing rule base verified, cached on disk and periodically refreshed. The
 * constructor loads the current cache file. If that file exists but fails to load, it falls back
 * to the applied copy and then the backup copy, and a rejection marker file discards any loaded
 * base. refresh runs only when due by the boot clock: it derives the native URL, fetches it
 * through a Transport with a conditional ETag, checks status, authority headers and document
 * identity, parses the snapshot with RoutingBase, then writes the old base to backup and the new
 * one to current by atomic replacement. Cache-file parses share one static memo slot keyed by
 * scope, digest and raw bytes. Failed refreshes retry after 30 s, 2 min and 10 min, then fall back
 * to the regular interval.
 */
package ru.obtatix.vpn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

final class RoutingBaseCache {
  /**
   * Raw file bytes above this limit are parsed but never memoized; the limit is 4 MiB or a 32nd of
   * the maximum heap, whichever is smaller, so a 64 MiB heap gives 2 MiB.
   */
  private static final int MEMO_BYTE_LIMIT =
      (int) Math.min(4L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 32);

  /**
   * The base is held weakly so the collector may reclaim it, and strongly only when the strong
   * flag is set; the raw bytes are kept so a hit needs an exact byte match, not just an equal
   * digest.
   */
  private static final class ParsedMemo {
    final String scope;
    final byte[] digest;
    final byte[] bytes;
    final WeakReference<RoutingRuleCompiler.Base> base;
    final RoutingRuleCompiler.Base strongBase;

    ParsedMemo(
        String scope, byte[] digest, byte[] bytes, RoutingRuleCompiler.Base base,
        boolean strong) {
      this.scope = scope;
      this.digest = digest;
      this.bytes = bytes;
      this.base = new WeakReference<>(base);
      this.strongBase = strong ? base : null;
    }
  }

  /**
   * Parsed bases whose estimate exceeds 16 MiB, or a 16th of the maximum heap if that is smaller,
   * are memoized only weakly.
   */
  private static final long MEMO_BASE_LIMIT =
      Math.min(16L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 16);

  /**
   * Estimates heap use as 4096 bytes plus, for each rule, a 16-byte slot and its characters at two
   * bytes each plus 96 bytes of overhead, rounded up to a multiple of 8; a 10-character rule costs
   * 16 + ((20 + 96 + 7) & ~7) = 16 + 120 = 136.
   */
  private static long baseEstimate(RoutingRuleCompiler.Base base) {
    long bytes = 4096;
    for (List<String> rules : Arrays.asList(base.directDomains, base.vpnDomains, base.prefixes)) {
      bytes += rules.size() * 16L;
      for (String value : rules) bytes += ((long) value.length() * 2 + 96 + 7) & ~7L;
    }
    return bytes;
  }

  // A successful weak lookup keeps the slot; any miss clears it, and a fresh memo is
  // stored only when no other parse is still in flight. Only bases within
  // MEMO_BASE_LIMIT are additionally held strongly.
  private static ParsedMemo parsedMemo;
  /**
   * Counts parses admitted by memoLookupOrAdmit that have not yet finished; it is read and changed
   * only under the class lock.
   */
  private static int memoInFlight;

  /**
   * On a hit the caller skips parsing; on a miss the caller owns one in-flight slot and must
   * decrement memoInFlight whether the parse succeeds or fails.
   */
  private static synchronized RoutingRuleCompiler.Base memoLookupOrAdmit(
      String scope, byte[] digest, byte[] bytes, boolean bounded) {
    ParsedMemo memo = parsedMemo;
    if (bounded && memo != null && memo.scope.equals(scope) && Arrays.equals(memo.digest, digest)
        && Arrays.equals(memo.bytes, bytes)) {
      RoutingRuleCompiler.Base base = memo.base.get();
      if (base != null) return base;
    }
    // Unbounded inputs also reach this line, so a large file evicts a memo it could never have
    // used.
    parsedMemo = null;
    memoInFlight++;
    return null;
  }

  private static RoutingRuleCompiler.Base parsedBase(
      String scope, byte[] bytes, JSONObject envelope) throws Exception {
    // The digest covers the whole raw cache file, so a change in the timestamps also forces a new
    // parse.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
    // Lookups for a scope longer than 256 characters or a file over MEMO_BYTE_LIMIT always miss
    // and are never stored.
    boolean bounded = scope.length() <= 256 && bytes.length <= MEMO_BYTE_LIMIT;
    RoutingRuleCompiler.Base base = memoLookupOrAdmit(scope, digest, bytes, bounded);
    if (base != null) return base;
    boolean strong;
    try {
      base = RoutingBase.parse(envelope);
      strong = bounded && baseEstimate(base) <= MEMO_BASE_LIMIT;
    } catch (Throwable failure) {
      synchronized (RoutingBaseCache.class) {
        memoInFlight--;
      }
      throw failure;
    }
    synchronized (RoutingBaseCache.class) {
      // Only the parse that brings the counter to zero stores its result: with two overlapping
      // parses, the first to finish goes 2 to 1 and stores nothing, and the second goes 1 to 0 and
      // stores.
      if (--memoInFlight == 0 && bounded) {
        parsedMemo = new ParsedMemo(scope, digest, bytes, base, strong);
      }
    }
    return base;
  }

  /**
   * Sits beneath any GZIPInputStream, so it limits compressed wire bytes to 4 MiB, while bounded()
   * separately limits the decompressed body.
   */
  static final class LimitedWire extends FilterInputStream {
    int count;

    LimitedWire(InputStream input) {
      super(input);
    }

    @Override
    public int read() throws java.io.IOException {
      int value = in.read();
      if (value >= 0 && ++count > 4 * 1024 * 1024) {
        throw new java.io.IOException("Compressed base too large");
      }
      return value;
    }

    @Override
    public int read(byte[] destination, int offset, int length) throws java.io.IOException {
      // At most limit minus count plus one bytes are requested, so a read can pass the limit by
      // one byte at most, which then throws; at count 4,194,300 at most 5 bytes are requested.
      int read = in.read(destination, offset, Math.min(length, 4 * 1024 * 1024 - count + 1));
      if (read > 0 && (count += read) > 4 * 1024 * 1024) {
        throw new java.io.IOException("Compressed base too large");
      }
      return read;
    }
  }

  /**
   * The constructor compares the age measured by each reading against the other to detect reboots
   * or clock changes, and only boot readings drive scheduling.
   */
  interface Clock {
    long boot();

    long wall();
  }

  /**
   * Called between request stages and after every buffer read; an exception thrown here aborts the
   * transfer at that point.
   */
  interface Check {
    void run() throws Exception;
  }

  /**
   * refresh answers this by clearing the cached base and writing the rejection marker before
   * rethrowing.
   */
  static final class AuthorityDenied extends IOException {
    AuthorityDenied() {
      super("Текущий доступ к базе отклонён. Подключитесь заново.");
    }
  }

  static final class Response {
    final int status;
    final Map<String, String> headers;
    final byte[] body;

    Response(int status, Map<String, String> headers, byte[] body) {
      this.status = status;
      this.headers = headers;
      this.body = body;
    }
  }

  interface Transport {
    Response get(String url, String etag, Check check) throws Exception;
  }

  /**
   * The 2 s connect and 3 s read timeouts apply per operation, so a scheduled disconnect after 6 s
   * also caps the whole request.
   */
  static final class Http implements Transport {
    /**
     * A single daemon thread serves the deadlines of all requests and does not keep the JVM alive.
     */
    static final ScheduledExecutorService TIMEOUT =
        Executors.newSingleThreadScheduledExecutor(task -> {
          Thread thread = new Thread(task, "routing359-request-deadline");
          thread.setDaemon(true);
          return thread;
        });

    @Override
    public Response get(String url, String etag, Check check) throws Exception {
      StartupProfiler.Attempt profile = StartupProfiler.current();
      StartupProfiler.Span network = profile.open(StartupProfiler.Stage.ROUTING_HTTP);
      boolean traced = profile.enabled();
      // Whether the deadline fired is recorded only when profiling is enabled, for the
      // DEADLINE_FIRED flag.
      AtomicBoolean expired = traced ? new AtomicBoolean() : null;
      HttpURLConnection connection = null;
      ScheduledFuture<?> timeout = null;
      try {
        connection = (HttpURLConnection) new URL(url).openConnection();
        // An effectively final copy is needed for capture by the deadline lambda.
        HttpURLConnection directConnection = connection;
        timeout =
            TIMEOUT.schedule(
                () -> {
                  if (expired != null) expired.set(true);
                  directConnection.disconnect();
                }, 6, TimeUnit.SECONDS);
        // Redirects are not followed, so a 3xx reaches refresh as a status outside 200 and 304 and
        // is treated as a denial.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(2_000);
        connection.setReadTimeout(3_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Obtatix-Automatic-Base", "1");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        if (!etag.isEmpty()) {
          network.flag(StartupProfiler.CONDITIONAL_REQUEST);
          connection.setRequestProperty("If-None-Match", etag);
        }
        StartupProfiler.Span requestHeaders = profile.open(StartupProfiler.Stage.HTTP_HEADERS);
        int status;
        try {
          status = connection.getResponseCode();
          requestHeaders.http(status);
          network.http(status);
        } catch (Exception | LinkageError failure) {
          requestHeaders.fail(failure);
          throw failure;
        } finally {
          requestHeaders.close();
        }
        // Runs after the status line and before any header or body is read, so a cancelled attempt
        // stops early.
        check.run();
        Map<String, String> headers = new HashMap<>();
        // Only these four headers are copied; refresh reads nothing else.
        for (String key : new String[] {
            "ETag", "X-Obtatix-Access-Id", "X-Obtatix-Generation", "X-Obtatix-Policy-Revision"}) {
          String value = connection.getHeaderField(key);
          if (value != null) headers.put(key, value);
        }
        byte[] body = new byte[0];
        if (status == 200) {
          StartupProfiler.Span bodyStage = profile.open(StartupProfiler.Stage.HTTP_BODY);
          try {
            // An unknown length is reported as -1 and passes this check, leaving LimitedWire and
            // bounded() to enforce the size cap.
            if (connection.getContentLengthLong() > 4 * 1024 * 1024) {
              throw new IOException("Automatic wire response too large");
            }
            InputStream wire =
                new LimitedWire(connection.getInputStream());
            String encoding = connection.getHeaderField("Content-Encoding");
            // Absent or empty encoding means an identity body; any value other than gzip, in any
            // letter case, fails.
            if (encoding != null && !encoding.isEmpty()) {
              if (!encoding.equalsIgnoreCase("gzip")) {
                throw new IOException("Unsupported content encoding");
              }
              wire = new GZIPInputStream(wire);
            }
            // The decompressed size is capped too, so a 1 MiB gzip body that expands to 5 MiB
            // fails here.
            body = bounded(wire, 4 * 1024 * 1024, check);
            bodyStage.size(body.length);
            network.size(body.length);
          } catch (Exception | LinkageError failure) {
            bodyStage.fail(failure);
            throw failure;
          } finally {
            bodyStage.close();
          }
        }
        return new Response(status, headers, body);
      } catch (Exception | LinkageError failure) {
        network.fail(failure);
        throw failure;
      } finally {
        try {
          // The deadline is cancelled before the disconnect; cancel(false) does not interrupt a
          // deadline task that is already running.
          if (timeout != null) timeout.cancel(false);
          if (connection != null) connection.disconnect();
        } finally {
          if (expired != null && expired.get()) network.flag(StartupProfiler.DEADLINE_FIRED);
          network.close();
        }
      }
    }
  }

  /**
   * wall and boot are the clock readings taken when the base was checked; they are saved with it
   * and later used to compute its age and next attempt.
   */
  static final class Cached {
    final RoutingRuleCompiler.Base base;
    final JSONObject envelope;
    final long wall;
    final long boot;

    Cached(RoutingRuleCompiler.Base base, JSONObject envelope, long wall, long boot) {
      this.base = base;
      this.envelope = envelope;
      this.wall = wall;
      this.boot = boot;
    }
  }

  final String scope;
  final Clock clock;
  final Transport transport;
  final File directory, current, backup, rejected, applied;
  /**
   * null means no usable base is held.
   */
  Cached cached;
  /**
   * A reading on the boot clock; it starts at 0, so due() holds at once unless the constructor
   * sets it.
   */
  long nextAttempt;
  int retries;
  String status = "База ещё не загружена";

  RoutingBaseCache(File root, String scope, Clock clock, Transport transport) throws Exception {
    StartupProfiler.Attempt profile = StartupProfiler.current();
    StartupProfiler.Span load = profile.open(StartupProfiler.Stage.CACHE_LOAD);
    try {
      this.scope = scope;
      this.clock = clock;
      this.transport = transport;
      // Each scope gets its own directory, named by a hash of the scope rather than the scope
      // text.
      directory = new File(root.getCanonicalFile(), "routing359/" + RoutingPreferences.hash(scope));
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("Cannot create automatic cache");
      }
      // The root is already canonical, so a mismatch means a symbolic link inside the created
      // path, and the cache is refused.
      if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) {
        throw new IOException("Unsafe cache path");
      }
      current = new File(directory, "automatic359.json");
      backup = new File(directory, "automatic359.last-good.json");
      rejected = new File(directory, "automatic359.authority-rejected");
      applied = new File(directory, "automatic359.applied.json");
      try {
        cached = read(current);
        load.flag(StartupProfiler.CACHE_CURRENT);
        status = "Сохранённая база";
      } catch (Exception error) {
        // The fallback files are tried only when current exists but fails to load; a missing
        // current leaves no base.
        if (current.exists()) {
          load.flag(StartupProfiler.CACHE_INVALID);
          try {
            cached = read(applied);
            load.flag(StartupProfiler.CACHE_APPLIED);
            status = "Повреждённая база: сохранена последняя применённая";
          } catch (Exception appliedError) {
            try {
              cached = read(backup);
              load.flag(StartupProfiler.CACHE_BACKUP);
              status = "Повреждённая база: сохранена предыдущая проверенная";
            } catch (Exception ignored) {
              status = "Пригодной базы нет: полный VPN";
            }
          }
        } else {
          load.flag(StartupProfiler.CACHE_MISSING);
        }
      }
      // The rejection marker takes priority over whatever base was loaded.
      if (rejected.exists()) {
        load.flag(StartupProfiler.CACHE_REJECTED);
        cached = null;
        status = "Доступ к базе требует новой проверки: полный VPN";
      }
      if (cached != null) {
        long bootAge = clock.boot() - cached.boot;
        long wallAge = clock.wall() - cached.wall;
        // A negative age, or boot and wall ages differing by more than 300,000, leaves nextAttempt
        // at 0 so a refresh is due immediately; boot age 1,000,000 against wall age 1,400,000
        // differs by 400,000 and takes this branch.
        if (bootAge < 0 || wallAge < 0 || Math.abs(bootAge - wallAge) > 300_000) {
          load.flag(StartupProfiler.CACHE_CLOCK_RESET);
        } else {
          nextAttempt = cached.boot + interval();
        }
      }
      if (cached != null) load.flag(StartupProfiler.CACHE_PRESENT);
    } catch (Exception | LinkageError failure) {
      load.fail(failure);
      throw failure;
    } finally {
      load.close();
    }
  }

  /**
   * Uses the same envelope layout as current so read() can load the applied copy as a fallback.
   */
  void markApplied(Cached verified) throws Exception {
    if (verified == null) return;
    write(
        applied,
        new JSONObject()
            .put("schema", 1)
            .put("scope", scope)
            .put("snapshot", verified.envelope)
            .put("checked_wall_ms", verified.wall)
            .put("checked_boot_ms", verified.boot)
            .toString()
            .getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Six hours shifted by a per-scope offset: floorMod yields 0 to 3,600,000, so the result lies
   * between 19,800,000 and 23,400,000 and stays the same on every call for a scope.
   */
  long interval() {
    return 6L * 60 * 60_000 + Math.floorMod(scope.hashCode(), 60 * 60_000 + 1) - 30 * 60_000;
  }

  boolean due() {
    return clock.boot() >= nextAttempt;
  }

  /**
   * Checks the path, reads at most 4 MiB, parses strictly with an exact key set, checks schema and
   * scope, and then parses the snapshot through the memo, where RoutingBase.parse verifies its
   * hash.
   */
  Cached read(File file) throws Exception {
    if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) throw new IOException("Unsafe cache file");
    byte[] raw = bounded(new FileInputStream(file), 4 * 1024 * 1024, () -> {});
    JSONObject envelope = RoutingBase.object(raw);
    RoutingBase.keys(envelope, "schema", "scope", "snapshot", "checked_wall_ms", "checked_boot_ms");
    if (RoutingBase.integer(envelope, "schema") != 1 || !RoutingBase.string(envelope, "scope").equals(scope)) {
      throw new IOException("Cache scope/schema mismatch");
    }
    // number accepts any non-negative Integer or Long, so timestamps are not limited to the int
    // range as RoutingBase.integer is.
    long wall = number(envelope, "checked_wall_ms"), boot = number(envelope, "checked_boot_ms");
    JSONObject snapshot = envelope.getJSONObject("snapshot");
    return new Cached(parsedBase(scope, raw, snapshot), snapshot, wall, boot);
  }

  static long number(JSONObject object, String key) throws Exception {
    Object value = object.get(key);
    if ((!(value instanceof Long) && !(value instanceof Integer)) || ((Number) value).longValue() < 0) {
      throw new IOException("Invalid cache time");
    }
    return ((Number) value).longValue();
  }

  /**
   * Returns true only when a base with a new digest was stored; it returns false when the refresh
   * is not due, unchanged, answered with 409, or scheduled for retry, and throws on denial or
   * cancellation.
   */
  synchronized boolean refresh(
      String source, String accessId, long generation, Check check) throws Exception {
    StartupProfiler.Attempt profile = StartupProfiler.current();
    boolean due = due();
    profile.mark(
        StartupProfiler.Stage.CACHE_DUE,
        due ? StartupProfiler.Outcome.OK : StartupProfiler.Outcome.SKIP_NOT_DUE,
        (due ? StartupProfiler.DUE : 0) | (cached != null ? StartupProfiler.CACHE_PRESENT : 0));
    if (!due) return false;
    StartupProfiler.Span refresh = profile.open(StartupProfiler.Stage.CACHE_REFRESH);
    try {
      long wall = clock.wall(), boot = clock.boot();
      // Set before any request, so a denied or cancelled refresh waits a full interval; the
      // generic failure branch overrides this with a retry delay.
      nextAttempt = boot + interval();
      // This call sits outside the inner try, so an invalid source fails through the outer catch
      // without changing the retry count.
      String url = nativeUrl(source, accessId, generation);
      // Empty when no base is cached, in which case Http sends no If-None-Match header.
      String conditional = cached == null ? "" : "W/\"native-v1-" + cached.base.digest + "\"";
      try {
        check.run();
        Response response = transport.get(url, conditional, check);
        check.run();
        // 409 returns false rather than throwing; only a failure to write the marker turns it into
        // a denial.
        if (response.status == 409) {
          try {
            write(rejected, new byte[] {1});
          } catch (Exception error) {
            throw new AuthorityDenied();
          }
          cached = null;
          status = "Сервер ещё не поддерживает автоматическую базу: полный VPN";
          return false;
        }
        // Server errors, 408 and 429 become an ordinary IOException and so follow the retry
        // schedule.
        if (response.status >= 500 || response.status == 408 || response.status == 429) {
          throw new IOException("Temporary automatic source failure");
        }
        if (response.status != 200 && response.status != 304) {
          cached = null;
          throw new AuthorityDenied();
        }
        // A plain HTTP 200 carrying none of the authority headers skips the header identity checks.
        boolean unannotated = transport instanceof Http
            && response.status == 200
            && !response.headers.containsKey("ETag")
            && !response.headers.containsKey("X-Obtatix-Access-Id")
            && !response.headers.containsKey("X-Obtatix-Generation")
            && !response.headers.containsKey("X-Obtatix-Policy-Revision");
        // An annotated response must carry an ETag, the expected access id and generation, and a
        // policy revision of 1 to 18 digits with no leading zero.
        if (!unannotated) {
          if (!(response.headers.containsKey("ETag")
              && accessId.equals(response.headers.get("X-Obtatix-Access-Id"))
              && Long.toString(generation).equals(response.headers.get("X-Obtatix-Generation"))
              && response.headers.getOrDefault("X-Obtatix-Policy-Revision", "")
                  .matches("[1-9][0-9]{0,17}"))) {
            throw new AuthorityDenied();
          }
        }
        JSONObject envelope;
        RoutingRuleCompiler.Base base;
        // A 304 must echo exactly the ETag that was sent and carry an empty body, and then the
        // cached envelope and base are reused.
        if (response.status == 304) {
          if (cached == null
              || !conditional.equals(response.headers.get("ETag"))
              || response.body.length != 0) {
            throw new IOException("Invalid conditional base response");
          }
          envelope = cached.envelope;
          base = cached.base;
        } else if (response.status != 200) {
          throw new IOException("Automatic refresh rejected");
        } else {
          StartupProfiler.Span parse = profile.open(StartupProfiler.Stage.CACHE_PARSE);
          try {
            parse.size(response.body.length);
            JSONObject document = RoutingBase.object(response.body);
            RoutingBase.keys(
                document,
                "schema",
                "access_id",
                "generation",
                "policy_revision",
                "routing_mode",
                "snapshot");
            // Since number rejects negatives and the pattern rejects 0, the policy revision must
            // be positive, and for annotated responses it must also equal the header value.
            if (RoutingBase.integer(document, "schema") != 1
                || !RoutingBase.string(document, "access_id").equals(accessId)
                || number(document, "generation") != generation
                || !Long.toString(number(document, "policy_revision"))
                    .matches("[1-9][0-9]{0,17}")
                || !unannotated
                    && !Long.toString(number(document, "policy_revision"))
                        .equals(response.headers.get("X-Obtatix-Policy-Revision"))
                || !RoutingBase.string(document, "routing_mode").equals("smart_ru_direct")) {
              throw new AuthorityDenied();
            }
            envelope = document.getJSONObject("snapshot");
            base = RoutingBase.parse(envelope);
            // The ETag must be built from the digest of the base just parsed, the same form used
            // for the conditional request.
            if (!unannotated
                && !response.headers.getOrDefault("ETag", "")
                    .equals("W/\"native-v1-" + base.digest + "\"")) {
              throw new IOException("Base ETag mismatch");
            }
          } catch (Exception | LinkageError failure) {
            parse.fail(failure);
            throw failure;
          } finally {
            parse.close();
          }
        }
        // The clock readings from the start of this refresh are stored, not the time of
        // persisting.
        Cached verified = new Cached(base, envelope, wall, boot);
        byte[] encoded =
            new JSONObject()
                .put("schema", 1)
                .put("scope", scope)
                .put("snapshot", envelope)
                .put("checked_wall_ms", wall)
                .put("checked_boot_ms", boot)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        StartupProfiler.Span persist = profile.open(StartupProfiler.Stage.CACHE_PERSIST);
        try {
          check.run();
          // The previous base is copied to backup before current is overwritten, even after a 304,
          // so a damaged current can fall back to it.
          if (cached != null) {
            write(
                backup,
                new JSONObject()
                    .put("schema", 1)
                    .put("scope", scope)
                    .put("snapshot", cached.envelope)
                    .put("checked_wall_ms", cached.wall)
                    .put("checked_boot_ms", cached.boot)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8));
          }
          write(current, encoded);
          // A 304 or an identical digest counts as unchanged.
          boolean changed = cached == null || !cached.base.digest.equals(base.digest);
          cached = verified;
          // A successful refresh removes any rejection marker and restores the short retry
          // sequence.
          rejected.delete();
          retries = 0;
          status =
              changed
                  ? "База загружена; применяется при следующем подключении"
                  : "База проверена";
          return changed;
        } catch (Exception | LinkageError failure) {
          persist.fail(failure);
          throw failure;
        } finally {
          persist.close();
        }
      } catch (AuthorityDenied denied) {
        refresh.outcome(StartupProfiler.Outcome.AUTH_DENIED);
        cached = null;
        status = "Доступ к базе отклонён; прямые исключения не активированы";
        try {
          write(rejected, new byte[] {1});
        } catch (Exception error) {
          denied.addSuppressed(error);
        }
        throw denied;
      } catch (CancellationException cancelled) {
        refresh.fail(cancelled);
        throw cancelled;
      } catch (Exception failure) {
        refresh.fail(failure);
        retries += 1;
        long[] quick = {30_000, 120_000, 600_000};
        nextAttempt = boot + (retries <= 3 ? quick[retries - 1] : interval());
        status =
            cached == null
                ? "База недоступна: полный VPN"
                : "Обновление не удалось; сохранена последняя рабочая база";
        return false;
      }
    } catch (Exception | LinkageError failure) {
      if (failure instanceof AuthorityDenied) {
        refresh.outcome(StartupProfiler.Outcome.AUTH_DENIED);
      } else {
        refresh.fail(failure);
      }
      throw failure;
    } finally {
      refresh.close();
    }
  }

  /**
   * Accepts only https on a rule host with the default port and no user info, query or fragment,
   * and a path of /connect/TOKEN/rules.yaml, then returns the same URL ending in native-rules.json
   * instead.
   */
  static String nativeUrl(String source, String accessId, long generation) throws Exception {
    URI uri = new URI(source);
    if (!"https".equals(uri.getScheme())
        || !ServiceDomain.isRuleHost(uri.getHost())
        || uri.getPort() != -1
        || uri.getRawUserInfo() != null
        || uri.getRawQuery() != null
        || uri.getRawFragment() != null
        || !uri.getRawPath().matches("/connect/[A-Za-z0-9_:.-]{20,400}/rules\\.yaml")) {
      throw new IOException("Untrusted automatic source");
    }
    // Splitting /connect/TOKEN/rules.yaml on slashes gives an empty string, connect, TOKEN and
    // rules.yaml, so index 2 is the token.
    String token = uri.getRawPath().split("/")[2];
    // The part before the last colon must be URL-safe Base64 of a JSON object whose identity
    // matches the caller; a token without a colon makes substring throw.
    String payload = token.substring(0, token.lastIndexOf(':'));
    JSONObject payloadJson =
        RoutingBase.object(Base64.getUrlDecoder().decode(payload));
    RoutingBase.keys(payloadJson, "v", "id", "generation", "scope");
    if (RoutingBase.integer(payloadJson, "v") != 1
        || !RoutingBase.string(payloadJson, "scope").equals("rules")
        || !RoutingBase.string(payloadJson, "id").equals(accessId)
        || number(payloadJson, "generation") != generation) {
      throw new IOException("Rules identity mismatch");
    }
    return source.substring(0, source.length() - "rules.yaml".length()) + "native-rules.json";
  }

  /**
   * Limits size to 4 MiB and refuses paths that resolve through a symbolic link before replacing
   * the file.
   */
  void write(File file, byte[] bytes) throws Exception {
    if (bytes.length > 4 * 1024 * 1024 || !file.getCanonicalFile().equals(file.getAbsoluteFile())) {
      throw new IOException("Unsafe automatic cache");
    }
    replace(directory, "automatic-", file, bytes);
  }

  /** Replaces file with bytes through an owner-only temporary file in directory, synced and moved atomically. */
  static void replace(File directory, String prefix, File file, byte[] bytes) throws IOException {
    File temporary = File.createTempFile(prefix, ".tmp", directory);
    try {
      // Clears access for everyone, then grants read and write back to the owner only, before any
      // bytes are written.
      temporary.setReadable(false, false);
      temporary.setWritable(false, false);
      temporary.setReadable(true, true);
      temporary.setWritable(true, true);
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(bytes);
        // The data is synced to disk before the move, so the renamed file never holds unwritten
        // content.
        output.getFD().sync();
      }
      Files.move(
          temporary.toPath(),
          file.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temporary name no longer exists and this does nothing; after a
      // failure it removes the leftover file.
      temporary.delete();
    }
  }

  /**
   * Reads in 8 KiB chunks, runs check after each chunk, and throws once the total exceeds limit;
   * the input is always closed.
   */
  static byte[] bounded(InputStream input, int limit, Check check) throws Exception {
    try (InputStream source = input;
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int total = 0;
      for (int read; (read = source.read(buffer)) != -1; ) {
        check.run();
        total += read;
        if (total > limit) throw new IOException("Automatic response too large");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }
}
