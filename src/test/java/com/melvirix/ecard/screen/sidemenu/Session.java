package com.melvirix.ecard.screen.sidemenu;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.TextView;

import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.Screens;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.BleStatus;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.sdk.printer.Printer;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Test harness: the backend stand-in with one member signed up and logged in, and a BLE link that records frames. */
public final class Session extends Screens.Backend {

    public final CardLink link = new CardLink();

    /** The BluetoothLeService seen by the screens: connected, and every frame handed to it is kept. */
    public static class CardLink extends BluetoothLeService {
        /**
         * Each frame handed to writeCharacteristic, in order.
         */
        public final List<byte[]> frames = new ArrayList<>();

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public boolean writeCharacteristic(UUID service, UUID characteristic, byte[] value) {
            // Cloned, so the caller reusing its buffer cannot change what was recorded.
            frames.add(value.clone());
            return true;
        }

        /** Commands handed over so far, each as "CMD:payload", e.g. "C4:0". */
        public List<String> sent() {
            List<String> out = new ArrayList<>();
            for (byte[] f : frames) {
                // Reads bytes 1 and 4 to 18, so every frame must be at least 19 bytes long. Byte 1
                // is the command and the payload starts at byte 4, with trailing zero bytes
                // trimmed. A payload that itself ends in a zero byte loses it.
                int end = 19;
                while (end > 4 && f[end - 1] == 0) end--;
                // For example, byte 1 0xC4 and byte 4 '0' followed by zeros gives "C4:0".
                out.add(String.format("%02X:", f[1] & 0xFF) + new String(f, 4, end - 4, StandardCharsets.US_ASCII));
            }
            return out;
        }
    }

    /**
     * A Context that is also a Printer, for CardManager; it prints nothing.
     */
    private static class PrinterContext extends ContextWrapper implements Printer {
        PrinterContext(Context base) {
            super(base);
        }

        @Override
        public void print(String message) {
        }
    }

    /** Signs up, logs in and leaves the state LoginActivity and MainActivity leave behind. */
    @Override
    protected void before() throws Throwable {
        super.before();
        Screens.member(Screens.ID, Screens.PWD);
        Screens.loggedIn(Screens.ID, Screens.PWD);
        EcardUtils.popup = null;   // an earlier test's dialog
        // One link serves as both the service and the card manager's service, so frames from
        // either path are recorded.
        MainActivity.mBluetoothLeService = link;
        MainActivity.mBluetoothSandData = new CardManager(new PrinterContext(RuntimeEnvironment.getApplication()));
        MainActivity.mBluetoothSandData.setBleService(link);
        MainActivity.mCardDeviceData = new BleStatus();
        MainActivity.mCardDeviceData.strDeviceName = "MyCard";
        MainActivity.isBLEConnectCheck = true;
        // Set because a card rename updates this static view.
        SideMenuFragment.text_name = new TextView(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        super.after();
        // Statics are cleared so the next test does not inherit this link or the tap code flag a
        // test set.
        MainActivity.mBluetoothLeService = null;
        MainActivity.mBluetoothSandData = null;
        MainActivity.isBLEConnectCheck = false;
        MainActivity.isTapCodeEnable = false;
    }
}
