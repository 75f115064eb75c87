/*
 * Runs the teacher's main screen: it checks for a stored session, loads the teacher's classrooms,
 * and shows five tabbed panels for calling a student, broadcasting a notice, publishing homework,
 * changing scores and starting a remote patrol. Selecting a classroom sets currentClassroom, fills
 * the shared student list and both student grids, and opens a realtime connection whose callbacks
 * update the connection indicator and student scores. Every API call goes through UiResult, which
 * moves success and error callbacks onto the UI thread and logs out on a 401. Each panel action
 * first requires a current classroom, builds its request from that panel's widgets, then reports
 * progress through the status line and toasts.
 */
package com.obsarel.smartclassroom.teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obsarel.smartclassroom.teacher.api.ApiClient;
import com.obsarel.smartclassroom.teacher.api.RealtimeClient;
import com.obsarel.smartclassroom.teacher.model.Classroom;
import com.obsarel.smartclassroom.teacher.model.Student;
import com.obsarel.smartclassroom.teacher.ui.StudentAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RealtimeClient.Listener so the realtime connection opened in loadClassroom reports
 * its status and classroom updates back to this activity.
 */
public final class MainActivity extends Activity implements RealtimeClient.Listener {
    /**
     * Request code for the document picker; onActivityResult only accepts a result carrying this
     * same value.
     */
    private static final int PICK_ATTACHMENT = 3021;
    private SessionStore session;
    private ApiClient api;
    private final RealtimeClient realtime = new RealtimeClient();
    /**
     * Filled by loadClassrooms and used as the spinner's data, so spinner positions index directly
     * into this list.
     */
    private final List<Classroom> classrooms = new ArrayList<>();
    private final List<Student> students = new ArrayList<>();
    /**
     * Null until the first classroom loads; ensureClassroom checks it before any panel action
     * sends a request.
     */
    private Classroom currentClassroom;
    private Spinner classroomSpinner;
    private FrameLayout container;
    private TextView wsStatus, eventStatus;
    private View wsDot;
    private View callPanel, broadcastPanel, homeworkPanel, scorePanel, patrolPanel;
    private StudentAdapter callAdapter, scoreAdapter;
    /**
     * Attachment, display name and due time for the next homework; publishHomework sends them and
     * resets all three to null after a successful publish.
     */
    private Uri attachmentUri;
    private String attachmentName, dueAt;
    /**
     * True only while the spinner's adapter is being replaced, so the selection listener does not
     * start a load during that step.
     */
    private boolean selectingClassroom;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); session = new SessionStore(this);
        // With no token, the activity clears the session, opens the login screen and returns
        // before any layout or ApiClient is created.
        if (session.token().isEmpty()) { logout(); return; }
        api = new ApiClient(session); setContentView(R.layout.activity_main);
        classroomSpinner = findViewById(R.id.classroom_spinner); container = findViewById(R.id.content_container);
        wsStatus = findViewById(R.id.ws_status); wsDot = findViewById(R.id.ws_dot); eventStatus = findViewById(R.id.event_status);
        // Panels must be inflated and bound before showPanel can add the call panel to the
        // container.
        inflatePanels(); bindNavigation(); showPanel(callPanel, R.id.nav_call);
        classroomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                // The bounds check keeps a stray position from indexing past the classroom list;
                // selections made while selectingClassroom is true are ignored.
                if (!selectingClassroom && i >= 0 && i < classrooms.size()) loadClassroom(classrooms.get(i));
            }
            @Override public void onNothingSelected(AdapterView<?> p) {} });
        loadClassrooms();
    }

    /**
     * Inflates each panel once without attaching it, so a panel keeps its typed text and
     * selections when the user switches tabs and back.
     */
    private void inflatePanels() {
        LayoutInflater in = LayoutInflater.from(this);
        callPanel = in.inflate(R.layout.panel_call, container, false);
        broadcastPanel = in.inflate(R.layout.panel_broadcast, container, false);
        homeworkPanel = in.inflate(R.layout.panel_homework, container, false);
        scorePanel = in.inflate(R.layout.panel_score, container, false);
        patrolPanel = in.inflate(R.layout.panel_patrol, container, false);
        bindCallPanel(); bindBroadcastPanel(); bindHomeworkPanel(); bindScorePanel(); bindPatrolPanel();
    }

    /**
     * Runs PatrolRecovery.recover every time the screen returns to the foreground, including right
     * after onCreate.
     */
    @Override protected void onResume() { super.onResume(); PatrolRecovery.recover(this); }

    private void bindNavigation() {
        findViewById(R.id.nav_call).setOnClickListener(v -> showPanel(callPanel, R.id.nav_call));
        findViewById(R.id.nav_broadcast).setOnClickListener(v -> showPanel(broadcastPanel, R.id.nav_broadcast));
        findViewById(R.id.nav_homework).setOnClickListener(v -> showPanel(homeworkPanel, R.id.nav_homework));
        findViewById(R.id.nav_score).setOnClickListener(v -> showPanel(scorePanel, R.id.nav_score));
        findViewById(R.id.nav_patrol).setOnClickListener(v -> showPanel(patrolPanel, R.id.nav_patrol));
    }
    /**
     * Shows one panel at a time by emptying the container first, then colours the active tab's
     * button primary and the other four muted.
     */
    private void showPanel(View panel, int active) {
        container.removeAllViews(); container.addView(panel);
        int[] ids = {R.id.nav_call, R.id.nav_broadcast, R.id.nav_homework, R.id.nav_score, R.id.nav_patrol};
        for (int id : ids) ((Button) findViewById(id)).setTextColor(getColor(id == active ? R.color.primary : R.color.muted));
    }
    /**
     * Pre-fills the teacher label with the session's user name; sendCall still rejects the call if
     * the field has been cleared.
     */
    private void bindCallPanel() {
        ((EditText) callPanel.findViewById(R.id.call_office)).setText(session.userName());
        callAdapter = new StudentAdapter(this, false);
        GridView grid = callPanel.findViewById(R.id.call_students); grid.setAdapter(callAdapter);
        watch(callPanel.findViewById(R.id.call_search), callAdapter); setupRepeat(callPanel.findViewById(R.id.call_repeat));
        // Tapping a student sends the call at once, without a confirmation dialog, using the
        // adapter's item at that position.
        grid.setOnItemClickListener((p,v,i,id) -> sendCall(callAdapter.getItem(i)));
    }
    private void bindBroadcastPanel() { setupRepeat(broadcastPanel.findViewById(R.id.broadcast_repeat)); broadcastPanel.findViewById(R.id.broadcast_send).setOnClickListener(v -> sendBroadcast()); }
    private void bindHomeworkPanel() {
        homeworkPanel.findViewById(R.id.homework_due).setOnClickListener(v -> chooseDueDate());
        // Opens the system document picker for any openable file type; the chosen file arrives in
        // onActivityResult under PICK_ATTACHMENT.
        homeworkPanel.findViewById(R.id.homework_file).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_ATTACHMENT));
        homeworkPanel.findViewById(R.id.homework_publish).setOnClickListener(v -> publishHomework());
    }
    private void bindScorePanel() {
        scoreAdapter = new StudentAdapter(this, true); GridView grid = scorePanel.findViewById(R.id.score_students); grid.setAdapter(scoreAdapter);
        watch(scorePanel.findViewById(R.id.score_search), scoreAdapter);
        Spinner amount = scorePanel.findViewById(R.id.score_amount);
        // Spinner positions 0 to 2 are the fixed amounts used by selectedScoreAmount; position 3
        // means a custom amount.
        amount.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"1分", "5分", "10分", "自定义"}));
        amount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The custom amount field is visible only while position 3 is selected.
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) { scorePanel.findViewById(R.id.score_custom).setVisibility(i == 3 ? View.VISIBLE : View.GONE); }
            @Override public void onNothingSelected(AdapterView<?> p) {} });
        grid.setOnItemClickListener((p,v,i,id) -> confirmScore(scoreAdapter.getItem(i)));
    }
    private void bindPatrolPanel() {
        patrolPanel.findViewById(R.id.patrol_start).setOnClickListener(v -> startPatrol());
        // Disables the button while PatrolRecovery.refreshCrash runs, then restores it on the UI
        // thread before building the report dialog.
        patrolPanel.findViewById(R.id.patrol_previous_crash).setOnClickListener(v -> {
            Button button = (Button) v; button.setEnabled(false); button.setText("正在读取…");
            PatrolRecovery.refreshCrash(this, () -> runOnUiThread(() -> {
                // The button is restored even if the activity is finishing, but no dialog is shown
                // then, because it would have no live window to attach to.
                button.setEnabled(true); button.setText("查看上次连接记录"); if (isFinishing()) return;
                String report = "v" + BuildConfig.VERSION_NAME + " native\n" + PatrolRecovery.previousCrash(this);
                new AlertDialog.Builder(this).setTitle("上次连接记录").setMessage(report).setPositiveButton("复制", (d,w)->{((ClipboardManager) 
                getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("巡课连接记录", report)); Toast.makeText(this,"已复制", Toast.LENGTH_SHORT).show();}).setNegativeButton("关闭", null).show();
            }));
        });
    }

    /**
     * Replaces the classroom list from the response's data array, skipping entries that are not
     * objects; a missing array gives an empty list and only a status message.
     */
    private void loadClassrooms() {
        status("正在加载班级…");
        api.classrooms(new UiResult() { @Override public void ok(JSONObject data) {
            classrooms.clear(); JSONArray rows = data.optJSONArray("data");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i); if (row != null) classrooms.add(new Classroom(row.optLong("id"), row.optString("name")));
            }
            if (classrooms.isEmpty()) { status("当前账号没有已分配的班级"); return; }
            // With the list filled, the first classroom is loaded directly rather than through the
            // spinner listener.
            selectingClassroom = true;
            classroomSpinner.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item, classrooms));
            selectingClassroom = false; loadClassroom(classrooms.get(0));
        }});
    }
    /**
     * Closes any open realtime connection first, so updates from the previous classroom's channel
     * stop while the new one loads.
     */
    private void loadClassroom(Classroom classroom) {
        currentClassroom = classroom; status("正在同步 " + classroom.name + "…"); realtime.close();
        ((TextView) patrolPanel.findViewById(R.id.patrol_classroom)).setText(classroom.name);
        api.classroom(classroom.id, new UiResult() { @Override public void ok(JSONObject data) {
            // Drops a response whose classroom is no longer current; for example, if the user
            // picks classroom 7 and then classroom 9 before 7's reply arrives, 7's students are
            // not shown.
            if (currentClassroom == null || currentClassroom.id != classroom.id) return;
            students.clear(); JSONArray rows = data.optJSONArray("students");
            // A student whose score is missing gets 0 from optInt.
            for (int i = 0; rows != null && i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row != null) students.add(new Student(row.optLong("id"), row.optString("name"), row.optInt("score"))); }
            callAdapter.replace(students); scoreAdapter.replace(students); status(classroom.name + " · " + students.size() + "名学生");
            // Connects to realtime only when the response has a realtime block, passing its URL,
            // key and channel with this activity as listener.
            JSONObject rt = data.optJSONObject("realtime"); if (rt != null) realtime.connect(rt.optString("websocket_url"), rt.optString("app_key"), rt.optString("channel"), MainActivity.this);
        }});
    }
    /**
     * Disables the start button during the request and re-enables it on both success and failure,
     * so a failed start never leaves it stuck.
     */
    private void startPatrol() {
        if (!ensureClassroom()) return;
        Button button = patrolPanel.findViewById(R.id.patrol_start); button.setEnabled(false); button.setText("正在连接教室…");
        api.startPatrol(currentClassroom.id, new UiResult() { @Override public void ok(JSONObject data) {
            button.setEnabled(true); button.setText("开始远程巡课"); String session = data.optString("session_id"), rtc = data.optString("rtc_url");
            // Both session_id and rtc_url must be non-empty before PatrolActivity is opened;
            // otherwise the user gets a toast and stays here.
            if (session.isEmpty() || rtc.isEmpty()) { toast("服务器没有返回巡课连接信息"); return; }
            startActivity(new Intent(MainActivity.this, PatrolActivity.class).putExtra("session_id", session).putExtra("rtc_url", rtc).putExtra("classroom_name", currentClassroom.name));
        } @Override public void failed(String m, int c) { button.setEnabled(true); button.setText("开始远程巡课"); super.failed(m, c); }});
    }
    /**
     * Builds the shared announcement fields from the call panel, then adds the student id and the
     * trimmed teacher label.
     */
    private void sendCall(Student student) {
        if (!ensureClassroom()) return;
        EditText office = callPanel.findViewById(R.id.call_office);
        if (office.getText().toString().trim().isEmpty()) { toast("请先填写教师称呼"); return; }
        try { JSONObject payload = commonAnnouncement(callPanel, "call").put("student_id", student.id).put("office_label", office.getText().toString().trim());
            status("正在叫号 " + student.name + "…");
            api.announce(currentClassroom.id, payload, new UiResult() { @Override public void ok(JSONObject d) { status(student.name + " 的叫号已发送"); }});
        } catch (JSONException e) { toast("叫号参数无效"); }
    }
    /**
     * Sends the trimmed notice text with the broadcast panel's shared fields; blank text is
     * rejected before any request.
     */
    private void sendBroadcast() {
        if (!ensureClassroom()) return;
        String content = ((EditText) broadcastPanel.findViewById(R.id.broadcast_content)).getText().toString().trim();
        if (content.isEmpty()) { toast("请输入通知内容"); return; }
        try { JSONObject payload = commonAnnouncement(broadcastPanel, "broadcast").put("content", content);
            status("正在发送通知…"); api.announce(currentClassroom.id, payload, new UiResult() { @Override public void ok(JSONObject d) { status("通知已实时发送到大屏"); toast("发送成功"); }});
        } catch (JSONException e) { toast("通知参数无效"); }
    }
    /**
     * Reads the same settings from either panel by choosing the call or broadcast widget ids from
     * the type. The display mode is popup or fullscreen when that radio button is checked,
     * otherwise banner, including when nothing is checked.
     */
    private JSONObject commonAnnouncement(View panel, String type) throws JSONException {
        boolean call = "call".equals(type);
        RadioGroup group = panel.findViewById(call ? R.id.call_display_mode : R.id.broadcast_display_mode);
        int selected = group.getCheckedRadioButtonId(); String mode = selected == (call ? R.id.call_mode_popup : R.id.broadcast_mode_popup) ? "popup" : selected == (call ? R.id.call_mode_fullscreen : R.id.broadcast_mode_fullscreen) ? "fullscreen" : "banner";
        EditText duration = panel.findViewById(call ? R.id.call_duration : R.id.broadcast_duration); Spinner repeat = panel.findViewById(call ? R.id.call_repeat : R.id.broadcast_repeat);
        Switch voice = panel.findViewById(call ? R.id.call_voice : R.id.broadcast_voice); Switch feedback = panel.findViewById(call ? R.id.call_feedback : R.id.broadcast_feedback);
        // Duration falls back to 15 seconds when the text is not a number, then is clamped to 5 to
        // 300: "3" becomes 5, "500" becomes 300, "abc" becomes 15.
        int seconds = parseInt(duration.getText().toString(), 15);
        // repeat_count adds one to the spinner position, so the three entries map to 1, 2 and 3.
        return new JSONObject().put("type", type).put("display_mode", mode).put("duration_seconds", Math.max(5, Math.min(300, seconds)))
                .put("repeat_count", repeat.getSelectedItemPosition() + 1).put("voice_enabled", voice.isChecked()).put("requires_feedback", feedback.isChecked());
    }
    /**
     * Only the title is required; the content, due time and attachment may be empty or null and
     * are passed to publishAssignment as they are.
     */
    private void publishHomework() {
        if (!ensureClassroom()) return;
        EditText title = homeworkPanel.findViewById(R.id.homework_title), content = homeworkPanel.findViewById(R.id.homework_content);
        String clean = title.getText().toString().trim(); if (clean.isEmpty()) { toast("请输入作业标题"); return; }
        Button button = homeworkPanel.findViewById(R.id.homework_publish); button.setEnabled(false); button.setText("正在发布…");
        api.publishAssignment(currentClassroom.id, clean, content.getText().toString().trim(), dueAt, getContentResolver(), attachmentUri, attachmentName,
                new UiResult() { @Override public void ok(JSONObject d) { button.setEnabled(true); button.setText("发布作业"); title.setText(""); content.setText(""); attachmentUri = null; attachmentName = null; dueAt = null; ((TextView) homeworkPanel.findViewById(R.id.homework_file_name)).setText("未选择附件"); ((Button) homeworkPanel.findViewById(R.id.homework_due)).setText("设置截止时间（可选）"); status("作业已发布，大屏会实时提醒"); toast("发布成功"); }
                    @Override public void failed(String m, int c) { button.setEnabled(true); button.setText("发布作业"); super.failed(m, c); }});
    }
    /**
     * Rejects amounts of zero or less, which covers a blank, non-numeric or negative custom value,
     * and makes the amount negative when the sign toggle is checked.
     */
    private void confirmScore(Student student) {
        int amount = selectedScoreAmount(); if (amount <= 0) { toast("请输入1到100之间的分值"); return; }
        boolean deduct = ((ToggleButton) scorePanel.findViewById(R.id.score_sign)).isChecked(); if (deduct) amount = -amount;
        // Copied into a final local so the dialog's click lambda can capture it, since amount is
        // reassigned above.
        int delta = amount;
        new AlertDialog.Builder(this).setTitle(deduct ? "确认减分" : "确认加分")
                .setMessage(student.name + (delta > 0 ? " +" : " ") + delta + "分").setNegativeButton("取消", null)
                .setPositiveButton("确定", (d,w) -> changeScore(student, delta)).show();
    }
    /**
     * Sends the reason text untrimmed. On success the student's score becomes balance_after from
     * the returned transaction, or stays the same when that field is missing.
     */
    private void changeScore(Student student, int delta) {
        String reason = ((EditText) scorePanel.findViewById(R.id.score_reason)).getText().toString();
        status("正在修改 " + student.name + " 的积分…");
        api.changeScore(currentClassroom.id, student.id, delta, reason, new UiResult() { @Override public void ok(JSONObject d) {
            JSONObject transaction = d.optJSONObject("transaction"); if (transaction != null) student.score = transaction.optInt("balance_after", student.score);
            callAdapter.notifyDataSetChanged(); scoreAdapter.notifyDataSetChanged(); status(student.name + (delta > 0 ? " +" : " ") + delta + "分");
        }});
    }
    /**
     * Positions 0 to 2 index the choices array for 1, 5 or 10 points. A custom value is capped at
     * 100 but has no lower bound here, so "250" gives 100 and "abc" gives 0.
     */
    private int selectedScoreAmount() {
        Spinner spinner = scorePanel.findViewById(R.id.score_amount); int[] choices = {1, 5, 10};
        if (spinner.getSelectedItemPosition() < 3) return choices[spinner.getSelectedItemPosition()];
        return Math.min(100, parseInt(((EditText) scorePanel.findViewById(R.id.score_custom)).getText().toString(), 0));
    }
    /**
     * Chains a date picker into a 24-hour time picker, both starting at the current moment. The
     * picked month is zero-based and goes straight into Calendar.set, which also counts months
     * from zero. Seconds are fixed at 0.
     */
    private void chooseDueDate() {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, day) -> new TimePickerDialog(this, (t, hour, minute) -> {
            Calendar selected = Calendar.getInstance(); selected.set(year, month, day, hour, minute, 0);
            dueAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(selected.getTime());
            ((Button) homeworkPanel.findViewById(R.id.homework_due)).setText("截止：" + dueAt);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show(),
        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_ATTACHMENT && result == RESULT_OK && data != null && data.getData() != null) {
            attachmentUri = data.getData();
            // Tries to keep read access to the picked document beyond this activity; any failure
            // is ignored and the URI is still kept.
            try { getContentResolver().takePersistableUriPermission(attachmentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            attachmentName = fileName(attachmentUri); ((TextView) homeworkPanel.findViewById(R.id.homework_file_name)).setText(attachmentName);
        }
    }
    /**
     * Reads the display name column from the content provider, and falls back to a generic label
     * when the cursor is null, empty or lacks that column.
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) { int i = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (i >= 0) return cursor.getString(i); }
        }
        return "已选择附件";
    }

    /**
     * Runs on the UI thread so the realtime client may call it from any thread; connected shows a
     * primary label and dot, otherwise a muted label and a danger-coloured dot.
     */
    @Override public void onStatus(boolean connected) {
        runOnUiThread(() -> { wsStatus.setText(connected ? "实时" : "连接中"); wsStatus.setTextColor(getColor(connected ? R.color.primary : R.color.muted));
        GradientDrawable dot = new GradientDrawable(); dot.setShape(GradientDrawable.OVAL); dot.setColor(getColor(connected ? R.color.primary : R.color.danger)); wsDot.setBackground(dot); });
    }
    /**
     * A non-empty announcement_feedback array means a big screen confirmed receipt. Each
     * transaction's embedded student updates the matching student's score, keeping the old score
     * when the field is absent.
     */
    @Override public void onClassroomUpdate(JSONObject data) {
        runOnUiThread(() -> {
            JSONArray displayed = data.optJSONArray("announcement_feedback");
            if (displayed != null && displayed.length() > 0) { status("大屏已确认收到通知"); toast("大屏已确认收到"); }
            JSONArray transactions = data.optJSONArray("transactions");
            if (transactions != null) for (int i = 0; i < transactions.length(); i++) {
                JSONObject tx = transactions.optJSONObject(i), studentJson = tx == null ? null : tx.optJSONObject("student");
                if (studentJson != null) {
                    // Students are looked up by id through scoreAdapter; ids it does not hold are
                    // skipped.
                    Student student = scoreAdapter.find(studentJson.optLong("id")); if (student != null) student.score = studentJson.optInt("score", student.score);
                }
            }
            // Both grids are refreshed even when nothing changed, because they display the same
            // students.
            scoreAdapter.notifyDataSetChanged(); callAdapter.notifyDataSetChanged();
        });
    }
    /**
     * Filters the adapter on every keystroke with the field's full current text.
     */
    private void watch(EditText input, StudentAdapter adapter) { input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){adapter.filter(s.toString());} public void afterTextChanged(Editable e){} }); }
    private void setupRepeat(Spinner spinner) { spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"1次", "2次", "3次"})); }
    private boolean ensureClassroom() { if (currentClassroom != null) return true; toast("请先选择班级"); return false; }
    /**
     * Trims before parsing and returns the fallback on any failure, including empty text or a
     * number too large for int.
     */
    private int parseInt(String s, int fallback) { try { return Integer.parseInt(s.trim()); } catch (Exception ignored) { return fallback; } }
    private void status(String message) { eventStatus.setText(message); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    /**
     * Clears the stored session before opening the login screen and finishing, so the next launch
     * also lands on login.
     */
    private void logout() { session.clear(); startActivity(new Intent(this, LoginActivity.class)); finish(); }
    /**
     * Closes the realtime connection so no listener callbacks reach this activity after it is
     * destroyed.
     */
    @Override protected void onDestroy() { realtime.close(); super.onDestroy(); }
    /**
     * Turns ApiClient callbacks into UI-thread calls. Subclasses implement ok and may override
     * failed to restore their buttons before calling super, which logs out on 401 and otherwise
     * shows the message in the status line and a toast.
     */
    private abstract class UiResult implements ApiClient.Result {
        public final void success(JSONObject data) { runOnUiThread(() -> ok(data)); }
        public final void error(String message, int code) { runOnUiThread(() -> failed(message, code)); }
        public void failed(String message, int code) { if (code == 401) { logout(); return; } status(message); toast(message); }
        public abstract void ok(JSONObject data);
    }
}
