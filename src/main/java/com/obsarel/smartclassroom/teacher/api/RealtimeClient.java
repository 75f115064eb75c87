/*
 * Keeps one WebSocket subscription to a Pusher-protocol channel and forwards classroom.updated
 * payloads to a Listener. connect() records the server, app key and channel and opens the socket.
 * The client subscribes on pusher:connection_established, and only
 * pusher_internal:subscription_succeeded reports online. While the desired flag is set, every
 * close or failure of the current socket schedules open() again after 1800 ms on the main looper.
 * close() clears that flag and any pending retry.
 */
package com.obsarel.smartclassroom.teacher.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class RealtimeClient {
    public interface Listener { void onClassroomUpdate(JSONObject data); void onStatus(boolean online); }
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient http = new OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
    private WebSocket socket; private Listener listener; private String channel; private String baseUrl; private String appKey; private boolean desired;
    /**
     * Calling close first drops any earlier socket and pending retry before the new parameters are
     * stored.
     */
    public void connect(String serverUrl, String key, String channel, Listener next) { close(); listener = next; this.channel = channel; baseUrl = serverUrl; appKey = key; desired = true; open(); }
    private void open() {
        if (!desired) return;
        Uri base = Uri.parse(baseUrl); String scheme = "https".equalsIgnoreCase(base.getScheme()) ? "wss" : "ws";
        String path = base.getPath() == null || base.getPath().isEmpty() ? "/app" : base.getPath(); if (!path.endsWith("/")) path += "/";
        String url = scheme + "://" + base.getAuthority() + path + appKey + "?protocol=7&client=android&version=0.1.0&flash=false";
        // Origin is the server's http(s) scheme and authority.
        String origin = ("wss".equals(scheme) ? "https" : "http") + "://" + base.getAuthority();
        Request request = new Request.Builder().url(url).header("Origin", origin).build(); socket = http.newWebSocket(request, new WebSocketListener() {
            // Opening alone reports offline; online waits for the subscription confirmation.
            @Override public void onOpen(WebSocket webSocket, Response response) { notifyStatus(false); }
            @Override public void onMessage(WebSocket webSocket, String text) { handle(webSocket, text); }
            @Override public void onClosed(WebSocket webSocket, int code, String reason) { disconnected(webSocket); }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) { disconnected(webSocket); }
        });
    }
    /**
     * The identity check ignores callbacks from a socket that was replaced or already nulled by
     * close(), so only the live socket triggers a reconnect.
     */
    private void disconnected(WebSocket expected) { if (socket == expected) { socket = null; notifyStatus(false); if (desired) handler.postDelayed(this::open, 1800); } }
    private void handle(WebSocket opened, String text) {
        try {
            JSONObject message = new JSONObject(text); String event = message.optString("event");
            if ("pusher:connection_established".equals(event)) {
                // Here data arrives as a JSON-encoded string holding socket_id; without a
                // socket_id nothing is subscribed.
                JSONObject data = new JSONObject(message.optString("data", "{}"));
                if (!data.optString("socket_id").isEmpty()) opened.send(new JSONObject().put("event", "pusher:subscribe").put("data", new JSONObject().put("channel", channel)).toString());
            } else if ("pusher_internal:subscription_succeeded".equals(event)) notifyStatus(true);
            else if ("classroom.updated".equals(event)) {
                // Update data is accepted either as an embedded object or as a JSON-encoded
                // string.
                Object raw = message.opt("data"); JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject(String.valueOf(raw));
                if (listener != null) listener.onClassroomUpdate(data);
            }
        } catch (JSONException ignored) {}
    }
    private void notifyStatus(boolean online) { if (listener != null) listener.onStatus(online); }
    /**
     * 1000 is the normal-closure code; the listener is told offline at once rather than waiting
     * for onClosed.
     */
    public void close() { desired = false; handler.removeCallbacksAndMessages(null); if (socket != null) socket.close(1000, "switch"); socket = null; if (listener != null) listener.onStatus(false); }
}
