package com.melvirix.ecard.screen;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.cardsync.CardReSyncActivity;
import com.melvirix.ecard.screen.cardsync.CardSyncActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.melvirix.ecard.screen.PairedCard.names;
import static com.melvirix.ecard.screen.Screens.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that talk to the e-card: pairing by serial number or by manual scan, the card-lock screen, re-sync after a reconnect. */
@RunWith(RobolectricTestRunner.class)
public class CardConnectionTest {

    @Rule
    public final PairedCard p = new PairedCard();

    @Test
    public void serialNumberPairingReadsTheCardIntoMain() throws Exception {
        p.main();
        // getCardList(false) holds the payment cards and getCardList(true) the membership cards,
        // as the names asserted here show.
        assertEquals("[MyVisa]", names(MainActivity.mBluetoothSandData.getCardList(false)));
        assertEquals("[Mart]", names(MainActivity.mBluetoothSandData.getCardList(true)));
        // containsAll ignores order and repeats; it checks only that each command was sent at
        // least once.
        assertTrue(p.card.commands.containsAll(Arrays.asList("C4 0", "F5", "EA", "BC", "BD 0", "BE 001", "BD 1", "BE 102", "BF")));
    }

    @Test
    public void manualScanListsTheAdvertisingCardAndPairsThePickedOne() throws Exception {
        p.logIn(Screens.ID);
        p.serialScreen().findViewById(R.id.manually_connect_btn).performClick();
        ManualScanActivity scan = p.awaitScreen(ManualScanActivity.class);
        // Two advertisements from one card give one row, so repeated advertisements must not add
        // rows.
        ListView list = pick(scan);
        assertEquals(1, list.getCount());
        // populateItems creates the row views; without it getChildAt(0) returns null.
        shadowOf(list).populateItems();
        assertEquals("eCARD", Screens.text(list.getChildAt(0).findViewById(android.R.id.text1)));
        p.awaitScreen(MainActivity.class);
        assertEquals("[MyVisa]", names(MainActivity.mBluetoothSandData.getCardList(false)));
        assertEquals(PairedCard.ADDRESS, MyApplication.prefs.getString(MyApplication.KEY_SAVED_ADDRESS, null));
    }

    @Test
    public void rescanDuringTheScanKeepsTheListAndTheScanStillStops() throws Exception {
        p.logIn(Screens.ID);
        p.serialScreen().findViewById(R.id.manually_connect_btn).performClick();
        ManualScanActivity scan = p.awaitScreen(ManualScanActivity.class);
        // Advertising before the rescan leaves a row that must survive the rescan.
        p.card.advertise();
        scan.findViewById(R.id.image_rescan_btn).performClick();
        // 6 s is long enough for the scan to time out, so an empty callback list shows the scan
        // stopped even after the rescan.
        run(6000);
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        shadowOf((ListView) scan.findViewById(R.id.list_bluetooth_device)).performItemClick(0);
        assertEquals(ConnectingBpayActivity.class.getName(), Screens.screen(Screens.started()));
    }

    @Test
    public void manualScanWithBluetoothOffOpensOnAnEmptyList() throws Exception {
        p.logIn(Screens.ID);
        SerialNumberActivity serial = p.serialScreen();
        ShadowBluetoothAdapter bluetooth = shadowOf(adapter());
        bluetooth.setEnabled(false);
        // With scan-always-available also off, no scan can run at all.
        bluetooth.setBleScanAlwaysAvailable(false);
        serial.findViewById(R.id.manually_connect_btn).performClick();
        ManualScanActivity scan = p.awaitScreen(ManualScanActivity.class);
        run(6000);
        assertEquals(0, ((ListView) scan.findViewById(R.id.list_bluetooth_device)).getCount());
        assertTrue(Screens.shown(scan, R.id.empty_textview));
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void manualConnectLostFiveTimesLogsOut() throws Exception {
        p.logIn(Screens.ID);
        p.serialScreen();
        Intent again = new Intent(RuntimeEnvironment.getApplication(), ManualScanActivity.class)
                .putExtra("connectFailCount", PrefsHelper.encodeInt(4));
        ManualScanActivity scan = Robolectric.buildActivity(ManualScanActivity.class, again).setup().get();
        for (int attempt = 4; attempt <= 5; attempt++) {
            pick(scan);
            p.awaitScreen(ConnectingBpayActivity.class);
            // Dropping only once the card has received a command makes the link fail during the
            // connection, not before it.
            p.await(() -> !p.card.commands.isEmpty());
            // Cleared so the next attempt's wait is not met by this attempt's commands.
            p.card.commands.clear();
            p.card.dropLink();
            // After the last drop no scan screen is expected, so nothing is awaited.
            scan = attempt == 4 ? p.awaitScreen(ManualScanActivity.class) : null;
        }
        p.awaitScreen(LoginActivity.class);
        assertNull(MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, null));
    }

    /** The card advertises twice to the scan running on this screen, and the user taps the first row. */
    private ListView pick(ManualScanActivity scan) {
        p.card.advertise();
        p.card.advertise();
        ListView list = scan.findViewById(R.id.list_bluetooth_device);
        shadowOf(list).performItemClick(0);
        return list;
    }

    @Test
    public void cardOfAnotherMemberIsWipedAndLocked() throws Exception {
        p.logIn("owner@example.com");
        // Registers the card's address to the first member; the second member then pairs the same
        // card.
        Screens.post("validbtad", "{\"btad\":\"" + PairedCard.ADDRESS + "\"}");
        p.logIn("other@example.com");
        p.pairBySerial("123456");
        p.awaitScreen(CardLockActivity.class);
        p.await(() -> p.card.locked);
        assertTrue(p.card.credit.isEmpty() && p.card.membership.isEmpty());
    }

    @Test
    public void reconnectFromMainOffersResyncAndReadsTheCardAgain() throws Exception {
        Activity main = p.main();
        p.card.addCredit(3, "Work", "5500000000000004", "01/30", "456", "Master");
        p.card.dropLink();
        // Lets the app notice the dropped link before the status icon is tapped.
        run(500);
        // Taken before the tap, since the resync can leave this static field pointing at a new
        // client.
        BluetoothGatt lost = BluetoothLeService.bluetoothGatt;
        main.findViewById(R.id.image_bluetooth_status).performClick();
        p.awaitScreen(CardReSyncActivity.class);
        assertTrue("the lost link's GATT client is closed", shadowOf(lost).isClosed());
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.core_dialog_right_btn).performClick();
        p.awaitScreen(MainActivity.class);
        // Work was added after the first read, so it shows up only if the card was read again.
        assertEquals("[MyVisa, Work]", names(MainActivity.mBluetoothSandData.getCardList(false)));
    }

    @Test
    public void unreadablePaymentCardIsDeletedAndSyncGoesOn() throws Exception {
        // Slot 2 holds a record that cannot be read as a card.
        p.card.credit.put(2, "99");
        syncAndDeleteUnreadable();
        // Only the unreadable slot is removed; slot 1 is kept and still listed.
        assertEquals("[1]", p.card.credit.keySet().toString());
        assertEquals("[MyVisa]", names(MainActivity.mBluetoothSandData.getCardList(false)));
    }

    @Test
    public void unreadableMembershipCardIsDeletedFromTheMembershipList() throws Exception {
        p.card.membership.put(1, "99");
        syncAndDeleteUnreadable();
        // The payment cards are left untouched when a membership record is deleted.
        assertEquals("[1]", p.card.credit.keySet().toString());
        assertEquals("[2]", p.card.membership.keySet().toString());
        assertEquals("[Mart]", names(MainActivity.mBluetoothSandData.getCardList(true)));
    }

    /** Pairs, waits for the sync's "card could not be read" dialog, taps Delete and waits for the main screen. */
    private void syncAndDeleteUnreadable() throws Exception {
        p.logIn(Screens.ID);
        p.pairBySerial("123456");
        p.awaitScreen(CardSyncActivity.class);
        // The dialog appears only once the sync has read the card, so the test waits for it.
        p.await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.core_dialog_left_btn).performClick();
        p.awaitScreen(MainActivity.class);
    }
}
