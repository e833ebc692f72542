package com.melvirix.ecard.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;
import device.PhoneKeyStore;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the screen tests: the backend stand-in, a member, and the main looper run in real time. */
public final class Screens {

    public static final String ID = "ann@example.com", PWD = "secret1";
    public static BackendServer server;

    /** The backend stand-in, started before each test and stopped after it. */
    public static class Backend extends ExternalResource {
        @Override
        protected void before() throws Throwable {
            // Started on port 0. The port actually in use is read back through port() everywhere.
            server = BackendServer.start(0);
            // Each test gets its own server, so the address is set again on every start.
            System.setProperty("ecard.server", "http://127.0.0.1:" + server.port());
            PhoneKeyStore.install();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Runs the main looper in real time (so Volley replies arrive) until the condition holds or 30 s of its clock pass. */
    public static boolean until(BooleanSupplier done) {
        // 300 rounds of 100 ms give 30 s of looper clock. The real time is about 300 x 30 ms of
        // sleep plus the work done.
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) return true;
            run(100);
        }
        // Checked once more after the last run, so a condition met in the final step still counts.
        return done.getAsBoolean();
    }

    public static void run(long ms) {
        try {
            // The real sleep lets background threads, such as network replies, post to the main
            // looper before it idles.
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Advances the looper clock by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next screen the app starts (null if none in time). */
    public static Intent next() {
        // An array, so the lambda can keep the intent that started() hands over only once.
        Intent[] n = {null};
        until(() -> (n[0] = started()) != null);
        return n[0];
    }

    /** The screen started so far, without waiting. */
    public static Intent started() {
        // Each call removes the intent it returns. A second call gives the next one, or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String screen(Intent i) {
        // A null intent gives null, so assertEquals on "no screen" still works. A non-null intent
        // must have a component.
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The message of the latest custom toast, once one is shown. */
    public static String toast() {
        // Waits up to 30 s of looper clock. The text is read from the toast_msg view of the custom
        // layout.
        Toast t = until(() -> ShadowToast.shownToastCount() > 0) ? ShadowToast.getLatestToast() : null;
        return t == null ? null : text(t.getView().findViewById(R.id.toast_msg));
    }

    /** The title of the app's dialog showing, or null. */
    public static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that is no longer showing counts as none.
        View t = d == null || !d.isShowing() ? null : d.findViewById(R.id.core_dialog_title);
        return t == null ? null : text(t);
    }

    public static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    public static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** A call to /api/&lt;api&gt; of the backend stand-in, with the app's service token; body: JSON text, a JSONObject or null. */
    public static JSONObject post(String api, Object body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/" + api).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Sent only once a session token is kept. Calls made before login go without the
            // header.
            if (MyApplication.serviceToken != null) c.setRequestProperty("service_token", MyApplication.serviceToken);
            try (OutputStream o = c.getOutputStream()) {
                // A null body is sent as an empty body.
                o.write((body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
                // The "\\A" delimiter reads the whole reply as one token. An empty reply makes
                // next() throw, and that is wrapped below.
                return new JSONObject(s.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A member Ann Lee, +61 1012345678, hint 2 answered "cat". */
    public static void member(String id, String pwd) {
        // The JSON is built by concatenation, so id and pwd must not contain quotes or
        // backslashes.
        post("newmember", "{\"id\":\"" + id + "\",\"pwd\":\"" + pwd + "\",\"last_name\":\"Lee\",\"first_name\":\"Ann\","
                + "\"nation_num\":\"61\",\"phone_num\":\"1012345678\",\"hint\":\"2\",\"hint_answer\":\"cat\"}");
    }

    public static JSONObject login(String id, String pwd) {
        return post("login", "{\"id\":\"" + id + "\",\"pwd\":\"" + pwd + "\"}");
    }

    /** As the sign-in screen leaves it: the session token, nickname and mail kept, the login saved for the next start. */
    public static void loggedIn(String id, String pwd) throws Exception {
        JSONObject r = login(id, pwd);
        // Set before the prefs write. post() reads this field for the service_token header.
        MyApplication.serviceToken = r.getString("serviceToken");
        MyApplication.nickName = r.getString("nickName");
        MyApplication.email = id;
        // commit() writes synchronously, so the login is stored before the next screen reads it.
        MyApplication.prefs.edit().putString(MyApplication.KEY_LOGIN_ID, id).putString(MyApplication.KEY_LOGIN_PW, PrefsHelper.encodePassword(pwd))
                .putString(MyApplication.KEY_SERVICE_TOKEN, MyApplication.serviceToken).commit();
    }
}
