/*
 * A bell-shaped custom View that loads the signed-in account's notices on a background thread,
 * caches up to 50 of them, draws an unread dot, and on tap opens a dialog with an unread list, a
 * collapsible read archive and a detail page. poll() drives loading: it records the epoch, content
 * revision and account when a fetch starts, and the result posted back to the main thread is
 * dropped, retried or applied depending on whether these changed. ensureDialog() builds the
 * dialog's views once per showing, and render() rebuilds its content from shared fields, where a
 * non-empty message outranks the detail page, which outranks the list. markRead() posts an
 * acknowledgement, updates the cache locally, bumps the revision and then starts one verifying
 * poll.
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Колокольчик уведомлений: значок с индикатором непрочитанных и диалог со списком. */
final class NotificationCenter extends View {
    private final Activity activity;
    private final ApiClient api;
    private final Supplier<String> identity;
    private final Consumer<String> navigate;
    /**
     * Worker threads post their results through this main-looper handler, so the cache and dialog
     * fields are changed on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Account whose data is cached; empty means nothing is loaded, and poll() resets everything
     * when the current identity differs from it.
     */
    private String account = "";
    private List<NotificationRules.Notice> items = new ArrayList<>();
    /**
     * Server-reported unread count, clamped to zero or more; it can exceed the unread items
     * actually loaded because the list is capped.
     */
    private int unread;
    /**
     * Incremented after each confirmed mark-read; a fetch records it at start so a response that
     * predates a local change can be detected.
     */
    private int contentRevision;
    /**
     * Volatile because worker threads read it through owner(); reset() increments it so callbacks
     * from an older generation exit early.
     */
    private volatile int epoch;
    /**
     * pending is true while a fetch is in flight; openRequested records a manual tap still waiting
     * for a result before the dialog opens.
     */
    private boolean pending, openRequested;
    /**
     * elapsedRealtime in milliseconds before which automatic polls are skipped; set to start time
     * plus 60000, and cleared to 0 to force the next fetch.
     */
    private long due;
    private AlertDialog activeDialog;

    // Состояние текущего диалога.
    private LinearLayout shell, header;
    private ScrollView scroll;
    private TextView heading;
    private Button back;
    /**
     * Notice shown on the detail page; null means the list or a message is shown.
     */
    private NotificationRules.Notice opened;
    private boolean archiveExpanded, originalExpanded;
    /**
     * message replaces the whole dialog content; feedback is a status line added below whatever is
     * shown.
     */
    private String message = "", feedback = "";
    /**
     * Ids whose mark-read request is in flight; used to disable the button and to block a second
     * post for the same id.
     */
    private final Set<String> reading = new HashSet<>();

    NotificationCenter(Activity activity, ApiClient api, Supplier<String> identity, Consumer<String> navigate) {
        super(activity);
        this.activity = activity;
        this.api = api;
        this.identity = identity;
        this.navigate = navigate;
        setContentDescription(tr("Уведомления", "Notifications"));
        setClickable(true);
        setFocusable(true);
        setMinimumWidth(dp(48));
        setMinimumHeight(dp(48));
        // A tap is a manual poll, which bypasses the 60-second wait and asks for the dialog to
        // open.
        setOnClickListener(view -> poll(true));
    }

    /** Сбрасывает всё состояние и закрывает диалог; используется при смене аккаунта. */
    void reset() {
        // Bumping the epoch first makes every result posted from before the reset fail its
        // generation check.
        epoch++;
        if (activeDialog != null) activeDialog.dismiss();
        activeDialog = null;
        opened = null;
        account = "";
        items = new ArrayList<>();
        unread = 0;
        contentRevision = 0;
        pending = false;
        openRequested = false;
        due = 0;
        archiveExpanded = false;
        originalExpanded = false;
        message = "";
        feedback = "";
        reading.clear();
        invalidate();
        setContentDescription(tr("Уведомления", "Notifications"));
    }

    private boolean alive() {
        // Results and dialogs are skipped once the activity is finishing or destroyed, so no
        // dialog is attached to a dead window.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private boolean owner(int generation, String accountAtStart) {
        // Workers call this with the generation and account captured at start, and
        // NotificationRules.current compares them with the live epoch and identity.
        return alive() && NotificationRules.current(generation, accountAtStart, epoch, identity.get());
    }

    /** Загружает уведомления; при manual открывает диалог и не ждёт окончания интервала кэша. */
    void poll(boolean manual) {
        String current = identity.get();
        // With no identity, any previous account's cache is cleared, and a manual tap shows a
        // sign-in message instead of fetching.
        if (current == null || current.isEmpty()) {
            if (!account.isEmpty()) reset();
            if (manual) message(tr("Войдите в аккаунт, чтобы увидеть уведомления.",
                    "Sign in to see notifications."));
            return;
        }
        // Switching accounts discards the previous account's cache before anything is loaded for
        // the new one.
        if (!current.equals(account)) {
            reset();
            account = current;
        }
        if (manual) openRequested = true;
        // Only one fetch runs at a time: a manual tap during it opens the dialog on cached items,
        // or, with nothing cached, shows a toast and leaves openRequested set so the result opens
        // the dialog.
        if (pending) {
            if (manual && !items.isEmpty()) {
                openRequested = false;
                show();
            } else if (manual) {
                Toast.makeText(activity, tr("Загружаем уведомления…", "Loading notifications…"),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Automatic polls respect the window: a fetch at 100000 ms sets due to 160000, so an
        // automatic call at 130000 returns here while a manual one proceeds.
        if (!manual && now < due) return;
        pending = true;
        due = now + 60000L;
        // These snapshots let the callback tell whether a reset, a mark-read or an account switch
        // happened while the request was running.
        int generation = epoch;
        int revisionAtStart = contentRevision;
        String accountAtStart = account;
        new Thread(() -> {
            JSONObject response = null;
            try {
                // The owner check runs again on the worker, so no request is sent for an account
                // that is no longer current; any exception leaves response null.
                if (owner(generation, accountAtStart)) response = api.get("/api/notifications/");
            } catch (Exception ignored) {
            }
            JSONObject out = response;
            ui.post(() -> {
                // A reset since the fetch began already cleared pending and the cache, so this
                // stale result is discarded untouched.
                if (generation != epoch || !alive()) return;
                pending = false;
                // The identity changed without a reset yet, so the result belongs to another
                // account and everything is cleared.
                if (!accountAtStart.equals(identity.get())) {
                    reset();
                    return;
                }
                if (!NotificationRules.freshFetch(revisionAtStart, contentRevision)) {
                    // Отметка о прочтении была применена после отправки запроса; старая выборка не должна
                    // заменить уже применённый результат, поэтому запрашиваем список заново.
                    due = 0;
                    poll(openRequested);
                    return;
                }
                // The tap request is consumed before the outcome is handled, so one tap opens the
                // dialog at most once.
                boolean wasOpenRequested = openRequested;
                openRequested = false;
                if (out != null) {
                    items = parse(out.optJSONArray("items"));
                    unread = Math.max(0, out.optInt("unread_count"));
                    updateBell();
                    // Фоновая синхронизация не должна переносить пользователя внутрь открытого
                    // сообщения; если сообщение уже открыто, достаточно обновить только кэш.
                    if (activeDialog != null && activeDialog.isShowing() && opened == null) {
                        message = "";
                        render();
                    }
                }
                // On failure after a tap, an open detail page keeps its content and gets a
                // feedback line; otherwise a full message with Retry is shown. On success show()
                // opens the list, or does nothing if the dialog is already up.
                if (wasOpenRequested) {
                    if (out == null) {
                        if (opened != null && activeDialog != null && activeDialog.isShowing()) {
                            feedback = tr("Не удалось обновить список. Повторите позже.",
                                    "Could not refresh the list. Try again later.");
                            render();
                        } else {
                            message(tr("Не удалось обновить уведомления. Проверьте интернет и повторите.",
                                    "Could not update notifications. Check your connection and retry."));
                        }
                    } else {
                        show();
                    }
                } else if (out == null && activeDialog != null && activeDialog.isShowing()) {
                    feedback = tr("Не удалось обновить список. Повторите позже.",
                            "Could not refresh the list. Try again later.");
                    render();
                }
            });
        }, "obtatix-notifications").start();
    }

    private List<NotificationRules.Notice> parse(JSONArray array) {
        // A null array yields an empty list, and missing fields become empty strings or an unread
        // value of false.
        List<NotificationRules.Notice> out = new ArrayList<>();
        // Берутся не более 50 сообщений; повторный id в ответе пропускается.
        Set<String> ids = new HashSet<>();
        if (array != null) {
            // The cap counts scanned entries, not kept ones: with 60 entries of which 3 among the
            // first 50 are invalid or repeated, 47 notices are kept and entries 51 to 60 are never
            // read.
            for (int i = 0; i < Math.min(50, array.length()); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id");
                if (!NotificationRules.validId(id) || !ids.add(id)) continue;
                out.add(new NotificationRules.Notice(id, item.optString("title"), item.optString("body"),
                        item.optString("created_at"), item.optString("url"), item.optBoolean("unread")));
            }
        }
        return out;
    }

    private void updateBell() {
        // The accessible label carries the count, for example "Notifications: 3", and invalidate()
        // redraws the unread dot.
        setContentDescription(tr("Уведомления", "Notifications")
                + (unread > 0 ? ": " + unread : ""));
        invalidate();
    }

    private void show() {
        if (!alive()) return;
        // An already visible dialog is left as is, so a refresh never pulls the user off the page
        // they are reading.
        if (activeDialog != null && activeDialog.isShowing()) return;
        opened = null;
        message = "";
        feedback = "";
        archiveExpanded = false;
        ensureDialog();
        render();
    }

    /**
     * Unlike show(), this updates a dialog that is already visible, replacing its content with the
     * text.
     */
    private void message(String text) {
        if (!alive()) return;
        message = text;
        opened = null;
        feedback = "";
        ensureDialog();
        render();
    }

    private void ensureDialog() {
        // Views are rebuilt for each new showing, replacing the shell, header, back, heading and
        // scroll fields that render() relies on.
        if (activeDialog != null && activeDialog.isShowing()) return;
        // Ширина диалога — на всё видимое окно за вычетом полей, высота не больше него.
        shell = new LinearLayout(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                Rect frame = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                // With a 1080-pixel visible frame at density 2.75, dp(32) is 88, so the width
                // becomes at most 992; width is forced EXACTLY, height stays AT_MOST so short
                // content gives a short dialog.
                int availableWidth = Math.max(1, frame.width() - dp(32));
                int availableHeight = Math.max(1, frame.height() - dp(32));
                int measuredWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? availableWidth
                        : Math.min(availableWidth, MeasureSpec.getSize(widthMeasureSpec));
                int measuredHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? availableHeight
                        : Math.min(availableHeight, MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
            }
        };
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setPadding(dp(16), dp(8), dp(16), dp(12));

        header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        back = button("‹", false, view -> toList());
        back.setContentDescription(tr("Назад к списку", "Back to list"));
        header.addView(back, new LinearLayout.LayoutParams(dp(48), LinearLayout.LayoutParams.WRAP_CONTENT));
        heading = text(tr("Уведомления", "Notifications"), 20, false);
        PremiumUi.heading(heading);
        header.addView(heading, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = button("×", false, view -> {
            if (activeDialog != null) activeDialog.dismiss();
        });
        close.setContentDescription(tr("Закрыть", "Close"));
        header.addView(close, new LinearLayout.LayoutParams(dp(48), LinearLayout.LayoutParams.WRAP_CONTENT));
        shell.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(activity);
        // The scroll view takes the leftover height under the header, so long content scrolls
        // while the header stays in place.
        scroll.setFillViewport(false);
        shell.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        AlertDialog dialog = PremiumUi.dialog(activity).setView(shell).create();
        activeDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            // Comparing with this dialog keeps a dismissal of an older dialog from clearing the
            // state of a newer one.
            if (activeDialog == dialog) {
                activeDialog = null;
                opened = null;
                message = "";
                feedback = "";
            }
        });
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            // On the detail page Back returns to the list, consuming both key events but acting
            // only on release; on the list it falls through to the default dismiss.
            if (keyCode != KeyEvent.KEYCODE_BACK || opened == null) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) toList();
            return true;
        });
        dialog.setOnShowListener(span -> {
            // The window background and wrap-content size are applied once the window exists,
            // after show().
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(PremiumUi.card(this, 18));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
        // From API 33 back gestures go through the dispatcher, so the same detail-to-list or
        // dismiss rule is registered there.
        if (Build.VERSION.SDK_INT >= 33) {
            dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        if (opened != null) toList();
                        else dialog.dismiss();
                    });
        }
    }

    private void toList() {
        // If the identity changed since loading, reset() closes the dialog instead of showing
        // another account's notices.
        if (!account.equals(identity.get())) {
            reset();
            return;
        }
        opened = null;
        originalExpanded = false;
        message = "";
        feedback = "";
        render();
    }

    private void detail(NotificationRules.Notice notice) {
        // Same account check as toList(), run before a notice is opened.
        if (!account.equals(identity.get())) {
            reset();
            return;
        }
        opened = notice;
        originalExpanded = false;
        message = "";
        feedback = "";
        render();
    }

    private void render() {
        if (activeDialog == null || !activeDialog.isShowing()) return;
        // An empty account is allowed here because the sign-in message is rendered with no account
        // loaded.
        if (!account.isEmpty() && !account.equals(identity.get())) {
            reset();
            return;
        }
        back.setVisibility(opened == null ? View.GONE : View.VISIBLE);
        heading.setText(opened == null ? tr("Уведомления", "Notifications")
                : tr("Сообщение", "Message"));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(12), 0, dp(4));
        // Content is rebuilt from scratch on each call, so every state change must go through
        // render() to show up.
        scroll.removeAllViews();
        scroll.addView(content);

        if (!message.isEmpty()) {
            add(content, text(message, 16, false));
            // Retry appears only when an account is loaded; clearing due makes the manual poll
            // fetch again.
            if (!account.isEmpty()) add(content, button(tr("Повторить", "Retry"), true, view -> {
                message = "";
                due = 0;
                poll(true);
            }));
        } else if (opened != null) {
            renderDetail(content);
        } else {
            renderList(content);
        }
        if (!feedback.isEmpty()) {
            TextView status = text(feedback, 14, true);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            add(content, status);
        }
        scroll.scrollTo(0, 0);
    }

    private void renderList(LinearLayout content) {
        add(content, text(tr("Непрочитанные", "Unread"), 18, false));
        // If loadedUnread returns 5 while the server reports 7, the unread rows are listed
        // followed by "5 / 7"; with 12 items loaded the archive then holds 7.
        int loadedUnread = NotificationRules.loadedUnread(items);
        // Both counts at zero means nothing is unread; a zero loaded count with a positive server
        // count asks the user to refresh.
        if (loadedUnread == 0 && unread == 0) {
            add(content, text(tr("Новых уведомлений нет. Прочитанные сохранены в архиве.",
                    "No new notifications. Read messages are kept in the archive."), 16, true));
        } else if (loadedUnread == 0) {
            add(content, text(tr("Есть непрочитанные уведомления. Обновите список, чтобы загрузить их.",
                    "You have unread notifications. Refresh the list to load them."), 16, true));
        }
        for (NotificationRules.Notice notice : items) if (notice.unread) add(content, row(notice));
        if (unread > loadedUnread) add(content, text(tr("Не все непрочитанные загружены: ",
                "Not all unread messages are loaded: ") + loadedUnread + " / " + unread, 14, true));

        int readCount = items.size() - loadedUnread;
        Button archive = button((archiveExpanded ? "▾ " : "▸ ")
                + tr("Архив прочитанных", "Read archive") + " (" + readCount + ")", false, view -> {
            archiveExpanded = !archiveExpanded;
            render();
        });
        archive.setContentDescription(tr("Архив: загружено прочитанных ", "Archive: loaded read messages ")
                + readCount + ", " + (archiveExpanded
                ? tr("развёрнут", "expanded") : tr("свёрнут", "collapsed")));
        add(content, archive);
        if (archiveExpanded) {
            if (readCount == 0) add(content, text(tr("Загруженных прочитанных сообщений пока нет.",
                    "No read messages loaded yet."), 16, true));
            for (NotificationRules.Notice notice : items) if (!notice.unread) add(content, row(notice));
        }
        add(content, text(tr("В архиве — только загруженные сообщения. Список ограничен 50 сообщениями и может не содержать всю историю.",
                "The archive includes loaded messages only. The list is limited to 50 messages and may not include the full history."),
                13, true));
        // Clearing due and feedback before a manual poll forces a fresh fetch and removes any old
        // status line.
        add(content, button(tr("Обновить список", "Refresh list"), false, view -> {
            feedback = "";
            due = 0;
            poll(true);
        }));
    }

    private View row(NotificationRules.Notice notice) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setMinimumHeight(dp(64));
        box.setMinimumWidth(dp(48));
        box.setPadding(dp(16), dp(12), dp(16), dp(12));
        box.setBackground(PremiumUi.card(this, 14));
        box.setClickable(true);
        box.setFocusable(true);
        // Untitled notices fall back to a generic label in both the row and its accessible
        // description.
        String title = notice.title.isEmpty() ? tr("Сообщение", "Message") : notice.title;
        TextView head = text("○  " + title + "  ›", 16, false);
        PremiumUi.bold(head);
        box.addView(head);
        String brief = NotificationRules.brief(notice.body);
        if (!brief.isEmpty()) box.addView(text(brief, 14, true));
        String date = date(notice, false);
        box.addView(text(date + " · " + (notice.unread
                ? tr("Не прочитано", "Unread") : tr("Прочитано", "Read")), 13, true));
        box.setContentDescription(title + ". " + brief + ". " + date + ". "
                + tr("Открыть сообщение", "Open message"));
        // Children are hidden from accessibility so a screen reader announces the single combined
        // description of the clickable row.
        for (int i = 0; i < box.getChildCount(); i++) {
            box.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        box.setOnClickListener(view -> detail(notice));
        return box;
    }

    private void renderDetail(LinearLayout content) {
        NotificationRules.Notice notice = opened;
        TextView title = text(notice.title.isEmpty() ? tr("Сообщение", "Message") : notice.title, 20, false);
        PremiumUi.bold(title);
        add(content, title);
        add(content, text(tr("Сообщение на момент отправки", "Message at time of sending")
                + " · " + date(notice, true), 13, true));
        String brief = NotificationRules.brief(notice.body);
        if (!brief.isEmpty()) add(content, text(brief, 16, false));
        // The full body gets a toggle only when the brief differs from it, so a short body is not
        // shown twice.
        if (!notice.body.isEmpty() && !notice.body.equals(brief)) {
            add(content, button((originalExpanded ? "▾ " : "▸ ")
                    + tr("Исходный текст сообщения", "Original message"),
                    false, view -> {
                        originalExpanded = !originalExpanded;
                        render();
                    }));
            if (originalExpanded) add(content, text(notice.body, 16, false));
        }
        String target = notice.path;
        // A navigation button appears only for paths NotificationRules.allowed accepts;
        // "/payments/" is labelled as plan and payment, any other allowed path as a support
        // ticket.
        if (NotificationRules.allowed(target)) {
            String label = target.equals("/payments/")
                    ? tr("Тариф и оплата", "Plan and payment")
                    : tr("Открыть обращение", "Open support ticket");
            add(content, button(label, true, view -> {
                // The account is checked again at click time, and the dialog is dismissed before
                // navigating away.
                if (!account.equals(identity.get())) {
                    reset();
                    return;
                }
                if (activeDialog != null) activeDialog.dismiss();
                navigate.accept(target);
            }));
        } else {
            add(content, button(tr("К списку сообщений", "Back to messages"), true,
                    view -> toList()));
        }
        if (notice.unread) {
            // While the id is in reading, the button reads as saving and is disabled, so the user
            // cannot send it twice.
            Button mark = button(reading.contains(notice.id)
                    ? tr("Сохраняем…", "Saving…") : tr("Отметить прочитанным", "Mark as read"),
                    false, view -> markRead(notice));
            mark.setEnabled(!reading.contains(notice.id));
            add(content, mark);
        } else {
            add(content, text(tr("Прочитано", "Read"), 14, true));
        }
    }

    private void markRead(NotificationRules.Notice notice) {
        // Read notices and ids already in flight are ignored, and a stale owner triggers a reset
        // instead of a request.
        if (!notice.unread || reading.contains(notice.id)) return;
        int generation = epoch;
        String accountAtStart = account;
        if (!owner(generation, accountAtStart)) {
            reset();
            return;
        }
        reading.add(notice.id);
        feedback = "";
        // Rendering before the request starts shows the disabled saving button at once.
        render();
        new Thread(() -> {
            boolean acknowledged = false;
            try {
                if (owner(generation, accountAtStart)) {
                    JSONObject ack = api.post("/api/notifications/",
                            new JSONObject().put("id", notice.id));
                    // Success needs a non-null response whose "ok" value ackSuccess accepts; any
                    // exception counts as failure.
                    acknowledged = ack != null && NotificationRules.ackSuccess(ack.opt("ok"));
                }
            } catch (Exception ignored) {
            }
            boolean success = acknowledged;
            ui.post(() -> {
                if (generation != epoch || !alive()) return;
                if (!accountAtStart.equals(identity.get())) {
                    reset();
                    return;
                }
                // The id leaves reading before either outcome renders, so a failed attempt
                // re-enables the button.
                reading.remove(notice.id);
                if (success) {
                    NotificationRules.Ack ack = NotificationRules.acknowledge(items, unread, notice.id,
                            true, generation, accountAtStart, epoch, identity.get());
                    items = ack.items;
                    unread = ack.unread;
                    // Bumping the revision makes a fetch started before this acknowledgement fail
                    // freshFetch and be repeated rather than restore the notice as unread.
                    contentRevision++;
                    updateBell();
                    // The open notice is swapped for its read copy so the detail page shows it as
                    // read.
                    if (opened != null && opened.id.equals(notice.id)) opened = opened.read();
                    feedback = tr("Отмечено прочитанным.", "Marked as read.");
                    render();
                    // Clearing due lets the verifying poll run at once; as an automatic poll it
                    // does not reopen the dialog.
                    due = 0;
                    poll(false);   // однократная независимая verify-синхронизация; не цикл
                } else {
                    // On failure the cache is left untouched, so the notice stays unread and can
                    // be retried.
                    feedback = tr("Не удалось подтвердить прочтение. Сообщение не перемещено. Повторите.",
                            "Could not confirm the read status. The message was not moved. Retry.");
                    render();
                }
            });
        }, "obtatix-notification-read").start();
    }

    private String date(NotificationRules.Notice notice, boolean longDate) {
        // Formatting uses the app's resolved language and the device time zone; an empty result
        // shows a fallback label.
        String value = NotificationRules.date(notice.createdAt,
                Locale.forLanguageTag(AppLanguage.resolved()), ZoneId.systemDefault(), longDate);
        return value.isEmpty() ? tr("Дата не указана", "Date unavailable") : value;
    }

    private static String tr(String ru, String en) {
        return AppUpdates.tr(ru, en);
    }

    private int dp(int value) {
        // Converts dp to pixels: at density 2.75, dp(48) is 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp, boolean muted) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(muted ? PremiumUi.MUTED : PremiumUi.TEXT);
        view.setSingleLine(false);
        view.setLineSpacing(dp(3), 1f);
        view.setPadding(0, dp(3), 0, dp(3));
        PremiumUi.font(view);
        return view;
    }

    private Button button(String value, boolean primary, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinimumWidth(dp(48));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        PremiumUi.button(button, primary);
        button.setOnClickListener(listener);
        return button;
    }

    private void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        parent.addView(child, params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        canvas.save();
        // After translating to the centre and scaling by density, the bell is drawn in dp units
        // around the origin and the 1.7 stroke is also in dp.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(d, d);
        paint.setColor(isPressed() ? PremiumUi.TEXT : PremiumUi.MUTED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        // Dome arc, side lines, rim at y 6, clapper arc below it and a short stem on top together
        // form the bell.
        canvas.drawArc(-8, -10, 8, 8, 180, 180, false, paint);
        canvas.drawLine(-8, -1, -8, 6, paint);
        canvas.drawLine(8, -1, 8, 6, paint);
        canvas.drawLine(-10, 6, 10, 6, paint);
        canvas.drawArc(-3, 7, 3, 12, 0, 180, false, paint);
        canvas.drawLine(0, -13, 0, -11, paint);
        // The filled dot at the top right appears whenever the server count is above zero.
        if (unread > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PremiumUi.PLATINUM);
            canvas.drawCircle(11, -11, 3.5f, paint);
        }
        // A 44 dp rounded square marks keyboard focus, drawn in the current stroke colour.
        if (isFocused()) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(-22, -22, 22, 22, 10, 10, paint);
        }
        canvas.restore();
    }
}
