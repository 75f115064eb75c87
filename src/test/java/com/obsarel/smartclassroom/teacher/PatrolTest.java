/*
 * End-to-end tests of remote patrol. Each test starts a patrol from MainActivity's patrol panel
 * and takes the Intent that screen launches. It builds PatrolActivity from that Intent through a
 * controller and waits until live video is connected. The assertions read the server's Patrol
 * record, meaning the signals the teacher side posted, the classroom's camera list and the ended
 * flag, and they also read private fields of the activity and its PatrolConnection through field.
 * The @After method destroys any screen a test leaves alive.
 */
package com.obsarel.smartclassroom.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obsarel.smartclassroom.stub.ClassroomServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.AudioTrack;

public class PatrolTest extends AppHarness {
    private ActivityController<PatrolActivity> controller;

    @After public void closePatrol() {
        // The check is needed because endsThePatrol destroys its first screen itself before
        // opening another.
        if (controller != null && !controller.get().isDestroyed()) controller.destroy();
    }

    /** Starts a patrol from MainActivity's patrol panel and opens the screen it asks for. */
    private PatrolActivity openPatrol(boolean microphone) throws Exception {
        // Granted before anything opens, so the patrol screen finds the microphone permission
        // already held.
        if (microphone) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = openMain();
        main.findViewById(R.id.nav_patrol).performClick();
        main.findViewById(R.id.patrol_start).performClick();
        // The start click first creates a session on the server, so the test peeks without
        // consuming until an activity is started and then takes that Intent.
        await("the patrol session", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PatrolActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PatrolActivity.class, intent).setup();
        PatrolActivity patrol = controller.get();
        // Robolectric shows no permission dialog, so a denied RECORD_AUDIO result is delivered
        // straight to the activity under request code 7102.
        if (!microphone) patrol.onRequestPermissionsResult(7102, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        await("live video", () -> "实时画面已连接".contentEquals(patrol.<TextView>findViewById(R.id.patrol_status).getText()));
        return patrol;
    }

    private ClassroomServer.Patrol session(PatrolActivity patrol) {
        // The session id extra in the launching Intent keys the server's map of patrols.
        return server.patrols.get(patrol.getIntent().getStringExtra(PatrolActivity.EXTRA_SESSION_ID));
    }

    /**
     * Returns the payload of the first signal of that kind posted by the teacher side, as JSON
     * text, or null if there is none.
     */
    private static String signal(ClassroomServer.Patrol session, String kind) throws Exception {
        for (JSONObject signal : session.signals) {
            if (signal.getString("role").equals("teacher") && signal.getString("kind").equals(kind)) return signal.getJSONObject("payload").toString();
        }
        return null;
    }

    @Test public void startsAndWatchesAPatrol() throws Exception {
        PatrolActivity patrol = openPatrol(true);
        assertEquals("三年级一班 · 巡课", patrol.<TextView>findViewById(R.id.patrol_title).getText().toString());
        assertEquals(View.GONE, patrol.findViewById(R.id.patrol_overlay).getVisibility());
        JSONObject answer = new JSONObject(signal(session(patrol), "answer"));
        // With the microphone granted, audio (mid 0) is answered sendrecv and video (mid 1)
        // recvonly.
        assertTrue(answer.getString("sdp").contains("a=mid:0\r\na=sendrecv"));
        assertTrue(answer.getString("sdp").contains("a=mid:1\r\na=recvonly"));
        // At least one candidate the teacher side sent is on the loopback address.
        assertTrue(signal(session(patrol), "candidate").contains("127.0.0.1"));

        // A bit rate needs two stats reports, so the wait lasts until the diagnostic text includes
        // Mbps.
        await("video statistics", () -> PatrolTest.<String>field(patrol, "diagnostic").contains(" Mbps"));
        patrol.findViewById(R.id.patrol_diagnostics).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(info).getMessage().toString();
        // The dialog lists the resolution and frame rate, a direct UDP path and the H264 codec.
        assertTrue(text, text.contains("1280×720 · 10 帧/秒") && text.contains("直连 · UDP") && text.contains("编码：video/H264"));
        // The positive button copies the diagnostics. The looper is idled so the clipboard write
        // has run before it is read.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) patrol.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("1280×720"));
    }

    @Test public void talksBackWhileHeld() throws Exception {
        PatrolActivity patrol = openPatrol(true);
        Button talk = patrol.findViewById(R.id.patrol_talk);
        PatrolConnection connection = field(patrol, "connection");
        // The local microphone track and the classroom's incoming audio track, read from the
        // connection's private fields.
        AudioTrack microphone = field(connection, "microphone"), room = field(connection, "roomAudio");
        assertTrue(talk.isEnabled());
        // Holding the button enables the microphone and sets the room audio volume to 0; releasing
        // reverses both and restores the label.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        await("talking", () -> microphone.enabled() && (double) field(room, "volume") == 0);
        assertEquals("正在喊话…", talk.getText().toString());
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        await("listening", () -> !microphone.enabled() && (double) field(room, "volume") == 1);
        assertEquals("按住喊话", talk.getText().toString());
    }

    @Test public void talkBackNeedsTheMicrophone() throws Exception {
        PatrolActivity patrol = openPatrol(false);
        Button talk = patrol.findViewById(R.id.patrol_talk);
        // When permission is denied the button shows that the microphone is not authorized and
        // stays disabled.
        assertEquals("麦克风未授权", talk.getText().toString());
        assertFalse(talk.isEnabled());
        // Without the microphone, the audio section is answered recvonly instead of sendrecv.
        assertTrue(new JSONObject(signal(session(patrol), "answer")).getString("sdp").contains("a=mid:0\r\na=recvonly"));
    }

    @Test public void switchesCameras() throws Exception {
        PatrolActivity patrol = openPatrol(true);
        Button camera = patrol.findViewById(R.id.patrol_camera);
        // The button shows the current camera's name with a ▾ and becomes enabled once the camera
        // list arrives.
        await("the camera list", () -> "讲台摄像头  ▾".contentEquals(camera.getText()) && camera.isEnabled());
        camera.performClick();
        // Choosing item 1 switches to the second camera; the switch request is the second-to-last
        // signal on the session.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await("the switch", () -> "后排摄像头  ▾".contentEquals(camera.getText()));
        assertEquals("已切换到后排摄像头", ShadowToast.getTextOfLatestToast());
        assertEquals("camera-switch", session(patrol).signals.get(session(patrol).signals.size() - 2).getString("kind"));

        // The front camera goes away on the device, which then refuses it.
        session(patrol).classroom.getJSONArray("cameras").remove(0);
        // The screen's list still offers the camera that was removed on the server.
        camera.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The label shows switching while the request is pending, and after the refusal it returns
        // to the camera that was already in use.
        assertEquals("正在切换摄像头…", camera.getText().toString());
        await("the refusal", () -> "教室没有这个摄像头".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("后排摄像头  ▾", camera.getText().toString());

        camera.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Nothing answers this third request, so advancing the looper clock by 35 seconds passes
        // the switch timeout: a toast asks the user to refresh, and the button is usable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertEquals("切换结果尚未收到，请刷新列表确认当前镜头", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isEnabled());
    }

    private static MotionEvent touch(long time, int action, float... xy) {
        // Takes x,y pairs, one per pointer; pointer ids run from 0 up, each a finger with pressure
        // 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Builds an event with count pointers from the touchscreen source, all with the same event
        // time.
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void pinch(View view, long time) {
        // Centred on the view; the fingers start 200 px apart.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, x - 100, y));
        // The second finger's pointer index, 1, is packed into the action bits.
        view.dispatchTouchEvent(touch(time + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y));
        // The first move starts the gesture; the second spreads the fingers by half as much again.
        view.dispatchTouchEvent(touch(time + 20, MotionEvent.ACTION_MOVE, x - 120, y, x + 120, y));
        // The spread goes from 240 to 360 px, and 360/240 = 1.5 is the zoom the test expects.
        view.dispatchTouchEvent(touch(time + 30, MotionEvent.ACTION_MOVE, x - 180, y, x + 180, y));
        view.dispatchTouchEvent(touch(time + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 180, y, x + 180, y));
        view.dispatchTouchEvent(touch(time + 50, MotionEvent.ACTION_UP, x - 180, y));
    }

    @Test public void zoomsAndPans() throws Exception {
        PatrolActivity patrol = openPatrol(true);
        PatrolVideoView video = patrol.findViewById(R.id.patrol_renderer);
        TextView zoom = patrol.findViewById(R.id.patrol_zoom);
        // One pinch takes the zoom label to 1.5×.
        pinch(video, 1000);
        assertEquals("1.5×", zoom.getText().toString());

        float[] before = new float[9], after = new float[9];
        // Captured at 1.5×; a one-finger drag of 60 px to the left should lower the x translation
        // and leave the scale as it is.
        video.getTransform(null).getValues(before);
        float x = video.getWidth() / 2f, y = video.getHeight() / 2f;
        video.dispatchTouchEvent(touch(2000, MotionEvent.ACTION_DOWN, x, y));
        video.dispatchTouchEvent(touch(2010, MotionEvent.ACTION_MOVE, x - 30, y));
        video.dispatchTouchEvent(touch(2020, MotionEvent.ACTION_MOVE, x - 60, y));
        video.dispatchTouchEvent(touch(2030, MotionEvent.ACTION_UP, x - 60, y));
        video.getTransform(null).getValues(after);
        assertTrue(after[Matrix.MTRANS_X] < before[Matrix.MTRANS_X]);
        assertEquals(before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.001);

        // Two taps 100 ms apart form a double tap, which resets the zoom to 1.0×.
        video.dispatchTouchEvent(touch(3000, MotionEvent.ACTION_DOWN, x, y));
        video.dispatchTouchEvent(touch(3010, MotionEvent.ACTION_UP, x, y));
        video.dispatchTouchEvent(touch(3100, MotionEvent.ACTION_DOWN, x, y));
        video.dispatchTouchEvent(touch(3110, MotionEvent.ACTION_UP, x, y));
        assertEquals("1.0×", zoom.getText().toString());

        // Pinching again and then pressing reset also returns to 1.0×. Since before was taken at
        // 1.5×, its scale now differs.
        pinch(video, 4000);
        assertEquals("1.5×", zoom.getText().toString());
        patrol.findViewById(R.id.patrol_reset_zoom).performClick();
        assertEquals("1.0×", zoom.getText().toString());
        video.getTransform(null).getValues(after);
        assertNotEquals(before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.001);
    }

    @Test public void endsThePatrol() throws Exception {
        PatrolActivity patrol = openPatrol(true);
        // Back does not leave directly; it asks for confirmation, and the negative button keeps
        // the screen open.
        patrol.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("结束远程巡课？", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(patrol.isFinishing());

        // Confirming the end button marks the session ended on the server, so polling it returns
        // 404, and the stored recovery session is cleared.
        patrol.findViewById(R.id.patrol_end).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the screen to close", patrol::isFinishing);
        assertTrue(session(patrol).ended);
        assertEquals(404, call("GET", "patrol/" + session(patrol).id + "?role=teacher&after=0", null).getInt("status"));
        assertEquals("", patrol.getSharedPreferences("patrol_recovery", Context.MODE_PRIVATE).getString("session", ""));
        controller.destroy();

        // A second patrol is only paused and stopped, never ended from its buttons; the server's
        // session still ends and the screen shows the ended overlay.
        PatrolActivity left = openPatrol(true);
        controller.pause().stop();
        await("the ended state", () -> "巡课已结束".contentEquals(left.<TextView>findViewById(R.id.patrol_status).getText()));
        assertTrue(session(left).ended);
        assertEquals(View.VISIBLE, left.findViewById(R.id.patrol_overlay).getVisibility());
    }
}
