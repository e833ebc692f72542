package com.melvirix.ecard.screen;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;
import device.CardPeripheral;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.cardsync.CardReSyncActivity;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the e-card: pairing by serial number, the card-lock screen, re-sync after a reconnect. */
@RunWith(RobolectricTestRunner.class)
public class CardConnectionTest {

    private static final String ADDRESS = "54:D9:E4:12:34:56";

    private BackendServer server;
    private CardPeripheral card;

    @Before
    public void setUp() {
        server = BackendServer.start(0);
        System.setProperty("ecard.server", "http://127.0.0.1:" + server.port());
        System.setProperty("robolectric.bindRealServices", "true");
        // Statics of an earlier test's screens and service.
        MainActivity.mBluetoothSandData = null;
        MainActivity.mBluetoothLeService = null;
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

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void serialNumberPairingReadsTheCardIntoMain() throws Exception {
        logIn("a@example.com");
        pairBySerial("123456");
        awaitScreen(MainActivity.class);
        assertEquals("[MyVisa]", names(MainActivity.mBluetoothSandData.getCardList(false)));
        assertEquals("[Mart]", names(MainActivity.mBluetoothSandData.getCardList(true)));
        assertTrue(card.commands.containsAll(java.util.Arrays.asList("C4 0", "F5", "EA", "BC", "BD 0", "BE 001", "BD 1", "BE 102", "BF")));
    }

    @Test
    public void cardOfAnotherMemberIsWipedAndLocked() throws Exception {
        logIn("owner@example.com");
        post("/api/validbtad", "{\"btad\":\"" + ADDRESS + "\"}");
        logIn("other@example.com");
        pairBySerial("123456");
        awaitScreen(CardLockActivity.class);
        for (int i = 0; i < 50 && !card.locked; i++) {
            run(100);
        }
        assertTrue(card.locked);
        assertTrue(card.credit.isEmpty() && card.membership.isEmpty());
    }

    @Test
    public void reconnectFromMainOffersResyncAndReadsTheCardAgain() throws Exception {
        logIn("a@example.com");
        pairBySerial("123456");
        Activity main = awaitScreen(MainActivity.class);
        card.addCredit(3, "Work", "5500000000000004", "01/30", "456", "Master");
        card.dropLink();
        run(500);
        main.findViewById(R.id.image_bluetooth_status).performClick();
        awaitScreen(CardReSyncActivity.class);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.core_dialog_right_btn).performClick();
        awaitScreen(MainActivity.class);
        assertEquals("[MyVisa, Work]", names(MainActivity.mBluetoothSandData.getCardList(false)));
    }

    @Test
    public void unreadablePaymentCardIsDeletedAndSyncGoesOn() throws Exception {
        card.credit.put(2, "99");
        syncAndDeleteUnreadable();
        assertEquals("[1]", card.credit.keySet().toString());
        assertEquals("[MyVisa]", names(MainActivity.mBluetoothSandData.getCardList(false)));
    }

    @Test
    public void unreadableMembershipCardIsDeletedFromTheMembershipList() throws Exception {
        card.membership.put(1, "99");
        syncAndDeleteUnreadable();
        assertEquals("[1]", card.credit.keySet().toString());
        assertEquals("[2]", card.membership.keySet().toString());
        assertEquals("[Mart]", names(MainActivity.mBluetoothSandData.getCardList(true)));
    }

    /** Pairs, waits for the sync's "card could not be read" dialog, taps Delete and waits for the main screen. */
    private void syncAndDeleteUnreadable() throws Exception {
        logIn("a@example.com");
        pairBySerial("123456");
        awaitScreen(com.melvirix.ecard.screen.cardsync.CardSyncActivity.class);
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            run(100);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.core_dialog_left_btn).performClick();
        awaitScreen(MainActivity.class);
    }

    /** As LoginActivity leaves it: a member signed up and logged in, MainActivity started with MainSkip. */
    private void logIn(String id) throws Exception {
        post("/api/newmember", "{\"id\":\"" + id + "\",\"pwd\":\"pw1234\",\"first_name\":\"Kim\",\"last_name\":\"Lee\"}");
        JSONObject login = new JSONObject(post("/api/login", "{\"id\":\"" + id + "\",\"pwd\":\"pw1234\"}"));
        MyApplication.serviceToken = login.getString("serviceToken");
        MyApplication.nickName = login.getString("nickName");
    }

    private void pairBySerial(String serial) throws Exception {
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        main.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        awaitScreen(ConnectingActivity.class).findViewById(R.id.connecting_next_btn).performClick();
        Activity sn = awaitScreen(SerialNumberActivity.class);
        ((EditText) sn.findViewById(R.id.serial_number_edt)).setText(serial);
        sn.findViewById(R.id.password_ok_btn).performClick();
    }

    /** Runs the main looper in real time, opening each screen the app starts, until one of this type opens. */
    private <T extends Activity> T awaitScreen(Class<T> type) throws Exception {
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

    private static void run(long ms) throws InterruptedException {
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String names(List<CardData> cards) {
        List<String> n = new ArrayList<>();
        for (CardData c : cards) {
            n.add(c.getCardName());
        }
        return n.toString();
    }

    private String post(String path, String body) throws Exception {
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
