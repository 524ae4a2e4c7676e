/*
 * Checks a signed update manifest, downloads the new APK through Android's DownloadManager, and
 * hands it to the system installer only after verifying it. check runs on a worker thread: it
 * fetches the manifest (main address, then the reserve), has UpdateManifest.verify accept it,
 * builds an ordered list of download addresses, and stores the result through saveCard, which
 * redraws the update card. download enqueues the transfer and records its id, hash, size, version
 * and code in the "app_update" preferences, which progress, install, retry, nextMirror, resume and
 * clear all read. A stored "download" id other than -1 means a transfer is in flight. progress
 * polls that transfer on the main thread, moves to nextMirror when it fails, and leads to install,
 * which copies, hashes and compares the APK before launching the installer.
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

// Единый модуль Android-обновления. До любой загрузки манифест обязан пройти UpdateManifest.verify,
// а скачанный APK перед установкой проверяется по размеру, SHA-256, версии и подписи.
// Обновление — один APK поверх установки.

final class AppUpdates {
    /**
     * Name of the per-download store; clear wipes it completely, so everything kept there lasts
     * only for one download.
     */
    private static final String PREFS = "app_update";
    private static final String MANIFEST = "https://updates.example/static/downloads/obtatix/latest.json";
    private static final String MANIFEST_FALLBACK =
            "https://mirror.example/static/downloads/obtatix/latest.json";
    /**
     * Manifest size cap of 16,384 bytes, enforced while reading so an oversized body is rejected
     * before it is parsed.
     */
    private static final int MANIFEST_MAX = 16 * 1024;
    /**
     * Accepted APK sizes run from 1 KiB to 150 MiB (157,286,400 bytes); REFRESH_MS is the
     * 30-minute gap between automatic checks.
     */
    private static final long MIN_APK = 1024, MAX_APK = 150L * 1024 * 1024, REFRESH_MS = 30L * 60 * 1000;
    /**
     * elapsedRealtime value before which automatic checks are skipped; clear resets it to 0.
     */
    private static long next;
    /**
     * Set on the calling thread and reset in the worker's finally block, so it is volatile; it
     * keeps two checks from overlapping.
     */
    private static volatile boolean checking;
    /**
     * Last version saved to the card; automatic checks stop early when the manifest repeats it,
     * manual checks do not.
     */
    private static String shown = "";
    // Открытое окно прогресса: второе окно по той же загрузке не показываем.
    private static java.lang.ref.WeakReference<android.app.AlertDialog> active =
            new java.lang.ref.WeakReference<>(null);
    // Контейнер карточки обновления на текущем экране.
    private static java.lang.ref.WeakReference<android.widget.LinearLayout> cardSlot =
            new java.lang.ref.WeakReference<>(null);

    /** Перевод на текущий язык интерфейса. */
    static String tr(String ru, String en) {
        return GeneratedTranslations.text(ru, en, AppLanguage.resolved());
    }

    /**
     * Shared download-state store; key "download" holds the DownloadManager id, and -1 means no
     * download.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Манифест: только прямой ответ 200 без редиректов и не больше MANIFEST_MAX байт.
    private static JSONObject fetchManifest(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            // With redirects off, a 3xx answer is not 200 and is rejected on the next line, so the
            // caller falls back to the reserve address.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != 200) throw new IOException();
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before writing. For example, 15,000 buffered bytes plus a 2,048-byte
                    // read gives 17,048, which is over 16,384, so reading stops with an error.
                    if (out.size() + read > MANIFEST_MAX) throw new IOException();
                    out.write(buffer, 0, read);
                }
                // Malformed JSON throws here, and the caller treats that like any other failed
                // fetch.
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            // Runs on every path, including the size-limit and status errors.
            connection.disconnect();
        }
    }

    static void check(Activity a, boolean manual) {
        QaHooks.beforeUpdateCheck(a);
        // Идущая загрузка важнее новой проверки: показываем её прогресс.
        if (prefs(a).getLong("download", -1L) != -1L) {
            if (manual) progress(a);
            return;
        }
        // Manual checks skip the 30-minute throttle but not the checking flag, so a tap during a
        // running check is silently ignored.
        if (checking || (!manual && SystemClock.elapsedRealtime() < next)) return;
        // The throttle moves forward before any network call, so a failed automatic check still
        // waits 30 minutes before the next try.
        checking = true; next = SystemClock.elapsedRealtime() + REFRESH_MS;
        new Thread(() -> {
            try {
                // Основной адрес манифеста; если он недоступен — резервный.
                String manifestUrl = QaHooks.manifestUrl(a, MANIFEST);
                JSONObject raw;
                try {
                    raw = fetchManifest(manifestUrl);
                } catch (Exception e) {
                    // Falls back only when the address in use starts with the main host prefix;
                    // for any other address returned by QaHooks.manifestUrl, the error propagates.
                    if (!manifestUrl.startsWith("https://updates.example/")) throw e;
                    android.util.Log.i("ObtatixUpdate", "manifest: main address failed, trying the reserve");
                    raw = fetchManifest(MANIFEST_FALLBACK);
                }
                // Supplies the installed versionCode that verify compares the manifest against.
                PackageInfo self = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
                JSONObject meta;
                try {
                    // Any ".qa" suffix is removed from the package name passed to verify. An
                    // IOException from verify means the manifest was rejected; a manual check then
                    // reports the app as up to date rather than as an error.
                    meta = UpdateManifest.verify(raw, a.getPackageName().replace(".qa", ""), self.versionCode,
                            UpdateManifest.builtInKey(), QaHooks.testVersions(a));
                } catch (IOException invalid) {
                    android.util.Log.w("ObtatixUpdate", "update: bad " + invalid.getMessage());
                    if (manual) a.runOnUiThread(() -> info(a, tr("Установлена актуальная версия.", "You're up to date.")));
                    return;
                }
                String version = meta.getString("version");
                int code = meta.getInt("versionCode");
                // An automatic check that finds the version already shown neither rewrites the
                // card nor goes further.
                if (!manual && version.equals(shown)) return;
                String primary = meta.getString("url");
                // Сначала канонический адрес файла, затем адрес из манифеста, если он другой.
                String canonical = "/static/downloads/obtatix/" + version + "/OBTATIX-VPN-" + version + ".apk";
                // For version "1.2", the canonical path is
                // "/static/downloads/obtatix/1.2/OBTATIX-VPN-1.2.apk". If the manifest URL ends with
                // it, the main host's copy is tried first; otherwise the manifest URL itself comes
                // first.
                boolean isCanonical = primary.endsWith(canonical);
                String preferred = isCanonical ? "https://updates.example" + canonical : primary;
                org.json.JSONArray candidates = new org.json.JSONArray().put(preferred);
                // The manifest URL is added second only when it differs from the preferred one, so
                // the list has no duplicate at its head.
                if (!primary.equals(preferred)) candidates.put(primary);
                // Дополнительные зеркала из подписанного манифеста, не больше восьми.
                org.json.JSONArray mirrors = meta.optJSONArray("mirrors");
                // Only the first eight entries are read; each may be an object with a "url" field
                // or a plain value converted to a string.
                if (mirrors != null) for (int i = 0; i < Math.min(8, mirrors.length()); i++) {
                    Object entry = mirrors.opt(i);
                    String mirror = entry instanceof JSONObject ? ((JSONObject) entry).optString("url")
                            : String.valueOf(entry);
                    // Только HTTPS, без управляющих символов. Подпись не подтверждает правильность адреса:
                    // именно поэтому после закачки пакет проверяется SHA-256 манифеста и сравнением подписей APK.
                    if (mirror.startsWith("https://") && mirror.length() < 400
                            && mirror.indexOf('\n') < 0 && mirror.indexOf('\r') < 0
                            && !mirror.equals(preferred) && !mirror.equals(primary)) candidates.put(mirror);
                }
                // Для канонического адреса добавляем тот же файл на резервном хосте, если его ещё нет.
                if (isCanonical) {
                    // The reserve host's copy of the canonical file goes last, since nextMirror
                    // walks this list in order after each failed download.
                    String euMany = "https://mirror.example" + canonical;
                    boolean present = false;
                    // Linear duplicate scan, so the reserve copy is not added again if a mirror
                    // entry already named it.
                    for (int i = 0; i < candidates.length(); i++) if (euMany.equals(candidates.getString(i))) present = true;
                    if (!present) candidates.put(euMany);
                }
                String hash = meta.getString("sha256");
                long bytes = meta.getLong("bytes");
                // Rechecks the hash format and the size bounds MIN_APK and MAX_APK; an
                // IOException here lands in the outer catch and, in manual mode, shows the
                // connection message.
                if (!hash.matches("[0-9a-f]{64}") || bytes < MIN_APK || bytes > MAX_APK) throw new IOException();
                // Notes in the interface language, falling back to English. At most ten lines are
                // read, and any line over 600 characters fails the whole check.
                org.json.JSONArray lines = meta.optJSONArray("changes_" + AppLanguage.resolved());
                if (lines == null) lines = meta.optJSONArray("changes_en");
                StringBuilder list = new StringBuilder();
                if (lines != null) for (int i = 0; i < Math.min(10, lines.length()); i++) {
                    String line = lines.getString(i);
                    if (line.length() > 600) throw new IOException();
                    list.append("• ").append(line).append("\n\n");
                }
                // Captured before the download hint is appended, so the notes stored for the card
                // and later shown by whatsNew lack the hint, while the dialog shows it.
                String body = list.toString();
                list.append(tr("Загрузка продолжится в фоне. После скачивания нажмите «Установить». Аккаунты и настройки сохранятся.",
                        "Download continues in the background. Tap Install when ready. Your accounts and settings are retained."));
                android.util.Log.i("ObtatixUpdate", "update: signed manifest accepted code=" + code + " version=" + version);
                // Set before saving the card; an automatic check ends after saveCard, so it only
                // updates the card.
                shown = version;
                saveCard(a, version, code, preferred, hash, bytes, body, candidates.toString());
                if (!manual) return;
                a.runOnUiThread(() -> {
                    if (a.isFinishing() || a.isDestroyed()) return;
                    // The dialog is shown only if the activity is still alive; its download button
                    // uses the preferred address, the first candidate.
                    PremiumUi.dialog(a).setTitle("OBTATIX VPN " + version).setMessage(list.toString())
                            .setNegativeButton(tr("Позже", "Later"), null)
                            .setPositiveButton(tr("Скачать обновление", "Download update"),
                                    (d, w) -> download(a, preferred, hash, bytes, code, version))
                            .show();
                });
            } catch (Exception e) {
                // Any failure outside manifest verification lands here; only a manual check tells
                // the user.
                if (manual) a.runOnUiThread(() -> info(a, tr("Не удалось проверить обновления. Проверьте интернет и повторите.",
                        "Couldn't check for updates. Check your connection and retry.")));
            } finally {
                // Also runs after the early returns inside the try block, so the flag is always
                // released.
                checking = false;
            }
        }, "obtatix-update").start();
    }

    static void download(Activity a, String url, String hash, long bytes, int code, String version) {
        try {
            // Fixed file in the app's external files directory; an earlier file is deleted first,
            // and if that fails the download is not started.
            File old = new File(a.getExternalFilesDir(null), "obtatix-update.apk");
            if (old.exists() && !old.delete()) throw new IOException();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("OBTATIX VPN " + version)
                    .setDescription(tr("Обновление приложения", "Application update"))
                    // Загрузка разрешена и по мобильной сети.
                    .setAllowedOverMetered(true)
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(old));
            DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = dm.enqueue(request);
            // commit is synchronous. If the metadata cannot be saved, the enqueued transfer is
            // removed so that no download runs without its hash and size on record.
            if (!prefs(a).edit().putLong("download", id).putString("url", url).putString("hash", hash)
                    .putLong("bytes", bytes).putInt("code", code).putString("version", version).commit()) {
                dm.remove(id);
                throw new IOException();
            }
            // Opens the progress window for the new transfer; if a progress window is already
            // showing, progress returns at once.
            progress(a);
        } catch (Exception e) { info(a, tr("Не удалось начать загрузку. Проверьте свободное место.", "Couldn't start download. Check free storage.")); }
    }

    static void progress(Activity a) {
        if (a.isFinishing() || a.isDestroyed()) return;
        android.app.AlertDialog existing = active.get();
        // The weak reference lets a closed activity's dialog be collected; a dialog still showing
        // blocks a second one.
        if (existing != null && existing.isShowing()) return; // два окна по одной загрузке не нужны
        // Without a recorded download there is nothing to poll.
        if (prefs(a).getLong("download", -1L) == -1L) return;
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * a.getResources().getDisplayMetrics().density); box.setPadding(pad, pad, pad, pad);
        TextView line = new TextView(a); line.setText(tr("Проверяем загрузку…", "Checking download…")); box.addView(line);
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); box.addView(bar);
        android.app.AlertDialog dialog = PremiumUi.dialog(a)
                .setTitle(tr("Обновление OBTATIX VPN", "OBTATIX VPN update")).setView(box)
                .setNegativeButton(tr("Свернуть", "Hide"), null)
                // Отмена очищает загрузку, а не только закрывает окно.
                .setNeutralButton(tr("Отменить загрузку", "Cancel download"), (d, w) -> clear(a))
                .setPositiveButton(tr("Установить", "Install"), null).create();
        dialog.show(); active = new java.lang.ref.WeakReference<>(dialog);
        // Install stays disabled until a poll sees success. Setting the listener after show
        // replaces the default close-only behaviour, so each listener closes the dialog itself.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { dialog.dismiss(); install(a); });
        // Опрашиваем DownloadManager каждые 700 мс, пока окно открыто.
        android.os.Handler poll = new android.os.Handler(android.os.Looper.getMainLooper());
        UpdateTransfer transfer = new UpdateTransfer();
        // Polling stops however the window is closed, whether by Hide, Cancel, Install or Retry.
        dialog.setOnDismissListener(d -> poll.removeCallbacksAndMessages(null));
        // Each run schedules itself 700 ms later unless it returns early, hits the catch block, or
        // sees success.
        poll.post(new Runnable() { @Override public void run() {
            if (!dialog.isShowing()) return;
            if (a.isDestroyed() || a.isFinishing()) { dialog.dismiss(); return; }
            long id = prefs(a).getLong("download", -1L);
            try (Cursor probe = ((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE))
                    .query(new DownloadManager.Query().setFilterById(id))) {
                // A missing row, for example after the transfer was removed elsewhere, is handled
                // as a failure with a retry button.
                if (probe == null || !probe.moveToFirst()) throw new IOException(tr("Файл загрузки удалён.", "The download was removed."));
                int status = probe.getInt(probe.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long got = probe.getLong(probe.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = probe.getLong(probe.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // When DownloadManager does not yet know the total, the manifest size is used
                // instead; if that is also missing, the bar is indeterminate.
                if (total <= 0) total = prefs(a).getLong("bytes", -1L);
                long elapsedMs = SystemClock.elapsedRealtime();
                transfer.sample(got, elapsedMs);
                bar.setIndeterminate(total <= 0);
                // The multiplication is done in long, so large files do not overflow; 31,457,280
                // of 62,914,560 bytes gives 50.
                if (total > 0) bar.setProgress((int) (got * 100 / total));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    line.setText(tr("Скачано. Нажмите «Установить» — файл будет проверен перед установкой.", "Downloaded. Tap Install — the file will be verified first."));
                    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setText(tr("Установить", "Install"));
                    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { dialog.dismiss(); install(a); });
                    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    // После первой завершённой загрузки один раз сразу запускаем проверку и установку.
                    if (!prefs(a).getBoolean("auto_installed", false)) {
                        prefs(a).edit().putBoolean("auto_installed", true).apply();
                        dialog.dismiss(); install(a);
                    }
                    // Stops polling; the dialog stays open with Install enabled.
                    return;
                } else if (status == DownloadManager.STATUS_FAILED) {
                    // nextMirror enqueues the next address and overwrites the stored id and URL,
                    // so the next poll follows the new transfer.
                    if (nextMirror(a)) {
                        // Переходим на следующее зеркало без сообщения об ошибке.
                        poll.postDelayed(this, 700); return;
                    }
                    // With no address left, the readable reason goes to the catch block below.
                    throw new IOException(failure(probe.getInt(probe.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))));
                } else {
                    int reason = probe.getInt(probe.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    String state = status == DownloadManager.STATUS_PENDING
                            ? tr("Android готовит загрузку…", "Android is preparing the download…")
                            : status == DownloadManager.STATUS_PAUSED
                            ? paused(reason)
                            : tr("Загрузка в фоне", "Downloading in background");
                    // Seconds since UpdateTransfer last saw the byte count grow.
                    long idle = transfer.idleSeconds(elapsedMs);
                    // Пауза — это уже внятное состояние Android. Не обвиняем сервер и интернет только
                    // из-за того, что ждём Wi-Fi или восстановления соединения.
                    if (idle >= 15 && status != DownloadManager.STATUS_PAUSED) {
                        state = tr("Нет поступления данных: ", "No data received for ") + idle + tr(" с. Проверьте соединение или повторите загрузку.", " s. Check your connection or retry the download.");
                    }
                    line.setText(state + "\n\n" + transfer.describe(got, total));
                    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setText(tr("Повторить загрузку", "Retry download"));
                    // Повтор доступен только после 15 с без поступления данных.
                    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(idle >= 15);
                    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { dialog.dismiss(); retry(a); });
                    // Diagnostic values saved on every running poll; clear removes them with the
                    // rest of the store.
                    prefs(a).edit().putInt("last_status", status).putInt("last_reason", reason)
                            .putLong("received_bytes", got).putLong("checked_at", System.currentTimeMillis()).apply();
                }
            } catch (Exception e) {
                // Загрузка не удалась: показываем причину и даём повторить.
                bar.setIndeterminate(false);
                // Shows the reason, stops polling by returning, and offers a retry that discards
                // this download.
                line.setText(tr("Загрузка не завершена. ", "Download did not finish. ") + AppLanguage.error(e));
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setText(tr("Повторить загрузку", "Retry download"));
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { dialog.dismiss(); retry(a); });
                return;
            }
            // Schedules the next poll, also reached after a paused or running status.
            poll.postDelayed(this, 700);
        }});
    }

    static void install(Activity a) {
        // Without permission to install unknown apps, explains the setting and stops; verification
        // is not started.
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            PremiumUi.dialog(a).setTitle(tr("Разрешите установку обновления", "Allow update installation"))
                    .setMessage(tr(
                            "1. Нажмите «Открыть настройки».\n2. Включите «Разрешить из этого источника» для OBTATIX VPN.\n3. Вернитесь назад и нажмите «Установить».\n\nЭто разрешение требуется один раз. Отключать Play Защиту не нужно.",
                            "1. Tap Open settings.\n2. Enable Allow from this source for OBTATIX VPN.\n3. Go back and tap Install.\n\nThis permission is needed once. You don't need to disable Play Protect."))
                    .setNegativeButton(tr("Позже", "Later"), null)
                    .setPositiveButton(tr("Открыть настройки", "Open settings"), (d, w) -> {
                        try {
                            // Set before opening settings; resume removes it when the app comes
                            // back.
                            prefs(a).edit().putBoolean("permission_return", true).apply();
                            a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.getPackageName())));
                        }
                        catch (Exception ignored) {
                            // Manual path for devices where the settings screen cannot be opened
                            // directly.
                            info(a, tr("Откройте настройки Android → Приложения → OBTATIX VPN → Установка неизвестных приложений.",
                                    "Open Android Settings → Apps → OBTATIX VPN → Install unknown apps."));
                        }
                    }).show();
            return;
        }
        Toast.makeText(a, tr("Проверяем файл обновления…", "Verifying update…"), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // Verification runs off the main thread; any failure ends in the single message at
                // the bottom.
                File downloaded = new File(a.getExternalFilesDir(null), "obtatix-update.apk");
                long expected = prefs(a).getLong("bytes", -1L);
                // The expected size must be within bounds and equal to the downloaded file's
                // length exactly.
                if (expected < MIN_APK || expected > MAX_APK || downloaded.length() != expected) throw new IOException();
                // All later checks run on this copy in app-private storage, not on the external
                // file.
                File verified = new File(a.getFilesDir(), "verified-update.apk");
                try (InputStream in = new FileInputStream(downloaded); OutputStream out = new FileOutputStream(verified)) {
                    byte[] buffer = new byte[65536]; long copied = 0, read;
                    while ((read = in.read(buffer)) != -1) {
                        // Copying stops as soon as more bytes arrive than expected, so the copy
                        // never grows beyond the recorded size.
                        copied += read; if (copied > expected) throw new IOException(); out.write(buffer, 0, (int) read);
                    }
                    if (copied != expected) throw new IOException();
                }
                // The written copy's length is checked again against the recorded size.
                if (verified.length() != prefs(a).getLong("bytes", -1L)) throw new IOException();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new FileInputStream(verified)) {
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
                }
                StringBuilder hex = new StringBuilder();
                // Lower-case two-digit hex, the same form the manifest hash must match
                // ([0-9a-f]{64}).
                for (byte item : digest.digest()) hex.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff));
                // A missing stored hash gives an empty string, which never equals a 64-character
                // digest.
                if (!hex.toString().equals(prefs(a).getString("hash", ""))) throw new IOException();
                PackageManager pm = a.getPackageManager();
                PackageInfo incoming = pm.getPackageArchiveInfo(verified.getPath(), PackageManager.GET_SIGNATURES);
                PackageInfo current = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNATURES);
                // The archive must parse, have this package name, match the stored versionName and
                // versionCode, be newer than the installed build, and carry the same signature
                // array.
                if (incoming == null || !a.getPackageName().equals(incoming.packageName)
                        || !prefs(a).getString("version", "").equals(incoming.versionName)
                        || incoming.versionCode != prefs(a).getInt("code", -1)
                        || incoming.versionCode <= current.versionCode
                        || !java.util.Arrays.equals(incoming.signatures, current.signatures)) throw new IOException();
                a.runOnUiThread(() -> {
                    try {
                        // Points the installer at a content URI under this package's ".updates"
                        // authority and grants it read access, instead of passing a file path.
                        a.startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setData(Uri.parse("content://" + a.getPackageName() + ".updates/apk"))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (Exception e) {
                        info(a, tr("На устройстве недоступен установщик приложений.", "The package installer is unavailable on this device."));
                    }
                });
            } catch (Exception e) { a.runOnUiThread(() -> info(a, tr("Не удалось проверить файл обновления. Отмените загрузку и скачайте его снова.", "Could not verify the update file. Cancel the download and download it again."))); }
        }, "obtatix-update-verify").start();
    }

    static void info(Activity a, String message) {
        // Does nothing once the activity is closing, so worker-thread callbacks cannot show a
        // dialog on a dead screen.
        if (a.isDestroyed() || a.isFinishing()) return;
        PremiumUi.dialog(a).setTitle("OBTATIX VPN").setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /** Понятная причина отказа загрузки вместо сырого кода Android. */
    static String failure(int reason) {
        // Maps two known reasons to readable text; any other code is shown as a number.
        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
            return tr("Недостаточно свободного места.", "Not enough free storage.");
        if (reason == 1007)
            return tr("Хранилище недоступно.", "Storage is unavailable.");
        return tr("Ошибка загрузки, код ", "Download error, code ")
                + reason + tr(". Проверьте интернет и повторите.", ". Check your connection and retry.");
    }

    /** Понятная причина паузы загрузки. */
    static String paused(int reason) {
        // Waiting for network and queued for Wi-Fi get their own text; every other pause reason is
        // described as a retry in preparation.
        if (reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK) return tr("Ожидаем сеть. Загрузка продолжится автоматически.", "Waiting for network. The download will resume automatically.");
        if (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) return tr("Android ожидает Wi-Fi для загрузки.", "Android is waiting for Wi-Fi to download.");
        return tr("Соединение прервалось. Android готовит повтор загрузки.", "Connection interrupted. Android is preparing to retry.");
    }

    static void retry(Activity a) {
        // Повторяем загрузку по сохранённым метаданным; если они не подходят — заново проверяем манифест.
        String version = prefs(a).getString("version", "");
        String hash = prefs(a).getString("hash", "");
        long bytes = prefs(a).getLong("bytes", -1L); int code = prefs(a).getInt("code", -1);
        clear(a);
        // Stored values are reused only if the version matches 0.2.0-beta.N (N from 1 to 999999,
        // no leading zero), the hash is 64 hex digits, the size is in bounds and the code is at
        // least 1. The main host's canonical path is then downloaded again; otherwise a fresh
        // manual check runs.
        if (version.matches("0\\.2\\.0-beta\\.[1-9][0-9]{0,5}") && hash.matches("[0-9a-f]{64}")
                && bytes >= MIN_APK && bytes <= MAX_APK && code >= 1)
            download(a, "https://updates.example/static/downloads/obtatix/" + version + "/OBTATIX-VPN-" + version + ".apk", hash, bytes, code, version);
        else check(a, true);
    }

    /**
     * Resets all download state: the DownloadManager entry, the verified copy, the whole store and
     * the in-memory markers.
     */
    static void clear(Context c) {
        long id = prefs(c).getLong("download", -1L);
        if (id != -1L) ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        new File(c.getFilesDir(), "verified-update.apk").delete();
        // Emptying shown lets the next check show the same version again.
        prefs(c).edit().clear().apply(); shown = "";
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2403);
        // Zero lets the next automatic check run at once.
        next = 0;
    }

    /** Если установлена целевая или более новая версия, убираем загрузку; иначе снова показываем
     *  прогресс идущей загрузки. */
    static void resume(Activity a) {
        try {
            // The MAX_VALUE default means no recorded target is ever treated as installed; lookup
            // errors are ignored and resume carries on.
            int desired = prefs(a).getInt("code", Integer.MAX_VALUE);
            int installed = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
            if (desired <= installed) { clear(a); return; }
        } catch (Exception ignored) {}
        // Clears the flag set before the settings screen was opened.
        prefs(a).edit().remove("permission_return").apply();
        // Reopens the progress window only while a download is recorded.
        if (prefs(a).getLong("download", -1L) != -1L) progress(a);
    }

    /** Данные карточки обновления из последнего принятого манифеста. */
    static SharedPreferences cardPrefs(Context c) {
        // Kept apart from the download store, so clear leaves the card, the mirror list and
        // seen_version intact.
        return c.getSharedPreferences("app_update_card", Context.MODE_PRIVATE);
    }

    static void saveCard(Activity a, String version, int code, String url, String hash, long bytes, String notes, String mirrorsJson) {
        // Notes are keyed by version, so whatsNew can find them after the update under the new
        // versionName.
        cardPrefs(a).edit().putString("version", version).putInt("code", code)
                .putString("url", url).putString("hash", hash).putLong("bytes", bytes)
                .putString("notes:" + version, notes)
                .putString("mirrors", mirrorsJson)
                .apply();
        android.util.Log.i("ObtatixUpdate", "card for " + version);
        // saveCard is called from check's worker thread, so the card is redrawn on the UI thread.
        a.runOnUiThread(() -> fillCard(a));
    }

    /** Версия из карточки, если она новее установленной, иначе null. */
    static String pendingVersion(Context c) {
        try {
            SharedPreferences card = cardPrefs(c);
            int have = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            // Returns the card version only if its code is higher than the installed one; any
            // lookup error gives null.
            return card.getInt("code", 0) > have ? card.getString("version", null) : null;
        } catch (Exception e) { return null; }
    }

    /** Привязывает контейнер карточки обновления на экране и заполняет его. */
    static void bindCard(Activity a, LinearLayout host) {
        // Only one container is remembered; binding a new screen replaces the previous one.
        cardSlot = new java.lang.ref.WeakReference<>(host);
        fillCard(a);
    }

    static void fillCard(Activity a) {
        LinearLayout host = cardSlot.get();
        if (host == null || a.isFinishing() || a.isDestroyed()) return;
        // Cleared before the version check, so an outdated card disappears once the update is
        // installed.
        host.removeAllViews();
        String version = pendingVersion(a);
        if (version == null) return;
        boolean dlActive = prefs(a).getLong("download", -1L) != -1L;
        boolean dark = PremiumUi.snapshot().dark;
        float dp = a.getResources().getDisplayMetrics().density;
        // Карточка собирается из обычных View, без XML-вёрстки.
        LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int hp = (int) (16 * dp), vp = (int) (12 * dp); row.setPadding(hp, vp, vp, vp);
        android.graphics.drawable.GradientDrawable body = new android.graphics.drawable.GradientDrawable();
        body.setColor(dark ? 0xFF1B2A44 : 0xFFE6F0FF); body.setCornerRadius(16 * dp);
        row.setBackground(body);
        TextView msg = new TextView(a);
        // The message reflects whether a download is currently recorded.
        msg.setText(tr("Доступна версия ", "Version ") + version + (dlActive ? tr(" — загружается…", " — downloading…") : tr("", " available")));
        msg.setTextSize(14); msg.setTextColor(dark ? 0xFFFFFFFF : 0xFF102040);
        // Zero width with weight 1 lets the text take the space left beside the button.
        row.addView(msg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.Button go = new android.widget.Button(a);
        go.setAllCaps(false); go.setText(tr(dlActive ? "Открыть" : "Обновить", dlActive ? "Open" : "Update"));
        go.setTextColor(0xFFFFFFFF);
        android.graphics.drawable.GradientDrawable btn = new android.graphics.drawable.GradientDrawable();
        btn.setColor(dark ? 0xFF1F7BFF : 0xFF1574F5); btn.setCornerRadius(14 * dp);
        go.setBackground(btn); go.setMinHeight((int) (44 * dp));
        go.setOnClickListener(v -> cardTap(a));
        row.addView(go);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = vp;
        host.addView(row, lp);
    }

    static void cardTap(Activity a) {
        // Если загрузка уже идёт — открываем её окно, а не начинаем новую.
        String version = pendingVersion(a);
        if (version == null) return;
        // A tap during a download opens its window instead of starting a second transfer.
        if (prefs(a).getLong("download", -1L) != -1L) { progress(a); return; }
        SharedPreferences c = cardPrefs(a);
        // Downloads from the preferred address saved with the card.
        download(a, c.getString("url", ""), c.getString("hash", ""),
                c.getLong("bytes", -1L), c.getInt("code", -1), version);
        // Redraws the card so it shows the downloading state.
        fillCard(a);
    }

    /** «Что нового» — один раз после обновления, со строками из манифеста. */
    static void whatsNew(Activity a) {
        try {
            SharedPreferences c = cardPrefs(a);
            String current = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
            String seen = c.getString("seen_version", "");
            if (current.equals(seen)) return;
            // Saved before any other check, so the window appears at most once per version.
            c.edit().putString("seen_version", current).apply();
            // При первой установке окно не показываем, но версию запоминаем.
            String notes = c.getString("notes:" + current, "");
            // An empty seen_version means no earlier version was recorded, so nothing is shown;
            // without stored notes there is nothing to show either.
            if (seen.isEmpty() || notes.isEmpty() || a.isFinishing() || a.isDestroyed()) return;
            PremiumUi.dialog(a)
                    .setTitle(tr("Что нового в ", "What's new in ") + current)
                    .setMessage(notes.trim()).setPositiveButton("OK", null).show();
        } catch (Exception e) {}
    }

    /** Перейти на следующий адрес списка. true — загрузка со следующего адреса начата. */
    static boolean nextMirror(Activity a) {
        try {
            String tried = prefs(a).getString("url", "");
            // The current address comes from the download store and the ordered list from the card
            // store. Example: with list [A, B, C], a failed B moves to C, and a failed C returns
            // false.
            org.json.JSONArray urls = new org.json.JSONArray(cardPrefs(a).getString("mirrors", "[]"));
            int pos = -1;
            for (int i = 0; i < urls.length(); i++) if (urls.getString(i).equals(tried)) pos = i;
            if (pos < 0 || pos + 1 >= urls.length()) return false;
            String next = urls.getString(pos + 1);
            android.util.Log.i("ObtatixUpdate", "mirror " + (pos + 1) + " of " + urls.length());
            // download overwrites the stored id and URL. Its call to progress returns at once
            // while the current dialog is still showing, so the existing poll loop picks up the
            // new id.
            download(a, next, prefs(a).getString("hash", ""), prefs(a).getLong("bytes", -1L),
                    prefs(a).getInt("code", -1), prefs(a).getString("version", ""));
            // Success means a download id is recorded and the stored URL is now the new address;
            // if download failed, this is false.
            return prefs(a).getLong("download", -1L) != -1L && next.equals(prefs(a).getString("url", ""));
        } catch (Exception e) { return false; }
    }
}
