/*
 * Drives the MCU firmware update on top of the PairedCard rule, whose card records received
 * firmware chunks and can be set to refuse chunks or stay silent. openUpdate asks the backend's
 * version check for the MCU URL and opens UpdateActivity with it. startUpdate then does
 * DownloadManager's part: it fetches that URL to the requested destination and broadcasts
 * completion. The tests then wait for SuccessActivity and compare the card's chunks with the
 * downloaded bytes. LegacyStorageRequest lets the download destination be set under public
 * external storage as the app expects.
 */
package com.melvirix.ecard.screen.fwupdate;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.PairedCard;
import com.melvirix.ecard.screen.Screens;
import com.melvirix.ecard.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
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
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
            // The public directory is created first so the destination folder exists. The real
            // request is returned so calls can chain as on the framework.
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    @Rule
    public final PairedCard p = new PairedCard();

    private Activity screen;

    /** A member logged in and paired with the card by serial number, on the main screen. */
    @Before
    public void setUp() throws Exception {
        p.main();
    }

    @Test
    public void mcuUpdateSendsTheDownloadedFileToTheCardThenBackToMain() throws Exception {
        byte[] file = startUpdate();
        // Both controls are hidden when the screen runs an MCU update.
        assertEquals(View.GONE, screen.findViewById(R.id.start_download).getVisibility());   // the OTA screen's controls
        assertEquals(View.GONE, screen.findViewById(R.id.selected_ble_device).getVisibility());
        Activity done = p.awaitScreen(SuccessActivity.class);
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_update_success).getVisibility());
        // image joins the chunks in the firmware map's iteration order, so equality also checks
        // that the chunks line up in file order.
        assertArrayEquals(file, image());
        // The first click shows the restart-card layout; the second click starts the main screen.
        done.findViewById(R.id.verification_btn).performClick();
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_restart_card).getVisibility());
        done.findViewById(R.id.verification_btn).performClick();
        Intent next = Screens.started();
        assertEquals(MainActivity.class.getName(), Screens.screen(next));
        assertTrue(PrefsHelper.decodeBoolean(next.getStringExtra("MainSkip"), false));
    }

    @Test
    public void chunkTheCardRefusesIsSentAgain() throws Exception {
        // Puts 2 into the card's refuse set. The test later expects the set to be empty and the
        // image still whole.
        p.card.refuse.add(2);
        byte[] file = startUpdate();
        Activity done = p.awaitScreen(SuccessActivity.class);
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_update_success).getVisibility());
        assertTrue(p.card.refuse.isEmpty());
        assertArrayEquals(file, image());
    }

    @Test
    public void cardThatNeverAnswersFailsTheUpdate() throws Exception {
        p.card.mute = true;
        startUpdate();
        Activity done = p.awaitScreen(SuccessActivity.class);
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_update_fail).getVisibility());
        // A card that never answers must produce this exact toast.
        assertEquals("F/W Update Error 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherDownloadFinishingIsNotTakenForTheFirmware() throws Exception {
        long id = openUpdate();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        Screens.run(1000);
        assertFalse(screen.isFinishing());
    }

    /**
     * Opens the update screen with the MCU URL the version check gives, then does DownloadManager's part: fetches
     * the URL the app enqueued to the place it asked for and announces the download complete.
     */
    private byte[] startUpdate() throws Exception {
        long id = openUpdate();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow keeps each enqueued request by id, with its source URI and chosen
        // destination.
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        byte[] file = get(shadowOf(request).getUri().toString());
        // Writes the fetched bytes where the app asked DownloadManager to put them, before
        // completion is announced.
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), file);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return file;
    }

    /** Opens the update screen with the MCU URL the version check gives; returns the id of the download it enqueued. */
    private long openUpdate() throws Exception {
        JSONObject check = Screens.post("fwvercheck",
                "{\"hw_version\":\"1.0.0\",\"mcu_version\":\"0.9.0\",\"ble_version\":\"1.0.0\",\"model_name\":\"ECARD\"}");
        Intent update = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class);
        // The reply's mcu_url is passed on encoded, as the MCU_URL extra the screen reads.
        update.putExtra("MCU_URL", PrefsHelper.encodeString(check.getString("mcu_url")));
        screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes ids to be assigned from 0 in order, so the request just enqueued has id count - 1.
        return shadowOf(dm).getRequestCount() - 1;
    }

    private byte[] image() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : p.card.firmware.values()) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    private byte[] get(String url) throws Exception {
        // Fetches the firmware straight from the backend over HTTP, as DownloadManager would.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
