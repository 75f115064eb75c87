/*
 * Shows a classroom's live video full screen and lets the teacher hold a button to talk back,
 * switch between the classroom's cameras and end the patrol on the server. onCreate checks the
 * session id and token, sets up the window and views, and creates an EGL context for the renderer.
 * It then starts the connection, either directly or from the microphone permission result.
 * PatrolConnection reports status, camera lists and switch results through a Listener whose
 * callbacks run on the UI thread and are ignored once ending is set. Ending goes through
 * endPatrol, which calls the server's stop endpoint. onDestroy closes the connection before
 * releasing the renderer and the EGL context.
 */
package com.obsarel.smartclassroom.teacher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obsarel.smartclassroom.teacher.api.ApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;

public final class PatrolActivity extends Activity {
    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_CLASSROOM_NAME = "classroom_name";
    public static final String EXTRA_RTC_URL = "rtc_url";
    /**
     * Set true only after onCreate passes its checks, and set false in onDestroy; volatile so a
     * read from another thread sees the latest write.
     */
    public static volatile boolean isOpen = false;
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int MICROPHONE_PERMISSION = 7102;

    private SessionStore session;
    private ApiClient api;
    private String patrolSessionId;
    private PatrolConnection connection;
    private EglBase egl;
    private PatrolVideoView renderer;
    private TextView status;
    private TextView stateTitle;
    private TextView stateDetail;
    private View overlay;
    private Button talkButton;
    private Button cameraButton;
    /**
     * Set by endPatrol or onDestroy and never cleared; listener callbacks, the camera timeout and
     * the buttons check it so that nothing changes the screen after shutdown begins.
     */
    private boolean ending;
    /**
     * Becomes true at the first rendered frame; it gates the tap-to-hide toolbars and stops
     * onStatus from overwriting the overlay title.
     */
    private boolean receivedFrame;
    /**
     * True after onConnected. It is false again after a failure or a status containing the
     * interruption or reconnect markers, and the camera button is enabled only while it is true.
     */
    private boolean mediaConnected;
    /**
     * Separates "no list has arrived yet" from "a list arrived but was empty", which chooseCamera
     * shows as different messages.
     */
    private boolean cameraListReceived;
    /**
     * Main-looper handler used only for the camera switch timeout, so clearing all of its
     * callbacks cancels exactly that timeout.
     */
    private final Handler cameraHandler = new Handler(Looper.getMainLooper());
    /**
     * Parallel to cameraNames: the same index refers to the same camera. It holds at most 32 ids,
     * with no empty or repeated id.
     */
    private final List<String> cameraIds = new ArrayList<>();
    private final List<String> cameraNames = new ArrayList<>();
    private String currentCameraId = "";
    /**
     * Request id of the camera switch in flight, or empty when none is pending; while it is set
     * the button is disabled and results carrying other ids are dropped.
     */
    private String pendingCameraRequest = "";
    private boolean toolsVisible = true;
    /**
     * Text shown and copied in the connection-info dialog; video stats, connection, first-frame
     * and failure events each overwrite it.
     */
    private String diagnostic = "尚未连接";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys control the media stream while patrolling.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        session = new SessionStore(this);
        api = new ApiClient(session);
        patrolSessionId = getIntent().getStringExtra(EXTRA_SESSION_ID);
        // With no session id or stored token there is nothing to patrol, so the screen closes
        // before isOpen or recovery tracking is touched.
        if (patrolSessionId == null || session.token().isEmpty()) {
            finish();
            return;
        }
        isOpen = true;
        PatrolRecovery.begin(this, patrolSessionId);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.primary_dark));
        getWindow().setNavigationBarColor(getColor(R.color.primary_dark));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Lets the video extend into a display cutout on the short edges.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        PatrolRecovery.stage(this, "加载横屏巡课界面");
        setContentView(R.layout.activity_patrol);
        enterFullscreen();
        View root = findViewById(R.id.patrol_root);
        // Pads the root by the system bar and cutout insets so the controls stay clear of them.
        // Consuming the insets keeps child views from applying them a second time.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets.consumeSystemWindowInsets();
        });
        // Asks for an inset pass right away, since the listener was attached after the content was
        // already set.
        root.requestApplyInsets();
        status = findViewById(R.id.patrol_status);
        stateTitle = findViewById(R.id.patrol_state_title);
        stateDetail = findViewById(R.id.patrol_state_detail);
        overlay = findViewById(R.id.patrol_overlay);
        talkButton = findViewById(R.id.patrol_talk);
        cameraButton = findViewById(R.id.patrol_camera);
        cameraButton.setOnClickListener(view -> chooseCamera());
        refreshCameraButton();
        renderer = findViewById(R.id.patrol_renderer);
        // Taps toggle the toolbars only once video is showing, so before that the end button and
        // diagnostics stay reachable.
        renderer.setSingleTap(() -> {
            if (!receivedFrame) return;
            toolsVisible = !toolsVisible;
            findViewById(R.id.patrol_top_controls).setVisibility(toolsVisible ? View.VISIBLE : View.GONE);
            findViewById(R.id.patrol_bottom_controls).setVisibility(toolsVisible ? View.VISIBLE : View.GONE);
        });
        // A scale of 1.5 displays as "1.5×"; Locale.ROOT keeps the decimal separator a dot
        // whatever the device locale.
        renderer.setZoomListener(scale -> ((TextView) findViewById(R.id.patrol_zoom)).setText(String.format(Locale.ROOT, "%.1f×", scale)));
        findViewById(R.id.patrol_reset_zoom).setOnClickListener(view -> renderer.resetZoom());
        String rawName = getIntent().getStringExtra(EXTRA_CLASSROOM_NAME);
        ((TextView) findViewById(R.id.patrol_title)).setText(rawName == null ? "远程巡课" : rawName + " · 巡课");
        findViewById(R.id.patrol_end).setOnClickListener(view -> confirmEnd());
        ((TextView) findViewById(R.id.patrol_diagnostics)).setText("连接信息 · v" + BuildConfig.VERSION_NAME);
        // diagnostic and the previous crash text are read when the dialog opens and again when
        // Copy is pressed, so both show the latest values.
        findViewById(R.id.patrol_diagnostics).setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("连接信息 · v" + BuildConfig.VERSION_NAME)
                .setMessage("原生音视频\n" + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE
                        + "\n\n" + diagnostic
                        + "\n\n上次异常退出：\n" + PatrolRecovery.previousCrash(this))
                .setPositiveButton("复制", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("巡课连接信息", "v" + BuildConfig.VERSION_NAME + " native\n"
                            + diagnostic + "\n\n" + PatrolRecovery.previousCrash(this)));
                    Toast.makeText(this, "已复制连接信息", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("关闭", null)
                .show());
        // Stays disabled until onConnected reports whether a microphone is available.
        talkButton.setEnabled(false);
        // Press and hold: DOWN starts talking and UP or CANCEL stops it. Returning true on DOWN is
        // what delivers the later UP, and handling CANCEL keeps the microphone from staying live
        // when the gesture is taken away.
        talkButton.setOnTouchListener((view, event) -> {
            if (connection == null || !talkButton.isEnabled()) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                connection.setTalking(true);
                talkButton.setText("正在喊话…");
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                connection.setTalking(false);
                talkButton.setText("按住喊话");
                return true;
            }
            return false;
        });
        PatrolRecovery.stage(this, "初始化视频显示");
        // If EGL or renderer setup throws, the failure overlay is shown and the method returns
        // before the permission step, so no connection is ever started.
        try {
            egl = EglBase.create();
            renderer.init(egl.getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override public void onFirstFrameRendered() {
                    runOnUiThread(() -> {
                        if (ending || isFinishing()) return;
                        receivedFrame = true;
                        overlay.setVisibility(View.GONE);
                        status.setText("实时画面已连接");
                        diagnostic = "已收到教室视频画面 · " + renderer.frameWidth() + "×" + renderer.frameHeight();
                        Toast.makeText(PatrolActivity.this,
                                "双指缩放，双击恢复；轻触画面显示或隐藏工具栏", Toast.LENGTH_LONG).show();
                        PatrolRecovery.stage(PatrolActivity.this, "已显示首帧画面");
                    });
                }
                // Resolution changes are ignored; the size in diagnostic is read only once, at the
                // first frame.
                @Override public void onFrameResolutionChanged(int width, int height, int rotation) { }
            });
        } catch (Throwable exception) {
            showFailure("音视频引擎启动失败", exception.getClass().getSimpleName() + ": " + exception.getMessage());
            return;
        }
        // When the permission is not yet granted, the connection waits for
        // onRequestPermissionsResult, which starts it whether or not audio was allowed.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startConnection(true);
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_PERMISSION);
        }
    }

    private void startConnection(boolean audioPermission) {
        // Allows at most one connection, and none once ending has begun or EGL setup has failed.
        if (connection != null || ending || egl == null) return;
        connection = new PatrolConnection(this, egl.getEglBaseContext(), session, patrolSessionId, renderer, new PatrolConnection.Listener() {
            @Override public void onVideoStats(String value) { runOnUiThread(() -> { if (!ending && !isFinishing()) diagnostic = value; }); }
            @Override public void onStatus(String value) { runOnUiThread(() -> { if (!ending) { status.setText(value); if (value.contains("中断") || value.contains("重连")) { mediaConnected = false; refreshCameraButton(); } if (!receivedFrame) stateTitle.setText(value); } }); }
            @Override public void onConnected(boolean hasMicrophone) { runOnUiThread(() -> { if (ending) return; mediaConnected = true; refreshCameraButton(); talkButton.setEnabled(hasMicrophone); talkButton.setText(hasMicrophone ? "按住喊话" : "麦克风未授权"); status.setText(receivedFrame ? "实时画面已连接" : "已连接，正在接收画面"); diagnostic = "原生音视频连接成功"; }); }
            // Closes the screen without calling stopPatrol.
            @Override public void onEnded() { runOnUiThread(() -> finish()); }
            @Override public void onFailure(String title, String message) { runOnUiThread(() -> showFailure(title, message)); }
            // Each camera list replaces the previous one entirely.
            @Override public void onCameras(JSONArray cameras, String selectedId) {
                runOnUiThread(() -> {
                    if (ending || isFinishing()) return;
                    cameraIds.clear();
                    cameraNames.clear();
                    // Reads at most 32 entries and skips non-objects, empty ids and repeated ids.
                    // The fallback label uses the position in the incoming array, so an unlabeled
                    // entry at index 1 becomes "摄像头 2" even when entry 0 was skipped.
                    for (int index = 0; index < Math.min(cameras.length(), 32); index++) {
                        JSONObject camera = cameras.optJSONObject(index);
                        if (camera == null) continue;
                        String id = camera.optString("id");
                        if (id.isEmpty() || cameraIds.contains(id)) continue;
                        cameraIds.add(id);
                        cameraNames.add(camera.optString("label", "摄像头 " + (index + 1)));
                    }
                    // Taken as given even if that id was filtered out; the button then falls back
                    // to the generic prompt.
                    currentCameraId = selectedId;
                    cameraListReceived = true;
                    refreshCameraButton();
                });
            }
            @Override public void onCameraResult(String requestId, boolean selected, String selectedId, String message) {
                runOnUiThread(() -> {
                    if (ending || isFinishing()) return;
                    // A result carrying a request id applies only if it matches the pending
                    // switch, so stale or timed-out replies are dropped. A result with an empty id
                    // is still shown as a toast, but it leaves the pending and current camera
                    // unchanged.
                    if (!requestId.isEmpty() && !requestId.equals(pendingCameraRequest)) return;
                    if (!requestId.isEmpty()) {
                        pendingCameraRequest = "";
                        // Cancels the 35-second timeout for this switch.
                        cameraHandler.removeCallbacksAndMessages(null);
                        currentCameraId = selectedId;
                        // Zoom is reset only when the switch succeeded.
                        if (selected) renderer.resetZoom();
                    }
                    refreshCameraButton();
                    Toast.makeText(PatrolActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
        connection.start(audioPermission);
    }

    private void showFailure(String title, String message) {
        // Once ending, failures are not shown. Otherwise the toolbars are forced visible so the
        // end button stays reachable while the overlay shows the error.
        if (ending || isFinishing()) return;
        diagnostic = message;
        status.setText("连接未完成");
        stateTitle.setText(title);
        stateDetail.setText(message);
        overlay.setVisibility(View.VISIBLE);
        toolsVisible = true;
        findViewById(R.id.patrol_top_controls).setVisibility(View.VISIBLE);
        findViewById(R.id.patrol_bottom_controls).setVisibility(View.VISIBLE);
        findViewById(R.id.patrol_progress).setVisibility(View.GONE);
        // A disabled button gets no UP, so a hold in progress is ended here.
        if (connection != null) connection.setTalking(false);
        if ("正在喊话…".contentEquals(talkButton.getText())) talkButton.setText("按住喊话");
        talkButton.setEnabled(false);
        mediaConnected = false;
        refreshCameraButton();
    }

    private void refreshCameraButton() {
        // Guards against calls made before the button has been looked up in onCreate.
        if (cameraButton == null) return;
        cameraButton.setEnabled(mediaConnected && pendingCameraRequest.isEmpty() && !ending);
        // Label priority is: switch pending, then the known camera's name, then the generic
        // prompt. The index is -1 when the current id is empty or not in the list.
        int index = cameraIds.indexOf(currentCameraId);
        String label;
        if (!pendingCameraRequest.isEmpty()) {
            label = "正在切换摄像头…";
        } else if (index >= 0) {
            label = cameraNames.get(index) + "  ▾";
        } else {
            label = "选择教室摄像头  ▾";
        }
        cameraButton.setText(label);
    }

    private void chooseCamera() {
        if (connection == null || ending || !pendingCameraRequest.isEmpty()) return;
        // Without a usable list it asks for one at once and also offers a refresh. The message
        // depends on whether any list has ever arrived.
        if (!cameraListReceived || cameraIds.isEmpty()) {
            connection.requestCameras();
            new AlertDialog.Builder(this)
                    .setTitle("教室摄像头")
                    .setMessage(cameraListReceived ? "暂未发现可用摄像头，请检查教室设备连接后刷新。"
                            : "正在获取摄像头列表，请稍后再试。若始终没有列表，请结束巡课后重新进入。")
                    .setPositiveButton("刷新", (dialog, which) -> connection.requestCameras())
                    .setNegativeButton("关闭", null)
                    .show();
            return;
        }
        // A copy keeps the dialog's indices tied to the list as shown, even if onCameras replaces
        // cameraIds while the dialog is open.
        List<String> ids = new ArrayList<>(cameraIds);
        new AlertDialog.Builder(this)
                .setTitle("选择教室摄像头")
                .setSingleChoiceItems(cameraNames.toArray(new String[0]), ids.indexOf(currentCameraId), (dialog, which) -> {
                    dialog.dismiss();
                    // Picking the camera already in use, or an out-of-range index, only closes the
                    // dialog.
                    if (ending || which < 0 || which >= ids.size() || ids.get(which).equals(currentCameraId)) return;
                    String requestId = UUID.randomUUID().toString();
                    // Set before the request is sent, so the button is already disabled and
                    // showing "switching" when a result can arrive.
                    pendingCameraRequest = requestId;
                    refreshCameraButton();
                    connection.switchCamera(ids.get(which), requestId);
                    // Fires only if this exact request is still pending after 35000 ms. A received
                    // result or a newer request leaves it doing nothing; otherwise it clears the
                    // pending state, re-requests the list and tells the teacher.
                    cameraHandler.postDelayed(() -> {
                        if (!ending && requestId.equals(pendingCameraRequest)) {
                            pendingCameraRequest = "";
                            refreshCameraButton();
                            connection.requestCameras();
                            Toast.makeText(this, "切换结果尚未收到，请刷新列表确认当前镜头", Toast.LENGTH_LONG).show();
                        }
                    }, 35000);
                })
                .setNeutralButton("刷新列表", (dialog, which) -> connection.requestCameras())
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmEnd() {
        // Once ending, back or the end button just closes the screen, with no second stop call.
        if (ending) { finish(); return; }
        new AlertDialog.Builder(this).setTitle("结束远程巡课？").setMessage("结束后教室摄像头会关闭。")
                .setNegativeButton("继续巡课", null)
                .setPositiveButton("结束", (dialog, which) -> endPatrol())
                .show();
    }

    private void endPatrol() {
        endPatrol(true);
    }

    /**
     * closeScreen is false only when called from onStop, where the screen stays open showing the
     * ended state.
     */
    private void endPatrol(boolean closeScreen) {
        if (ending) return;
        ending = true;
        cameraHandler.removeCallbacksAndMessages(null);
        refreshCameraButton();
        if (connection != null) connection.setTalking(false);
        status.setText("正在结束…");
        talkButton.setEnabled(false);
        // Recovery is marked completed on success, or on a 404. Any other error leaves it as it
        // was, shows a toast and still closes the screen when closeScreen is true.
        api.stopPatrol(patrolSessionId, new ApiClient.Result() {
            @Override public void success(JSONObject response) {
                PatrolRecovery.completed(PatrolActivity.this, patrolSessionId);
                runOnUiThread(() -> {
                    if (closeScreen) finish();
                    else {
                        status.setText("巡课已结束");
                        stateTitle.setText("巡课已结束");
                        stateDetail.setText("切到后台后已停止巡课，点击结束返回");
                        overlay.setVisibility(View.VISIBLE);
                        findViewById(R.id.patrol_progress).setVisibility(View.GONE);
                    }
                });
            }
            @Override public void error(String message, int statusCode) {
                if (statusCode == 404) PatrolRecovery.completed(PatrolActivity.this, patrolSessionId);
                runOnUiThread(() -> { Toast.makeText(PatrolActivity.this, message, Toast.LENGTH_SHORT).show(); if (closeScreen) finish(); });
            }
        });
    }

    /**
     * Back always goes through confirmEnd rather than closing the screen directly.
     */
    @Override public void onBackPressed() { confirmEnd(); }

    private void enterFullscreen() {
        View decor = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = decor.getWindowInsetsController();
            if (controller != null) {
                // Clearing the light-bar appearance flags keeps the bar icons light; swiping
                // reveals the bars only temporarily.
                controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            // Immersive sticky flags for versions before API 30, which lack
            // WindowInsetsController.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hides the system bars whenever the window regains focus, for example after a dialog
        // closes.
        if (hasFocus) enterFullscreen();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View root = findViewById(R.id.patrol_root);
        // Re-applies insets after a configuration change so the padding follows the new bar and
        // cutout positions.
        if (root != null) root.requestApplyInsets();
        enterFullscreen();
    }

    @Override protected void onPause() {
        // Stops talking when the screen is paused, so the microphone is not left on if no UP event
        // ever arrives.
        if (connection != null) connection.setTalking(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isChangingConfigurations avoids accidental shutdown during rotation.
        if (connection != null && !ending && !isChangingConfigurations()) {
            // Leaving the app ends the patrol on the server but keeps the screen, showing the
            // ended state.
            endPatrol(false);
        }
    }

    @Override protected void onDestroy() {
        // Set first so that callbacks arriving during teardown are ignored.
        ending = true;
        cameraHandler.removeCallbacksAndMessages(null);
        isOpen = false;
        // Local copies let the close callback release the renderer and then EGL after the
        // connection has shut down, even though egl is nulled right away.
        PatrolConnection closingConnection = connection;
        EglBase closingEgl = egl;
        if (closingConnection != null) {
            closingConnection.close(() -> {
                if (renderer != null) renderer.release();
                if (closingEgl != null) closingEgl.release();
            });
        } else if (closingEgl != null) {
            if (renderer != null) renderer.release();
            closingEgl.release();
        }
        egl = null;
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode == MICROPHONE_PERMISSION) {
            // A denial, or an empty result from a cancelled request, still connects, only without
            // audio.
            boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            startConnection(granted);
        }
    }
}
