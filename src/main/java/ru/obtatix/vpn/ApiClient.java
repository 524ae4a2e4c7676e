/*
 * Sends JSON requests to the panel API over HttpURLConnection and returns the parsed answers,
 * while tracking the user's session cookie and CSRF token. Public calls go through request, which
 * can switch once to the other panel host, then requestBound, which can repeat once on a fresh
 * connection, then requestOnce, which does the HTTP exchange. The session cookie is read from
 * cookieSource. Every stage re-checks that cookie and throws SessionChanged if the account changed
 * mid-request. Static fields such as the in-flight connection, the remembered host and the auth
 * cache are shared by all instances.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONObject;

public final class ApiClient {
	public static final String ORIGIN = "https://primary-panel.example";
	// Текущее соединение, чтобы его можно было оборвать извне.
	private static volatile java.net.HttpURLConnection inFlight;
	// Запасная сеть для запросов, если своя сеть клиенту не задана.
	static volatile android.net.Network recoveryNetwork;

	/**
	 * After a successful fallback, the host that answered stays preferred until workingHostUntil.
	 * HOST_MEMORY_MS sets that span to 600,000 ms (ten minutes); after it, panelHost returns the
	 * primary host again.
	 */
	private static volatile String workingHost = "primary-panel.example";
	private static volatile long workingHostUntil;
	private static final long HOST_MEMORY_MS = 10L * 60L * 1000L;
	// Адрес панели, выбранный для текущего потока на время повторной попытки.
	private static final ThreadLocal<String> hostOverride = new ThreadLocal<>();

	private volatile String sessionCookie;
	private volatile String csrf = "";
	/**
	 * When set, this network is used ahead of recoveryNetwork and MultiPathProfile.underlying.
	 */
	private volatile android.net.Network controlNetwork;
	private volatile BootStartupRetry startupRetry;

	void useNetwork(android.net.Network network) {
		controlNetwork = network;
	}

	/**
	 * Only the most recently opened connection is held in inFlight, so this can cut off that one
	 * request from another thread.
	 */
	static void abortInFlight() {
		java.net.HttpURLConnection connection = inFlight;
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (RuntimeException ignored) {
			}
		}
	}

	void useStartupRetry(BootStartupRetry retry) {
		startupRetry = retry;
	}

	/**
	 * Wraps socket, unknown-host and EOF errors only when a startup retry is attached. Both
	 * temporaryStartupFailure and panelUnreachable treat it as transient.
	 */
	static final class StartupIo extends IOException {
		StartupIo(IOException error) {
			super(error.getMessage(), error);
		}
	}

	private static volatile String userAgent = "ObtatixVPN-Android/0.2.0";
	private static volatile String clientHeader = "android/0.2.0-beta.36";
	private static volatile String clientCode = "52";
	private final int timeout;
	/**
	 * The auth cache is static, so clear() on any instance empties it for all instances.
	 */
	private static volatile Supplier<String> cookieSource = LegacySessionMigration::current;
	private static final ConnectionAuthCache connectionAuth = new ConnectionAuthCache();

	public ApiClient() {
		this(25_000);
	}

	/**
	 * Clamps the timeout to 1,000..25,000 ms; for example, 500 becomes 1,000 and 60,000 becomes
	 * 25,000.
	 */
	ApiClient(int requestTimeoutMillis) {
		timeout = Math.max(1_000, Math.min(
				25_000, requestTimeoutMillis));
	}

	/**
	 * If the package lookup fails, the built-in version strings stay in use.
	 */
	static void useVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			userAgent = "ObtatixVPN-Android/" + info.versionName;
			clientHeader = "android/" + info.versionName;
			clientCode = String.valueOf(info.versionCode);
		} catch (Exception ignored) {
		}
	}

	static void addClientHeaders(java.net.HttpURLConnection connection) {
		connection.setRequestProperty("X-Obtatix-Client", clientHeader);
		connection.setRequestProperty("X-Obtatix-Client-Code", clientCode);
	}

	static String userAgent() {
		return userAgent;
	}

	static void useCookieSource(Supplier<String> source) {
		cookieSource = source;
	}

	static String currentSessionCookie() {
		return cookieSource.get();
	}

	/**
	 * Treats 408, 429 and any 5xx status as temporary, as well as any socket timeout
	 * (RequestTimeout included) and StartupIo.
	 */
	static boolean temporaryStartupFailure(Exception error) {
		if (error instanceof Failure failure) {
			return failure.status == 408 || failure.status == 429
					|| failure.status >= 500 && failure.status <= 599;
		}
		return error instanceof SocketTimeoutException || error instanceof StartupIo;
	}

	public JSONObject get(String path) throws Exception {
		return request("GET", path, null);
	}

	public JSONObject post(String path, JSONObject body) throws Exception {
		return request("POST", path, body);
	}

	/**
	 * The token and username are cached only if the cookie still matches the current source once
	 * the reply arrives, so a login switch during the call is not cached.
	 */
	public JSONObject session() throws Exception {
		sessionCookie = cookieSource.get();
		JSONObject result = get("/api/session/");
		csrf = result.getString("csrfToken");
		if (cookieMatches(sessionCookie)) {
			connectionAuth.put(sessionCookie, csrf,
					result.getJSONObject("user").getString("username"),
					SystemClock.elapsedRealtime());
		}
		return result;
	}

	/**
	 * On a cache hit no request is sent, and the result holds only user.username rather than the
	 * full session reply.
	 */
	JSONObject connectionSession() throws Exception {
		sessionCookie = cookieSource.get();
		ConnectionAuthCache.Entry cached = connectionAuth.get(sessionCookie, SystemClock.elapsedRealtime());
		if (cached == null) {
			return session();
		}
		csrf = cached.csrf;
		return new JSONObject().put("user", new JSONObject().put("username", cached.username));
	}

	public String sessionCookie() {
		return sessionCookie;
	}

	public static boolean cookieMatches(String cookieHeader) {
		return SessionCookies.same(cookieHeader, cookieSource.get());
	}

	public void clear() {
		csrf = "";
		sessionCookie = null;
		connectionAuth.clear();
	}

	/**
	 * A per-thread override wins over everything else, so a fallback attempt on one thread does
	 * not redirect other threads.
	 */
	static String panelHost() {
		String override = hostOverride.get();
		if (override != null) {
			return override;
		}
		return SystemClock.elapsedRealtime() < workingHostUntil ? workingHost : "primary-panel.example";
	}

	private static String otherHost(String host) {
		return "primary-panel.example".equals(host) ? "backup-panel.example" : "primary-panel.example";
	}

	/**
	 * Among HTTP statuses only 502, 503 and 504 count as unreachable; 500 and other errors go
	 * straight back to the caller without trying the other host.
	 */
	private static boolean panelUnreachable(Exception error) {
		if (error instanceof Failure failure) {
			return failure.status == 502 || failure.status == 503 || failure.status == 504;
		}
		return error instanceof SocketTimeoutException || error instanceof java.net.ConnectException
				|| error instanceof java.net.UnknownHostException
				|| error instanceof java.net.NoRouteToHostException
				|| error instanceof StartupIo
				|| error instanceof RequestTimeout
				|| error instanceof java.net.SocketException
				|| error instanceof javax.net.ssl.SSLException;
	}

	/**
	 * When an override is already set, this is a nested fallback call and no second switch is
	 * tried. If the other host also fails, the first host's error is rethrown and the second one
	 * is dropped.
	 */
	private JSONObject request(String method, String path, JSONObject body) throws Exception {
		if (hostOverride.get() != null) {
			return requestBound(method, path, body);
		}
		String first = panelHost();
		try {
			return requestBound(method, path, body);
		} catch (Exception error) {
			if (!panelUnreachable(error) || error instanceof SessionChanged) {
				throw error;
			}
			String second = otherHost(first);
			Log.i("ObtatixApi", "panel address "
					+ ("primary-panel.example".equals(first) ? "primary" : "second")
					+ " failed (" + error.getClass().getSimpleName() + "), trying the other");
			hostOverride.set(second);
			try {
				JSONObject result = requestBound(method, path, body);
				workingHost = second;
				workingHostUntil = SystemClock.elapsedRealtime() + HOST_MEMORY_MS;
				return result;
			} catch (Exception ignored) {
				throw error;
			} finally {
				hostOverride.remove();
			}
		}
	}

	/**
	 * A socket, EOF or StartupIo failure within 1.5 s of the start gets exactly one repeat. For
	 * example, a reset at 800 ms is repeated, but one at 2,000 ms is rethrown. Errors from the
	 * repeat propagate.
	 */
	private JSONObject requestBound(String method, String path, JSONObject body) throws Exception {
		long started = SystemClock.elapsedRealtime();
		try {
			return requestOnce(method, path, body, started);
		} catch (StartupIo | java.net.SocketException | java.io.EOFException error) {
			if (error instanceof SocketTimeoutException
					|| SystemClock.elapsedRealtime() - started > 1_500) {
				throw error;
			}
			Log.i("ObtatixApi", method + " " + logPath(path) + " repeated on a fresh connection");
			return requestOnce(method, path, body, SystemClock.elapsedRealtime());
		}
	}

	private static String logPath(String path) {
		int query = path.indexOf('?');
		String clean = query >= 0 ? path.substring(0, query) : path;
		return clean.replaceAll("[0-9a-fA-F-]{16,}", "*");
	}

	private JSONObject requestOnce(String method, String path, JSONObject body, long started) throws Exception {
		// Only paths under /api/ are allowed, with no "..", backslash or "#", so the URL stays on
		// the chosen origin.
		if (!path.startsWith("/api/") || path.contains("..") || path.contains("\\") || path.contains("#")) {
			throw new IOException("Недопустимый адрес запроса.");
		}
		BootStartupRetry retry = startupRetry;
		if (retry != null) {
			retry.check();
		}
		long requestStartedAt = SystemClock.elapsedRealtime();
		// This 32-character lowercase hex id is what RequestTimeout later validates.
		String traceId = UUID.randomUUID().toString().replace("-", "");
		// The cookie is captured once here; each later cookieMatches call compares it with the
		// live source.
		String session = sessionCookie;
		String host = panelHost();
		String origin = "https://" + host;
		android.net.Network network = controlNetwork != null ? controlNetwork
				: recoveryNetwork != null ? recoveryNetwork
				: MultiPathProfile.underlying;
		java.net.URL target = new java.net.URL(origin + path);
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) (network == null
				? target.openConnection() : network.openConnection(target));
		inFlight = connection;
		int status = 0;
		long receivedBytes = 0;
		// Соединение рвётся при любой ошибке, случившейся до разбора успешного ответа.
		boolean answered = false;
		String eliminationPhase = "request";
		try {
			if (retry != null) {
				java.net.HttpURLConnection attempt = connection;
				retry.attach(connection, attempt::disconnect);
			}
			connection.setRequestMethod(method);
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(Math.min(15_000, timeout));
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("X-Obtatix-Trace-Id", traceId);
			connection.setRequestProperty("User-Agent", userAgent);
			addClientHeaders(connection);
			// If the account changed before sending, nothing is sent and SessionChanged is thrown
			// below.
			if (cookieMatches(session)) {
				if (session != null) {
					connection.setRequestProperty("Cookie", session);
				}
				long connectionStartedAt = SystemClock.elapsedRealtime();
				// GET connects explicitly so the open time can be measured. For POST that time is
				// measured when the output stream is obtained, so -1 is only a placeholder.
				if (body == null) {
					connection.connect();
				}
				long openMilliseconds = body == null ? SystemClock.elapsedRealtime() - connectionStartedAt : -1;
				if (body != null) {
					// A POST needs the CSRF token from session() or connectionSession(); without
					// it, the request fails before anything is written.
					if (csrf.isEmpty()) throw new IOException("Обновите вход в кабинет.");
					connection.setRequestProperty("Origin", origin);
					connection.setRequestProperty("Referer", origin + "/");
					connection.setRequestProperty("X-CSRFToken", csrf);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
					// Bodies are capped at 32 KiB and sent with a fixed length.
					if (bytes.length > 32 * 1024) throw new IOException("Слишком большой список настроек.");
					connection.setDoOutput(true);
					connection.setFixedLengthStreamingMode(bytes.length);
					if (retry != null) retry.check();
					try (OutputStream output = connection.getOutputStream()) {
						openMilliseconds = SystemClock.elapsedRealtime() - connectionStartedAt;
						if (retry != null) retry.check();
						output.write(bytes);
					}
				}
				if (retry != null) {
					eliminationPhase = "headers";
					retry.check();
				}
				eliminationPhase = "headers";
				status = connection.getResponseCode();
				if (retry != null) {
					eliminationPhase = "headers";
					retry.check();
				}
				// Redirects are not followed, so 3xx answers reach this point. Only Set-Cookie
				// values that renew the same session are kept, and they are stored under ORIGIN
				// whichever host answered.
				if (status >= 200 && status < 400 && cookieMatches(session)) {
					for (var header : connection.getHeaderFields().entrySet()) {
						if ("Set-Cookie".equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
							for (String cookie : header.getValue()) {
								// Сохраняется только продление той же сессии.
								if (!SessionCookies.renewal(session, cookie)) continue;
								if (!cookieMatches(session)) throw new SessionChanged();
								CookieManager.getInstance().setCookie(ORIGIN, cookie);
							}
						}
					}
					CookieManager.getInstance().flush();
				}

				InputStream stream;
				// The error stream can be null, in which case the answer stays empty.
				if (status >= 400) {
					eliminationPhase = "body";
					stream = connection.getErrorStream();
				} else {
					eliminationPhase = "body";
					stream = connection.getInputStream();
				}
				String answer = "";
				if (stream != null) {
					try (ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						 stream) {
						eliminationPhase = "body";
						byte[] chunk = new byte[16_384];
						int length;
						while ((length = stream.read(chunk)) != -1) {
							// Stops at 8 MiB. For example, 8,380,000 buffered bytes plus a
							// 16,384-byte chunk exceeds 8,388,608 and fails.
							if (buffer.size() + length > 8 * 1024 * 1024) throw new IOException("Слишком большой ответ сервера.");
							if (retry != null) retry.check();
							buffer.write(chunk, 0, length);
							receivedBytes = buffer.size();
						}
						answer = buffer.toString("UTF-8");
					}
				} else {
					eliminationPhase = "body";
				}
				if (!cookieMatches(session)) throw new SessionChanged();
				if (status >= 200 && status < 300) {
					if (retry != null) {
						retry.check();
					}
					if (!cookieMatches(session)) throw new SessionChanged();
					JSONObject result = new JSONObject(answer);
					answered = true;
					String safePath = logPath(path);
					long fullMilliseconds = SystemClock.elapsedRealtime() - started;
					String on = network == null ? "" : " net=" + network;
					Log.i("ObtatixApi", method + " " + safePath + " " + status + " "
							+ fullMilliseconds + "ms open=" + openMilliseconds + "ms" + on);
					return result;
				}
				// 3xx and error statuses end here. The default text is replaced by error.message
				// from the JSON body when present.
				String message = status == 401 ? "Войдите в свой кабинет." : "Сервер недоступен. Попробуйте ещё раз.";
				try { message = new JSONObject(answer).getJSONObject("error").getString("message"); } catch (Exception ignored) {}
				throw new Failure(status, message);
			}
			throw new SessionChanged();
		} catch (SessionChanged error) {
			throw error;
		} catch (SocketTimeoutException error) {
			if (!cookieMatches(session)) throw new SessionChanged();
			// Status 0 means the timeout happened before headers arrived. The phase then shows
			// whether sending, waiting for headers or reading the body stalled.
			if (status < 400 || status == 408 || status == 429 || status >= 500) {
				// Elapsed time is clamped to 0..86,400,000 ms, so the RequestTimeout constructor's
				// range check passes.
				long elapsed = Math.min(86_400_000L,
						Math.max(0L, SystemClock.elapsedRealtime() - requestStartedAt));
				throw new RequestTimeout(traceId, eliminationPhase, elapsed, receivedBytes);
			}
			throw new Failure(status, "Сервер отклонил подключение. Обновите вход в кабинет.");
		} catch (IOException error) {
			if (!cookieMatches(session)) throw new SessionChanged();
			if (status >= 400 && status != 408 && status != 429 && status < 500) {
				throw error instanceof Failure ? error
						: new Failure(status, "Сервер отклонил подключение.");
			}
			if (retry != null && (error instanceof java.net.SocketException
					|| error instanceof java.net.UnknownHostException
					|| error instanceof java.io.EOFException)) {
				throw new StartupIo(error);
			}
			throw error;
		} finally {
			// Detach happens before clearing inFlight and disconnecting, so the retry no longer
			// holds this connection.
			if (retry != null) retry.detach(connection);
			if (inFlight == connection) inFlight = null;
			if (!answered) connection.disconnect();
		}
	}

	/**
	 * The constructor rejects any trace id, phase or number outside the expected format, so the
	 * message only ever carries a hex id, a phase name and bounded counts. initCause(null) fixes
	 * the cause as null.
	 */
	static final class RequestTimeout extends SocketTimeoutException {
		final String traceId;
		final String phase;
		final long elapsedMillis;
		final long receivedBytes;

		private RequestTimeout(String traceId, String phase, long elapsedMillis, long receivedBytes) {
			super("timeout phase " + phase + " elapsed " + elapsedMillis
					+ " received " + receivedBytes + " trace " + traceId);
			if (!traceId.matches("[a-f0-9]{32}")
					|| !phase.matches("request|headers|body")
					|| elapsedMillis < 0
					|| elapsedMillis > 86_400_000L
					|| receivedBytes < 0
					|| receivedBytes > 8 * 1024 * 1024) {
				throw new IllegalArgumentException();
			}
			this.traceId = traceId;
			this.phase = phase;
			this.elapsedMillis = elapsedMillis;
			this.receivedBytes = receivedBytes;
			initCause(null);
		}
	}

	/**
	 * status is the HTTP code that was received; the message is shown to the user.
	 */
	public static final class Failure extends IOException {
		public final int status;
		Failure(int status, String message) { super(message); this.status = status; }
	}

	public static final class SessionChanged extends IOException {
		SessionChanged() { super("Аккаунт изменился. Повторите проверку."); }
	}
}
