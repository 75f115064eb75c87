/*
 * Keeps the teacher's server address, login token and display name in private shared preferences.
 * clear logs the user out but keeps the server address.
 */
package com.obsarel.smartclassroom.teacher;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore {
    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getSharedPreferences("teacher_session", Context.MODE_PRIVATE);
    }

    public String serverUrl() {
        return prefs.getString("server_url", BuildConfig.DEFAULT_SERVER_URL);
    }

    public String token() {
        return prefs.getString("token", "");
    }

    public String userName() {
        return prefs.getString("user_name", "");
    }

    public void save(String server, String token, String name) {
        prefs.edit().putString("server_url", normalize(server)).putString("token", token)
                .putString("user_name", name).apply();
    }

    public void clear() {
        String server = serverUrl();
        prefs.edit().clear().putString("server_url", server).apply();
    }

    public static String normalize(String value) {
        String url = value == null ? "" : value.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // Trims the input, then strips every trailing slash, so " a/b// " becomes "a/b". Null,
        // blank or all-slash input falls back to the built-in default.
        return url.isEmpty() ? BuildConfig.DEFAULT_SERVER_URL : url;
    }
}
