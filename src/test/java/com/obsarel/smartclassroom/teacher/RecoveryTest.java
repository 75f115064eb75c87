/*
 * Tests PatrolRecovery through the app harness. The first test records a started patrol in the
 * "patrol_recovery" preferences and expects launching MainActivity to end it on the server and
 * clear the record. It then expects the record to be dropped for a session id that was never
 * started, and to be kept when the stored token is rejected. The second test fakes a previous
 * native crash exit and checks the patrol screen's crash dialog text and its copy button.
 */
package com.obsarel.smartclassroom.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

public class RecoveryTest extends AppHarness {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Opened under the same name so the test can read the key "session", which the assertions
     * expect PatrolRecovery to set and clear.
     */
    private final SharedPreferences record = app.getSharedPreferences("patrol_recovery", Context.MODE_PRIVATE);

    /**
     * Reads PatrolRecovery's private static AtomicBoolean "recovering" by reflection, so renaming
     * or retyping that field makes this throw.
     */
    private static boolean recovering() throws Exception {
        java.lang.reflect.Field flag = PatrolRecovery.class.getDeclaredField("recovering");
        flag.setAccessible(true);
        return ((AtomicBoolean) flag.get(null)).get();
    }

    @Test public void stopsThePatrolThatTheAppLeftRunning() throws Exception {
        signIn();
        String id = call("POST", "classrooms/101/patrol", new JSONObject()).getString("session_id");
        PatrolRecovery.begin(app, id);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Passes only once the server marks that patrol ended and the "session" key is gone from
        // the record.
        await("the recovered session", () -> server.patrols.get(id).ended && !record.contains("session"));

        // This id was never created through the API, so the server has no patrol by that name.
        PatrolRecovery.begin(app, "already-gone");
        PatrolRecovery.recover(app);
        await("the 404", () -> !record.contains("session"));

        PatrolRecovery.begin(app, id);
        // Keeps the server address and name but stores a token the server won't accept.
        session.save(url, "expired-token", "王老师");
        PatrolRecovery.recover(app);
        // The record is meant to stay in this case, so the test waits for the flag to drop
        // instead; reflection errors are rethrown as AssertionError so the condition throws
        // nothing checked.
        await("the 401", () -> { try { return !recovering(); } catch (Exception e) { throw new AssertionError(e); } });
        assertEquals(id, record.getString("session", ""));
    }

    @Test public void showsThePreviousConnectionRecord() throws Exception {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // REASON_CRASH_NATIVE is 5, so this exit is expected as "系统退出原因=5，状态=6", with the
        // description "crash" on its own line.
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setStatus(6).setTimestamp(1000).setDescription("crash").setProcessName(app.getPackageName())
                .setTraceInputStream(new ByteArrayInputStream(NativeCrashReportTest.tombstone(
                        NativeCrashReportTest.frame(0x1a2b, "abort", 164, "/system/lib64/libc.so")))).build());
        // This label is expected after "最后阶段：" in the dialog.
        PatrolRecovery.stage(app, "添加网络候选（异步接口）");
        MainActivity main = openMain();
        main.findViewById(R.id.nav_patrol).performClick();
        main.findViewById(R.id.patrol_previous_crash).performClick();
        await("the record", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage().toString();
        assertTrue(text, text.startsWith("v0.2.9 native\n系统退出原因=5，状态=6\n最后阶段：添加网络候选（异步接口）\ncrash\n"));
        assertTrue(text, text.contains("信号：SIGABRT (6) SI_TKILL\n中止原因：\nwebrtc check failed\n崩溃线程：\nPatrolWorker\n"
                + "#0 pc 1a2b /system/lib64/libc.so abort+164"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the click before the clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must be the whole dialog message.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
