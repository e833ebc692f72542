// Stand-in for the e-card's BLE module during an OTA update (there is no module on the host): plays the module for
// com.calterex.btsmart.BtSmartService under Robolectric, with the UUIDs of BtSmartService.OtauUuid.
// Application mode: OTAU application service (current application, data transfer, read CS key, read CS block,
// OTA version). A write to current application reboots the module into its bootloader: the link drops and the
// module comes back with the same address offering the bootloader service (bootloader and software version,
// current application, data transfer, transfer control, read CS key).
// CS-key request {key lo, hi} and CS-block request {word offset lo, hi, word length lo, hi} put the value in
// data transfer for the app to read. In the bootloader, data transfer first holds a challenge that the app
// writes back; after transfer control 2 (start) each data-transfer write is image bytes, kept in `image`;
// 3 pauses, 4 completes (the module restarts into the new application), 6 aborts.
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calterex.btsmart.BtSmartService.OtauUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static com.calterex.btsmart.BtSmartService.OtauUuid.*;

public final class OtaModule implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // CS-block layout in words: key id -> {offset, length}; build id at word 0.
    private static final int[][] LAYOUT = {{1, 8, 3}, {2, 12, 1}, {17, 16, 8}, {18, 24, 8}};

    public final String address;
    public int buildId = 7;
    public final Map<Integer, byte[]> csKeys = new LinkedHashMap<>();   // key id -> value as stored
    public boolean bootloader;
    public int transferControl;                                        // last command written
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final byte[] challenge = new byte[16];
    private boolean authenticated;
    private ShadowBluetoothGatt link;
    private BluetoothGattCharacteristic dataTransfer;

    private OtaModule(String address) {
        this.address = address;
        byte[] a = new byte[6];
        for (int i = 0; i < 6; i++) {   // the address is stored low byte first
            a[i] = (byte) Integer.parseInt(address.substring(15 - 3 * i, 17 - 3 * i), 16);
        }
        csKeys.put(1, a);
        csKeys.put(2, new byte[]{0x1A, 0x00});
        csKeys.put(17, fill(0x11));
        csKeys.put(18, fill(0x91));
    }

    /** Puts a module in application mode with this address in range, bonded to the phone. */
    public static OtaModule attach(String address, String name) {
        OtaModule module = new OtaModule(address);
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
            sd.setCreatedBond(true);
            sd.setGattConnectionInterceptor(module);
            sa.setBondedDevices(Collections.singleton(device));
        }
        return module;
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** The CS block as the application reads it: build id, then each key at its word offset. */
    public byte[] csBlock() {
        byte[] b = new byte[64];
        b[0] = (byte) buildId;
        b[1] = (byte) (buildId >> 8);
        for (int[] k : LAYOUT) {
            System.arraycopy(csKeys.get(k[0]), 0, b, 2 * k[1], 2 * k[2]);
        }
        return b;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattService s = new BluetoothGattService((bootloader ? OTAU_BOOTLOADER_SERVICE : OTAU_APPLICATION_SERVICE).getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dataTransfer = add(sg, s, OTAU_DATA_TRANSFER, true);
        add(sg, s, OTAU_CURRENT_APPLICATION, false).setValue(new byte[]{1});
        add(sg, s, OTAU_APPLICATION_READCSKEY, false);
        if (bootloader) {
            add(sg, s, OTAU_TRANSFER_CONTROL, true).setValue(new byte[]{1});
            add(sg, s, OTAU_BOOTLOADER_VERSION, false).setValue(new byte[]{6});
            add(sg, s, OTAU_BOOTLOADER_SOFTWARE_VERSION, false).setValue("BL-1.2".getBytes());
            new java.util.Random().nextBytes(challenge);
            authenticated = false;
            dataTransfer.setValue(challenge.clone());
        } else {
            add(sg, s, OTAU_APPLICATION_READCSBLOCK, false);
            add(sg, s, OTAU_CSR_OTA_VERSION, false).setValue(new byte[]{6});
        }
        sg.addDiscoverableService(s);
        sg.setGattCallback(new Link(sg.getGattCallback()));
        link = sg;
        main.post(new Runnable() {
            @Override
            public void run() {
                sg.notifyConnection(address);
            }
        });
    }

    private static BluetoothGattCharacteristic add(ShadowBluetoothGatt sg, BluetoothGattService s, OtauUuid id, boolean notify) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id.getUuid(), BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notify) {
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            sg.allowCharacteristicNotification(c);
        }
        s.addCharacteristic(c);
        return c;
    }

    /** Takes one write; returns the GATT status. */
    private int write(UUID ch, byte[] v) {
        if (ch.equals(OTAU_CURRENT_APPLICATION.getUuid()) && !bootloader) {
            bootloader = true;          // reboot into the bootloader a moment after the write is acknowledged
            restart();
        } else if (ch.equals(OTAU_APPLICATION_READCSKEY.getUuid())) {
            byte[] key = csKeys.get((v[0] & 0xFF) | (v[1] & 0xFF) << 8);
            if (key == null) return BluetoothGatt.GATT_FAILURE;
            dataTransfer.setValue(key.clone());
        } else if (ch.equals(OTAU_APPLICATION_READCSBLOCK.getUuid())) {
            int offset = (v[0] & 0xFF) | (v[1] & 0xFF) << 8, length = (v[2] & 0xFF) | (v[3] & 0xFF) << 8;
            dataTransfer.setValue(Arrays.copyOfRange(csBlock(), 2 * offset, 2 * (offset + length)));
        } else if (ch.equals(OTAU_DATA_TRANSFER.getUuid()) && bootloader) {
            if (transferControl == 2) {
                image.write(v, 0, v.length);
            } else if (!authenticated && Arrays.equals(v, challenge)) {
                authenticated = true;
            } else {
                return BluetoothGatt.GATT_FAILURE;
            }
        } else if (ch.equals(OTAU_TRANSFER_CONTROL.getUuid())) {
            if (!authenticated) return BluetoothGatt.GATT_FAILURE;
            transferControl = v[0];
            if (transferControl == 2) image.reset();
            if (transferControl == 4) {
                bootloader = false;     // runs the new application
                restart();
            }
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private void restart() {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                link.notifyDisconnection(address);
            }
        }, 300);
    }

    private static byte[] fill(int from) {
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) b[i] = (byte) (from + i);
        return b;
    }

    /** Passes the GATT events on to the app a moment later, as over the air, and reads the writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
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
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor d, final int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(gatt, d, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, final int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicRead(gatt, c, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, int status) {
            final int st = write(c.getUuid(), c.getValue().clone());
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(gatt, c, st);
                }
            });
        }
    }
}
