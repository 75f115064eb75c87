/*
 * Drives LoginActivity and MainActivity against the in-process server to test how the session is
 * kept. The first test walks the form through a local validation error, a wrong password rejected
 * by the server, and a successful sign-in that finishes the login screen, opens MainActivity and
 * stores the session. A second LoginActivity then skips straight to the main screen. The second
 * test saves a token the server does not accept and checks that MainActivity signs out and returns
 * to login.
 */
package com.obsarel.smartclassroom.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppHarness {
    @Test public void signsInAndKeepsTheSession() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button button = login.findViewById(R.id.login_button);
        TextView error = login.findViewById(R.id.login_error);
        // All fields are empty, so the form's own check shows the message and nothing is sent.
        button.performClick();
        assertEquals("请输入教师账号和密码", error.getText().toString());

        // The account has surrounding spaces and the URL a trailing slash. Because the session
        // later equals url without the slash, the inputs are trimmed before they are stored.
        login.<EditText>findViewById(R.id.account_input).setText(" teacher01 ");
        login.<EditText>findViewById(R.id.password_input).setText("wrong");
        login.<EditText>findViewById(R.id.server_input).setText(url + "/");
        button.performClick();
        // The wait also requires the button to be enabled again, so the request has finished
        // before the next click.
        await("the server's message", () -> button.isEnabled() && "账号或密码错误".contentEquals(error.getText()));

        login.<EditText>findViewById(R.id.password_input).setText("demo1234");
        button.performClick();
        // On success the login screen finishes itself after starting MainActivity.
        await("MainActivity", login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session.token().isEmpty());
        assertEquals(url, session.serverUrl());
        assertEquals("王老师", session.userName());

        // With a token already saved, a fresh login screen finishes at once and goes straight to
        // MainActivity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void expiredSessionReturnsToLogin() {
        // Nothing signs in here; the saved token is one the server does not know, so
        // MainActivity's first request fails authorization.
        session.save(url, "expired-token", "王老师");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("logout", main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Signing out clears the token but keeps the server URL.
        assertEquals("", session.token());
        assertEquals(url, session.serverUrl());
    }
}
