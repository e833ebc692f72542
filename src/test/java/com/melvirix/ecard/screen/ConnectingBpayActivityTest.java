/*
 * Drives pairing by serial number through the real screens to ConnectingBpayActivity, then checks
 * what that screen does once the card is validated. Two system properties with a backend prefix
 * set the firmware version the backend offers and the delete type it reports. Each test sets the
 * card's fields, calls pairBySerial, then awaitScreen, which opens each started screen in turn
 * until the expected one appears. confirm waits for a dialog with a given title and taps its right
 * button. tearDown clears both properties so one test's backend setting cannot reach the next.
 */
package com.melvirix.ecard.screen;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.PopupWindow;

import com.android.volley.RequestQueue;

import device.CardPeripheral;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.cardsync.CardSyncActivity;
import com.melvirix.ecard.screen.fwupdate.UpdateActivity;
import com.melvirix.ecard.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.melvirix.ecard.screen.PairedCard.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connect screen's checks after the card is validated: firmware version, membership purge, battery. */
@RunWith(RobolectricTestRunner.class)
public class ConnectingBpayActivityTest {

    @Rule
    public final PairedCard p = new PairedCard();

    @Before
    public void setUp() throws Exception {
        // Only logs in here: each test pairs for itself, so it can set the card's fields first.
        p.logIn(Screens.ID);
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so a value left set would change the firmware check of
        // later tests in the same run.
        System.clearProperty("backend.mcuVersion");
        System.clearProperty("backend.delType");
    }

    @Test
    public void newerCardFirmwareIsOfferedAndOpensTheUpdate() throws Exception {
        System.setProperty("backend.mcuVersion", "1.2.4");
        p.card.versions = new int[]{1, 2, 3, 4, 5, 6, 1, 0, 0};   // firmware 1.2.3, hardware 4.5.6, BLE 1.0.0
        p.pairBySerial("123456");
        p.awaitScreen(ConnectingBpayActivity.class);
        // The card's firmware 1.2.3 is older than the 1.2.4 set above, so the update dialog
        // appears and confirming it starts UpdateActivity.
        confirm(R.string.update_mcu_dialog_title);
        Intent next = Screens.next();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        // The URL extra arrives encoded, so it is decoded before its tail is matched against the
        // version set above.
        assertTrue(PrefsHelper.decodeString(next.getStringExtra("MCU_URL")).endsWith("/firmware/mcu_1.2.4.bin"));
        // The update intent carries the paired card's device, and its address must be ADDRESS.
        assertEquals(PairedCard.ADDRESS, ((BluetoothDevice) next.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress());
    }

    @Test
    public void cardHardwareVersionIsNotTakenForItsFirmware() throws Exception {
        System.setProperty("backend.mcuVersion", "1.2.4");
        // Same numbers with firmware and hardware swapped: firmware 4.5.6 is not older than 1.2.4,
        // so no update is offered and pairing goes straight to CardSyncActivity. Reading the
        // hardware slot, 1.2.3, as firmware would have shown the dialog instead.
        p.card.versions = new int[]{4, 5, 6, 1, 2, 3, 1, 0, 0};
        p.pairBySerial("123456");
        p.awaitScreen(CardSyncActivity.class);
    }

    @Test
    public void firmwareCheckThatCannotReachTheServerEndsInTheFailDialog() throws Exception {
        RequestQueue queue = MyApplication.getRequestQueue(RuntimeEnvironment.getApplication());
        // Stops the server at the moment the firmware-check request is queued, so the earlier
        // login and pairing calls still reach it and only that check fails.
        RequestQueue.RequestEventListener down = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("/api/fwvercheck")) Screens.server.stop();
        };
        queue.addRequestEventListener(down);
        try {
            p.pairBySerial("123456");
            p.awaitScreen(ConnectingBpayActivity.class);
            confirm(R.string.str_warning);
            assertEquals(SerialNumberActivity.class.getName(), Screens.screen(Screens.next()));
        } finally {
            // The queue belongs to the application and outlives the test, so the listener is
            // removed even when an assertion fails.
            queue.removeRequestEventListener(down);
        }
    }

    @Test
    public void cardWhoseNameThePhoneDoesNotKnowYetIsConnected() throws Exception {
        // A null name gives a card whose name the phone does not know yet. passwordSet is set
        // again because this card replaces the one the rule prepared.
        p.card = CardPeripheral.attach(PairedCard.ADDRESS, null);
        p.card.passwordSet = true;
        p.pairBySerial("123456");
        p.awaitScreen(CardSyncActivity.class);
    }

    @Test
    public void connectScreenWithoutAnyCardAddressConnectsNothing() throws Exception {
        p.serialScreen();
        // Built with no intent extras, so the screen has no card address. After a second of looper
        // time, no command has reached the card and the screen has not closed itself.
        ConnectingBpayActivity connect = Robolectric.buildActivity(ConnectingBpayActivity.class).setup().get();
        Screens.run(1000);
        assertTrue(p.card.commands.isEmpty());
        assertFalse(connect.isFinishing());
    }

    @Test
    public void membershipsTheBackendCallsInAreDeletedFromTheCard() throws Exception {
        // Delete type M marks membership cards for deletion. After confirming, the card's
        // membership list is empty while the payment card stays.
        System.setProperty("backend.delType", "M");
        p.pairBySerial("123456");
        p.awaitScreen(ConnectingBpayActivity.class);
        confirm(R.string.str_membership_delete_popup_title);
        p.awaitScreen(MainActivity.class);
        assertTrue(p.card.membership.isEmpty());
        assertEquals("[MyVisa]", names(MainActivity.mBluetoothSandData.getCardList(false)));
        assertEquals("[]", names(MainActivity.mBluetoothSandData.getCardList(true)));
    }

    @Test
    public void lowBatteryAsksToChargeBeforeGoingOn() throws Exception {
        // A battery level of 20 brings up the charge prompt. That prompt is a PopupWindow, not a
        // dialog, so it is found through the application shadow.
        p.card.battery = 20;
        p.pairBySerial("123456");
        p.awaitScreen(ConnectingBpayActivity.class);
        // A one-element array lets the lambda store the popup it finds, since locals captured by a
        // lambda must be effectively final.
        PopupWindow[] charge = {null};
        p.await(() -> (charge[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null);
        assertTrue(charge[0].isShowing());
        // Tapping the charge button lets pairing go on to CardSyncActivity.
        charge[0].getContentView().findViewById(R.id.charge_btn).performClick();
        p.awaitScreen(CardSyncActivity.class);
    }

    /** Waits for the dialog with this title and taps its button. */
    private void confirm(int title) {
        // The title resource is turned into text first, because dialogTitle returns the shown
        // string.
        String want = Screens.string(title);
        p.await(() -> want.equals(Screens.dialogTitle()));
        ShadowDialog.getLatestDialog().findViewById(R.id.core_dialog_right_btn).performClick();
    }
}
