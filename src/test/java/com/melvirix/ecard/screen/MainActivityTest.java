/*
 * Reaches MainActivity through PairedCard's login, serial pairing and sync, then drives the
 * dashboard, the left drawer's commands to the card, the connection indicators, rotation and the
 * back-press exit. Results are read from three places: the commands the card records, static
 * fields on MainActivity and SideMenuFragment, and the resource ids behind images, found through
 * Robolectric shadows. card.mute is set where a test needs the card not to take a command, to
 * check how the screen falls back. p.await and run advance the main looper, because under
 * Robolectric nothing queued on it runs by itself.
 */
package com.melvirix.ecard.screen;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import launcher.AppStart;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.cardsync.CardReSyncActivity;
import com.melvirix.ecard.screen.membership_list.MembershipListActivity;
import com.melvirix.ecard.screen.payment_list.PaymentListActivity;
import com.melvirix.ecard.screen.sidemenu.SideMenuFragment;
import com.melvirix.ecard.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.melvirix.ecard.screen.Screens.run;
import static com.melvirix.ecard.screen.Screens.started;
import static com.melvirix.ecard.screen.Screens.string;
import static com.melvirix.ecard.screen.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen with the card connected: dashboard, left drawer commands to the card, connection icon, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final PairedCard p = new PairedCard();
    /**
     * Set by p.main or openDrawer; the helpers below read from it.
     */
    private MainActivity main;

    @Test
    public void dashboardCountsTheCardsAndOpensTheLists() throws Exception {
        // Adds a second payment card to the rule's one payment and one membership card, so the
        // titles read 2 and 1.
        p.card.addCredit(3, "Work", "5500000000000004", "01/30", "456", "Master");
        main = p.main();
        assertEquals(string(R.string.payment_card, "2"), text(main.findViewById(R.id.text_main_payment_title)));
        assertEquals(string(R.string.membership_card, "1"), text(main.findViewById(R.id.text_main_membership_title)));
        main.findViewById(R.id.layout_main_payment).performClick();
        // Each dashboard tap only records a started intent, which started then reads back.
        assertEquals(PaymentListActivity.class.getName(), started().getComponent().getClassName());
        main.findViewById(R.id.layout_main_membership).performClick();
        assertEquals(MembershipListActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void drawerShowsTheBatteryAndTheNameGivenToAnUnnamedCard() throws Exception {
        // A battery level of 40 is shown with the battery50 indicator.
        p.card.battery = 40;
        openDrawer();
        // Once the drawer opens, the card carries the nickname the member signed up with, and the
        // drawer shows it.
        assertEquals("Ann", p.card.deviceName);
        assertEquals("Ann", text(SideMenuFragment.text_name));
        assertEquals("EA", last());
        assertEquals(R.drawable.indicator_battery50, res(SideMenuFragment.image_battery_icon));
    }

    @Test
    public void namedCardKeepsItsName() throws Exception {
        p.card.deviceName = "Wallet";
        openDrawer();
        // A card that already has its own name gets no B9 command, and the drawer keeps that name.
        assertFalse(p.card.commands.toString().contains("B9"));
        assertEquals("Wallet", text(SideMenuFragment.text_name));
    }

    @Test
    public void standardSecurityModeGoesToTheCard() throws Exception {
        openDrawer();
        confirm(R.id.imagebtn_standard, R.string.medium_security_mode_title);
        // The card's mode becomes 2 and BB 2 is its last command. The saved BLE_MODE_SAVE follows
        // later, hence the second await.
        p.await(() -> p.card.bleMode == 2);
        assertEquals("BB 2", last());
        p.await(() -> prefs().getInt("BLE_MODE_SAVE", 0) == 2);
        assertEquals(R.drawable.img_standard_tap_on, res(main.findViewById(R.id.image_security)));
        // The level bar's second label turns the accent red for the chosen mode.
        assertEquals(red(), SideMenuFragment.levelbar_text_2.getCurrentTextColor());
    }

    @Test
    public void securityModeTheCardDoesNotTakeFallsBackOnTheLevelBar() throws Exception {
        openDrawer();
        p.card.mute = true;
        confirm(R.id.imagebtn_standard, R.string.medium_security_mode_title);
        // The level bar first shows the new mode in red and then reverts, since the card did not
        // take it. The saved mode stays 1 and the icon shows low.
        assertEquals(red(), SideMenuFragment.levelbar_text_2.getCurrentTextColor());
        p.await(() -> SideMenuFragment.levelbar_text_2.getCurrentTextColor() != red());
        assertEquals(1, prefs().getInt("BLE_MODE_SAVE", 0));
        assertEquals(R.drawable.img_low_tap_on, res(main.findViewById(R.id.image_security)));
    }

    @Test
    public void dataProtectorHidesTheNumbersAfterConfirmAndShowsThemAgain() throws Exception {
        openDrawer();
        confirm(R.id.data_protector_layout, R.string.str_data_protector_title);
        // Both the card and the static device data must report hidden numbers before the icon is
        // checked.
        p.await(() -> p.card.numbersHidden && MainActivity.mCardDeviceData.isCardNumberHide);
        assertEquals(R.drawable.e_icon_dp_r, res(SideMenuFragment.data_protector_image));
        // Turning the protector off again takes one tap on the same item with no dialog.
        main.findViewById(R.id.data_protector_layout).performClick();
        p.await(() -> !p.card.numbersHidden && !MainActivity.mCardDeviceData.isCardNumberHide);
        assertEquals(R.drawable.e_icon_dp_g, res(SideMenuFragment.data_protector_image));
    }

    @Test
    public void dataProtectorTheCardDoesNotTakeIsSwitchedBackOff() throws Exception {
        openDrawer();
        p.card.mute = true;
        confirm(R.id.data_protector_layout, R.string.str_data_protector_title);
        // The flag is set at once on confirm, then cleared again when the card does not take the
        // setting.
        assertTrue(MainActivity.isDataProtectorEnable);
        p.await(() -> !MainActivity.isDataProtectorEnable);
        assertEquals(R.drawable.e_icon_dp_g, res(SideMenuFragment.data_protector_image));
    }

    @Test
    public void tapCodeTurnedOffOnTheCardAndTurningItOnAsksForACode() throws Exception {
        openDrawer();
        // The rule's card has a password set, so the switch starts on.
        assertEquals(R.drawable.switch_on, bg(SideMenuFragment.toglebtn_tabcode));
        SideMenuFragment.toglebtn_tabcode.performClick();
        // Tapping clears the card's password and turns both the switch and the saved KEY_TAP_CODE
        // off. The security icon then shows low with tap off.
        p.await(() -> !p.card.passwordSet && bg(SideMenuFragment.toglebtn_tabcode) == R.drawable.switch_off);
        assertFalse(prefs().getBoolean(MyApplication.KEY_TAP_CODE, true));
        assertEquals(R.drawable.img_low_tap_off, res(main.findViewById(R.id.image_security)));
        SideMenuFragment.toglebtn_tabcode.performClick();
        // Turning it back on needs a new code, so PasswordActivity starts; the encoded SEND_CLASS
        // extra names the screen that asked.
        Intent next = started();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MainActivity", PrefsHelper.decodeString(next.getStringExtra("SEND_CLASS")));
    }

    @Test
    public void tapCodeTheCardDoesNotTakeStaysOn() throws Exception {
        openDrawer();
        p.card.mute = true;
        SideMenuFragment.passcode_layout.performClick();
        // Waits for the loading dialog to close. The switch still shows on because the card kept
        // its password.
        p.await(() -> !MainActivity.mLoadingDialg.isShowing());
        assertEquals(R.drawable.switch_on, bg(SideMenuFragment.toglebtn_tabcode));
        // The switch still shows on: the next tap turns it off again rather than asking for a new code.
        p.card.mute = false;
        // Now that the card takes commands again, the same tap clears its password.
        SideMenuFragment.passcode_layout.performClick();
        p.await(() -> !p.card.passwordSet);
    }

    @Test
    public void lostLinkShowsInTheDrawerWhoseIndicatorReconnects() throws Exception {
        openDrawer();
        p.card.dropLink();
        // dropLink cuts the link from the card's side, and the main screen's status icon turns to
        // disconnected.
        p.await(() -> res(main.findViewById(R.id.image_bluetooth_status)) == R.drawable.img_disconnected);
        SideMenuFragment.image_indicator_connected.performClick();
        // Tapping the drawer's indicator reconnects by way of CardReSyncActivity, after which both
        // icons show connected.
        p.awaitScreen(CardReSyncActivity.class);
        assertEquals(R.drawable.indicator_connected, res(SideMenuFragment.image_indicator_connected));
        assertEquals(R.drawable.img_connected, res(main.findViewById(R.id.image_bluetooth_status)));
    }

    @Test
    @Config(shadows = AppStart.ServiceStarts.class)   // the start command's host: the service MainActivity starts runs
    public void lostLinkInStandardModeReportsThePhonesPosition() throws Exception {
        // Mode 2 is the one the standard-security test above sets. On a lost link, the phone's
        // position is posted, so the backend's position list count reaches 1.
        p.card.bleMode = 2;
        main = p.main();
        p.card.dropLink();
        p.await(() -> "1".equals(Screens.post("positionlist", null).optString("count")));
    }

    @Test
    public void locationDrawerSlidesOpenBeforeTheCardSettingsArrive() throws Exception {
        main = p.main();
        p.card.mute = true;
        run(300);
        MainActivity.mCardDeviceData = null;   // as before the card's first settings reply (BF)
        // The right-hand location drawer must open even without card settings. computeScroll is
        // stepped by hand, as in openDrawer.
        main.findViewById(R.id.imagebtn_gps_icon).performClick();
        p.await(() -> {
            main.drawer_layout.computeScroll();
            return main.drawer_layout.isDrawerOpen(Gravity.END);
        });
    }

    @Test
    public void rotationRecreatesTheMainScreenAndKeepsTheLink() throws Exception {
        main = p.main();
        // recreate destroys and rebuilds the activity as a rotation does, and the service
        // connection must survive it.
        main.recreate();
        run(1000);
        assertTrue(main.isDestroyed());
        assertTrue(MainActivity.mBluetoothLeService.isConnected());
        assertNull("the link was dropped and made again", started());   // a new link would open the re-sync prompt
    }

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        main = p.main();
        back();
        // The first back shows the exit hint in the app's own toast layout and does not finish the
        // activity; the second back finishes it.
        assertEquals(string(R.string.str_back_button_once_more_to_exit), text(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)));
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    /** Reaches the main screen and opens the left drawer with its menu button; the card answers the battery read. */
    private void openDrawer() throws Exception {
        main = p.main();
        // The menu button only starts the slide, so the loop below advances it and also waits
        // until EA is the card's latest command.
        main.findViewById(R.id.btn_nmenu_nor).performClick();
        // Robolectric draws no frames: run the drawer's slide as each frame would.
        p.await(() -> {
            main.drawer_layout.computeScroll();
            return main.drawer_layout.isDrawerOpen(Gravity.START) && p.card.commands.size() > 0 && "EA".equals(last());
        });
        // Gives the looper another 300 ms after the drawer opens.
        run(300);
    }

    /** Taps a drawer item and the confirm button of the dialog it opens. */
    private void confirm(int item, int title) {
        main.findViewById(item).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The title is checked before confirming, so a wrong item fails here rather than at a
        // later await.
        assertEquals(string(title), text(d.findViewById(R.id.core_dialog_title)));
        d.findViewById(R.id.core_dialog_right_btn).performClick();
    }

    private void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private String last() {
        // Throws if the card has recorded no command, since get(-1) is out of bounds.
        return p.card.commands.get(p.card.commands.size() - 1);
    }

    private static SharedPreferences prefs() {
        // The preferences as PrefsHelper opens them, which is where BLE_MODE_SAVE and KEY_TAP_CODE
        // are read.
        return PrefsHelper.getPreferences(RuntimeEnvironment.getApplication());
    }

    private static int red() {
        // The accent color the level bar uses for the selected mode.
        return RuntimeEnvironment.getApplication().getResources().getColor(R.color.color_AA2A2F);
    }

    private static int res(View v) {
        // The shadow records which resource a drawable was made from, so images compare by
        // resource id.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private static int bg(View v) {
        // The same check for a view's background, used for the tap-code switch.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void addingAPaymentCardAsksForTheMicrophoneNeverAskedFor() throws Exception {
        main = p.main();
        // Denies RECORD_AUDIO, which the rule granted, so adding a payment card must request it.
        // The request names that permission alone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.layout_add_payment).performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

}
