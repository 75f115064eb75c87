/*
 * Signs a teacher in, then hands over to MainActivity. onCreate skips the form when SessionStore
 * already holds a token. Otherwise login() checks the fields, disables the button and calls
 * ApiClient.login with the typed server URL. On success the URL, token and display name are saved
 * before MainActivity opens; on failure the button is restored and the message is shown.
 */
package com.obsarel.smartclassroom.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obsarel.smartclassroom.teacher.api.ApiClient;

import org.json.JSONObject;

public final class LoginActivity extends Activity {
    private SessionStore session;
    private EditText account, password, server;
    private TextView error;
    private Button button;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        if (!session.token().isEmpty()) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        account = findViewById(R.id.account_input);
        password = findViewById(R.id.password_input);
        server = findViewById(R.id.server_input);
        error = findViewById(R.id.login_error);
        button = findViewById(R.id.login_button);
        // The server field is prefilled with the stored server URL.
        server.setText(session.serverUrl());
        button.setOnClickListener(v -> login());
    }

    private void login() {
        // The account is trimmed but the password is sent exactly as typed, including any
        // surrounding spaces.
        String user = account.getText().toString().trim(), pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            showError("请输入教师账号和密码");
            return;
        }
        // The button stays disabled until a callback arrives, so repeated taps cannot start a
        // second request.
        button.setEnabled(false);
        button.setText("正在登录…");
        error.setVisibility(View.GONE);
        new ApiClient(session).login(server.getText().toString(), user, pass,
                "Android教师端 · " + Build.MODEL, new ApiClient.Result() {
                    @Override public void success(JSONObject json) {
                        JSONObject profile = json.optJSONObject("user");
                        // The display name falls back to the typed account when the response has
                        // no user object or that object has no name.
                        session.save(server.getText().toString(), json.optString("token"),
                                profile == null ? user : profile.optString("name", user));
                        // View changes and the activity switch are posted with runOnUiThread.
                        runOnUiThread(() -> openMain());
                    }

                    @Override public void error(String message, int status) {
                        runOnUiThread(() -> {
                            button.setEnabled(true);
                            button.setText("登录");
                            showError(message);
                        });
                    }
                });
    }

    private void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes the login screen off the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
