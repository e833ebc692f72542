package com.melvirix.ecard.screen;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;

import com.melvirix.ecard.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the account screen tests: the backend stand-in and the main looper run in real time. */
final class Screens {

    static final String ID = "ann@example.com", PWD = "secret1";
    static BackendServer server;

    static void startBackend() {
        server = BackendServer.start(0);
        System.setProperty("ecard.server", "http://127.0.0.1:" + server.port());
    }

    /** Runs the main looper (and its clock) until the condition holds or 5 s have passed. */
    static boolean until(BooleanSupplier done) {
        for (int i = 0; i < 100; i++) {
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    /** The next screen the app starts (null if none within 5 s). */
    static Intent next() {
        Intent[] n = {null};
        until(() -> (n[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return n[0];
    }

    /** The screen started so far, without waiting. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String screen(Intent i) {
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The message of the latest custom toast, once one is shown. */
    static String toast() {
        Toast t = until(() -> ShadowToast.shownToastCount() > 0) ? ShadowToast.getLatestToast() : null;
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    /** A call to the backend stand-in from outside the app. */
    static String post(String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return s.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A member Ann Lee, +61 1012345678, hint 2 answered "cat". */
    static void member(String pwd) {
        post("/api/newmember", "{\"id\":\"" + ID + "\",\"pwd\":\"" + pwd + "\",\"last_name\":\"Lee\",\"first_name\":\"Ann\","
                + "\"nation_num\":\"61\",\"phone_num\":\"1012345678\",\"hint\":\"2\",\"hint_answer\":\"cat\"}");
    }

    static String login(String pwd) {
        return post("/api/login", "{\"id\":\"" + ID + "\",\"pwd\":\"" + pwd + "\"}");
    }
}
