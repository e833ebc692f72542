// Stand-in for the e-card BLE peripheral (there is no card on the host): plays the card for the app's
// BluetoothLeService under Robolectric. It registers a bonded device with Robolectric's Bluetooth shadows,
// answers the phone's running BLE scans when told to advertise, offers the card GATT service (GattAttributes: write characteristic, notify characteristic with CCC) on
// each connectGatt, takes the 20-byte request frames (0x02, cmd, total, seq, 15 payload bytes, Crc) and,
// after the frame with seq == total, answers with notify frames (0xDD, cmd, len = data + 2, total, seq,
// data <= 13 bytes, crc, delimiter) from the card state it holds: credit and membership records,
// settings, battery, versions, lock; firmware frames D1-D4 are answered with C1/C2/C3 (the chunks taken are
// kept, and C3 says 01 only when the D4 checksum matches them).
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melvirix.ecard.sdk.core.GattAttributes;
import com.melvirix.ecard.sdk.protocol.Crc;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CardPeripheral implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};

    public final String address;
    // slot -> record body as the card reads it back (BE): NN name NN number then the kind's fields.
    public final Map<Integer, String> credit = new LinkedHashMap<>();
    public final Map<Integer, String> membership = new LinkedHashMap<>();
    public boolean passwordSet;
    public int bleMode = 1;
    public int mainCard;
    public String deviceName = "";
    public boolean numbersHidden;
    public boolean locked;
    public int battery = 87;
    public int[] versions = {1, 0, 0, 1, 0, 0, 1, 0, 0};   // firmware, hardware, BLE
    public String model = "ECARD";
    public final Map<Integer, byte[]> firmware = new TreeMap<>(); // chunk index -> the 128 bytes taken
    public final Set<Integer> refuse = new HashSet<>();     // chunks answered once with "resend"
    public boolean mute;                                    // takes frames, answers none
    public final List<String> commands = new ArrayList<>(); // "C4 0", "BF", ... as received

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private int chunk;
    private final byte[] chunkData = new byte[128];
    private ShadowBluetoothGatt link;

    private CardPeripheral(String address) {
        this.address = address;
    }

    /** Puts a card with this address and advertised name in range, already bonded to the phone. */
    public static CardPeripheral attach(String address, String name) {
        CardPeripheral card = new CardPeripheral(address);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        for (BluetoothAdapter a : new BluetoothAdapter[]{adapter, BluetoothAdapter.getDefaultAdapter()}) {
            ShadowBluetoothAdapter sa = Shadow.extract(a);
            sa.setEnabled(true);
            sa.setState(BluetoothAdapter.STATE_ON);
            BluetoothDevice device = a.getRemoteDevice(address);
            ShadowBluetoothDevice sd = Shadow.extract(device);
            sd.setName(name);
            sd.setBondState(BluetoothDevice.BOND_BONDED);
            sd.setGattConnectionInterceptor(card);
            sa.setBondedDevices(Collections.singleton(device));
        }
        return card;
    }

    /** The card advertises once: every BLE scan running on the phone gets it as a scan result. */
    public void advertise() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        ScanResult ad = new ScanResult(adapter.getRemoteDevice(address), null, -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback c : new ArrayList<>(scanner.getScanCallbacks())) {
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
        }
    }

    /** The card goes out of range: the phone sees the link drop. */
    public void dropLink() {
        link.notifyDisconnection(address);
    }

    /** Stores a payment card as the card reads it back; date "MM/YY", cvc 3 characters. */
    public void addCredit(int slot, String cardName, String number, String date, String cvc, String brand) {
        credit.put(slot, field(cardName) + field(number) + date + cvc + field(brand) + "0");
    }

    public void addMembership(int slot, String cardName, String number, String brand) {
        membership.put(slot, field(cardName) + field(number) + field(brand));
    }

    /** The name a record carries. */
    public static String recordName(String body) {
        return body.substring(2, 2 + Integer.parseInt(body.substring(0, 2)));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(GattAttributes.BLE_CARD_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(GattAttributes.UUID_CARD_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(GattAttributes.UUID_CARD_READ,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(GattAttributes.UUID_CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(read);
        sg.setGattCallback(new Link(sg.getGattCallback(), read));
        link = sg;
        // The link comes up a moment after connectGatt, as over the air.
        main.post(new Runnable() {
            @Override
            public void run() {
                sg.notifyConnection(address);
            }
        });
    }

    /** Passes every GATT event on to the app and reads the frames written to the card. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic read;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic read) {
            this.app = app;
            this.read = read;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue().clone();
            app.onCharacteristicWrite(gatt, c, status);
            final List<byte[]> reply = receive(frame);
            if (reply == null) {
                return;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (byte[] f : reply) {
                        read.setValue(f);
                        app.onCharacteristicChanged(gatt, read);
                    }
                }
            });
        }
    }

    /** Takes one written frame; returns the reply frames once a request is complete, else null. */
    List<byte[]> receive(byte[] frame) {
        byte[] check = frame.clone();
        check[check.length - 1] = 0;
        if (frame.length != 20 || frame[0] != 0x02 || Crc.compute(check) != frame[19]) {
            return null;   // a damaged frame is dropped
        }
        int cmd = frame[1] & 0xFF;
        if (cmd == 0xD2) {          // firmware chunk index, low byte first; 8 data frames follow
            chunk = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
            return null;
        }
        if (cmd == 0xD3) {          // firmware data frame number 1..8; the eighth ends the chunk
            System.arraycopy(frame, 3, chunkData, (frame[2] - 1) * 16, 16);
            if (frame[2] != 8 || mute) return null;
            if (refuse.remove(chunk)) return frames(0xC2, new byte[]{(byte) chunk, (byte) (chunk >> 8), 0x00});
            firmware.put(chunk, chunkData.clone());
            return frames(0xC2, new byte[]{(byte) chunk, (byte) (chunk >> 8), 0x01});
        }
        if (frame[3] == 1) request.reset();
        request.write(frame, 4, 15);
        if (frame[3] != frame[2]) return null;
        byte[] raw = request.toByteArray();
        int n = raw.length;
        while (n > 0 && raw[n - 1] == 0) n--;
        String p = new String(raw, 0, n, StandardCharsets.US_ASCII);
        commands.add(String.format("%02X", cmd) + (cmd < 0xD0 && n > 0 ? " " + p : ""));
        if (mute) return null;
        switch (cmd) {
            case 0xD1: firmware.clear(); return frames(0xC1, new byte[]{0x01});
            case 0xD4: {                // checksum lo, hi over every data byte taken: 01 = image accepted
                int sum = 0;
                for (byte[] c : firmware.values()) for (byte b : c) sum += b & 0xFF;
                return frames(0xC3, new byte[]{(byte) ((sum & 0xFFFF) == ((raw[0] & 0xFF) | (raw[1] & 0xFF) << 8) ? 0x01 : 0x00)});
            }
            default: return frames(cmd, answer(cmd, p));
        }
    }

    /** The card's answer to one request: its reply data. */
    private byte[] answer(int cmd, String p) {
        Map<Integer, String> list = p.startsWith("1") ? membership : credit;
        switch (cmd) {
            case 0xB3: return write(p);
            case 0xB4:                                  // delete all of a kind, or one: flag "1" "01" NN
                if (p.length() >= 6 && p.charAt(1) == '1') list.remove(Integer.parseInt(p.substring(4, 6)));
                else list.clear();
                return OK;
            case 0xB5: {                                // rename: flag NN slot NN name
                String body = list.get(Integer.parseInt(p.substring(1, 3)));
                if (body == null) return NOT_FOUND;
                list.put(Integer.parseInt(p.substring(1, 3)), p.substring(3) + body.substring(2 + recordName(body).length()));
                return OK;
            }
            case 0xB6: {                                // reorder: flag NN count, then the slots in their new order
                Map<Integer, String> order = new LinkedHashMap<>();
                for (int i = 3; i + 2 <= p.length(); i += 2) {
                    int slot = Integer.parseInt(p.substring(i, i + 2));
                    if (list.containsKey(slot)) order.put(slot, list.get(slot));
                }
                order.putAll(list);
                list.clear();
                list.putAll(order);
                return OK;
            }
            case 0xB7: mainCard = p.length() >= 4 ? Integer.parseInt(p.substring(2, 4)) : 0; return OK;
            case 0xB9: deviceName = p.substring(2, 2 + Integer.parseInt(p.substring(0, 2))); return OK;
            case 0xBB: bleMode = Integer.parseInt(p); return OK;
            case 0xBC: return ok(String.format("%02d%02d", credit.size(), membership.size()));
            case 0xBD: {                                // header: flag, count; then the slots
                StringBuilder s = new StringBuilder(p).append(String.format("%02d", list.size()));
                for (int slot : list.keySet()) s.append(String.format("%02d", slot));
                return ok(s.toString());
            }
            case 0xBE: {
                String body = list.get(Integer.parseInt(p.substring(1, 3)));
                return body == null ? NOT_FOUND : ok(p.charAt(0) + p.substring(1, 3) + body);
            }
            case 0xBF: return ok((passwordSet ? "1" : "0") + bleMode + String.format("%02d%02d", mainCard, deviceName.length())
                    + deviceName + (numbersHidden ? "0" : "1"));
            case 0xC4: locked = p.equals("1"); return OK;
            case 0xC5: passwordSet = p.startsWith("1"); return OK;   // flag, length, password: the flag is kept
            case 0xC6:                                  // initialise: the card forgets its cards and settings
                credit.clear();
                membership.clear();
                mainCard = 0;
                passwordSet = false;
                return OK;
            case 0xC7: numbersHidden = p.equals("0"); return OK;
            case 0xEA: {
                String b = String.valueOf(battery);
                return ok((char) b.length() + b);
            }
            case 0xF5: {
                byte[] r = new byte[2 + 9 + 2 + model.length()];
                System.arraycopy(OK, 0, r, 0, 2);
                for (int i = 0; i < 9; i++) r[2 + i] = (byte) versions[i];
                System.arraycopy((String.format("%02d", model.length()) + model).getBytes(StandardCharsets.US_ASCII), 0, r, 11, 2 + model.length());
                return r;
            }
            default: return new byte[]{0x6D, 0x00};    // unknown instruction
        }
    }

    /** B3 write as CardManager.sendCardRecord builds it (no flag byte: the kind shows in the layout). */
    private byte[] write(String p) {
        int slot = Integer.parseInt(p.substring(0, 2));
        int i = 2;
        String cardName = p.substring(i + 2, i += 2 + Integer.parseInt(p.substring(i, i + 2)));
        String number = p.substring(i + 2, i += 2 + Integer.parseInt(p.substring(i, i + 2)));
        if (p.startsWith("00", i)) {                    // membership: brand length 0, type digit, NN data
            membership.put(slot, field(cardName) + field(number) + p.substring(i));
            return OK;
        }
        String date = p.substring(i + 1, i += 1 + Integer.parseInt(p.substring(i, i + 1)));
        String holder = p.substring(i + 1, i += 1 + Integer.parseInt(p.substring(i, i + 1)));
        String brand = p.substring(i + 2, i += 2 + Integer.parseInt(p.substring(i, i + 2)));
        credit.put(slot, field(cardName) + field(number) + date + (holder + "000").substring(0, 3) + field(brand) + p.substring(i));
        return OK;
    }

    private static String field(String s) {
        return String.format("%02d", s.length()) + s;
    }

    private static byte[] ok(String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[2 + t.length];
        System.arraycopy(OK, 0, r, 0, 2);
        System.arraycopy(t, 0, r, 2, t.length);
        return r;
    }

    /** Reply notify frames: DD cmd len total seq data crc delimiter, at most 13 data bytes each. */
    static List<byte[]> frames(int cmd, byte[] data) {
        int total = Math.max(1, (data.length + 12) / 13);
        List<byte[]> out = new ArrayList<>();
        for (int seq = 1; seq <= total; seq++) {
            int from = (seq - 1) * 13, len = Math.min(13, data.length - from);
            byte[] f = new byte[len + 7];
            f[0] = (byte) 0xDD;
            f[1] = (byte) cmd;
            f[2] = (byte) (len + 2);
            f[3] = (byte) total;
            f[4] = (byte) seq;
            System.arraycopy(data, from, f, 5, len);
            f[len + 5] = Crc.compute(java.util.Arrays.copyOf(f, len + 5));
            f[len + 6] = 0x03;
            out.add(f);
        }
        return out;
    }
}
