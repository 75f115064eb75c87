// Stand-in for the WebRTC library (org.webrtc), whose native code cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Negotiates from the offer's text alone and moves no media: the first accepted remote candidate
 * after the local description counts as a working path, and each remote video track then gets
 * blank 1280x720 frames about ten times a second. Every observer callback runs on this
 * connection's own thread.
 */
public final class PeerConnection {
    public enum SignalingState { STABLE, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum BundlePolicy { MAXBUNDLE }

    public static final class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static final class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static final class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public BundlePolicy bundlePolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);

        void onTrack(RtpTransceiver transceiver);
    }

    /** One m= section of the remote offer: its kind, mid, payload types and rtpmap lines. */
    private static final class Section {
        final String kind;
        final String payloadTypes;
        String mid = "";
        final List<String> rtpmaps = new ArrayList<>();

        Section(String kind, String payloadTypes) {
            this.kind = kind;
            this.payloadTypes = payloadTypes;
        }
    }

    private static final int FRAME_WIDTH = 1280, FRAME_HEIGHT = 720, FRAME_BYTES = 4096;
    private final Observer observer;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private final List<Section> sections = new ArrayList<>();
    private volatile List<RtpReceiver> receivers = new ArrayList<>();
    private AudioTrack localAudio;
    private SessionDescription remote;
    private SessionDescription local;
    private String localCandidate = "";
    private String remoteCandidate = "";
    private boolean connected;
    private ScheduledFuture<?> frames;
    private long framesDelivered;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    private void run(Runnable task) {
        try {
            thread.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Accepts only offers, whereas the library also takes an answer to its own offer; it never
     * calls onSignalingChange or onTrack, so remote tracks show up only through getReceivers.
     */
    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        run(() -> {
            List<Section> parsed = new ArrayList<>();
            for (String line : description.description.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    String[] parts = line.substring(2).split(" ", 4);
                    if (parts.length < 4) {
                        sdp.onSetFailure("malformed m= line: " + line);
                        return;
                    }
                    parsed.add(new Section(parts[0], parts[3]));
                } else if (!parsed.isEmpty() && line.startsWith("a=mid:")) {
                    parsed.get(parsed.size() - 1).mid = line.substring(6).trim();
                } else if (!parsed.isEmpty() && line.startsWith("a=rtpmap:")) {
                    parsed.get(parsed.size() - 1).rtpmaps.add(line);
                }
            }
            if (description.type != SessionDescription.Type.OFFER || parsed.isEmpty()) {
                sdp.onSetFailure("no media sections in the offer");
                return;
            }
            List<RtpReceiver> made = new ArrayList<>();
            for (Section section : parsed) {
                made.add(new RtpReceiver("video".equals(section.kind) ? new VideoTrack() : new AudioTrack()));
            }
            sections.clear();
            sections.addAll(parsed);
            receivers = made;
            remote = description;
            sdp.onSetSuccess();
        });
    }

    public List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    /**
     * Returns nothing and keeps only an audio track, where the library returns an RtpSender and
     * sends video tracks too.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        run(() -> {
            if (track instanceof AudioTrack) localAudio = (AudioTrack) track;
        });
    }

    /**
     * The constraints are ignored, and the answer copies every offered payload type and rtpmap
     * without choosing codecs, with no ICE credentials or DTLS fingerprint as the library's answer
     * carries.
     */
    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        run(() -> {
            if (remote == null) {
                sdp.onCreateFailure("no remote offer");
                return;
            }
            StringBuilder answer = new StringBuilder("v=0\r\no=- ").append(System.nanoTime())
                    .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            for (Section section : sections) {
                boolean sending = "audio".equals(section.kind) && localAudio != null;
                answer.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ")
                        .append(section.payloadTypes).append("\r\nc=IN IP4 0.0.0.0\r\na=mid:")
                        .append(section.mid).append("\r\na=").append(sending ? "sendrecv" : "recvonly").append("\r\n");
                for (String rtpmap : section.rtpmaps) answer.append(rtpmap).append("\r\n");
            }
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
        });
    }

    /**
     * Rejects a local offer, which the library accepts; instead of gathering candidates it reports
     * one fixed loopback host candidate and never calls onIceGatheringChange.
     */
    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        run(() -> {
            if (remote == null || description.type != SessionDescription.Type.ANSWER) {
                sdp.onSetFailure("no remote offer to answer");
                return;
            }
            local = description;
            sdp.onSetSuccess();
            localCandidate = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host";
            observer.onIceCandidate(new IceCandidate(sections.get(0).mid, 0, localCandidate));
        });
    }

    /**
     * Checks only the mid and line index, not the candidate text, and goes straight to CONNECTED
     * without the CHECKING state the library reports first.
     */
    public void addIceCandidate(IceCandidate candidate, AddIceObserver added) {
        run(() -> {
            int index = candidate.sdpMLineIndex;
            if (remote == null || index < 0 || index >= sections.size()
                    || !sections.get(index).mid.equals(candidate.sdpMid)) {
                added.onAddFailure("candidate names no section of the remote description");
                return;
            }
            if (remoteCandidate.isEmpty()) remoteCandidate = candidate.sdp;
            added.onAddSuccess();
            if (local != null && !connected) {
                connected = true;
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                frames = thread.scheduleAtFixedRate(this::deliverFrames, 0, 100, TimeUnit.MILLISECONDS);
            }
        });
    }

    private void deliverFrames() {
        framesDelivered++;
        for (RtpReceiver receiver : receivers) {
            if (receiver.track() instanceof VideoTrack) {
                ((VideoTrack) receiver.track()).deliver(new VideoFrame(new VideoFrame.Buffer(FRAME_WIDTH, FRAME_HEIGHT), 0));
            }
        }
    }

    /**
     * Gives an empty report before connecting and afterwards a fixed set of entries whose frame
     * and byte counts come from the blank frames counted here, not from received media.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        run(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            long now = System.nanoTime() / 1000;
            String codec = "";
            for (Section section : sections) {
                if ("video".equals(section.kind) && !section.rtpmaps.isEmpty()) {
                    String map = section.rtpmaps.get(0);
                    codec = map.substring(map.indexOf(' ') + 1).split("/")[0];
                }
            }
            if (connected) {
                put(stats, now, "inbound-rtp", "IT01V", "kind", "video", "frameWidth", FRAME_WIDTH,
                        "frameHeight", FRAME_HEIGHT, "framesDecoded", framesDelivered,
                        "bytesReceived", framesDelivered * FRAME_BYTES, "transportId", "T01", "codecId", "CIT01");
                put(stats, now, "transport", "T01", "selectedCandidatePairId", "CP01");
                put(stats, now, "candidate-pair", "CP01", "localCandidateId", "IL01", "remoteCandidateId", "IR01");
                put(stats, now, "local-candidate", "IL01", "candidateType", field(localCandidate, "typ"),
                        "protocol", field(localCandidate, null));
                put(stats, now, "remote-candidate", "IR01", "candidateType", field(remoteCandidate, "typ"),
                        "protocol", field(remoteCandidate, null));
                put(stats, now, "codec", "CIT01", "mimeType", "video/" + codec);
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    private static void put(Map<String, RTCStats> stats, long now, String type, String id, Object... members) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) values.put((String) members[i], members[i + 1]);
        stats.put(id, new RTCStats(now, type, id, values));
    }

    /** The protocol (third word) of a candidate line, or the word after the given key. */
    private static String field(String candidate, String key) {
        String[] words = candidate.split("\\s+");
        if (key == null) return words.length > 2 ? words[2] : "";
        for (int i = 0; i + 1 < words.length; i++) if (words[i].equals(key)) return words[i + 1];
        return "";
    }

    /**
     * Only stops the frames; the library also moves to its closed states and reports them to the
     * observer.
     */
    public void close() {
        run(() -> {
            if (frames != null) frames.cancel(false);
            connected = false;
        });
    }

    public void dispose() {
        thread.shutdown();
    }
}
