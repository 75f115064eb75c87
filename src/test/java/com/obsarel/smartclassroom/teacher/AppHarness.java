/*
 * Base class for the Robolectric tests in this package. Before each test it starts a fresh
 * ClassroomServer from the data file and opens a SessionStore on the test application, and after
 * each test it stops that server. Subclasses first sign in through a direct HTTP call. That call
 * puts the token into the session, so activities built afterwards start signed in, and call reuses
 * the same token as a second client of the teacher. openMain builds MainActivity and pumps the
 * main looper with await until the screen is ready. field reads private state by reflection so
 * tests can inspect activities and connections.
 */
package com.obsarel.smartclassroom.teacher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.obsarel.smartclassroom.stub.ClassroomServer;
import com.obsarel.smartclassroom.teacher.ui.StudentAdapter;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shared by the job tests: the classroom server stand-in in-process, a session, the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * A new instance is read from the data file for every test, so anything a test records or
     * changes stays in that test.
     */
    protected ClassroomServer server;
    protected String url;
    protected SessionStore session;
    /**
     * Filled in by signIn and sent as the bearer token by call, so call should follow signIn
     * whenever the endpoint needs authorization.
     */
    private String token = "";

    @Before public void startServer() throws Exception {
        server = new ClassroomServer(Path.of("stubs", "classroom-data.json"));
        // Given port 0; the returned base URL is what call builds on and what signIn saves into
        // the session.
        url = server.start(0);
        session = new SessionStore(RuntimeEnvironment.getApplication());
    }

    @After public void stopServer() throws Exception {
        // The flag is static, so it outlives the test; clearing it keeps a patrol screen left open
        // in one test from affecting the next.
        PatrolActivity.isOpen = false;
        server.stop();
    }

    /** Signs in as the demo teacher, as LoginActivity does, and keeps the session. */
    protected void signIn() throws Exception {
        // Signs in with the account from the data file; the reply's token is what the activities
        // and call both use afterwards.
        JSONObject reply = call("POST", "auth/login", new JSONObject().put("account", "teacher01").put("password", "demo1234"));
        token = reply.getString("token");
        // Saves the same URL, token and display name that LoginActivity stores, so a MainActivity
        // built next skips the login screen.
        session.save(url, token, "王老师");
    }

    /** A call to the server by another client of the same teacher. */
    protected JSONObject call(String method, String path, JSONObject body) throws Exception {
        // The path is appended to the base URL plus the API prefix. A null body sends the method
        // with no body, which OkHttp needs for GET.
        Request request = new Request.Builder().url(url + "/api/desktop/v1/" + path).header("Authorization", "Bearer " + token)
                .method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String text = response.body().string();
            // An empty reply becomes {} so it still parses, and the HTTP code is added under
            // "status"; for example, endsThePatrol checks status 404 here.
            return new JSONObject(text.isEmpty() ? "{}" : text).put("status", response.code());
        }
    }

    /** Signs in and opens MainActivity once its first classroom shows and its realtime channel is live. */
    protected MainActivity openMain() throws Exception {
        signIn();
        // setup drives the activity through create, start and resume before the wait begins.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for two things: the call grid has at least one student, and the status label shows
        // the realtime text. Tests then start with both the student list loaded and the live
        // channel up.
        await("students and realtime", () -> students(main, R.id.call_students).getCount() > 0
                && "实时".contentEquals(main.<android.widget.TextView>findViewById(R.id.ws_status).getText()));
        return main;
    }

    protected static StudentAdapter students(MainActivity main, int grid) {
        // The call and score grids both hold a StudentAdapter, so either grid id works here.
        return (StudentAdapter) main.<GridView>findViewById(grid).getAdapter();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    protected static void await(String what, BooleanSupplier done) {
        // Deadline 20000 ms from now; the loop fails the test once it is passed.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Requests finish on background threads and post their results to the main looper, so
            // each turn runs the queued tasks and then sleeps briefly to let those threads
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(exception);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, so a field declared in a
            // superclass is not found and ends in an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // The unchecked cast to the caller's type only fails at the caller's assignment, as a
            // ClassCastException.
            return (T) field.get(owner);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }
}
