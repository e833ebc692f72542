package com.melvirix.ecard.screen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import device.CardPeripheral;

import com.melvirix.ecard.R;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.util.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The backend stand-in and the card stand-in (one payment, one membership card), and the way through the real screens to MainActivity. */
public final class PairedCard extends Screens.Backend {

    public static final String ADDRESS = "54:D9:E4:12:34:56";

    public CardPeripheral card;

    @Override
    protected void before() throws Throwable {
        super.before();
        // Set before any screen starts and cleared in after(), so it does not carry into tests
        // that don't use this rule.
        System.setProperty("robolectric.bindRealServices", "true");
        // Statics of an earlier test's screens and service.
        MainActivity.mBluetoothSandData = null;
        MainActivity.mBluetoothLeService = null;
        MainActivity.isTapCodeEnable = false;
        MainActivity.isDataProtectorEnable = false;
        BluetoothLeService.bluetoothGatt = null;
        BluetoothLeService.isServiceDisabled = false;
        // Granted up front so no screen stops at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location is reported as on before any screen starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        card = CardPeripheral.attach(ADDRESS, "eCARD");
        // The card starts with passwordSet already true.
        card.passwordSet = true;
        // Two entries with ids 1 and 2, so names() of the synced list gives "[MyVisa, Mart]".
        card.addCredit(1, "MyVisa", "4111111111111111", "12/29", "123", "VISA");
        card.addMembership(2, "Mart", "1234567890", "MART");
    }

    @Override
    protected void after() {
        // The server stops first, then the property set in before() is cleared.
        super.after();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Logs in, pairs by serial number and returns the main screen the sync ends on. */
    public MainActivity main() throws Exception {
        logIn(Screens.ID);
        pairBySerial("123456");
        return awaitScreen(MainActivity.class);
    }

    /** As LoginActivity leaves it: a member signed up and logged in. */
    public void logIn(String id) throws Exception {
        Screens.member(id, Screens.PWD);
        Screens.loggedIn(id, Screens.PWD);
    }

    /** MainActivity started with MainSkip (as after login), then the serial number entered. */
    public void pairBySerial(String serial) throws Exception {
        Activity sn = serialScreen();
        ((EditText) sn.findViewById(R.id.serial_number_edt)).setText(serial);
        sn.findViewById(R.id.password_ok_btn).performClick();
    }

    /** MainActivity started with MainSkip (as after login), then Next on the connect screen: the serial number screen. */
    public SerialNumberActivity serialScreen() throws Exception {
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        main.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        awaitScreen(ConnectingActivity.class).findViewById(R.id.connecting_next_btn).performClick();
        return awaitScreen(SerialNumberActivity.class);
    }

    /** Runs the main looper in real time, opening each screen the app starts, until one of this type opens. */
    public <T extends Activity> T awaitScreen(Class<T> type) throws Exception {
        // 300 rounds of 100 ms give 30 s of looper clock. Each round also sleeps 30 ms of real
        // time.
        for (int i = 0; i < 300; i++) {
            Screens.run(100);
            // started() removes the intent it returns. A screen that is not the awaited type must
            // be built here, or the chain of screens stops.
            Intent next = Screens.started();
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                if (type == c) {
                    // The app's start was only recorded, so the screen is built from that intent.
                    return type.cast(Robolectric.buildActivity(c, next).setup().get());
                }
                if (!c.getName().startsWith("com.journeyapps")) {   // the scanner answers through receiveResult
                    Robolectric.buildActivity(c, next).setup();
                }
            }
        }
        // The message lists the commands the card received, to show how far pairing got.
        throw new AssertionError("no " + type.getSimpleName() + "; card heard " + card.commands);
    }

    /** Runs the main looper until the condition holds; fails with what the card heard. */
    public void await(BooleanSupplier done) {
        assertTrue("card heard " + card.commands, Screens.until(done));
    }

    /**
     * For example, the two cards from before() give "[MyVisa, Mart]".
     */
    public static String names(List<CardData> cards) {
        List<String> n = new ArrayList<>();
        for (CardData c : cards) {
            n.add(c.getCardName());
        }
        return n.toString();
    }
}
