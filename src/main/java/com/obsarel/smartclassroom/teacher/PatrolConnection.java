/*
 * Runs the teacher side of a WebRTC patrol session over an HTTP signalling endpoint. A
 * single-thread scheduled worker polls for signals, builds the peer connection from the ICE
 * servers in the first successful response, answers the classroom's offer, and then feeds remote
 * ICE candidates into the peer one at a time. Most mutable state, such as the peer, the tracks,
 * the candidate queue and the plain flags, is touched on that worker, and WebRTC callbacks hop
 * back onto it through enqueue. Errors go through fail, which fires only once. close disposes the
 * media objects on the worker before shutting it down and running the completion.
 */
package com.obsarel.smartclassroom.teacher;

import android.content.Context;
import android.media.AudioAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AddIceObserver;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class PatrolConnection {
    /**
     * Request URLs are built as serverUrl + API + id + suffix, so the suffix "/signals" posts to
     * the session's signal list and a query suffix polls it.
     */
    private static final String API = "/api/desktop/v1/patrol/";

    /**
     * Carries the status of a non-2xx response so poll can choose between retrying and stopping by
     * code; poll catches it before its general IOException branch.
     */
    private static final class HttpFailure extends IOException {
        final int code;

        HttpFailure(int code) {
            this.code = code;
        }
    }

    /**
     * No-op SdpObserver, so anonymous subclasses override only the callbacks they need.
     */
    private static class Observer implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }

    /**
     * Callbacks can arrive on the worker thread or directly on WebRTC callback threads
     * (onConnected, and onFailure through fail), never specifically on the main thread.
     */
    public interface Listener {
        void onStatus(String text);

        void onConnected(boolean microphoneReady);

        void onFailure(String title, String detail);

        void onCameras(JSONArray devices, String currentId);

        void onCameraResult(String requestId, boolean success, String currentId, String message);

        void onVideoStats(String text);

        void onEnded();
    }

    private final Context context;
    private final EglBase.Context egl;
    private final SessionStore session;
    private final String id;
    private final VideoSink videoSink;
    private final Listener listener;
    /**
     * Serialises polling, signal handling, SDP steps and candidate draining; the non-volatile
     * fields below rely on being used only from this thread.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * A poll blocks the worker for up to the 18 s call timeout, delaying every queued task behind
     * it.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(18, TimeUnit.SECONDS)
        .build();

    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule audioDevice;
    private PeerConnection peer;
    private AudioSource audioSource;
    private AudioTrack microphone;
    private AudioTrack roomAudio;
    private VideoTrack remoteVideo;
    /**
     * Highest signal id consumed so far, sent as after= so each poll returns only newer signals.
     */
    private long after;
    /**
     * The three volatile flags are read from WebRTC callback threads and from callers of close.
     */
    private volatile boolean closed;
    private volatile boolean failed;
    private volatile boolean connected;
    /**
     * Set only after the answer has been posted; until then remote candidates just queue up.
     */
    private boolean remoteReady;
    /**
     * Keeps at most one addIceCandidate call outstanding.
     */
    private boolean addingCandidate;
    private boolean microphoneAllowed;
    private boolean offerAccepted;
    private boolean camerasRequested;
    private int networkFailures;
    private int acceptedCandidates;
    private int rejectedCandidates;
    /**
     * Pending remote candidates, capped at 256 queued entries; seenCandidates is never cleared, so
     * a repeated mid:index:address is dropped even after its first copy was drained.
     */
    private final List<IceCandidateData> candidates = new ArrayList<>();
    private final Set<String> seenCandidates = new HashSet<>();
    /**
     * Stays empty until the offer arrives; it is passed to IceCandidateData.parse for every
     * candidate.
     */
    private String remoteOffer = "";
    private final PatrolVideoStats videoStats = new PatrolVideoStats();

    public PatrolConnection(Context context, EglBase.Context egl, SessionStore session, String id,
                            VideoSink videoSink, Listener listener) {
        this.context = context.getApplicationContext();
        this.egl = egl;
        this.session = session;
        this.id = id;
        this.videoSink = videoSink;
        this.listener = listener;
    }

    /**
     * The flag is stored before the first poll is queued, so answerOffer on the worker sees it.
     */
    public void start(boolean microphoneAllowed) {
        this.microphoneAllowed = microphoneAllowed;
        worker.execute(this::poll);
    }

    /**
     * Tasks are dropped once closed, and closed is checked again at run time because close can
     * happen between submission and execution. Any exception a task throws becomes a session
     * failure. A rejection from a worker that was shut down concurrently is ignored.
     */
    private void enqueue(Runnable task) {
        if (closed || worker.isShutdown()) return;
        try {
            worker.execute(() -> {
                if (closed) return;
                try {
                    task.run();
                } catch (Exception exception) {
                    fail("音视频处理失败",
                        exception.getClass().getSimpleName() + ": " + exception.getMessage());
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * CRLF and lone CR both become LF, trailing newlines are trimmed, and lines are rejoined with
     * CRLF plus exactly one final CRLF; e.g. "v=0\nm=x\n\n" gives "v=0\r\nm=x\r\n", and an empty
     * string gives "\r\n".
     */
    public static String normalizeSdp(String sdp) {
        String normalized = sdp.replace("\r\n", "\n").replace('\r', '\n');
        int end = normalized.length();
        while (end > 0 && normalized.charAt(end - 1) == '\n') end--;
        return normalized.substring(0, end).replace("\n", "\r\n") + "\r\n";
    }

    /**
     * Blocking call that must run on the worker. Any method other than "POST" is sent as a GET and
     * ignores body. Non-2xx statuses throw HttpFailure, a missing body parses as "{}", and
     * try-with-resources closes the response.
     */
    private JSONObject request(String method, String suffix, JSONObject body) throws Exception {
        Request.Builder builder = new Request.Builder()
            .url(session.serverUrl() + API + id + suffix)
            .header("Authorization", "Bearer " + session.token())
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store");
        if (method.equals("POST")) {
            builder.post(RequestBody.create(body.toString(),
                MediaType.get("application/json; charset=utf-8")));
        }
        try (Response response = http.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) throw new HttpFailure(response.code());
            return new JSONObject(response.body() == null ? "{}" : response.body().string());
        }
    }

    /**
     * Wraps the payload in a {role, kind, payload} envelope and discards the server's reply.
     */
    private void signal(String kind, JSONObject payload) throws Exception {
        request("POST", "/signals", new JSONObject()
            .put("role", "teacher")
            .put("kind", kind)
            .put("payload", payload));
    }

    /**
     * One poll cycle, which reschedules itself from finally, so a single chain runs per start. The
     * next delay is 600 ms while connecting and 1500 ms once ICE is connected.
     */
    private void poll() {
        if (closed || failed) return;
        long delay = connected ? 1500 : 600;
        try {
            JSONObject data = request("GET", "?role=teacher&after=" + after, null);
            networkFailures = 0;
            // The peer is built lazily from the first successful response, and ice_servers in
            // later responses are ignored.
            if (peer == null) createPeer(data.optJSONArray("ice_servers"));
            JSONArray signals = data.optJSONArray("signals");
            if (signals != null) {
                // after advances only once handleSignal returns, so a signal whose handling throws
                // is not marked consumed; the loop also stops mid-batch if the session closes or
                // fails.
                for (int i = 0; i < signals.length() && !closed && !failed; i++) {
                    JSONObject signal = signals.getJSONObject(i);
                    handleSignal(signal);
                    after = Math.max(after, signal.optLong("id"));
                }
            }
        } catch (HttpFailure exception) {
            // 404 ends the session and 401/403 mean the login is no longer valid. These set failed
            // directly rather than calling fail, so no error signal is posted, and finally does
            // not reschedule.
            if (exception.code == 404 || exception.code == 401 || exception.code == 403) {
                failed = true;
                listener.onFailure(exception.code == 404 ? "本次巡课已结束" : "登录已失效，请重新登录",
                    "HTTP " + exception.code);
                return;
            }
            // Other HTTP errors retry indefinitely, after 5 s for 429 and 2.5 s otherwise, and
            // never count toward networkFailures.
            delay = exception.code == 429 ? 5000 : 2500;
            listener.onStatus("网络繁忙，正在重试");
        } catch (Exception exception) {
            // Consecutive I/O errors are retried every 2 s while the count stays below 5, so
            // failures 1 to 4 retry and the fifth fails the session; any other exception fails at
            // once.
            if (++networkFailures < 5 && exception instanceof IOException) {
                delay = 2000;
                listener.onStatus("网络中断，正在重连");
            } else {
                fail("连接教室失败",
                    exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }
        } finally {
            if (!closed && !failed) {
                try {
                    // Rejected only when close has already shut the worker down, which ends the
                    // chain.
                    worker.schedule(this::poll, delay, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException ignored) {
                }
            }
        }
    }

    private void createPeer(JSONArray servers) throws Exception {
        PatrolRecovery.stage(context, "初始化音视频连接");
        // Global WebRTC initialisation, then an audio module that plays room audio with media
        // usage and speech content type, and codec factories bound to the shared EGL context.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
            .builder(context)
            .createInitializationOptions());
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
        audioDevice = JavaAudioDeviceModule.builder(context)
            .setAudioAttributes(audioAttributes)
            .createAudioDeviceModule();
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDevice)
            .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl))
            .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl, true, true))
            .createPeerConnectionFactory();

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if (servers != null) {
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                // "urls" may be an array or a single string; a server with neither is skipped, and
                // a missing username or credential becomes "".
                JSONArray urlArray = server.optJSONArray("urls");
                List<String> urls = new ArrayList<>();
                if (urlArray != null) {
                    for (int u = 0; u < urlArray.length(); u++) urls.add(urlArray.getString(u));
                } else if (server.optString("urls").length() > 0) {
                    urls.add(server.getString("urls"));
                }
                if (!urls.isEmpty()) {
                    iceServers.add(PeerConnection.IceServer.builder(urls)
                        .setUsername(server.optString("username"))
                        .setPassword(server.optString("credential"))
                        .createIceServer());
                }
            }
        }

        // Unified Plan semantics with max-bundle, so all media share one transport.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        peer = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState state) {}

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                // On connected or completed, the flag and listener are updated directly on the
                // callback thread, and the camera list is requested once, with camerasRequested
                // read on the worker so later reconnects don't ask again.
                if (state == PeerConnection.IceConnectionState.CONNECTED
                    || state == PeerConnection.IceConnectionState.COMPLETED) {
                    connected = true;
                    listener.onConnected(microphone != null);
                    enqueue(() -> {
                        if (!camerasRequested) {
                            camerasRequested = true;
                            requestCameras();
                        }
                    });
                } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                    // Not treated as failure, since ICE may recover; clearing the flag pauses
                    // stats, shortens the poll delay and blocks talking and camera switching.
                    connected = false;
                    listener.onStatus("连接暂时中断，正在恢复");
                } else if (state == PeerConnection.IceConnectionState.FAILED) {
                    fail("音视频网络连接失败", "ICE failed，请检查教室网络是否允许音视频连接");
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {}

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // Each local candidate is posted as a "candidate" signal from the worker; if
                // posting fails the candidate is lost and only the status text changes.
                enqueue(() -> {
                    try {
                        signal("candidate", new JSONObject()
                            .put("candidate", candidate.sdp)
                            .put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex));
                    } catch (Exception ignored) {
                        listener.onStatus("正在建立音视频连接");
                    }
                });
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

            @Override
            public void onAddStream(MediaStream stream) {}

            @Override
            public void onRemoveStream(MediaStream stream) {}

            @Override
            public void onDataChannel(DataChannel channel) {}

            @Override
            public void onRenegotiationNeeded() {}

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}

            @Override
            public void onTrack(RtpTransceiver transceiver) {}
        });
        // Surfaces to poll as an IOException, so it takes the network-retry branch; this attempt's
        // factory and audio module are released first, since the retry builds new ones.
        if (peer == null) {
            factory.dispose();
            factory = null;
            audioDevice.release();
            audioDevice = null;
            throw new IOException("原生音视频引擎初始化失败");
        }

        // Stats are sampled every 3 s after a 3 s delay, only while connected. The getStats result
        // arrives on another thread and is moved back to the worker, and empty summaries are not
        // reported.
        worker.scheduleWithFixedDelay(() -> {
            if (closed || failed || !connected || peer == null) return;
            peer.getStats(report -> enqueue(() -> {
                if (failed) return;
                String text = videoStats.update(report);
                if (!text.isEmpty()) listener.onVideoStats(text);
            }));
        }, 3, 3, TimeUnit.SECONDS);
    }

    private void handleSignal(JSONObject signal) throws Exception {
        JSONObject payload = signal.optJSONObject("payload");
        // A missing payload becomes an empty object so the optional reads below fall back to their
        // defaults.
        if (payload == null) payload = new JSONObject();
        switch (signal.optString("kind")) {
            case "offer" -> {
                // Only the first offer is applied and later offers are ignored. A missing "sdp"
                // throws and fails the session through poll.
                if (offerAccepted) return;
                offerAccepted = true;
                remoteOffer = normalizeSdp(payload.getString("sdp"));
                listener.onStatus("正在连接实时画面");
                PatrolRecovery.stage(context, "解析教室连接提议");
                // The remote description is applied asynchronously, and the answer is built on the
                // worker only after it succeeds.
                peer.setRemoteDescription(new Observer() {
                    @Override
                    public void onSetSuccess() {
                        enqueue(PatrolConnection.this::answerOffer);
                    }

                    @Override
                    public void onSetFailure(String error) {
                        fail("音视频协商失败", "remote-offer: " + error);
                    }
                }, new SessionDescription(SessionDescription.Type.OFFER, remoteOffer));
            }
            case "candidate" -> {
                // An sdpMLineIndex of -1 marks an absent index, and a null result from parse drops
                // the candidate silently.
                IceCandidateData candidate = IceCandidateData.parse(
                    payload.optString("candidate", null),
                    payload.optString("sdpMid", null), payload.optInt("sdpMLineIndex", -1),
                    remoteOffer);
                if (candidate == null) return;
                String key = candidate.mid + ":" + candidate.index + ":" + candidate.address;
                if (seenCandidates.add(key)) {
                    // The cap counts only queued entries; the exception reaches poll as a non-I/O
                    // error and fails the session.
                    if (candidates.size() >= 256) {
                        throw new IllegalArgumentException("网络候选数量异常");
                    }
                    candidates.add(candidate);
                }
                // A no-op until the answer has been sent.
                drainCandidates();
            }
            case "cameras" -> {
                JSONArray devices = payload.optJSONArray("devices");
                listener.onCameras(devices == null ? new JSONArray() : devices,
                    payload.optString("current_device_id", ""));
            }
            case "camera-result" -> listener.onCameraResult(
                payload.optString("request_id"), payload.optBoolean("success"),
                payload.optString("current_device_id", ""),
                payload.optString("message", "切换未完成，请重试"));
            // A classroom-reported error ends the session, with a default message when none is
            // given.
            case "error" -> fail("教室端连接失败",
                payload.optString("message", "请检查教室端摄像头和网络"));
            default -> {
                // 忽略其他信令。
            }
        }
    }

    /**
     * Runs on the worker after the offer is applied. Receivers come from the offer's transceivers:
     * the last audio track found becomes roomAudio, while only the first video track is attached
     * to the sink.
     */
    private void answerOffer() {
        if (closed || failed) return;
        PatrolRecovery.stage(context, "教室连接提议已解析，绑定视频");
        for (RtpReceiver receiver : peer.getReceivers()) {
            if (receiver.track() instanceof AudioTrack) {
                roomAudio = (AudioTrack) receiver.track();
                roomAudio.setEnabled(true);
            }
            if (receiver.track() instanceof VideoTrack && remoteVideo == null) {
                remoteVideo = (VideoTrack) receiver.track();
                remoteVideo.addSink(videoSink);
            }
        }
        // The talkback track starts disabled and is added before createAnswer, so the answer
        // negotiates it; setTalking turns it on.
        if (microphoneAllowed) {
            PatrolRecovery.stage(context, "初始化喊话麦克风");
            MediaConstraints constraints = new MediaConstraints();
            constraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            constraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioSource = factory.createAudioSource(constraints);
            microphone = factory.createAudioTrack("teacher-talkback", audioSource);
            microphone.setEnabled(false);
            peer.addTrack(microphone, Collections.singletonList("teacher-audio"));
        }
        PatrolRecovery.stage(context, "生成连接应答");
        peer.createAnswer(new Observer() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                // The answer is normalised once, so the text set locally and the text posted are
                // identical.
                SessionDescription answer = new SessionDescription(description.type,
                    normalizeSdp(description.description));
                // onCreateSuccess runs on a WebRTC thread, so setLocalDescription is moved back
                // onto the worker.
                enqueue(() -> peer.setLocalDescription(new Observer() {
                    @Override
                    public void onSetSuccess() {
                        enqueue(() -> {
                            try {
                                PatrolRecovery.stage(context, "发送连接应答");
                                signal("answer", new JSONObject()
                                    .put("type", "answer")
                                    .put("sdp", answer.description));
                                // Marked ready only after the answer is posted, then the
                                // candidates queued so far are flushed.
                                remoteReady = true;
                                drainCandidates();
                            } catch (Exception exception) {
                                fail("发送连接应答失败", String.valueOf(exception.getMessage()));
                            }
                        });
                    }

                    @Override
                    public void onSetFailure(String error) {
                        fail("连接应答失败", error);
                    }
                }, answer));
            }

            @Override
            public void onCreateFailure(String error) {
                fail("生成连接应答失败", error);
            }
        }, new MediaConstraints());
    }

    /**
     * Adds one queued candidate per call; each completion callback hops back to the worker, clears
     * addingCandidate and calls this again until the queue is empty. Candidates are parsed again
     * against the now-known remoteOffer, and one with no mid fails the session instead of reaching
     * the native call.
     */
    private void drainCandidates() {
        if (!remoteReady || addingCandidate || closed || failed || candidates.isEmpty()) return;
        IceCandidateData raw = candidates.remove(0);
        IceCandidateData candidate = IceCandidateData.parse(
            raw.address, raw.mid, raw.index, remoteOffer);
        if (candidate == null || candidate.mid.isEmpty()) {
            fail("网络候选数据无效", "缺少轨道信息，已阻止传入原生接口");
            return;
        }
        addingCandidate = true;
        PatrolRecovery.stage(context, "添加网络候选（异步接口）");
        peer.addIceCandidate(new IceCandidate(
            candidate.mid, candidate.index, candidate.address), new AddIceObserver() {
            @Override
            public void onAddSuccess() {
                enqueue(() -> {
                    addingCandidate = false;
                    acceptedCandidates++;
                    PatrolRecovery.stage(context, "网络候选已接受：" + acceptedCandidates);
                    drainCandidates();
                });
            }

            @Override
            public void onAddFailure(String error) {
                // A rejected candidate does not fail the session; draining simply continues with
                // the next one.
                enqueue(() -> {
                    addingCandidate = false;
                    rejectedCandidates++;
                    PatrolRecovery.stage(context, "网络候选被拒绝：" + error);
                    listener.onStatus("正在尝试其他网络路径");
                    drainCandidates();
                });
            }
        });
    }

    /**
     * Worked out on the worker at run time: the microphone is enabled only when talking, the track
     * exists, ICE is connected and nothing failed, and room playback is muted (volume 0) exactly
     * while it is enabled.
     */
    public void setTalking(boolean talking) {
        enqueue(() -> {
            boolean enabled = talking && microphone != null && connected && !failed;
            if (roomAudio != null) roomAudio.setVolume(enabled ? 0 : 1);
            if (microphone != null) microphone.setEnabled(enabled);
        });
    }

    /**
     * The device list arrives later as a "cameras" signal through poll; a send failure is reported
     * as a camera result with an empty request id.
     */
    public void requestCameras() {
        enqueue(() -> {
            if (failed) return;
            try {
                signal("cameras-request", new JSONObject());
            } catch (Exception exception) {
                listener.onCameraResult("", false, "", "无法获取摄像头列表，请稍后重试");
            }
        });
    }

    /**
     * Refused locally unless connected; otherwise the outcome arrives later as a "camera-result"
     * signal carrying the same requestId.
     */
    public void switchCamera(String deviceId, String requestId) {
        enqueue(() -> {
            if (failed || !connected) {
                listener.onCameraResult(requestId, false, "",
                    "请等待教室画面连接后再切换");
                return;
            }
            try {
                signal("camera-switch", new JSONObject()
                    .put("request_id", requestId)
                    .put("device_id", deviceId));
            } catch (Exception exception) {
                listener.onCameraResult(requestId, false, "",
                    "切换指令未确认送达，请刷新摄像头列表后重试");
            }
        });
    }

    /**
     * Callable from any thread and effective only once. The listener is told first, then the
     * microphone is disabled and an error signal is posted on a best-effort basis; that task still
     * runs because enqueue checks only closed.
     */
    private synchronized void fail(String title, String detail) {
        if (closed || failed) return;
        failed = true;
        listener.onFailure(title, detail);
        enqueue(() -> {
            if (microphone != null) microphone.setEnabled(false);
            try {
                signal("error", new JSONObject()
                    .put("message", detail)
                    .put("client", "android-native-" + BuildConfig.VERSION_NAME));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Idempotent. Cancelling HTTP calls unblocks a poll in progress, and tasks already queued see
     * closed and return. Teardown detaches the sink and disposes the peer before the tracks,
     * source and factory, and releases the audio module last. shutdownNow drops scheduled polls
     * and stats, and the completion runs even if disposal throws.
     */
    public void close(Runnable completion) {
        if (closed) return;
        closed = true;
        http.dispatcher().cancelAll();
        worker.execute(() -> {
            try {
                if (microphone != null) microphone.setEnabled(false);
                if (remoteVideo != null) {
                    remoteVideo.removeSink(videoSink);
                    remoteVideo = null;
                }
                if (peer != null) {
                    peer.close();
                    peer.dispose();
                }
                if (microphone != null) microphone.dispose();
                if (audioSource != null) audioSource.dispose();
                if (factory != null) factory.dispose();
                if (audioDevice != null) audioDevice.release();
            } finally {
                worker.shutdownNow();
                completion.run();
            }
        });
    }
}
