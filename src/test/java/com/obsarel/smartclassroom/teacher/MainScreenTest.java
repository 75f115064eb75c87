/*
 * Tests MainActivity's panels end to end against the in-process server: switching classrooms,
 * realtime score and confirmation updates, calling a student, broadcasting a notice, publishing
 * homework with an attachment, and changing a score. Each test opens the screen with openMain,
 * fills in widgets and clicks. It then checks either the server's recorded announcements,
 * assignments, attachments and data, or it waits with await for a toast or a view's text, because
 * each request completes on a background thread and reports back through the main looper. Several
 * expected values differ from what was typed, and these show the limits the panels apply to input.
 */
package com.obsarel.smartclassroom.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppHarness {
    @Test public void loadsClassroomsAndTheirStudents() throws Exception {
        MainActivity main = openMain();
        Spinner spinner = main.findViewById(R.id.classroom_spinner);
        // The signed-in teacher has two classrooms in the data file, and the first is selected
        // when the screen opens.
        assertEquals(2, spinner.getCount());
        assertEquals("三年级一班", spinner.getSelectedItem().toString());
        assertEquals("李明", students(main, R.id.call_students).getItem(0).name);

        // Selecting the second classroom reloads its students; the status line shows the classroom
        // name and its count of 2 once they arrive.
        spinner.setSelection(1);
        await("the second classroom", () -> "三年级二班 · 2名学生".contentEquals(main.<TextView>findViewById(R.id.event_status).getText()));
        assertEquals("赵一鸣", students(main, R.id.call_students).getItem(0).name);
        // The score panel's grid shows the same two students as the call grid.
        main.findViewById(R.id.nav_score).performClick();
        assertEquals(2, students(main, R.id.score_students).getCount());
    }

    @Test public void realtimeUpdatesScoresAndConfirmations() throws Exception {
        MainActivity main = openMain();
        // Another client changes student 1002's score by +3. The screen only learns of it over the
        // realtime channel, and the expected 11 means the student started at 8.
        call("POST", "classrooms/101/scores", new JSONObject().put("student_id", 1002).put("delta", 3).put("source", "desk"));
        await("the realtime score", () -> students(main, R.id.call_students).find(1002).score == 11);

        // The notice asks for feedback, and the toast checked below appears when that confirmation
        // comes back over the realtime channel.
        call("POST", "classrooms/101/announcements", new JSONObject().put("type", "broadcast").put("content", "放学")
                .put("display_mode", "banner").put("duration_seconds", 10).put("repeat_count", 1).put("requires_feedback", true));
        await("the big screen's confirmation", () -> "大屏已确认收到".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void callsAStudentWithThePanelsSettings() throws Exception {
        MainActivity main = openMain();
        GridView grid = main.findViewById(R.id.call_students);
        // A label that is only whitespace counts as missing, so clicking a student sends nothing.
        main.<EditText>findViewById(R.id.call_office).setText(" ");
        grid.performItemClick(null, 0, 0);
        assertEquals("请先填写教师称呼", ShadowToast.getTextOfLatestToast());

        main.<EditText>findViewById(R.id.call_office).setText("王老师办公室");
        main.<RadioButton>findViewById(R.id.call_mode_popup).setChecked(true);
        // 500 is sent as 300 below, so the call duration is capped at 300 seconds.
        main.<EditText>findViewById(R.id.call_duration).setText("500");
        // Repeat position 2 is sent as repeat_count 3.
        main.<Spinner>findViewById(R.id.call_repeat).setSelection(2);
        main.<Switch>findViewById(R.id.call_voice).setChecked(false);
        main.<Switch>findViewById(R.id.call_feedback).setChecked(true);
        // The search leaves one matching student, so position 0 below is student 1002 rather than
        // the first in the class.
        main.<EditText>findViewById(R.id.call_search).setText("小雨");
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        // Success is checked on the server's record of announcements, not on a toast.
        await("the call", () -> server.announcements.size() == 1);
        JSONObject call = server.announcements.get(0);
        assertEquals("call", call.getString("type"));
        assertEquals(1002, call.getLong("student_id"));
        assertEquals("王老师办公室", call.getString("office_label"));
        assertEquals("popup", call.getString("display_mode"));
        assertEquals(300, call.getInt("duration_seconds"));
        assertEquals(3, call.getInt("repeat_count"));
        assertFalse(call.getBoolean("voice_enabled"));
        assertTrue(call.getBoolean("requires_feedback"));
    }

    @Test public void broadcastsANotice() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.nav_broadcast).performClick();
        // Sending with empty content is refused with a toast before any request is made.
        main.findViewById(R.id.broadcast_send).performClick();
        assertEquals("请输入通知内容", ShadowToast.getTextOfLatestToast());

        // The surrounding spaces are trimmed from the content that is sent.
        main.<EditText>findViewById(R.id.broadcast_content).setText(" 明天带尺子 ");
        main.<RadioButton>findViewById(R.id.broadcast_mode_fullscreen).setChecked(true);
        // 3 is sent as 5 below, so the broadcast duration has a minimum of 5 seconds.
        main.<EditText>findViewById(R.id.broadcast_duration).setText("3");
        main.findViewById(R.id.broadcast_send).performClick();
        await("the notice", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject notice = server.announcements.get(0);
        assertEquals("broadcast", notice.getString("type"));
        assertEquals("明天带尺子", notice.getString("content"));
        assertEquals("fullscreen", notice.getString("display_mode"));
        assertEquals(5, notice.getInt("duration_seconds"));
        // Nothing in this test sets a repeat value, and the notice is sent with 1.
        assertEquals(1, notice.getInt("repeat_count"));
    }

    /** The document picker's side: one text file with a display name. */
    public static final class Documents extends ContentProvider {
        static final Uri FILE = Uri.parse("content://test.documents/notes");

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and arguments and returns the same one-row cursor for
         * any URI.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"作业说明.txt"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void publishesHomeworkWithAnAttachment() throws Exception {
        // Registered before MainActivity opens so the resolver can reach the authority when the
        // picked URI comes back.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        MainActivity main = openMain();
        // Supplies the bytes the app reads when it opens FILE; the server stores them as the
        // attachment.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(Documents.FILE,
                () -> new ByteArrayInputStream("第5页全部".getBytes(StandardCharsets.UTF_8)));
        main.findViewById(R.id.nav_homework).performClick();
        // Publishing with an empty title is refused before any request is sent.
        main.findViewById(R.id.homework_publish).performClick();
        assertEquals("请输入作业标题", ShadowToast.getTextOfLatestToast());

        main.<EditText>findViewById(R.id.homework_title).setText("数学练习");
        main.<EditText>findViewById(R.id.homework_content).setText("做完第5页");
        main.findViewById(R.id.homework_due).performClick();
        // The due button opens a date dialog first. Months are counted from zero, so month 0 with
        // day 15 becomes 2027-01-15.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2027, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog appears only after the date is confirmed, and it may be shown by a
        // posted task, so the test waits for it.
        await("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the due time", () -> !time.isShowing());
        // The chosen 18:30 is shown and sent with zero seconds appended, as 18:30:00.
        assertEquals("截止：2027-01-15 18:30:00", main.<Button>findViewById(R.id.homework_due).getText().toString());

        main.findViewById(R.id.homework_file).performClick();
        // The file button starts an ACTION_OPEN_DOCUMENT picker for a result; receiveResult hands
        // FILE back as the picked document.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Documents.FILE));
        assertEquals("作业说明.txt", main.<TextView>findViewById(R.id.homework_file_name).getText().toString());

        main.findViewById(R.id.homework_publish).performClick();
        await("the homework", () -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // The assignment records the title, content, due time and attachment name. The uploaded
        // bytes are kept in attachments under the assignment's id.
        JSONObject homework = server.assignments.get(0);
        assertEquals("数学练习", homework.getString("title"));
        assertEquals("做完第5页", homework.getString("content"));
        assertEquals("2027-01-15 18:30:00", homework.getString("due_at"));
        assertEquals("作业说明.txt", homework.getJSONObject("attachment").getString("name"));
        assertEquals("第5页全部", new String(server.attachments.get(homework.getLong("id")), StandardCharsets.UTF_8));
        // After publishing succeeds, the form is reset: the title is cleared and the attachment
        // and due-time labels return to their defaults.
        assertEquals("", main.<EditText>findViewById(R.id.homework_title).getText().toString());
        assertEquals("未选择附件", main.<TextView>findViewById(R.id.homework_file_name).getText().toString());
        assertEquals("设置截止时间（可选）", main.<Button>findViewById(R.id.homework_due).getText().toString());
    }

    @Test public void changesAScoreAfterConfirmation() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.nav_score).performClick();
        // Amount position 3 shows the custom amount field. The change may be posted to the looper,
        // so the test waits for it.
        main.<Spinner>findViewById(R.id.score_amount).setSelection(3);
        await("the custom amount", () -> main.findViewById(R.id.score_custom).getVisibility() == View.VISIBLE);
        // 0 is outside the allowed range of 1 to 100, so clicking a student is refused with a
        // toast.
        main.<EditText>findViewById(R.id.score_custom).setText("0");
        GridView grid = main.findViewById(R.id.score_students);
        grid.performItemClick(null, 0, 0);
        assertEquals("请输入1到100之间的分值", ShadowToast.getTextOfLatestToast());

        main.<EditText>findViewById(R.id.score_custom).setText("7");
        // With the sign toggle checked, the amount is a deduction: 7 is shown as -7 in the
        // confirmation message.
        main.<ToggleButton>findViewById(R.id.score_sign).setChecked(true);
        main.<EditText>findViewById(R.id.score_reason).setText("上课讲话");
        grid.performItemClick(null, 0, 0);
        // Clicking a student only opens a confirmation; the change is sent when its positive
        // button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("李明 -7分", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first student goes from 12 to 5 after the 7-point deduction. The grid updates once
        // the server replies.
        await("the balance", () -> students(main, R.id.score_students).getItem(0).score == 5);
        // The server's stored data shows the same 5 for the first student of the first classroom
        // of the first teacher.
        assertEquals(5, server.data().getJSONArray("teachers").getJSONObject(0).getJSONArray("classrooms")
                .getJSONObject(0).getJSONArray("students").getJSONObject(0).getInt("score"));
    }
}
