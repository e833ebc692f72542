package com.melvirix.ecard.screen.sidemenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.BleStatus;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.sdk.printer.Printer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test harness: the backend stand-in with one member signed up and logged in, and a BLE link that records frames. */
public final class Session {
    public static final String ID = "kim@mail.example", PWD = "secret12";

    public final BackendServer server = BackendServer.start(0);
    public final CardLink link = new CardLink();

    /** The BluetoothLeService seen by the screens: connected, and every frame handed to it is kept. */
    public static class CardLink extends BluetoothLeService {
        public final List<byte[]> frames = new ArrayList<>();

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public boolean writeCharacteristic2(UUID service, UUID characteristic, byte[] value) {
            frames.add(value.clone());
            return true;
        }

        /** Commands handed over so far, each as "CMD:payload", e.g. "C4:0". */
        public List<String> sent() {
            List<String> out = new ArrayList<>();
            for (byte[] f : frames) {
                int end = 19;
                while (end > 4 && f[end - 1] == 0) end--;
                out.add(String.format("%02X:", f[1] & 0xFF) + new String(f, 4, end - 4, StandardCharsets.US_ASCII));
            }
            return out;
        }
    }

    private static class PrinterContext extends ContextWrapper implements Printer {
        PrinterContext(Context base) {
            super(base);
        }

        @Override
        public void print(String address) {
        }
    }

    /** Signs up, logs in and leaves the state LoginActivity and MainActivity leave behind. */
    public Session() throws Exception {
        System.setProperty("ecard.server", "http://127.0.0.1:" + server.port());
        post("newmember", new JSONObject().put("id", ID).put("pwd", PWD).put("first_name", "Min").put("last_name", "Kim")
                .put("nation_num", "82").put("phone_num", "1012345678").put("hint", "1").put("hint_answer", "Rex"), null);
        MyApplication.serviceToken = post("login", new JSONObject().put("id", ID).put("pwd", PWD), null).getString("serviceToken");
        MyApplication.prefs.edit().putString(MyApplication.KEY_SERVICE_TOKEN, MyApplication.serviceToken)
                .putString(MyApplication.KEY_LOGIN_ID, ID).putString(MyApplication.KEY_LOGIN_PW, PWD).commit();
        MyApplication.email = ID;
        EcardUtils.popup = null;   // an earlier test's dialog
        MainActivity.mBluetoothLeService = link;
        MainActivity.mBluetoothSandData = new CardManager(new PrinterContext(RuntimeEnvironment.getApplication()));
        MainActivity.mBluetoothSandData.setBleService(link);
        MainActivity.mCardDeviceData = new BleStatus();
        MainActivity.mCardDeviceData.strDeviceName = "MyCard";
        MainActivity.isBLEConnectCheck = true;
        SideMenuFragment.text_name = new TextView(RuntimeEnvironment.getApplication());
    }

    public void close() {
        server.stop();
        MainActivity.mBluetoothLeService = null;
        MainActivity.mBluetoothSandData = null;
        MainActivity.isBLEConnectCheck = false;
        MainActivity.isTapCodeEnable = false;
    }

    /** POSTs to the backend stand-in as the app does; token null = this session's. */
    public JSONObject post(String api, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/" + api).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("service_token", token != null ? token : MyApplication.serviceToken);
        try (OutputStream out = c.getOutputStream()) {
            out.write((body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Runs the main looper in real time (so Volley replies arrive) until the condition holds or 5 s pass. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the next activity started and returns its class name. */
    public static String waitForScreen() throws InterruptedException {
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = nextStarted()) != null);
        return next[0] == null ? null : next[0].getComponent().getClassName();
    }

    public static String toastMessage() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    public static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.core_dialog_title)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
