/*
 * Runs the BLE-module OTA update against an OtaModule attached under a Bluetooth address and name.
 * runUpdate opens OtaUpdateActivity without a BLE_URL, so the bundled image is used, waits for
 * SuccessActivity to start, and returns that intent. Tests compare the bytes the module received
 * with imageWithModuleKeys, the bundled asset patched with the module's own keys. Other tests
 * change the module's build ID, put a key database file on storage, or broadcast an unrelated
 * download completion.
 */
package com.melvirix.ecard.screen.fwupdate;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import device.OtaModule;

import com.calterex.ota.PsKeyDatabaseParser;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.Screens;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE-module OTA update: OtaUpdateActivity through OtaController and BtSmartService to the module. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateActivityTest {

    private OtaModule module;

    @Before
    public void setUp() {
        // The property is set and isServiceDisabled cleared before each test, so every test starts
        // with the service enabled whatever an earlier test left.
        System.setProperty("robolectric.bindRealServices", "true");
        BluetoothLeService.isServiceDisabled = false;
        module = OtaModule.attach("54:D9:E4:AB:CD:EF", "eCARD");
    }

    @Test
    public void moduleTakesTheBundledImageWithItsOwnCsKeysMerged() throws Exception {
        Intent result = runUpdate();
        assertTrue(PrefsHelper.decodeBoolean(result.getStringExtra("UPDATE_SUCCESS"), false));
        assertArrayEquals(imageWithModuleKeys(), module.image.toByteArray());
        assertEquals(4, module.transferControl);
        // After the update, the module's device must be left unbonded.
        assertEquals(BluetoothDevice.BOND_NONE, module.device().getBondState());
        Activity done = Robolectric.buildActivity(SuccessActivity.class, result).setup().get();
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_update_success).getVisibility());
    }

    @Test
    public void buildIdOutsideTheKeyDatabaseStopsBeforeTheBootloaderAndTimesOut() throws Exception {
        // Build ID 100 has no entry in the key database, so the update must not reach the
        // bootloader.
        module.buildId = 100;
        Intent result = runUpdate();
        assertFalse(PrefsHelper.decodeBoolean(result.getStringExtra("UPDATE_SUCCESS"), true));
        // Both result extras are encoded strings. Each decode default is the opposite of the
        // expected value, so a missing extra fails the test.
        assertTrue(PrefsHelper.decodeBoolean(result.getStringExtra("BLE_TIMEOUT"), false));
        assertFalse(module.bootloader);
        assertEquals(0, module.image.size());
        Activity done = Robolectric.buildActivity(SuccessActivity.class, result).setup().get();
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_update_fail).getVisibility());
    }

    @Test
    @Config(shadows = UpdateActivityTest.LegacyStorageRequest.class)
    public void anotherDownloadFinishingStartsNoUpdate() throws Exception {
        Intent ota = new Intent(RuntimeEnvironment.getApplication(), OtaUpdateActivity.class);
        ota.putExtra(BluetoothDevice.EXTRA_DEVICE, module.device());
        // With a BLE_URL present, the screen enqueues a download instead of using the bundled
        // image.
        ota.putExtra("BLE_URL", PrefsHelper.encodeString("http://127.0.0.1/firmware/ble_1.1.0.img"));
        ActivityController<OtaUpdateActivity> screen = Robolectric.buildActivity(OtaUpdateActivity.class, ota).setup();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Download ids are taken to count up from 0, as openUpdate in UpdateActivityTest assumes,
        // so getRequestCount is one past the last id enqueued and names some other download.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) shadowOf(dm).getRequestCount()));
        // 100 rounds of 100 ms on the looper clock, each after a 30 ms real sleep, give the screen
        // time to react to the broadcast.
        for (int i = 0; i < 100; i++) Screens.run(100);
        assertFalse(module.bootloader);
        // The screen is destroyed by hand because no result screen ends this test.
        screen.pause().stop().destroy();
    }

    @Test
    public void keyDatabaseOnStorageGivesTheModuleBuildItsKeysPastOtherEntries() throws Exception {
        // The BUILD_ID 7 entry's word offsets 8, 12, 16 and 24 for key ids 1, 2, 17 and 18 double
        // to byte offsets 16, 24, 32 and 48. These match imageWithModuleKeys, so the same expected
        // image applies as in the test without this file.
        File db = new File(PsKeyDatabaseParser.DEFAULT_PATH);
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), ("<PSKEY_DATABASE>\n"
                + "<PSKEYS NAME=\"older module\" BUILD_ID=\"5\"><PSKEY NAME=\"PSKEY_BDADDR\" ID=\"1\" OFFSET=\"4\" LENGTH=\"3\"/></PSKEYS>\n"
                + "<PSKEYS BUILD_ID=\"7\">\n"
                + "<PSKEY NAME=\"PSKEY_BDADDR\" ID=\"1\" OFFSET=\"8\" LENGTH=\"3\"/>\n"
                + "<PSKEY NAME=\"PSKEY_USER_NOTE\" ID=\"40\"/>\n"
                + "<PSKEY NAME=\"PSKEY_ANA_FTRIM\" ID=\"2\" OFFSET=\"12\" LENGTH=\"1\"/>\n"
                + "<PSKEY NAME=\"PSKEY_IDENTITY_ROOT\" ID=\"17\" OFFSET=\"16\" LENGTH=\"8\"/>\n"
                + "<PSKEY NAME=\"PSKEY_ENCRYPTION_ROOT\" ID=\"18\" OFFSET=\"24\" LENGTH=\"8\"/>\n"
                + "</PSKEYS>\n</PSKEY_DATABASE>\n").getBytes(StandardCharsets.UTF_8));
        try {
            Intent result = runUpdate();
            assertTrue(PrefsHelper.decodeBoolean(result.getStringExtra("UPDATE_SUCCESS"), false));
            assertArrayEquals(imageWithModuleKeys(), module.image.toByteArray());
        } finally {
            // The file is removed even on failure, so later tests run without it.
            db.delete();
        }
    }

    /** The bundled image with the module's CS keys at the key database's offsets for its build. */
    private byte[] imageWithModuleKeys() throws Exception {
        byte[] expected;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("SM_BLE_074_OTA.img")) {
            expected = in.readAllBytes();
        }
        // For example, id 1 at word offset 8 lands at byte 16.
        int[][] at = {{1, 16}, {2, 24}, {17, 32}, {18, 48}};   // key id, byte offset (word offset x 2)
        for (int[] k : at) {
            byte[] key = module.csKeys.get(k[0]);
            // Each key is copied whole, its length taken from the module's own key.
            System.arraycopy(key, 0, expected, k[1], key.length);
        }
        return expected;
    }

    /**
     * Opens the OTA screen for the module as UpdateActivity does (no BLE_URL: bundled image), waits for its result,
     * then destroys the finished screen (unbinding BtSmartService).
     */
    private Intent runUpdate() throws Exception {
        Intent ota = new Intent(RuntimeEnvironment.getApplication(), OtaUpdateActivity.class);
        ota.putExtra(BluetoothDevice.EXTRA_DEVICE, module.device());
        ActivityController<OtaUpdateActivity> screen = Robolectric.buildActivity(OtaUpdateActivity.class, ota).setup();
        Intent[] next = {null};
        // getNextStartedActivity removes each intent it returns, so any started screen other than
        // SuccessActivity is consumed and skipped while polling.
        if (Screens.until(() -> SuccessActivity.class.getName().equals(Screens.screen(next[0] = Screens.started())))) {
            // Destroying the finished screen unbinds the service before the next test attaches a
            // module.
            screen.pause().stop().destroy();
            assertFalse(BluetoothLeService.isServiceDisabled);
            return next[0];
        }
        // The failure message reports the module's mode and the image size received, to show how
        // far the update got.
        throw new AssertionError("no result screen; module " + (module.bootloader ? "in bootloader" : "in application")
                + ", image " + module.image.size() + " bytes");
    }
}
