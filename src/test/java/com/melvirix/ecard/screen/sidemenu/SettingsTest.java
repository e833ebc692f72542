/*
 * Robolectric tests for the settings screens that command the card: the factory reset flow, its
 * password attempt limit and its failure paths, and the tap code toggle. The Session rule's
 * CardLink records every frame, and the tests play the card's replies by sending message codes to
 * the write handler of MainActivity.mBluetoothSandData, to which the screens react. A full reset
 * runs as a chain: the screen sends C6, the wipe reply makes it send C4:0, and the lock reply
 * makes it delete the account on the server and log out. openFromSettings and resetPage bring a
 * screen to the state a test needs, the way the user would.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.LoginActivity;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.PasswordActivity;
import com.melvirix.ecard.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import static com.melvirix.ecard.screen.Screens.ID;
import static com.melvirix.ecard.screen.Screens.PWD;
import static com.melvirix.ecard.screen.Screens.dialogTitle;
import static com.melvirix.ecard.screen.Screens.login;
import static com.melvirix.ecard.screen.Screens.next;
import static com.melvirix.ecard.screen.Screens.screen;
import static com.melvirix.ecard.screen.Screens.server;
import static com.melvirix.ecard.screen.Screens.shown;
import static com.melvirix.ecard.screen.Screens.started;
import static com.melvirix.ecard.screen.Screens.string;
import static com.melvirix.ecard.screen.Screens.text;
import static com.melvirix.ecard.screen.Screens.toast;
import static com.melvirix.ecard.screen.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final Session s = new Session();

    /** Opens the settings screen and the item's screen, as the user does. */
    private <T extends Activity> T openFromSettings(int item, Class<T> type) {
        // Clicks the item on a fresh SettingActivity, checks that the started intent targets the
        // expected screen, then builds that screen from the intent so it receives the same extras.
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(item).performClick();
        Intent next = started();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void factoryResetWipesCardThenDeletesAccount() throws Exception {
        FactoryDataResetActivity a = openFromSettings(R.id.screens_setting_factory_reset_layout, FactoryDataResetActivity.class);
        // The reset has three pages: this click moves to the password page, and a correct password
        // leads on to the last page, whose button reads Reset.
        a.findViewById(R.id.btn_next_ok).performClick();
        assertTrue(shown(a, R.id.layout_page_2));
        ((EditText) a.findViewById(R.id.edit_password_input)).setText(PWD);
        a.findViewById(R.id.btn_next_ok).performClick();
        // The password is checked with the server asynchronously, so the test waits for page 3.
        assertTrue(until(() -> shown(a, R.id.layout_page_3)));
        assertEquals(string(R.string.reset), text(a, R.id.btn_next_ok));

        a.findViewById(R.id.btn_next_ok).performClick();
        // The Reset click writes only one frame, C6 with an empty payload, and then waits for the
        // card.
        assertEquals(Collections.singletonList("C6:"), s.link.sent());
        // The card reports its data wiped (1128), then the lock set (1116).
        MainActivity.mBluetoothSandData.getWriteHandler().sendEmptyMessage(1128);
        // The screen sends its next frame asynchronously after handling the wipe reply.
        assertTrue(until(() -> s.link.sent().size() == 2));
        assertEquals(Arrays.asList("C6:", "C4:0"), s.link.sent());
        MainActivity.mBluetoothSandData.getWriteHandler().sendEmptyMessage(1116);

        // After the lock reply, the account is deleted: the user lands on LoginActivity with the
        // saved id cleared, and a fresh login returns 902 instead of the 200 a member gets.
        assertEquals(LoginActivity.class.getName(), screen(next()));
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, ""));
        assertEquals("902", login(ID, PWD).getString("result"));
    }

    @Test
    public void fifthWrongPasswordLocksBackToFirstPage() throws Exception {
        FactoryDataResetActivity a = Robolectric.buildActivity(FactoryDataResetActivity.class).setup().get();
        a.findViewById(R.id.btn_next_ok).performClick();
        EditText pwd = a.findViewById(R.id.edit_password_input);
        // Each wrong password clears the field and shows the wrong-password layout; dialogTitle is
        // null for attempts 1 to 4, and only attempt 5 opens the password-failure dialog.
        for (int i = 1; i <= 5; i++) {
            pwd.setText("wrong" + i);
            a.findViewById(R.id.btn_next_ok).performClick();
            assertTrue(until(() -> pwd.length() == 0));
            assertTrue(shown(a, R.id.layout_wrong));
            assertEquals(i == 5 ? string(R.string.password_fail_popup_title) : null, dialogTitle());
        }
        // Confirming that dialog returns to page 1, and the card was never written.
        ShadowDialog.getLatestDialog().findViewById(R.id.core_dialog_right_btn).performClick();
        assertTrue(shown(a, R.id.layout_page_1));
        assertTrue(s.link.sent().isEmpty());
    }

    @Test
    public void cardThatCannotWipeItsDataEndsTheWaitWithAnError() throws Exception {
        resetPage().findViewById(R.id.btn_next_ok).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Reply 1129 arrives instead of the wipe reply 1128, so the wait must end with an error
        // toast and the loading dialog closed.
        MainActivity.mBluetoothSandData.getWriteHandler().sendEmptyMessage(1129);
        assertEquals(string(R.string.str_process_has_been_failed), toast());
        assertFalse(loading.isShowing());
    }

    @Test
    public void accountDeletionThatFailsEndsTheWaitWithAnError() throws Exception {
        resetPage().findViewById(R.id.btn_next_ok).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // With the server down, the account deletion that follows the lock reply fails, so the
        // screen shows the network message and closes the loading dialog.
        server.stop();
        MainActivity.mBluetoothSandData.getWriteHandler().sendEmptyMessage(1116);   // card locked: the account goes next
        assertEquals(string(R.string.str_network_check_msg), toast());
        assertFalse(loading.isShowing());
    }

    /** The factory reset screen past the password page, on its last page. */
    private FactoryDataResetActivity resetPage() {
        FactoryDataResetActivity a = Robolectric.buildActivity(FactoryDataResetActivity.class).setup().get();
        a.findViewById(R.id.btn_next_ok).performClick();
        ((EditText) a.findViewById(R.id.edit_password_input)).setText(PWD);
        a.findViewById(R.id.btn_next_ok).performClick();
        // Page 3 appears only after the server has checked the password.
        assertTrue(until(() -> shown(a, R.id.layout_page_3)));
        return a;
    }

    @Test
    public void tapCodeOffIsWrittenOnIsSetUpOnPasswordScreen() {
        // Tap code starts enabled, so the first toggle click turns it off.
        MainActivity.isTapCodeEnable = true;
        SettingTapCodeActivity a = openFromSettings(R.id.screens_setting_tap_code_layout, SettingTapCodeActivity.class);
        a.findViewById(R.id.screens_tap_code_toggle).performClick();
        // Turning it off is written straight to the card as C5 with payload 00.
        assertEquals(Collections.singletonList("C5:00"), s.link.sent());

        // Turning it on again writes nothing here; instead it opens PasswordActivity, and the
        // SEND_CLASS extra tells that screen which one sent it.
        a.findViewById(R.id.screens_tap_code_toggle).performClick();
        Intent next = started();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SettingTapCodeActivity", PrefsHelper.decodeString(next.getStringExtra("SEND_CLASS")));
    }

    @Test
    public void cardCommandsWaitForConnection() throws Exception {
        // Without a card connection, neither the tap code toggle nor the reset's last step may
        // write; each shows the lost-connection dialog instead.
        MainActivity.isBLEConnectCheck = false;
        Robolectric.buildActivity(SettingTapCodeActivity.class).setup().get().findViewById(R.id.screens_tap_code_toggle).performClick();
        assertEquals(string(R.string.str_lost_connection_popup_title), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        FactoryDataResetActivity a = Robolectric.buildActivity(FactoryDataResetActivity.class).setup().get();
        a.findViewById(R.id.btn_next_ok).performClick();
        ((EditText) a.findViewById(R.id.edit_password_input)).setText(PWD);
        a.findViewById(R.id.btn_next_ok).performClick();
        assertTrue(until(() -> shown(a, R.id.layout_page_3)));
        a.findViewById(R.id.btn_next_ok).performClick();
        assertEquals(string(R.string.str_lost_connection_popup_title), dialogTitle());
        // No frame was written by either screen.
        assertTrue(s.link.sent().isEmpty());
    }
}
