/*
 * Records the running patrol session on disk so that, after the process dies, a later launch can
 * stop that session on the server and report why the app exited. begin, stage and completed keep
 * the session id and last stage up to date during a patrol. recover works on a worker thread: it
 * first saves the newest crash-type exit record together with that stage, then asks the server to
 * stop any session still on record. refreshCrash only refreshes the saved report and stops
 * nothing.
 */
package com.obsarel.smartclassroom.teacher;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.obsarel.smartclassroom.teacher.api.ApiClient;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PatrolRecovery {
    /**
     * Set for the length of one recover, so overlapping calls return at once.
     */
    private static final AtomicBoolean recovering = new AtomicBoolean();

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("patrol_recovery", Context.MODE_PRIVATE);
    }

    public static void begin(Context c, String id) {
        // commit writes synchronously, so the record is on disk even if the process dies right
        // after.
        prefs(c).edit().putString("session", id).putLong("started", System.currentTimeMillis())
                .putString("stage", "打开巡课").commit();
    }

    public static void stage(Context c, String s) {
        prefs(c).edit().putString("stage", s).commit();
    }

    public static void completed(Context c, String id) {
        SharedPreferences p = prefs(c);
        // Removes nothing unless the stored id matches, so finishing an older session never erases
        // a newer one.
        if (id.equals(p.getString("session", ""))) p.edit().remove("session").remove("started").apply();
    }

    public static String previousCrash(Context c) {
        return prefs(c).getString("crash", "没有记录到系统崩溃日志");
    }

    /** 在后台线程读取系统退出记录，完成后在该线程执行回调。 */
    public static void refreshCrash(Context c, Runnable done) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                captureExit(c.getApplicationContext());
            } finally {
                executor.shutdown();
                // Runs on the worker thread, even if captureExit threw, so callers must move to
                // the UI thread themselves.
                done.run();
            }
        });
    }

    public static void recover(Context c) {
        Context app = c.getApplicationContext();
        // Skips while PatrolActivity.isOpen is true or while another recovery holds the flag.
        if (PatrolActivity.isOpen || !recovering.compareAndSet(false, true)) return;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                captureExit(app);
            } finally {
                executor.shutdown();
            }
            String id = prefs(app).getString("session", "");
            if (id.isEmpty()) {
                recovering.set(false);
                return;
            }
            new ApiClient(new SessionStore(app)).stopPatrol(id, new ApiClient.Result() {
                @Override
                public void success(JSONObject j) {
                    completed(app, id);
                    recovering.set(false);
                }

                @Override
                public void error(String msg, int status) {
                    // A 404 means the server has no such session, so the local record is dropped;
                    // other errors keep it for the next recover.
                    if (status == 404) completed(app, id);
                    recovering.set(false);
                }
            });
        });
    }

    private static void captureExit(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            for (ApplicationExitInfo exit : ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
                    .getHistoricalProcessExitReasons(c.getPackageName(), 0, 5)) {
                int reason = exit.getReason();
                if (reason != ApplicationExitInfo.REASON_CRASH && reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                        && reason != ApplicationExitInfo.REASON_ANR && reason != ApplicationExitInfo.REASON_SIGNALED)
                    continue;
                // Only the newest crash-type record counts. If it is not newer than the stored one
                // and the report is already in format 2, nothing is rewritten.
                if (exit.getTimestamp() <= prefs(c).getLong("last_exit", 0)
                        && prefs(c).getInt("crash_format", 0) >= 2) return;
                StringBuilder report = new StringBuilder("系统退出原因=")
                        .append(reason).append("，状态=").append(exit.getStatus())
                        .append("\n最后阶段：").append(prefs(c).getString("stage", "未记录"))
                        .append('\n').append(exit.getDescription());
                try (InputStream trace = exit.getTraceInputStream()) {
                    if (trace != null) {
                        if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE)
                            report.append('\n').append(NativeCrashReport.read(trace));
                        else
                            report.append("\n系统报告为非原生崩溃，请查看退出原因。");
                    }
                } catch (Exception ignore) {
                }
                // Storing this exit's timestamp makes the check above skip the same record next
                // time.
                prefs(c).edit().putString("crash", report.toString())
                        .putLong("last_exit", exit.getTimestamp()).putInt("crash_format", 2).apply();
                return;
            }
        } catch (Exception ignore) {
        }
    }
}
