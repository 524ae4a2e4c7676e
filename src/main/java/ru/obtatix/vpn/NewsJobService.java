/*
 * Schedules a network-bound periodic job that loads the signed-in user's session and notifications
 * list on a worker thread on each run. The list is trimmed by parse and handed to NewsNotifier.
 * schedule can be called any number of times. onStartJob returns at once, and the system keeps the
 * job running until the worker calls jobFinished. On a television, ApiClient's cookie source is
 * switched to TvSessionStore before the worker starts, so its requests carry the stored session.
 */
package ru.obtatix.vpn;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Периодическая фоновая проверка новостей: job с требованием сети,
 * период 15 минут.
 */
public final class NewsJobService extends JobService {
    /**
     * A fixed id lets schedule find an already pending job and leave it alone instead of
     * rescheduling it.
     */
    private static final int JOB_ID = 4815;

    private volatile Thread worker;

    /** Идемпотентно: schedule() не рестартует уже существующий job. */
    static void schedule(Context context) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
            // 900000 ms is 15 minutes, the shortest period JobScheduler allows for periodic jobs.
            // setPersisted(false) means the job does not survive a reboot until schedule runs
            // again.
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                            new ComponentName(context, NewsJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(false)
                    .setPeriodic(900000L)
                    .build());
        } catch (RuntimeException ignored) {
            // Фоновые новости необязательны.
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Context context = getApplicationContext();
        // A television keeps its session in TvSessionStore, which a new process has not loaded.
        if (TvUi.isTelevision(this)) {
            TvSessionStore.initialize(this);
            ApiClient.useCookieSource(TvSessionStore::get);
        }
        worker = new Thread(() -> {
            try {
                ApiClient api = new ApiClient(8000);
                JSONObject session = api.connectionSession();
                // A session without a user object or username throws, which ends this run without
                // touching the notifier.
                String username = session.getJSONObject("user").getString("username");
                JSONObject listing = api.get("/api/notifications/");
                // A response without an items array reaches parse as null and yields an empty
                // list.
                NewsNotifier.onFetched(context, username,
                        parse(listing.optJSONArray("items")));
            } catch (Exception ignored) {
                // Фон тихий: ошибка проверки просто пропускает этот запуск.
            }
            // Периодикой владеет сам job, повторный запуск не нужен.
            jobFinished(params, false);
        }, "obtatix-news-job");
        worker.start();
        // Returning true tells the system the work continues on the worker thread until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /** Ответ /api/notifications/ → не более 50 записей с валидными
     *  неповторяющимися id. */
    static List<NotificationRules.Notice> parse(JSONArray items) {
        List<NotificationRules.Notice> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        if (items == null) return result;
        // Only the first 50 array entries are examined, and a skipped entry is not replaced by a
        // later one. For example, 60 items with 5 bad ids among the first 50 give 45 notices.
        for (int i = 0; i < Math.min(50, items.length()); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id");
            // validId rejects malformed ids, and ids.add returns false for a repeat, so only the
            // first occurrence of an id is kept.
            if (!NotificationRules.validId(id) || !ids.add(id)) continue;
            result.add(new NotificationRules.Notice(id,
                    o.optString("title"), o.optString("body"),
                    o.optString("created_at"), o.optString("url"),
                    o.optBoolean("unread")));
        }
        return result;
    }
}
