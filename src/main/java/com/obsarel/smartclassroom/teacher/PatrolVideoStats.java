/*
 * Turns successive WebRTC stats reports into a short text summary of the received video:
 * resolution, frame rate, bitrate, round-trip time, relay or direct path, buffer and decode time,
 * codec and decoder. update is meant to be called repeatedly on the same instance. The previous*
 * fields keep the last sample, so rates are worked out as differences between two reports.
 */
package com.obsarel.smartclassroom.teacher;

import java.util.Locale;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public final class PatrolVideoStats {
    /**
     * Counters from the last report that had video; they change only when update returns text.
     */
    private String previousId = "";
    private double previousTime;
    private double previousBytes;
    private double previousFrames;
    private double previousBuffer;
    private double previousEmitted;
    private double previousDecode;

    public String update(RTCStatsReport report) {
        RTCStats inbound = null;
        Map<String, RTCStats> reports = report.getStatsMap();
        for (RTCStats item : reports.values()) {
            Map<String, Object> m = item.getMembers();
            // Takes the first inbound video stream that already reports a frame width, so a stream
            // that has not decoded a frame is ignored.
            if ("inbound-rtp".equals(item.getType())
                    && "video".equals(text(m, "kind", text(m, "mediaType", "")))
                    && number(m, "frameWidth") > 0) {
                inbound = item;
                break;
            }
        }
        // With no video yet, returns empty text and leaves the stored sample untouched.
        if (inbound == null) return "";
        Map<String, Object> m = inbound.getMembers();
        double now = report.getTimestampUs();
        double bytes = number(m, "bytesReceived");
        double frames = number(m, "framesDecoded");
        double buffer = number(m, "jitterBufferDelay");
        double emitted = number(m, "jitterBufferEmittedCount");
        double decode = number(m, "totalDecodeTime");
        // Differences are used only when the same stream continues and no counter went backwards.
        // After a stream switch or counter reset, the rate parts are left out for one call.
        boolean continuous = previousId.equals(inbound.getId()) && now > previousTime
                && bytes >= previousBytes && frames >= previousFrames
                && emitted >= previousEmitted && buffer >= previousBuffer && decode >= previousDecode;
        double fps = number(m, "framesPerSecond");
        // Counts frames only when the report lacks framesPerSecond. Timestamps are in
        // microseconds, so 30 more frames over 1,000,000 µs gives 30.
        if (!m.containsKey("framesPerSecond") && continuous)
            fps = (frames - previousFrames) * 1_000_000 / (now - previousTime);
        StringBuilder s = new StringBuilder(String.format(Locale.ROOT,
                "%.0f×%.0f · %.0f 帧/秒", number(m, "frameWidth"), number(m, "frameHeight"), fps));
        if (continuous)
            s.append(String.format(Locale.ROOT, " · %.2f Mbps", (bytes - previousBytes) * 8 / (now - previousTime)));
        RTCStats transport = reports.get(text(m, "transportId", ""));
        RTCStats pair = transport == null ? null : reports.get(text(transport.getMembers(), "selectedCandidatePairId", ""));
        if (pair != null) {
            Map<String, Object> p = pair.getMembers();
            if (p.containsKey("currentRoundTripTime"))
                s.append(String.format(Locale.ROOT, "\n网络往返 %.0f ms", number(p, "currentRoundTripTime") * 1000));
            RTCStats local = reports.get(text(p, "localCandidateId", ""));
            RTCStats remote = reports.get(text(p, "remoteCandidateId", ""));
            if (local != null && remote != null) {
                // The path counts as relayed if either end of the selected pair is a relay
                // candidate.
                boolean relay = "relay".equals(text(local.getMembers(), "candidateType", ""))
                        || "relay".equals(text(remote.getMembers(), "candidateType", ""));
                s.append("\n连接：").append(relay ? "中继" : "直连").append(" · ")
                        .append(text(local.getMembers(), "protocol", "未知").toUpperCase(Locale.ROOT));
            }
        }
        // Buffer delay is cumulative seconds, so 0.6 s more over 30 more emitted frames shows 20
        // ms. Decode time below is averaged per decoded frame in the same way.
        if (continuous && emitted > previousEmitted)
            s.append(String.format(Locale.ROOT, "\n接收缓冲 %.0f ms",
                    (buffer - previousBuffer) * 1000 / (emitted - previousEmitted)));
        if (continuous && frames > previousFrames)
            s.append(String.format(Locale.ROOT, " · 解码 %.0f ms",
                    (decode - previousDecode) * 1000 / (frames - previousFrames)));
        RTCStats codec = reports.get(text(m, "codecId", ""));
        if (codec != null) s.append("\n编码：").append(text(codec.getMembers(), "mimeType", "未知"));
        String decoder = text(m, "decoderImplementation", "");
        if (!decoder.isEmpty()) s.append("\n解码器：").append(decoder);
        s.append("\n网络往返和接收缓冲不是完整的画面延迟。");
        previousId = inbound.getId();
        previousTime = now;
        previousBytes = bytes;
        previousFrames = frames;
        previousBuffer = buffer;
        previousEmitted = emitted;
        previousDecode = decode;
        return s.toString();
    }

    private static String text(Map<String, Object> m, String k, String fallback) {
        Object v = m.get(k);
        return v instanceof String ? (String) v : fallback;
    }

    private static double number(Map<String, Object> m, String k) {
        Object v = m.get(k);
        double n = v instanceof Number ? ((Number) v).doubleValue() : 0;
        // Missing, non-numeric, NaN, infinite and negative values all read as 0.
        return Double.isNaN(n) || Double.isInfinite(n) || n < 0 ? 0 : n;
    }
}
