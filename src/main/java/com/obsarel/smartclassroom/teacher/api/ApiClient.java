/*
 * Sends the teacher app's HTTP calls to the desktop API with OkHttp and reports each outcome
 * through a Result callback. Public methods build a path, authorized() adds the session's bearer
 * token and a JSON Accept header, and execute() enqueues the request. Callbacks therefore arrive
 * asynchronously on OkHttp's dispatcher threads, not on the caller's thread. Only login takes the
 * server URL as an argument and sends no token; every other call reads the server URL and token
 * from the session. A status of 0 in error() marks a failure that produced no HTTP response.
 */
package com.obsarel.smartclassroom.teacher.api;

import android.content.ContentResolver;
import android.net.Uri;

import com.obsarel.smartclassroom.teacher.SessionStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    private final SessionStore session;
    /**
     * error receives a user-facing message and the HTTP status, or 0 when there is none.
     */
    public interface Result { void success(JSONObject data); void error(String message, int statusCode); }
    public ApiClient(SessionStore session) { this.session = session; }

    public OkHttpClient http() { return http; }

    public void login(String serverUrl, String account, String password, String deviceName, Result callback) {
        try {
            JSONObject body = new JSONObject().put("account", account).put("password", password).put("device_name", deviceName);
            // The URL is normalized here only; the other calls use session.serverUrl() as stored.
            execute(new Request.Builder().url(SessionStore.normalize(serverUrl) + "/api/desktop/v1/auth/login").post(RequestBody.create(body.toString(), JSON)).build(), callback);
        } catch (JSONException exception) { callback.error("登录参数无效", 0); }
    }
    public void classrooms(Result callback) { get("/api/desktop/v1/classrooms", callback); }
    public void classroom(long id, Result callback) { get("/api/desktop/v1/classrooms/" + id, callback); }
    public void announce(long id, JSONObject body, Result callback) { postJson("/api/desktop/v1/classrooms/" + id + "/announcements", body, callback); }
    public void startPatrol(long id, Result callback) { postJson("/api/desktop/v1/classrooms/" + id + "/patrol", new JSONObject(), callback); }
    /**
     * Ends a patrol with a DELETE addressed by its id string rather than by classroom.
     */
    public void stopPatrol(String patrolId, Result callback) { execute(authorized(new Request.Builder().url(session.serverUrl() + "/api/desktop/v1/patrol/" + patrolId).delete()).build(), callback); }
    public void changeScore(long classroomId, long studentId, int delta, String reason, Result callback) {
        try {
            JSONObject body = new JSONObject().put("student_id", studentId).put("delta", delta).put("source", "teacher");
            // A null or blank reason is left out of the body; any other reason is sent trimmed.
            if (reason != null && !reason.trim().isEmpty()) body.put("reason", reason.trim());
            postJson("/api/desktop/v1/classrooms/" + classroomId + "/scores", body, callback);
        } catch (JSONException exception) { callback.error("积分参数无效", 0); }
    }

    public void publishAssignment(long classroomId, String title, String content, String deadline, ContentResolver resolver, Uri attachment, String filename, Result callback) {
        // A null content is sent as an empty field rather than omitted.
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("title", title).addFormDataPart("content", content == null ? "" : content);
        // due_at is sent only when a non-empty deadline is given.
        if (deadline != null && !deadline.isEmpty()) multipart.addFormDataPart("due_at", deadline);
        // The whole attachment is read into memory before sending. A missing stream, a read error
        // or an unparseable MIME type reports an error and returns without sending any request.
        if (attachment != null) {
            try (InputStream input = resolver.openInputStream(attachment)) {
                if (input == null) throw new IOException("无法读取附件");
                ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[16 * 1024]; int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                String type = resolver.getType(attachment); MediaType mediaType = MediaType.get(type == null ? "application/octet-stream" : type);
                multipart.addFormDataPart("attachment", filename == null ? "attachment" : filename, RequestBody.create(output.toByteArray(), mediaType));
            } catch (Exception exception) { callback.error("附件读取失败，请重新选择文件", 0); return; }
        }
        execute(authorized(new Request.Builder().url(session.serverUrl() + "/api/desktop/v1/classrooms/" + classroomId + "/assignments").post(multipart.build())).build(), callback);
    }
    private void get(String path, Result callback) { execute(authorized(new Request.Builder().url(session.serverUrl() + path).get()).build(), callback); }
    private void postJson(String path, JSONObject body, Result callback) { execute(authorized(new Request.Builder().url(session.serverUrl() + path).post(RequestBody.create(body.toString(), JSON))).build(), callback); }
    private Request.Builder authorized(Request.Builder builder) { return builder.header("Authorization", "Bearer " + session.token()).header("Accept", "application/json"); }
    /**
     * Result callbacks run on the thread OkHttp delivers on, so callers must move to the UI thread
     * themselves.
     */
    private void execute(Request request, Result callback) {
        http.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException exception) { callback.error("网络连接失败，请检查网络后重试", 0); }
            @Override public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the error
                // callback.
                try (Response closing = response) {
                    String body = closing.body() == null ? "" : closing.body().string();
                    // An empty or non-JSON body becomes an empty object, so success still receives
                    // data and errors fall back to status-based text.
                    JSONObject data; try { data = body.isEmpty() ? new JSONObject() : new JSONObject(body); } catch (JSONException ignored) { data = new JSONObject(); }
                    if (closing.isSuccessful()) callback.success(data); else callback.error(errorMessage(data, closing.code()), closing.code());
                } catch (Exception exception) { callback.error("服务器返回的数据无法读取", response.code()); }
            }
        });
    }
    /**
     * Precedence: the top-level message; then the first string under the first key of errors, e.g.
     * {"errors":{"title":["x"]}} yields x. Otherwise, 401 gives the session-expired text and any
     * other status gives generic text containing the code.
     */
    private String errorMessage(JSONObject data, int status) { String message = data.optString("message", ""); if (!message.isEmpty()) return message; JSONObject errors = data.optJSONObject("errors"); if (errors != null) { JSONArray keys = errors.names(); if (keys != null && keys.length() > 0) { JSONArray values = errors.optJSONArray(keys.optString(0)); if (values != null && values.length() > 0) return values.optString(0); } } return status == 401 ? "登录已过期，请重新登录" : "操作失败（" + status + "）"; }
}
