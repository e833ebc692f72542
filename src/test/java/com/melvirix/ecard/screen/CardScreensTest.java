/*
 * Exercises the payment and membership card screens end to end against a `CardPeripheral` that
 * records each command it receives and holds its cards in slot-keyed maps. `setUp` leaves
 * `MainActivity` linked to a card with two payment and two membership cards; each test opens a
 * list from the main screen and drives clicks, drags, swipes and scans. Each change is checked
 * three ways: in the card's maps or command log, in `MainActivity`'s static card lists, and in the
 * rows the list shows. The helpers at the end run the reader callback, the barcode scanner's
 * result and screen-to-screen results, and lay out a `RecyclerView` so its rows can be read.
 */
package com.melvirix.ecard.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import device.CardPeripheral;

import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.addMembership.CardTypeCustomDialog;
import com.melvirix.ecard.screen.addPayment.AddPaymentCardActivity;
import com.melvirix.ecard.screen.membership_list.MemberShipCardEditActivity;
import com.melvirix.ecard.screen.membership_list.MembershipInfomationActivity;
import com.melvirix.ecard.screen.membership_list.MembershipListActivity;
import com.melvirix.ecard.screen.membership_list.MembershipScanTypeActivity;
import com.melvirix.ecard.screen.membership_list.MembershipinputNumberActivity;
import com.melvirix.ecard.screen.payment_list.CardInfomationActivity;
import com.melvirix.ecard.screen.payment_list.PaymentCardEditActivity;
import com.melvirix.ecard.screen.payment_list.PaymentListActivity;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.touch.ItemTouchAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.melvirix.ecard.screen.PairedCard.names;
import static com.melvirix.ecard.screen.Screens.dialogTitle;
import static com.melvirix.ecard.screen.Screens.run;
import static com.melvirix.ecard.screen.Screens.text;
import static com.melvirix.ecard.screen.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card screens (payment and membership lists, card edit, adding a card) run against the e-card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {

    /**
     * Provides the paired card, the main screen and the `await`/`awaitScreen` polling helpers used
     * throughout.
     */
    @Rule
    public final PairedCard p = new PairedCard();
    /**
     * Kept as a field so tests can read `credit`, `membership`, `mainCard` and `commands`
     * directly.
     */
    private CardPeripheral card;
    private MainActivity mainScreen;

    /** A member logged in and paired by serial number, as MainActivity is left after pairing: two payment, two membership cards. */
    @Before
    public void setUp() throws Exception {
        card = p.card;
        // Slot 3 goes next to the card already in slot 1, so the payment list starts with two
        // entries in slot order: the slot-1 card, then Work.
        card.addCredit(3, "Work", "5500000000000004", "01/30", "456", "Master");
        // Marks slot 3 (Work) as the main card, so in the list row 1 shows the main-card badge and
        // row 0 does not.
        card.mainCard = 3;
        // Slot 5 goes after the membership card already in slot 2 ("Mart"), so the membership list
        // reads `[Mart, Gym]`.
        card.addMembership(5, "Gym", "5555", "GYM");
        mainScreen = p.main();
        // Waits until the main screen has read the device data and both membership cards, so list
        // screens opened later see the full set.
        p.await(() -> MainActivity.mCardDeviceData != null && MainActivity.mBluetoothSandData.getCardList(true).size() == 2);
    }

    // ---- payment cards ----

    @Test
    public void paymentListShowsMainCardAndReordersOnTheCard() throws Exception {
        PaymentListActivity list = openPaymentList();
        RecyclerView rv = list.findViewById(R.id.recycler_view_payment_list);
        assertEquals("[MyVisa, Work]", rowNames(rv));
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.image_main_card).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.image_main_card).getVisibility());

        list.findViewById(R.id.imagebtn_edit_icon).performClick();
        ((ItemTouchAdapter) rv.getAdapter()).onItemMove(1, 0);   // the drag
        list.findViewById(R.id.imagebtn_complate).performClick();
        // Waits for the reorder command to reach the card; `run(200)` then lets the app refresh
        // its lists from the card.
        p.await(() -> card.commands.contains("B6 0020301"));
        run(200);
        // The card's credit map now iterates slot 3 before slot 1, matching the new order.
        assertEquals("[3, 1]", card.credit.keySet().toString());
        assertEquals("[Work, MyVisa]", names(MainActivity.mBluetoothSandData.getCardList(false)));
        // After the reorder completes, the screen is back in view mode with the edit button
        // showing again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.imagebtn_edit_icon).getVisibility());
    }

    @Test
    public void paymentListDeletesOneCardThenAll() throws Exception {
        PaymentListActivity list = openPaymentList();
        RecyclerView rv = list.findViewById(R.id.recycler_view_payment_list);
        list.findViewById(R.id.imagebtn_edit_icon).performClick();
        // Lets the edit-mode layout settle, so the row's delete button is bound before it is
        // clicked.
        run(100);
        // Row 1 is Work in slot 3, the main card.
        row(rv, 1).findViewById(R.id.layout_delete_btn).performClick();
        p.await(() -> !card.credit.containsKey(3));
        run(200);
        assertEquals("[MyVisa]", names(MainActivity.mBluetoothSandData.getCardList(false)));
        // Deleting the card that held the main-card mark leaves the main-card index at 0.
        assertEquals(0, MainActivity.mCardDeviceData.intMainCard);   // the main card went with it

        list.findViewById(R.id.imagebtn_edit_icon).performClick();
        // Edit mode is entered again first, because the delete-all button is used from edit mode.
        list.findViewById(R.id.imagebtn_delete_all).performClick();
        p.await(() -> card.credit.isEmpty());
        run(200);
        assertTrue(MainActivity.mBluetoothSandData.getCardList(false).isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.card_list_empty).getVisibility());
    }

    @Test
    public void paymentCardEditRenamesOnTheCard() throws Exception {
        PaymentListActivity list = openPaymentList();
        RecyclerView rv = list.findViewById(R.id.recycler_view_payment_list);
        row(rv, 1).findViewById(R.id.layout_card_main).performClick();
        PaymentCardEditActivity edit = p.awaitScreen(PaymentCardEditActivity.class);
        assertEquals("Work", text(edit, R.id.text_card_name));
        // The number is shown in groups of four digits split by three spaces: 5500000000000004
        // becomes "5500   0000   0000   0004".
        assertEquals("5500   0000   0000   0004", text(edit, R.id.text_card_number));

        edit.findViewById(R.id.image_edit).performClick();
        ((EditText) edit.findViewById(R.id.edittext_card_name)).setText("Travel");
        edit.findViewById(R.id.image_complete).performClick();
        // The name is read back from the record in slot 3, so the rename must have been written to
        // the card and not just shown on screen.
        p.await(() -> CardPeripheral.recordName(card.credit.get(3)).equals("Travel"));
        run(200);
        assertEquals("[MyVisa, Travel]", names(MainActivity.mBluetoothSandData.getCardList(false)));
        edit.onBackPressed();
        // Hands the edit screen's result back to the list, which then reloads its rows.
        returnResult(edit, list);
        assertEquals("[MyVisa, Travel]", rowNames(rv));
    }

    @Test
    public void paymentCardEditSetsMainCardAndDeletes() throws Exception {
        PaymentListActivity list = openPaymentList();
        RecyclerView rv = list.findViewById(R.id.recycler_view_payment_list);
        row(rv, 0).findViewById(R.id.layout_card_main).performClick();
        PaymentCardEditActivity edit = p.awaitScreen(PaymentCardEditActivity.class);
        // Row 0 is the slot-1 card; tapping its main-card icon writes slot 1 as main and closes
        // the edit screen.
        edit.findViewById(R.id.image_main_card).performClick();
        p.await(edit::isFinishing);
        assertEquals(1, card.mainCard);
        returnResult(edit, list);
        // The main-card badge moves to row 0 once the list gets the edit screen's result.
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.image_main_card).getVisibility());
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.image_main_card).getVisibility());

        row(rv, 1).findViewById(R.id.layout_card_main).performClick();
        edit = p.awaitScreen(PaymentCardEditActivity.class);
        edit.findViewById(R.id.image_delete).performClick();
        p.await(edit::isFinishing);
        // Deleting Work from its edit screen leaves only slot 1 on the card.
        assertEquals("[1]", card.credit.keySet().toString());
        returnResult(edit, list);
        assertEquals("[MyVisa]", rowNames(rv));
    }

    @Test
    public void swipedPaymentCardIsWrittenToTheCard() throws Exception {
        PaymentListActivity list = openPaymentList();
        list.findViewById(R.id.imagebtn_payment_add).performClick();
        AddPaymentCardActivity add = p.awaitScreen(AddPaymentCardActivity.class);
        // Adding a payment card first shows a swipe guide dialog, which must be dismissed before a
        // swipe is handled.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();   // swipe guide
        // A track-2 style string: the card number, "=", then a four-digit expiry given as year
        // then month ("3012").
        swipe(add, "4012888888881881=3012101123400001");
        CardInfomationActivity info = p.awaitScreen(CardInfomationActivity.class);
        View page = info.findViewById(R.id.viewpager_card_info);
        ((EditText) page.findViewById(R.id.card_name_edt)).setText("Travel");
        ((EditText) page.findViewById(R.id.cvc_4dbc_edt)).setText("789");
        info.findViewById(R.id.ok_btn).performClick();
        p.await(info::isFinishing);
        // Slots 1 and 3 are taken, so the new card goes into slot 2.
        assertEquals("Travel", CardPeripheral.recordName(card.credit.get(2)));   // first free slot
        // Expiry "3012" is stored as month/year "12/30", followed straight after by the typed CVC
        // "789".
        assertTrue(card.credit.get(2), card.credit.get(2).contains("12/30789"));    // expiry, then the CVC
        run(200);
        // Rows come out in slot order, so the new slot-2 card appears after Work's slot 3 only if
        // the list orders by display order rather than by slot; the assertion fixes it as last.
        assertEquals("[MyVisa, Work, Travel]", rowNames(list.findViewById(R.id.recycler_view_payment_list)));
    }

    @Test
    public void paymentCardAddRefusesBadInput() throws Exception {
        PaymentListActivity list = openPaymentList();
        list.findViewById(R.id.imagebtn_payment_add).performClick();
        AddPaymentCardActivity add = p.awaitScreen(AddPaymentCardActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // An expiry of "1001" is already past, so the swipe is refused with a toast and the add
        // screen stays open.
        swipe(add, "4012888888881881=1001101123400001");   // expired
        assertEquals(add.getString(R.string.str_registration_fail_msg), toast());
        assertFalse(add.isFinishing());

        swipe(add, "4012888888881881=3012101123400001");
        CardInfomationActivity info = p.awaitScreen(CardInfomationActivity.class);
        View page = info.findViewById(R.id.viewpager_card_info);
        info.findViewById(R.id.ok_btn).performClick();
        assertEquals(info.getString(R.string.str_enter_name_of_card), toast());
        ((EditText) page.findViewById(R.id.card_name_edt)).setText("Travel");
        ((EditText) page.findViewById(R.id.cvc_4dbc_edt)).setText("78");
        info.findViewById(R.id.ok_btn).performClick();
        // This message is compared as a literal string, not read from a resource as the other
        // messages are.
        assertEquals("Enter CVC number of card.", toast());
        // Back on the details screen opens a confirmation dialog instead of finishing the screen.
        info.onBackPressed();   // asks before leaving
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing() && !info.isFinishing());
        run(300);
        // After all the refused input, nothing with the B3 prefix reached the card.
        assertFalse(card.commands.toString().contains("B3"));
    }

    // ---- membership cards ----

    @Test
    public void membershipListReordersAndDeletesOnTheCard() throws Exception {
        MembershipListActivity list = openMembershipList();
        RecyclerView rv = list.findViewById(R.id.recycler_view_membershop_list);
        assertEquals("[Mart, Gym]", rowNames(rv));
        list.findViewById(R.id.membershop_imagebtn_edit_icon).performClick();
        ((ItemTouchAdapter) rv.getAdapter()).onItemMove(1, 0);
        list.findViewById(R.id.membershop_imagebtn_complate).performClick();
        p.await(() -> card.commands.contains("B6 1020502"));
        run(200);
        // After the reorder the card's membership map iterates slot 5 before slot 2.
        assertEquals("[5, 2]", card.membership.keySet().toString());

        list.findViewById(R.id.membershop_imagebtn_edit_icon).performClick();
        run(100);
        // After the reorder, row 0 is Gym in slot 5.
        row(rv, 0).findViewById(R.id.layout_delete_btn).performClick();   // Gym, slot 5
        p.await(() -> card.membership.size() == 1);
        run(200);
        assertEquals("[2]", card.membership.keySet().toString());
        assertEquals("[Mart]", rowNames(rv));

        list.findViewById(R.id.membershop_imagebtn_edit_icon).performClick();
        list.findViewById(R.id.membershop_imagebtn_delete_all).performClick();
        p.await(() -> card.membership.isEmpty());
        run(200);
        assertEquals(View.VISIBLE, list.findViewById(R.id.membershop_card_list_empty).getVisibility());
    }

    @Test
    public void membershipCardEditRenamesAndDeletes() throws Exception {
        MembershipListActivity list = openMembershipList();
        RecyclerView rv = list.findViewById(R.id.recycler_view_membershop_list);
        row(rv, 1).findViewById(R.id.layout_card_main).performClick();
        MemberShipCardEditActivity edit = p.awaitScreen(MemberShipCardEditActivity.class);
        // A membership card shows its stored number as is, with no grouping.
        assertEquals("5555", text(edit, R.id.text_card_number));
        edit.findViewById(R.id.image_edit).performClick();
        ((EditText) edit.findViewById(R.id.edittext_card_name)).setText("Club");
        edit.findViewById(R.id.image_complete).performClick();
        p.await(() -> CardPeripheral.recordName(card.membership.get(5)).equals("Club"));
        run(200);
        // `getCardList(true)` returns the membership list, as in `setUp`'s wait.
        assertEquals("[Mart, Club]", names(MainActivity.mBluetoothSandData.getCardList(true)));

        // The edit screen is still open after a rename, so delete can be tapped on the same
        // screen.
        edit.findViewById(R.id.image_delete).performClick();
        p.await(edit::isFinishing);
        assertEquals("[2]", card.membership.keySet().toString());
        returnResult(edit, list);
        assertEquals("[Mart]", rowNames(rv));
    }

    @Test
    public void typedMembershipCardIsWrittenToTheCard() throws Exception {
        MembershipListActivity list = openMembershipList();
        list.findViewById(R.id.imagebtn_membershop_add).performClick();
        // Manual entry is picked on the add-type screen, skipping both the scanner and the swipe
        // reader.
        p.awaitScreen(MembershipScanTypeActivity.class).findViewById(R.id.layout_menual_type).performClick();
        MembershipInfomationActivity info = p.awaitScreen(MembershipInfomationActivity.class);
        ViewPager page = info.findViewById(R.id.viewpager_card_info);
        // The details pager holds only the card being added, with no page for earlier cards.
        assertEquals(1, page.getAdapter().getCount());   // just the card being added
        EditText number = page.findViewById(R.id.membership_number_edt);
        // Checks the field is visible, so the test types into the field the user would actually
        // see.
        assertTrue(number.isShown());   // the typed number goes in the field the screen shows
        number.setText("7770001");
        ((EditText) page.findViewById(R.id.membership_name_edt)).setText("Library");
        info.findViewById(R.id.ok_btn).performClick();
        p.await(info::isFinishing);
        assertEquals("Library", CardPeripheral.recordName(card.membership.get(1)));
        // The number is stored between ";" and "?" markers, as "7770001" becomes ";7770001?".
        assertTrue(card.membership.get(1).contains(";7770001?"));
        run(200);
        assertEquals("[Mart, Gym, Library]", rowNames(list.findViewById(R.id.recycler_view_membershop_list)));
    }

    @Test
    public void scannedMembershipCardIsWrittenToTheCard() throws Exception {
        MembershipListActivity list = openMembershipList();
        list.findViewById(R.id.imagebtn_membershop_add).performClick();
        MembershipScanTypeActivity scanType = p.awaitScreen(MembershipScanTypeActivity.class);
        scanType.findViewById(R.id.layout_barcode_type).performClick();
        // Picking barcode starts the scanner for a result; this hands an EAN-13 read back to the
        // add-type screen.
        scanned(scanType, "4901234567894", "EAN_13");
        MembershipInfomationActivity info = p.awaitScreen(MembershipInfomationActivity.class);
        // The scanned number must appear in no log line written while reaching the details screen.
        assertNotLogged("4901234567894");
        ((EditText) info.findViewById(R.id.viewpager_card_info).findViewById(R.id.membership_name_edt)).setText("Books");
        info.findViewById(R.id.ok_btn).performClick();
        p.await(info::isFinishing);
        assertEquals("Books", CardPeripheral.recordName(card.membership.get(1)));
        assertTrue(card.membership.get(1).contains(";4901234567894?"));
    }

    @Test
    public void swipedMembershipCardKeepsItsBarcodeBesideAJis2Card() throws Exception {
        MembershipListActivity list = openMembershipList();
        list.findViewById(R.id.imagebtn_membershop_add).performClick();
        // Goes through the magnetic path to the details screen; the first track is plain digits.
        MembershipInfomationActivity info = swipedMembership("6012345678");
        ((EditText) info.findViewById(R.id.viewpager_card_info).findViewById(R.id.membership_name_edt)).setText("Pool");
        // "More card" returns to the add-type screen, so a second card can be added to the same
        // session.
        info.findViewById(R.id.more_card_btn).performClick();
        // This track has a colon, so it is not plain digits and is handled as a second kind of
        // card beside the first.
        info = swipedMembership("4649:0042");   // not plain digits: a JIS2 card
        ViewGroup pager = info.findViewById(R.id.viewpager_card_info);
        // Lets the pager create its pages before they are searched.
        run(200);
        // Pages are searched by the number they show, so the test does not depend on which index
        // the first card's page gets.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (text(page.findViewById(R.id.membership_number)).equals("6012345678")) {
                // The first card's page must still show a barcode image after the second card has
                // been added.
                assertNotNull(((ImageView) page.findViewById(R.id.membership_barcode)).getDrawable());
                return;
            }
        }
        throw new AssertionError("no page for the first card");
    }

    @Test
    public void membershipAddRefusesBadInput() throws Exception {
        MembershipListActivity list = openMembershipList();
        list.findViewById(R.id.imagebtn_membershop_add).performClick();
        MembershipScanTypeActivity scanType = p.awaitScreen(MembershipScanTypeActivity.class);
        scanType.findViewById(R.id.layout_barcode_type).performClick();
        // Letters and a dash are refused, because only digits can be stored.
        scanned(scanType, "AB-12", "CODE_128");   // only digits can be stored
        assertEquals(scanType.getString(R.string.str_registration_fail_msg), toast());
        // A refused scan also closes the add-type screen, so the next add starts from the list
        // again.
        assertTrue(scanType.isFinishing());

        list.findViewById(R.id.imagebtn_membershop_add).performClick();
        p.awaitScreen(MembershipScanTypeActivity.class).findViewById(R.id.layout_menual_type).performClick();
        MembershipInfomationActivity info = p.awaitScreen(MembershipInfomationActivity.class);
        // With both name and number empty, the name is checked first.
        info.findViewById(R.id.ok_btn).performClick();
        assertEquals(info.getString(R.string.str_enter_name_of_card), toast());
        ((EditText) info.findViewById(R.id.viewpager_card_info).findViewById(R.id.membership_name_edt)).setText("Library");
        info.findViewById(R.id.ok_btn).performClick();
        assertEquals(info.getString(R.string.str_enter_number_of_card), toast());

        // Cuts the card link; `run(500)` gives the app time to notice the link is gone.
        card.dropLink();
        run(500);
        list.findViewById(R.id.membershop_imagebtn_edit_icon).performClick();
        // With no link, entering edit mode shows the lost-connection popup instead of edit mode.
        assertEquals(list.getString(R.string.str_lost_connection_popup_title), dialogTitle());
        assertFalse(card.commands.toString().contains("B3"));
    }

    @Test
    public void numberEntryScreenWritesTheCard() throws Exception {
        // Nothing in the app starts this older manual-entry screen; it is launched as its twin is.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MembershipinputNumberActivity.class);
        // Passed in the same "CardData" extra the details screens use, standing for a card added
        // earlier in the session.
        CardData added = new CardData();   // a card added before in this session
        added.setCardNumber(";31415926?");
        ArrayList<CardData> cards = new ArrayList<>();
        cards.add(added);
        i.putParcelableArrayListExtra("CardData", cards);
        MembershipinputNumberActivity entry = Robolectric.buildActivity(MembershipinputNumberActivity.class, i).setup().get();
        // The earlier card's number, given as ";31415926?", must not be logged while the screen is
        // set up.
        assertNotLogged("31415926");
        View page = entry.findViewById(R.id.viewpager_card_info);
        ((EditText) page.findViewById(R.id.membership_name_edt)).setText("Pool");
        ((EditText) page.findViewById(R.id.membership_number)).setText("4242");
        entry.findViewById(R.id.ok_btn).performClick();
        p.await(entry::isFinishing);
        // The first free membership slot is 1, since slots 2 and 5 already hold Mart and Gym.
        assertEquals("Pool", CardPeripheral.recordName(card.membership.get(1)));
        assertTrue(card.membership.get(1).contains(";4242?"));
    }

    // ---- dialogs ----

    @Test
    public void cardInfoDialogsExplainAndConfirmLeaving() throws Exception {
        CardData swiped = new CardData();
        // The expiry sits after "=" as on a swipe, with the number framed by ";" and "?".
        swiped.setCardNumber(";378282246310005=3012?");
        swiped.setBrand("AMEX");
        ArrayList<CardData> cards = new ArrayList<>();
        cards.add(swiped);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CardInfomationActivity.class);
        i.putParcelableArrayListExtra("CardData", cards);
        CardInfomationActivity info = Robolectric.buildActivity(CardInfomationActivity.class, i).setup().get();
        View page = info.findViewById(R.id.viewpager_card_info);
        // For this brand the screen shows the 4DBC field, which other brands leave hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.dbc_layout).getVisibility());   // AMEX asks for the 4DBC
        page.findViewById(R.id.info_4dbc).performClick();
        assertEquals(info.getString(R.string.str_card_infomation_4dbc_popup_title), dialogTitle());
        // The right-hand button closes the info popup and leaves the details screen open.
        ShadowDialog.getLatestDialog().findViewById(R.id.core_dialog_right_btn).performClick();

        info.onBackPressed();
        assertEquals(info.getString(R.string.str_popup_title), dialogTitle());
        // Here the right-hand button confirms leaving, so the screen finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.core_dialog_right_btn).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void membershipTypeDialogCancelsOrHandsOn() throws Exception {
        MembershipListActivity list = openMembershipList();
        // A one-element array, so the listener lambda can record the clicked view's id.
        final int[] picked = {0};
        CardTypeCustomDialog dialog = new CardTypeCustomDialog(list, v -> picked[0] = v.getId());
        dialog.show();
        // Cancel closes the dialog without calling the listener, so `picked` stays 0.
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, picked[0]);

        dialog.show();
        dialog.findViewById(R.id.layout_barcode_type).performClick();
        assertEquals(R.id.layout_barcode_type, picked[0]);
        // Picking barcode also starts the zxing scan intent from the host activity for a result.
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(list).getNextStartedActivityForResult().intent.getAction());
    }

    // ---- helpers ----

    private PaymentListActivity openPaymentList() throws Exception {
        // Clicking the payment area of the main screen opens the payment list, and this waits
        // until it is in front.
        mainScreen.findViewById(R.id.layout_main_payment).performClick();
        return p.awaitScreen(PaymentListActivity.class);
    }

    private MembershipListActivity openMembershipList() throws Exception {
        mainScreen.findViewById(R.id.layout_main_membership).performClick();
        return p.awaitScreen(MembershipListActivity.class);
    }

    /** From the add-type screen, the magnetic path: the swipe guide, then a swipe, to the details screen. */
    private MembershipInfomationActivity swipedMembership(String track) throws Exception {
        // Magnetic entry uses the same reader screen as payment cards, with its swipe guide dialog
        // dismissed first.
        p.awaitScreen(MembershipScanTypeActivity.class).findViewById(R.id.layout_magnetic_type).performClick();
        AddPaymentCardActivity add = p.awaitScreen(AddPaymentCardActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        swipe(add, track);
        return p.awaitScreen(MembershipInfomationActivity.class);
    }

    /** No line of the device log carries the card number. */
    private static void assertNotLogged(String number) {
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            // `String.valueOf` keeps a null message from throwing, so only a message that contains
            // the number fails.
            assertFalse(l.msg, String.valueOf(l.msg).contains(number));
        }
    }

    /** The reader hands on a decoded track, as its decoder does on its reading thread. */
    private static void swipe(AddPaymentCardActivity add, String track) {
        // The reader callback takes raw bytes and a length, so the track is encoded as ASCII, one
        // byte per character.
        byte[] b = track.getBytes(StandardCharsets.US_ASCII);
        // Called directly on the test thread; `run(100)` then drains any work the callback posted
        // to the main thread.
        add.onMRRead(b, (short) b.length);
        run(100);
    }

    /** The scanner returns what it read, as zxing's CaptureActivity does. */
    private static void scanned(Activity host, String contents, String format) {
        // Takes the scan intent the host started, so the result is matched to that exact request.
        Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
        // Gives the host the same result code and extras the scanner's capture screen would
        // return.
        shadowOf(host).receiveResult(scan, Activity.RESULT_OK, data);
        run(100);
    }

    /** Hands the finished screen's result to the screen that started it for a result. */
    private static void returnResult(Activity done, Activity caller) {
        // Consumes the caller's next started-for-result intent; it must be the one that opened
        // `done`, or the result goes to the wrong request.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Copies `done`'s result code and data exactly, including a cancel or a null intent.
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        run(200);
    }

    private static View row(RecyclerView rv, int i) {
        // Off screen, a `RecyclerView` binds no rows until measured and laid out; 480 by 1600 px
        // is tall enough here for every row to be bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        // Returns a bound row; an index outside the laid-out rows has no view holder, and this
        // throws `NullPointerException`.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String rowNames(RecyclerView rv) {
        List<String> n = new ArrayList<>();
        // Reads each row's name in adapter order, giving output such as "[Mart, Gym]".
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            n.add(text(row(rv, i).findViewById(R.id.text_card_name)));
        }
        return n.toString();
    }
}
