/*
 * Robolectric tests of how CardManager turns the card's replies into messages for the screens. The
 * PairedCard rule sets up MainActivity and a paired card; paired() then points the manager's write
 * handler at screen, which records each message's what in codes and its obj in results. With the
 * card muted, answer() builds the reply frame for the last command the card heard and delivers it
 * through the GATT callback, so each test chooses the reply's data bytes. Requests and replies run
 * on the main looper, so each step is followed by Screens.run or p.await.
 */
package com.melvirix.ecard.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.PairedCard;
import com.melvirix.ecard.screen.Screens;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.core.GattAttributes;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.sdk.protocol.Crc;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The card requests as the screens make them through MainActivity's CardManager, over the service's link to the card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardRepliesTest {

    @Rule
    public final PairedCard p = new PairedCard();

    private final List<Integer> codes = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    /**
     * Messages are handled on the main looper, so they arrive only while Screens.run or p.await
     * runs it.
     */
    private final Handler screen = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            codes.add(m.what);
            results.add(m.obj);
        }
    };
    /**
     * Version requests need a callback; its calls are ignored, and the tests read the version from
     * the handler's message instead.
     */
    private final CardManager.BatteryCallback ignored = new CardManager.BatteryCallback() {
        public void onSuccessListener(String version) {
        }

        public void onFailListener() {
        }
    };
    private CardManager cm;

    private void paired() throws Exception {
        p.main();
        // Runs the looper so that the pairing work queued by p.main() finishes before the manager
        // is taken.
        Screens.run(1000);
        cm = MainActivity.mBluetoothSandData;
        cm.setAddMode(false);
        cm.setWriteHandler(screen);
    }

    /** The (muted) card answers the request it heard last with this reply data, in one notify frame. */
    private void answer(int... data) {
        // Lets the request reach the card first, so the last entry in commands is that request.
        Screens.run(100);
        String heard = p.card.commands.get(p.card.commands.size() - 1);
        // The frame is 7 bytes longer than data: DD, the command code, data length plus 2, two
        // bytes of 1, the data, a CRC over all earlier bytes, and 03; for three data bytes the
        // frame is 10 bytes with a length byte of 5.
        byte[] f = new byte[data.length + 7];
        f[0] = (byte) 0xDD;
        // The code is the first two hex characters of the recorded command, so C4:0 gives 0xC4.
        f[1] = (byte) Integer.parseInt(heard.substring(0, 2), 16);
        f[2] = (byte) (data.length + 2);
        f[3] = 1;
        f[4] = 1;
        for (int i = 0; i < data.length; i++) f[5 + i] = (byte) data[i];
        f[f.length - 2] = Crc.compute(Arrays.copyOf(f, f.length - 2));
        f[f.length - 1] = 0x03;
        BluetoothGatt gatt = BluetoothLeService.bluetoothGatt;
        BluetoothGattCharacteristic read = gatt.getService(GattAttributes.BLE_CARD_SERVICE).getCharacteristic(GattAttributes.UUID_CARD_READ);
        read.setValue(f);
        // The frame is set on the card read characteristic, and the GATT callback is called with
        // it the way a notify from the card would arrive.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
        // Gives the manager time to post its message to screen.
        Screens.run(100);
    }

    @Test
    public void refusalWhoseDataHolds90IsReportedAsFailure() throws Exception {
        paired();
        p.card.mute = true;
        Runnable[] requests = {
                () -> cm.requestBleModeChange(2),
                () -> cm.requestCardAlias("Ann"),
                () -> cm.requestCardNameChange(false, "01", "Work"),
                () -> cm.requestCardListChange(false, "01", "01"),
                () -> cm.requestCardNumberHide(true),
                () -> cm.requestMainCardClear(),
                () -> cm.requestPasswordSet(true, "123123"),
                () -> cm.requestInitCardData(),
                () -> cm.requestMainCardSet(1),
                () -> cm.requestLockSet(false),
                () -> cm.requestStatusWithHandler(false, screen),
                () -> cm.sendCardRecord(cm.getCardList(false).get(0)),
                () -> cm.requestCardDeviceData(),
        };
        // Each request is answered before the next one is made, so codes gains one entry per
        // request, in array order: 13 requests, 13 codes.
        for (Runnable r : requests) {
            r.run();
            answer(0x6A, 0x82, 0x90);   // status word "not found", then a data byte 90
        }
        assertEquals("[1109, 910, 810, 21, 1131, 750, 1119, 1129, 710, 1117, 1121, 110, 1127]", codes.toString());
    }

    @Test
    public void countReplyWithOneCountIsReportedAsFailure() throws Exception {
        paired();
        p.card.mute = true;
        cm.requestStatusWithHandler(false, screen);
        // The status word is 90 00 followed by two ASCII digits, yet the reply must still be
        // reported with 1121, the same code the refused status request produced above.
        answer(0x90, 0x00, '0', '2');
        assertEquals("[1121]", codes.toString());
    }

    @Test
    public void versionPartsAboveNineAreRead() throws Exception {
        paired();
        // Nine numbers, three per part; the expected string reads them as three dotted triples,
        // with 10 and 16 printed in full.
        p.card.versions = new int[]{1, 10, 0, 2, 0, 16, 1, 0, 0};
        cm.requestVersion(ignored);
        // Unmuted, the card answers on its own, and await runs the looper until a message arrives.
        p.await(() -> !codes.isEmpty());
        assertEquals("[901]", codes.toString());
        assertEquals("1.10.0/2.0.16/1.0.0/ECARD", results.get(0));
    }

    @Test
    public void requestsWithoutAHandlerThatTheCardLeavesUnansweredEndQuietly() throws Exception {
        paired();
        cm.setWriteHandler(null);
        p.card.mute = true;
        cm.requestCardNumberHide(true);
        cm.requestVersion(ignored);
        cm.requestPasswordSet(true, "123123");
        cm.requestBleModeChange(2);
        cm.requestCardAlias("Ann");
        cm.requestCardNameChange(false, "01", "Work");
        cm.requestCardListChange(false, "01", "01");
        cm.requestMainCardClear();
        cm.requestLockSet(false);
        cm.sendCardRecord(cm.getCardList(false).get(0));
        cm.requestCardDeviceData();
        // With no handler and no reply, each request can only end by timing out, and there is no
        // handler to report it to.
        Screens.run(6000);   // each request times out
        p.card.mute = false;
        cm.setWriteHandler(screen);
        cm.requestLockSet(false);
        p.await(() -> !codes.isEmpty());
        // With the handler back, a lock request gets 1116 and nothing else, so the timed-out
        // requests left no messages behind.
        assertEquals("[1116]", codes.toString());
    }
}
