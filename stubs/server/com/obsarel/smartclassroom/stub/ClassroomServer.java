/*
 * Stand-in for the smart classroom's server, which can't be had here: a small working
 * replacement of the desktop API under /api/desktop/v1 that ApiClient, PatrolConnection and
 * RealtimeClient call, on one local port (MockWebServer serves HTTP and the WebSocket upgrade).
 * Its state (teachers, tokens, classrooms, students, scores, announcements, assignments, patrol
 * sessions and their signals) lives in memory, loaded from stubs/classroom-data.json; every reply
 * is computed from the request and that state. It speaks the part of the Pusher protocol that
 * RealtimeClient uses and sends classroom.updated to a classroom's channel after each score change.
 * Two plain stand-ins live inside it: the classroom's big screen, which confirms each announcement
 * that asks for feedback, and the classroom's camera device, which offers video for each patrol
 * session, answers cameras-request and carries out camera-switch. Each change prints one line.
 */
package com.obsarel.smartclassroom.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClassroomServer extends Dispatcher {
    private static final String API = "/api/desktop/v1/";
    private static final Pattern CLASSROOM = Pattern.compile("classrooms/(\\d+)(/(announcements|assignments|scores|patrol))?");
    private static final Pattern PATROL = Pattern.compile("patrol/([\\w-]+)(/signals)?");
    private static final Set<String> TEACHER_SIGNALS = Set.of("answer", "candidate", "cameras-request", "camera-switch", "error");

    /** A patrol session: its classroom, its teacher and the signals of both sides, in order. */
    public static final class Patrol {
        public final String id;
        public final JSONObject classroom;
        final JSONObject teacher;
        public final List<JSONObject> signals = new CopyOnWriteArrayList<>();
        public volatile boolean ended;
        volatile String currentCamera;

        Patrol(String id, JSONObject classroom, JSONObject teacher) {
            this.id = id;
            this.classroom = classroom;
            this.teacher = teacher;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final JSONObject data;
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);
    private final ScheduledExecutorService bigScreen = Executors.newSingleThreadScheduledExecutor();
    public final List<JSONObject> announcements = new CopyOnWriteArrayList<>();
    public final List<JSONObject> assignments = new CopyOnWriteArrayList<>();
    /** Each assignment's attachment bytes, by assignment id. */
    public final Map<Long, byte[]> attachments = new ConcurrentHashMap<>();
    public final Map<String, Patrol> patrols = new ConcurrentHashMap<>();

    public ClassroomServer(Path dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        server.setDispatcher(this);
    }

    /** Starts on the given port of this machine (0 for a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server.start(java.net.InetAddress.getLoopbackAddress(), port);
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    public void stop() throws IOException {
        bigScreen.shutdownNow();
        server.shutdown();
    }

    public JSONObject data() {
        return data;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        try {
            String key = data.optString("app_key");
            if (path.equals("/app/" + key)) return new MockResponse().withWebSocketUpgrade(new Socket());
            if (!path.startsWith(API)) return json(404, message("没有这个接口"));
            path = path.substring(API.length());
            if (path.equals("auth/login") && "POST".equals(request.getMethod())) return login(body(request));
            JSONObject teacher = tokens.get(request.getHeader("Authorization") == null ? ""
                    : request.getHeader("Authorization").replaceFirst("^Bearer ", ""));
            if (teacher == null) return json(401, message("未登录或登录已失效"));
            if (path.equals("classrooms") && "GET".equals(request.getMethod())) return classrooms(teacher);
            Matcher classroomPath = CLASSROOM.matcher(path);
            if (classroomPath.matches()) {
                JSONObject classroom = byId(teacher.getJSONArray("classrooms"), Long.parseLong(classroomPath.group(1)));
                if (classroom == null) return json(404, message("没有这个班级"));
                String action = classroomPath.group(3) == null ? "" : classroomPath.group(3);
                switch (request.getMethod() + " " + action) {
                    case "GET ": return json(200, classroomDetail(request.getRequestUrl(), classroom));
                    case "POST announcements": return announce(classroom, body(request));
                    case "POST assignments": return assign(classroom, request);
                    case "POST scores": return score(classroom, body(request));
                    case "POST patrol": return startPatrol(request.getRequestUrl(), teacher, classroom);
                    default: return json(405, message("不支持的请求"));
                }
            }
            Matcher patrolPath = PATROL.matcher(path);
            if (patrolPath.matches()) {
                Patrol patrol = patrols.get(patrolPath.group(1));
                if (patrol == null || patrol.ended || patrol.teacher != teacher) return json(404, message("巡课会话不存在或已结束"));
                if (patrolPath.group(2) != null && "POST".equals(request.getMethod())) return teacherSignal(patrol, body(request));
                if (patrolPath.group(2) == null && "GET".equals(request.getMethod())) return poll(request.getRequestUrl(), patrol);
                if (patrolPath.group(2) == null && "DELETE".equals(request.getMethod())) return endPatrol(patrol);
            }
            return json(404, message("没有这个接口"));
        } catch (JSONException | RuntimeException exception) {
            return json(400, message("请求无法解析：" + exception.getMessage()));
        }
    }

    private MockResponse login(JSONObject body) throws JSONException {
        JSONArray teachers = data.getJSONArray("teachers");
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject teacher = teachers.getJSONObject(i);
            if (teacher.getString("account").equals(body.optString("account"))
                    && teacher.getString("password").equals(body.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, teacher);
                System.out.println("[server] " + teacher.getString("name") + " 登录，设备：" + body.optString("device_name"));
                return json(200, new JSONObject().put("token", token)
                        .put("user", new JSONObject().put("name", teacher.getString("name")).put("account", teacher.getString("account"))));
            }
        }
        return json(422, message("账号或密码错误"));
    }

    private MockResponse classrooms(JSONObject teacher) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray classrooms = teacher.getJSONArray("classrooms");
        for (int i = 0; i < classrooms.length(); i++) {
            JSONObject classroom = classrooms.getJSONObject(i);
            rows.put(new JSONObject().put("id", classroom.getLong("id")).put("name", classroom.getString("name")));
        }
        return json(200, new JSONObject().put("data", rows));
    }

    /** The row of the list with that id: a teacher's classroom or a classroom's student. */
    private static JSONObject byId(JSONArray rows, long id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("id") == id) return rows.getJSONObject(i);
        }
        return null;
    }

    private JSONObject classroomDetail(HttpUrl url, JSONObject classroom) throws JSONException {
        synchronized (classroom) {
            return new JSONObject().put("id", classroom.getLong("id")).put("name", classroom.getString("name"))
                    .put("students", new JSONArray(classroom.getJSONArray("students").toString()))
                    .put("realtime", new JSONObject().put("websocket_url", "http://" + url.host() + ":" + url.port())
                            .put("app_key", data.getString("app_key")).put("channel", channel(classroom)));
        }
    }

    private static String channel(JSONObject classroom) throws JSONException {
        return "classroom." + classroom.getLong("id");
    }

    private MockResponse announce(JSONObject classroom, JSONObject body) throws JSONException {
        String type = body.optString("type");
        JSONObject errors = new JSONObject();
        if (!type.equals("call") && !type.equals("broadcast")) errors.put("type", new JSONArray().put("通知类型无效"));
        if (!Set.of("banner", "popup", "fullscreen").contains(body.optString("display_mode")))
            errors.put("display_mode", new JSONArray().put("显示方式无效"));
        int duration = body.optInt("duration_seconds", -1);
        if (duration < 5 || duration > 300) errors.put("duration_seconds", new JSONArray().put("显示时长须在5到300秒之间"));
        if (body.optInt("repeat_count", 0) < 1) errors.put("repeat_count", new JSONArray().put("重复次数至少为1"));
        JSONObject student = type.equals("call") ? byId(classroom.getJSONArray("students"), body.optLong("student_id", -1)) : null;
        if (type.equals("call") && student == null) errors.put("student_id", new JSONArray().put("学生不在本班"));
        if (type.equals("call") && body.optString("office_label").trim().isEmpty()) errors.put("office_label", new JSONArray().put("请填写教师称呼"));
        if (type.equals("broadcast") && body.optString("content").trim().isEmpty()) errors.put("content", new JSONArray().put("请填写通知内容"));
        if (errors.length() > 0) return json(422, new JSONObject().put("errors", errors));
        JSONObject announcement = new JSONObject(body.toString()).put("id", ids.getAndIncrement())
                .put("classroom_id", classroom.getLong("id"));
        announcements.add(announcement);
        System.out.println("[server] " + classroom.getString("name") + " 收到" + (type.equals("call")
                ? "叫号：" + student.getString("name") + "（" + body.optString("office_label") + "）"
                : "通知：" + body.optString("content")) + " · " + body.optString("display_mode") + " " + duration + "秒");
        if (body.optBoolean("requires_feedback")) {
            // The big screen stand-in shows it, then confirms receipt a moment later.
            bigScreen.schedule(() -> {
                try {
                    System.out.println("[big screen] " + classroom.getString("name") + " 已确认通知 " + announcement.getLong("id"));
                    broadcast(classroom, new JSONObject().put("announcement_feedback", new JSONArray()
                            .put(new JSONObject().put("announcement_id", announcement.getLong("id")).put("status", "displayed"))));
                } catch (JSONException ignored) {
                }
            }, 300, TimeUnit.MILLISECONDS);
        }
        return json(201, announcement);
    }

    private MockResponse assign(JSONObject classroom, RecordedRequest request) throws JSONException {
        Map<String, Multipart.Part> parts = Multipart.parse(request.getHeader("Content-Type"), request.getBody().readByteArray());
        String title = parts.containsKey("title") ? parts.get("title").text().trim() : "";
        if (title.isEmpty()) return invalid("title", "请填写作业标题");
        JSONObject assignment = new JSONObject().put("id", ids.getAndIncrement()).put("classroom_id", classroom.getLong("id"))
                .put("title", title).put("content", parts.containsKey("content") ? parts.get("content").text() : "")
                .put("due_at", parts.containsKey("due_at") ? parts.get("due_at").text() : JSONObject.NULL);
        Multipart.Part file = parts.get("attachment");
        if (file != null && file.filename != null) {
            assignment.put("attachment", new JSONObject().put("name", file.filename).put("type", file.type)
                    .put("size", file.bytes.length));
            attachments.put(assignment.getLong("id"), file.bytes);
        }
        assignments.add(assignment);
        System.out.println("[server] " + classroom.getString("name") + " 发布作业：" + title
                + (file == null ? "" : "，附件 " + file.filename + "（" + file.bytes.length + " 字节）"));
        return json(201, assignment);
    }

    private MockResponse score(JSONObject classroom, JSONObject body) throws JSONException {
        JSONObject transaction;
        synchronized (classroom) {
            JSONObject student = byId(classroom.getJSONArray("students"), body.optLong("student_id", -1));
            if (student == null) return invalid("student_id", "学生不在本班");
            int delta = body.optInt("delta", 0);
            if (delta == 0 || Math.abs(delta) > 100) return invalid("delta", "分值须在1到100之间");
            student.put("score", student.getInt("score") + delta);
            transaction = new JSONObject().put("id", ids.getAndIncrement()).put("delta", delta)
                    .put("source", body.optString("source")).put("reason", body.optString("reason"))
                    .put("balance_after", student.getInt("score"))
                    .put("student", new JSONObject().put("id", student.getLong("id")).put("name", student.getString("name")).put("score", student.getInt("score")));
            System.out.println("[server] " + student.getString("name") + (delta > 0 ? " +" : " ") + delta + " 分，现为 " + student.getInt("score")
                    + (body.optString("reason").isEmpty() ? "" : "（" + body.optString("reason") + "）"));
        }
        broadcast(classroom, new JSONObject().put("transactions", new JSONArray().put(transaction)));
        return json(200, new JSONObject().put("transaction", transaction));
    }

    private MockResponse startPatrol(HttpUrl url, JSONObject teacher, JSONObject classroom) throws JSONException {
        Patrol patrol = new Patrol(UUID.randomUUID().toString(), classroom, teacher);
        JSONArray cameras = classroom.getJSONArray("cameras");
        patrol.currentCamera = cameras.length() > 0 ? cameras.getJSONObject(0).getString("id") : "";
        patrols.put(patrol.id, patrol);
        System.out.println("[server] " + classroom.getString("name") + " 开始巡课 " + patrol.id);
        // The camera device stand-in offers an audio and a video section, and one host candidate.
        String offer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendonly\r\na=rtpmap:96 H264/90000\r\n";
        device(patrol, "offer", new JSONObject().put("type", "offer").put("sdp", offer));
        device(patrol, "candidate", new JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + url.port() + " typ host")
                .put("sdpMid", "0").put("sdpMLineIndex", 0));
        return json(201, new JSONObject().put("session_id", patrol.id)
                .put("rtc_url", "http://" + url.host() + ":" + url.port() + API + "patrol/" + patrol.id));
    }

    private void device(Patrol patrol, String kind, JSONObject payload) throws JSONException {
        patrol.signals.add(new JSONObject().put("id", ids.getAndIncrement()).put("role", "classroom").put("kind", kind).put("payload", payload));
    }

    private MockResponse poll(HttpUrl url, Patrol patrol) throws JSONException {
        long after = Long.parseLong(url.queryParameter("after") == null ? "0" : url.queryParameter("after"));
        String role = url.queryParameter("role");
        JSONArray signals = new JSONArray();
        for (JSONObject signal : patrol.signals) {
            if (!signal.getString("role").equals(role) && signal.getLong("id") > after) signals.put(signal);
        }
        return json(200, new JSONObject().put("signals", signals).put("ice_servers", new JSONArray()
                .put(new JSONObject().put("urls", new JSONArray().put("stun:" + url.host() + ":3478")))));
    }

    private MockResponse teacherSignal(Patrol patrol, JSONObject body) throws JSONException {
        String kind = body.optString("kind");
        if (!"teacher".equals(body.optString("role")) || !TEACHER_SIGNALS.contains(kind))
            return invalid("kind", "信令类型无效");
        JSONObject payload = body.optJSONObject("payload") == null ? new JSONObject() : body.getJSONObject("payload");
        long id = ids.getAndIncrement();
        patrol.signals.add(new JSONObject().put("id", id).put("role", "teacher").put("kind", kind).put("payload", payload));
        JSONArray cameras = patrol.classroom.getJSONArray("cameras");
        if (kind.equals("cameras-request")) {
            device(patrol, "cameras", new JSONObject().put("devices", cameras).put("current_device_id", patrol.currentCamera));
        } else if (kind.equals("camera-switch")) {
            String wanted = payload.optString("device_id"), label = null;
            for (int i = 0; i < cameras.length(); i++) {
                if (cameras.getJSONObject(i).getString("id").equals(wanted)) label = cameras.getJSONObject(i).getString("label");
            }
            if (label != null) patrol.currentCamera = wanted;
            System.out.println("[camera] " + patrol.classroom.getString("name") + (label == null ? " 没有摄像头 " + wanted : " 切换到 " + label));
            device(patrol, "camera-result", new JSONObject().put("request_id", payload.optString("request_id"))
                    .put("success", label != null).put("current_device_id", patrol.currentCamera)
                    .put("message", label == null ? "教室没有这个摄像头" : "已切换到" + label));
        }
        return json(201, new JSONObject().put("id", id));
    }

    private MockResponse endPatrol(Patrol patrol) throws JSONException {
        patrol.ended = true;
        System.out.println("[server] " + patrol.classroom.getString("name") + " 结束巡课 " + patrol.id);
        return json(200, new JSONObject().put("session_id", patrol.id).put("ended", true));
    }

    private void broadcast(JSONObject classroom, JSONObject payload) throws JSONException {
        String text = new JSONObject().put("event", "classroom.updated").put("channel", channel(classroom))
                .put("data", payload.toString()).toString();
        for (WebSocket socket : channels.getOrDefault(channel(classroom), Set.of())) socket.send(text);
    }

    /** One realtime client: the Pusher protocol's connection, subscribe and ping. */
    private final class Socket extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            try {
                socket.send(new JSONObject().put("event", "pusher:connection_established").put("data", new JSONObject()
                        .put("socket_id", ids.getAndIncrement() + "." + ids.getAndIncrement()).put("activity_timeout", 120).toString()).toString());
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String event = message.optString("event");
                // Any channel name is accepted, even an empty one when data is missing, with no
                // auth step; Pusher requires an auth signature before subscribing to private- and
                // presence- channels.
                if (event.equals("pusher:subscribe")) {
                    JSONObject data = message.optJSONObject("data");
                    String channel = data == null ? "" : data.optString("channel");
                    channels.computeIfAbsent(channel, name -> ConcurrentHashMap.newKeySet()).add(socket);
                    socket.send(new JSONObject().put("event", "pusher_internal:subscription_succeeded")
                            .put("channel", channel).put("data", "{}").toString());
                } else if (event.equals("pusher:ping")) {
                    socket.send(new JSONObject().put("event", "pusher:pong").put("data", "{}").toString());
                }
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            closed(socket);
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable failure, Response response) {
            closed(socket);
        }

        private void closed(WebSocket socket) {
            for (Set<WebSocket> sockets : channels.values()) sockets.remove(socket);
        }
    }

    private static JSONObject body(RecordedRequest request) throws JSONException {
        String text = request.getBody().readUtf8();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** 422 with one field's message, in the {errors:{field:[message]}} form that ApiClient reads. */
    private static MockResponse invalid(String field, String text) throws JSONException {
        return json(422, new JSONObject().put("errors", new JSONObject().put(field, new JSONArray().put(text))));
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    /** Splits a multipart/form-data body into its named parts. */
    static final class Multipart {
        static final class Part {
            String filename;
            String type = "text/plain";
            byte[] bytes;

            String text() {
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }

        static Map<String, Part> parse(String contentType, byte[] body) {
            Map<String, Part> parts = new HashMap<>();
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
            if (!boundary.find()) return parts;
            // ISO-8859-1 keeps one char per byte, so the part bodies go back to bytes unchanged.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : text.split("--" + Pattern.quote(boundary.group(1)))) {
                int split = chunk.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = chunk.substring(0, split);
                String content = chunk.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) continue;
                Part part = new Part();
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (filename.find()) part.filename = new String(filename.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                Matcher type = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(headers);
                if (type.find()) part.type = type.group(1).trim();
                part.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), part);
            }
            return parts;
        }
    }
}
