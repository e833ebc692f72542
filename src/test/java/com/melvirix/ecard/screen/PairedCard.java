package com.melvirix.ecard.screen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;
import device.CardPeripheral;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.util.PrefsHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The backend stand-in and the card stand-in (one payment, one membership card), and the way through the real screens to MainActivity. */
final class PairedCard {

    static final String ADDRESS = "54:D9:E4:12:34:56";

    final BackendServer server = BackendServer.start(0);
    final CardPeripheral card;

    PairedCard() {
        System.setProperty("ecard.server", "http://127.0.0.1:" + server.port());
        System.setProperty("robolectric.bindRealServices", "true");
        // Statics of an earlier test's screens and service.
        MainActivity.mBluetoothSandData = null;
        MainActivity.mBluetoothLeService = null;
        MainActivity.isTapCodeEnable = false;
        MainActivity.isDataProtectorEnable = false;
        BluetoothLeService.bluetoothGatt = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        card = CardPeripheral.attach(ADDRESS, "eCARD");
        card.passwordSet = true;
        card.addCredit(1, "MyVisa", "4111111111111111", "12/29", "123", "VISA");
        card.addMembership(2, "Mart", "1234567890", "MART");
    }

    void close() {
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Logs in, pairs by serial number and returns the main screen the sync ends on. */
    MainActivity main() throws Exception {
        logIn("a@example.com");
        pairBySerial("123456");
        return awaitScreen(MainActivity.class);
    }

    /** As LoginActivity leaves it: a member signed up and logged in. */
    void logIn(String id) throws Exception {
        post("/api/newmember", "{\"id\":\"" + id + "\",\"pwd\":\"pw1234\",\"first_name\":\"Kim\",\"last_name\":\"Lee\"}");
        JSONObject login = new JSONObject(post("/api/login", "{\"id\":\"" + id + "\",\"pwd\":\"pw1234\"}"));
        MyApplication.serviceToken = login.getString("serviceToken");
        MyApplication.nickName = login.getString("nickName");
    }

    /** MainActivity started with MainSkip (as after login), then the serial number entered. */
    void pairBySerial(String serial) throws Exception {
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        main.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        awaitScreen(ConnectingActivity.class).findViewById(R.id.connecting_next_btn).performClick();
        Activity sn = awaitScreen(SerialNumberActivity.class);
        ((EditText) sn.findViewById(R.id.serial_number_edt)).setText(serial);
        sn.findViewById(R.id.password_ok_btn).performClick();
    }

    /** Runs the main looper in real time, opening each screen the app starts, until one of this type opens. */
    <T extends Activity> T awaitScreen(Class<T> type) throws Exception {
        for (int i = 0; i < 300; i++) {
            run(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity a = Robolectric.buildActivity(c, next).setup().get();
                if (type == c) {
                    return type.cast(a);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + "; card heard " + card.commands);
    }

    static void run(long ms) throws InterruptedException {
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String names(List<CardData> cards) {
        List<String> n = new ArrayList<>();
        for (CardData c : cards) {
            n.add(c.getCardName());
        }
        return n.toString();
    }

    String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("service_token", MyApplication.serviceToken);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
