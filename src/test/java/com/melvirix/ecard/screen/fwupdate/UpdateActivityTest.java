package com.melvirix.ecard.screen.fwupdate;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import backend.BackendServer;
import device.CardPeripheral;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.ConnectingActivity;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.SerialNumberActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MCU firmware update (UpdateActivity over BluetoothLeService to the card) and its result screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateActivityTest.LegacyStorageRequest.class)
public class UpdateActivityTest {

    /**
     * DownloadManager.Request as the framework runs it for this app (targetSdk 26, legacy external storage: any
     * folder under the public root); Robolectric's own shadow applies the rule of apps targeting API 29+.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    private static final String ADDRESS = "54:D9:E4:12:34:56";

    private BackendServer server;
    private CardPeripheral card;

    /** A member logged in and paired with the card by serial number, on the main screen. */
    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("ecard.server", "http://127.0.0.1:" + server.port());
        System.setProperty("robolectric.bindRealServices", "true");
        MainActivity.mBluetoothSandData = null;
        MainActivity.mBluetoothLeService = null;
        BluetoothLeService.bluetoothGatt = null;
        BluetoothLeService.isServiceDisabled = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        card = CardPeripheral.attach(ADDRESS, "eCARD");
        card.passwordSet = true;
        card.addCredit(1, "MyVisa", "4111111111111111", "12/29", "123", "VISA");
        post("/api/newmember", "{\"id\":\"a@example.com\",\"pwd\":\"pw1234\",\"first_name\":\"Kim\",\"last_name\":\"Lee\"}");
        JSONObject login = new JSONObject(post("/api/login", "{\"id\":\"a@example.com\",\"pwd\":\"pw1234\"}"));
        MyApplication.serviceToken = login.getString("serviceToken");
        MyApplication.nickName = login.getString("nickName");
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        main.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        awaitScreen(ConnectingActivity.class).findViewById(R.id.connecting_next_btn).performClick();
        Activity sn = awaitScreen(SerialNumberActivity.class);
        ((EditText) sn.findViewById(R.id.serial_number_edt)).setText("123456");
        sn.findViewById(R.id.password_ok_btn).performClick();
        awaitScreen(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mcuUpdateSendsTheDownloadedFileToTheCardThenBackToMain() throws Exception {
        byte[] file = startUpdate();
        Activity done = awaitScreen(SuccessActivity.class);
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_update_success).getVisibility());
        assertArrayEquals(file, image());
        done.findViewById(R.id.verification_btn).performClick();
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_restart_card).getVisibility());
        done.findViewById(R.id.verification_btn).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrefsHelper.parseFlag(next.getStringExtra("MainSkip"), false));
    }

    @Test
    public void chunkTheCardRefusesIsSentAgain() throws Exception {
        card.refuse.add(2);
        byte[] file = startUpdate();
        Activity done = awaitScreen(SuccessActivity.class);
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_update_success).getVisibility());
        assertTrue(card.refuse.isEmpty());
        assertArrayEquals(file, image());
    }

    @Test
    public void cardThatNeverAnswersFailsTheUpdate() throws Exception {
        card.mute = true;
        startUpdate();
        Activity done = awaitScreen(SuccessActivity.class);
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_update_fail).getVisibility());
        assertEquals("F/W Update Error 2", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the update screen with the MCU URL the version check gives, then does DownloadManager's part: fetches
     * the URL the app enqueued to the place it asked for and announces the download complete.
     */
    private byte[] startUpdate() throws Exception {
        JSONObject check = new JSONObject(post("/api/fwvercheck",
                "{\"hw_version\":\"1.0.0\",\"mcu_version\":\"0.9.0\",\"ble_version\":\"1.0.0\",\"model_name\":\"ECARD\"}"));
        Intent update = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class);
        update.putExtra("MCU_URL", PrefsHelper.encodeString(check.getString("mcu_url")));
        Robolectric.buildActivity(UpdateActivity.class, update).setup();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        long id = shadowOf(dm).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        byte[] file = get(shadowOf(request).getUri().toString());
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), file);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return file;
    }

    private byte[] image() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : card.firmware.values()) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    /** Runs the main looper in real time, opening each screen the app starts, until one of this type opens. */
    private <T extends Activity> T awaitScreen(Class<T> type) throws Exception {
        for (int i = 0; i < 300; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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

    private byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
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
