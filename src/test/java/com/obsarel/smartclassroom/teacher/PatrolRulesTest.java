/*
 * Focused tests of the rules the patrol code applies, outside any screen. They cover how ICE
 * candidate lines are checked and matched to the offer's media sections, how SDP line endings are
 * normalized, and how PatrolConnection's polling reacts to HTTP errors and dropped connections.
 * They also check how the video viewport fits, zooms, pans and clamps, and how frame and bit rates
 * are derived from two WebRTC stats reports. The runner is Robolectric because PatrolConnection
 * needs an application Context and a SessionStore.
 */
package com.obsarel.smartclassroom.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

@RunWith(RobolectricTestRunner.class)
public class PatrolRulesTest {
    /**
     * Two media sections: audio with mid a0 at index 0 and video with mid v1 at index 1.
     */
    private static final String OFFER = "v=0\r\nm=audio 9 RTP 111\r\na=mid:a0\r\nm=video 9 RTP 96\r\na=mid:v1\r\n";
    /**
     * A host candidate with every required field, used as the valid base for the cases below.
     */
    private static final String LINE = "candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host";

    @Test public void resolvesCandidatesAgainstTheOffer() {
        // A leading space is tolerated. When mid is null, or the literal text "null", it is taken
        // from index 1, which is v1.
        assertEquals("v1", IceCandidateData.parse(" " + LINE, null, 1, OFFER).mid);
        assertEquals("v1", IceCandidateData.parse(LINE, "null", 1, OFFER).mid);
        // With index -1, the index is found from mid a0, giving 0.
        assertEquals(0, IceCandidateData.parse(LINE, "a0", -1, OFFER).index);
        // A blank line gives null, meaning there is nothing to add, rather than an error.
        assertNull(IceCandidateData.parse("  ", "a0", 0, OFFER));
        // Each of these is rejected: a mid and index that disagree, an unknown mid, index 2 past
        // the two sections, a null line, a line missing its port and type, an embedded newline,
        // and an "a=" prefix.
        assertThrows(IllegalArgumentException.class, () -> IceCandidateData.parse(LINE, "a0", 1, OFFER));
        assertThrows(IllegalArgumentException.class, () -> IceCandidateData.parse(LINE, "x9", -1, OFFER));
        assertThrows(IllegalArgumentException.class, () -> IceCandidateData.parse(LINE, null, 2, OFFER));
        assertThrows(IllegalArgumentException.class, () -> IceCandidateData.parse(null, "a0", 0, OFFER));
        assertThrows(IllegalArgumentException.class, () -> IceCandidateData.parse("candidate:1 1 udp 1 127.0.0.1", "a0", 0, OFFER));
        assertThrows(IllegalArgumentException.class, () -> IceCandidateData.parse(LINE + "\na=x", "a0", 0, OFFER));
        assertThrows(IllegalArgumentException.class, () -> IceCandidateData.parse("a=" + LINE, "a0", 0, OFFER));
    }

    @Test public void normalizesSdpLineEndings() {
        // Bare LF and lone CR both become CRLF, and trailing blank lines collapse into one final
        // CRLF. Empty input becomes a single CRLF.
        assertEquals("v=0\r\nm=x\r\n", PatrolConnection.normalizeSdp("v=0\nm=x\n\n"));
        assertEquals("a\r\nb\r\nc\r\n", PatrolConnection.normalizeSdp("a\r\nb\rc"));
        assertEquals("\r\n", PatrolConnection.normalizeSdp(""));
    }

    /** Records what a PatrolConnection tells its screen. */
    private static final class Screen implements PatrolConnection.Listener {
        /**
         * The test thread reads this list while callbacks may add to it from the connection's
         * threads, so it uses a copy-on-write list.
         */
        final List<String> said = new CopyOnWriteArrayList<>();
        public void onStatus(String text) { said.add(text); }
        public void onConnected(boolean microphoneReady) { said.add("connected"); }
        public void onFailure(String title, String detail) { said.add(title + " / " + detail); }
        public void onCameras(JSONArray devices, String currentId) { }
        public void onCameraResult(String requestId, boolean success, String currentId, String message) { }
        public void onVideoStats(String text) { }
        public void onEnded() { }
    }

    /**
     * Starts a connection for session id that uses a fresh EGL context and a frame sink that drops
     * every frame. It returns the recorder that collects what the connection reports.
     */
    private static Screen poll(Context app, String id) {
        Screen screen = new Screen();
        new PatrolConnection(app, EglBase.create().getEglBaseContext(), new SessionStore(app), id, frame -> { }, screen).start(false);
        return screen;
    }

    @Test public void pollStopsOnAnEndedSessionAndRetriesTheRest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, AtomicInteger> polls = new ConcurrentHashMap<>();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // Path segment 4 is the session id, and the dispatcher counts requests per id to
                // tell the first request from the later ones.
                String id = request.getRequestUrl().pathSegments().get(4);
                boolean first = polls.computeIfAbsent(id, key -> new AtomicInteger()).getAndIncrement() == 0;
                // Every request for "offline" has its connection dropped, with no HTTP reply.
                if (id.equals("offline")) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                // The first reply is 429 for busy and 500 for the others; every later reply is 404
                // for busy and 401 for the others. Each session therefore meets one retryable
                // error and then a final one.
                return new MockResponse().setResponseCode(first ? (id.equals("busy") ? 429 : 500) : (id.equals("busy") ? 404 : 401));
            }
        });
        // The connections read the server URL and token from this saved session, so they poll the
        // mock server.
        new SessionStore(app).save(server.url("").toString(), "token", "王老师");
        Screen ended = poll(app, "busy"), expired = poll(app, "failing"), offline = poll(app, "offline");
        long end = System.currentTimeMillis() + 20000;
        while ((ended.said.size() < 2 || expired.said.size() < 2 || offline.said.size() < 5) && System.currentTimeMillis() < end) Thread.sleep(50);
        // Both 429 and 500 give the same busy-and-retrying status; after that, 404 ends the patrol
        // and 401 reports that the login has expired.
        assertEquals(List.of("网络繁忙，正在重试", "本次巡课已结束 / HTTP 404"), ended.said);
        assertEquals(List.of("网络繁忙，正在重试", "登录已失效，请重新登录 / HTTP 401"), expired.said);
        // A dropped connection shows the reconnecting status four times, and the fifth entry
        // reports that connecting failed.
        assertEquals(List.of("网络中断，正在重连", "网络中断，正在重连", "网络中断，正在重连", "网络中断，正在重连"), offline.said.subList(0, 4));
        assertTrue(offline.said.get(4), offline.said.get(4).startsWith("连接教室失败 / "));
        server.shutdown();
    }

    @Test public void fitsZoomsAndClampsTheVideo() {
        VideoViewportTransform view = new VideoViewportTransform();
        // A 1000×500 viewport and a 1920×1080 video fit by height: the width is 1920×500/1080 ≈
        // 888.89, centred at left (1000−888.89)/2 ≈ 55.56.
        view.setViewport(1000, 500);
        view.setVideoSize(1920, 1080);
        assertEquals(888.89, view.contentWidth(), 0.01);
        assertEquals(55.56, view.left(), 0.01);
        // Zooming 2× about x=750 keeps the same point of the video under 750: its old fraction
        // (750−55.56)/888.89 of the width maps back to 750.
        view.zoomBy(2, 750, 250);
        assertEquals(750, view.left() + (750 - 55.56) / 888.89 * view.contentWidth(), 0.05);
        // A pan of 1000 to the left is clamped so the content's right edge stops at the viewport's
        // right edge, 1000.
        view.panBy(-1000, 0);
        assertEquals(1000, view.left() + view.contentWidth(), 0.01);
        // A further factor of 10 is capped at a scale of 5.
        view.zoomBy(10, 500, 250);
        assertEquals(5, view.scale(), 0);
        // Setting the same size again keeps the zoom, while a new size resets the scale to 1.
        view.setVideoSize(1920, 1080);
        assertEquals(5, view.scale(), 0);
        view.setVideoSize(1280, 720);
        assertEquals(1, view.scale(), 0);
        // At scale 1 the 1280×720 video fits the height exactly as before, so the pan is clamped
        // and left stays at 55.56.
        view.panBy(50, 50);
        assertEquals(55.56, view.left(), 0.01);
    }

    /**
     * One inbound video stat whose jitter-buffer delay is 0.02 s per frame and decode time is
     * 0.005 s per frame, so the averages are 20 ms and 5 ms.
     */
    private static RTCStatsReport report(long time, long bytes, long frames) {
        Map<String, Object> video = new HashMap<>(Map.of("kind", "video", "frameWidth", 1280, "frameHeight", 720,
                "bytesReceived", bytes, "framesDecoded", frames, "jitterBufferDelay", frames * 0.02,
                "jitterBufferEmittedCount", frames, "totalDecodeTime", frames * 0.005));
        return new RTCStatsReport(time, Map.of("in", new RTCStats(time, "inbound-rtp", "in", video)));
    }

    /**
     * Timestamps are in microseconds. Between the first two reports, 1 s passes, 30 frames are
     * decoded (30 fps) and 1,250,000 bytes arrive, which is 10,000,000 bits, or 10.00 Mbps. The
     * first report has nothing to compare with, so it shows 0 frames per second and no bit rate.
     */
    @Test public void ratesComeFromTwoReports() {
        PatrolVideoStats stats = new PatrolVideoStats();
        String first = "1280×720 · 0 帧/秒\n网络往返和接收缓冲不是完整的画面延迟。";
        assertEquals(first, stats.update(report(1_000_000, 1_000_000, 30)));
        String rates = stats.update(report(2_000_000, 2_250_000, 60));
        assertTrue(rates, rates.startsWith("1280×720 · 30 帧/秒 · 10.00 Mbps\n接收缓冲 20 ms · 解码 5 ms\n"));
        // Counters that go backwards are treated like a first report and give the 0 fps text
        // again.
        assertEquals(first, stats.update(report(3_000_000, 10, 1)));
        // A report with no inbound video stat gives empty text.
        assertEquals("", stats.update(new RTCStatsReport(4_000_000, Map.of())));
    }
}
