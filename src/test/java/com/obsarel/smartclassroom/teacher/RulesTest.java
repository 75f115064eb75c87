/*
 * Checks three app rules without the real server. They cover SessionStore.normalize's address
 * cleanup, and StudentAdapter's filtering and lookup. They also cover the message and status that
 * ApiClient hands to its error callback for each kind of failed request, each served by a fresh
 * MockWebServer.
 */
package com.obsarel.smartclassroom.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.obsarel.smartclassroom.teacher.api.ApiClient;
import com.obsarel.smartclassroom.teacher.model.Student;
import com.obsarel.smartclassroom.teacher.ui.StudentAdapter;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void normalizesServerAddresses() {
        // Whitespace and trailing slashes are stripped; null, or an address left empty after
        // stripping, falls back to the default.
        assertEquals("http://a/b", SessionStore.normalize(" http://a/b// "));
        assertEquals("https://classroom.example", SessionStore.normalize(null));
        assertEquals("https://classroom.example", SessionStore.normalize(" /// "));
    }

    @Test public void filtersAndFindsStudents() {
        StudentAdapter adapter = new StudentAdapter(app, true);
        Student lei = new Student(1, "Li Lei", 3), mei = new Student(2, "Han Meimei", 5);
        adapter.replace(Arrays.asList(lei, mei));
        // The query is trimmed and matched regardless of case, so "  LI " keeps "Li Lei" and drops
        // "Han Meimei", leaving a count of 1.
        adapter.filter("  LI ");
        assertEquals(1, adapter.getCount());
        assertEquals(lei, adapter.getItem(0));
        // find searches every student, including ones the current filter hides.
        assertEquals(mei, adapter.find(2));
        assertNull(adapter.find(3));
        // After replace the count is back to 2, so the earlier filter no longer applies.
        adapter.replace(Arrays.asList(lei, mei));
        assertEquals(2, adapter.getCount());
    }

    /** The message and status that ApiClient reports for one answer of the server (null: no answer). */
    private String error(MockResponse answer) throws Exception {
        MockWebServer server = new MockWebServer();
        if (answer != null) server.enqueue(answer);
        server.start();
        // With no answer the server is stopped before the call, so the request cannot connect.
        if (answer == null) server.shutdown();
        SessionStore session = new SessionStore(app);
        session.save(server.url("/").toString(), "token", "王老师");
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        new ApiClient(session).classrooms(new ApiClient.Result() {
            @Override public void success(JSONObject data) { result.add("success"); }
            @Override public void error(String message, int status) { result.add(message + " " + status); }
        });
        // Waits up to 20 seconds for either callback; null means neither was called.
        String text = result.poll(20, TimeUnit.SECONDS);
        server.shutdown();
        return text;
    }

    @Test public void explainsFailedCalls() throws Exception {
        // A JSON "message" is passed through, and a 422 reports the first entry of the field's
        // error list. A 401 gets a fixed re-login text whatever the body, and a non-JSON 500 falls
        // back to the code. A failed connection reports status 0.
        assertEquals("班级不存在 404", error(new MockResponse().setResponseCode(404).setBody("{\"message\":\"班级不存在\"}")));
        assertEquals("标题必填 422", error(new MockResponse().setResponseCode(422).setBody("{\"errors\":{\"title\":[\"标题必填\",\"x\"]}}")));
        assertEquals("登录已过期，请重新登录 401", error(new MockResponse().setResponseCode(401)));
        assertEquals("操作失败（500） 500", error(new MockResponse().setResponseCode(500).setBody("<html>")));
        assertEquals("网络连接失败，请检查网络后重试 0", error(null));
    }
}
