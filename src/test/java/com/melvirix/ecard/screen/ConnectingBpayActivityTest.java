package com.melvirix.ecard.screen;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.cardsync.CardSyncActivity;
import com.melvirix.ecard.screen.fwupdate.UpdateActivity;
import com.melvirix.ecard.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.melvirix.ecard.screen.PairedCard.names;
import static com.melvirix.ecard.screen.PairedCard.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connect screen's checks after the card is validated: firmware version, membership purge, battery. */
@RunWith(RobolectricTestRunner.class)
public class ConnectingBpayActivityTest {

    private PairedCard p;

    @Before
    public void setUp() throws Exception {
        p = new PairedCard();
        p.logIn("a@example.com");
    }

    @After
    public void tearDown() {
        p.close();
        System.clearProperty("backend.mcuVersion");
        System.clearProperty("backend.delType");
    }

    @Test
    public void newerCardFirmwareIsOfferedAndOpensTheUpdate() throws Exception {
        System.setProperty("backend.mcuVersion", "2.0.0");
        p.pairBySerial("123456");
        p.awaitScreen(ConnectingBpayActivity.class);
        confirm(R.string.update_mcu_dialog_title);
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            run(100);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrefsHelper.decodeString(next.getStringExtra("MCU_URL")).endsWith("/firmware/mcu_2.0.0.bin"));
        assertEquals(PairedCard.ADDRESS, ((BluetoothDevice) next.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress());
    }

    @Test
    public void membershipsTheBackendCallsInAreDeletedFromTheCard() throws Exception {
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
        p.card.battery = 20;
        p.pairBySerial("123456");
        p.awaitScreen(ConnectingBpayActivity.class);
        PopupWindow charge = null;
        for (int i = 0; i < 50 && charge == null; i++) {
            run(100);
            charge = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        assertTrue(charge.isShowing());
        charge.getContentView().findViewById(R.id.charge_btn).performClick();
        p.awaitScreen(CardSyncActivity.class);
    }

    /** Waits for the dialog with this title and taps its button. */
    private static void confirm(int title) throws Exception {
        String want = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < 50; i++) {
            run(100);
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : (TextView) d.findViewById(R.id.core_dialog_title);
            if (t != null && d.isShowing() && want.contentEquals(t.getText())) {
                d.findViewById(R.id.core_dialog_right_btn).performClick();
                return;
            }
        }
        throw new AssertionError("no dialog " + want);
    }
}
