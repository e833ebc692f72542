/*
 * Wraps one BluetoothGatt connection in a bound service and runs GATT operations one at a time.
 * Read, write and notification requests join a FIFO queue, and next() starts the head request as
 * current. The matching callback calls complete(), which answers the request's handler and starts
 * the next request; a request that cannot be looked up or started is answered at once and skipped.
 * Connection, discovery and bond events go to the handler passed to connect(), and notified values
 * go to the handler of the request that enabled them. Queue and gatt state is guarded by the
 * service's monitor, which the callbacks also take.
 */
package com.calterex.btsmart;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * GATT client for the BLE module's OTAU services. Requests run one at a time; each answer goes to the
 * request's handler with the request id under "CLIENTREQUESTID" (and the value under "CVALUE").
 * Connection events go to the handler given to connect().
 */
public class BtSmartService extends Service {
    /**
     * Message what codes for request handlers and the connection handler. A notification also
     * arrives as MESSAGE_CHARACTERISTIC_VALUE, so it looks like a read result carrying the
     * enabling request's id.
     */
    public static final int MESSAGE_CONNECTED = 2;
    public static final int MESSAGE_DISCONNECTED = 3;
    public static final int MESSAGE_CHARACTERISTIC_VALUE = 4;
    public static final int MESSAGE_REQUEST_FAILED = 5;
    public static final int MESSAGE_WRITE_COMPLETE = 11;
    public static final int MESSAGE_CHARACTERISTIC_NOT_FOUND = 14;
    public static final int MESSAGE_SERVICE_NOT_FOUND = 15;
    public static final int MESSAGE_BONDING = 16;
    public static final int MESSAGE_BONDED = 17;
    public static final int MESSAGE_BOND_NONE = 18;
    public static final int MESSAGE_NOTIFICATION_REGISTERED = 19;

    public static final String EXTRA_CLIENT_REQUEST_ID = "CLIENTREQUESTID";
    public static final String EXTRA_VALUE = "CVALUE";

    /**
     * Descriptor that next() writes with ENABLE_NOTIFICATION_VALUE to turn on notifications; a
     * characteristic without it fails its NOTIFY request.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Service and characteristic UUIDs of the OTAU profile, parsed once when the enum loads.
     */
    public enum OtauUuid {
        OTAU_APPLICATION_SERVICE("8a2e0001-1c3b-4e7a-9f61-5d4c3b2a1900"),
        OTAU_BOOTLOADER_SERVICE("8a2e0002-1c3b-4e7a-9f61-5d4c3b2a1900"),
        OTAU_CURRENT_APPLICATION("8a2e0010-1c3b-4e7a-9f61-5d4c3b2a1900"),
        OTAU_DATA_TRANSFER("8a2e0011-1c3b-4e7a-9f61-5d4c3b2a1900"),
        OTAU_TRANSFER_CONTROL("8a2e0012-1c3b-4e7a-9f61-5d4c3b2a1900"),
        OTAU_APPLICATION_READCSKEY("8a2e0013-1c3b-4e7a-9f61-5d4c3b2a1900"),
        OTAU_APPLICATION_READCSBLOCK("8a2e0014-1c3b-4e7a-9f61-5d4c3b2a1900"),
        OTAU_CSR_OTA_VERSION("8a2e0015-1c3b-4e7a-9f61-5d4c3b2a1900"),
        OTAU_BOOTLOADER_VERSION("8a2e0016-1c3b-4e7a-9f61-5d4c3b2a1900"),
        OTAU_BOOTLOADER_SOFTWARE_VERSION("8a2e0017-1c3b-4e7a-9f61-5d4c3b2a1900");

        private final UUID uuid;

        OtauUuid(String uuid) {
            this.uuid = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return uuid;
        }
    }

    /**
     * Returned by onBind so in-process clients can call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public BtSmartService getService() {
            return BtSmartService.this;
        }
    }

    /**
     * Request kinds; next() treats any type other than READ and WRITE as a notification request.
     */
    private static final int READ = 0, WRITE = 1, NOTIFY = 2;

    /**
     * One queued GATT operation. The id is only echoed back to the handler and never interpreted
     * here, and value is used only for WRITE.
     */
    private static class Request {
        final int type, id;
        final UUID service, characteristic;
        final byte[] value;
        final Handler handler;

        Request(int type, int id, UUID service, UUID characteristic, byte[] value, Handler handler) {
            this.type = type;
            this.id = id;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
            this.handler = handler;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Requests waiting to run, in arrival order. current is the request whose callback is awaited,
     * or null when idle, and add() starts the queue only when it is null.
     */
    private final LinkedList<Request> queue = new LinkedList<>();
    /**
     * Maps a characteristic UUID to the NOTIFY request that enabled it, so onCharacteristicChanged
     * can answer that request's handler. A later request for the same characteristic replaces the
     * entry, and the map is emptied on disconnect.
     */
    private final Map<UUID, Request> notifications = new HashMap<>();
    private Request current;
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private Handler connectionHandler;
    /**
     * refreshOnConnect marks a connection opened with refresh, and refreshing marks a discovery
     * started by refreshAttributes(). The next onServicesDiscovered reports both and clears them.
     */
    private boolean refreshOnConnect, refreshing;

    /**
     * Turns system bond-state broadcasts for the connected device into MESSAGE_BONDED,
     * MESSAGE_BONDING or MESSAGE_BOND_NONE. Broadcasts for other devices, or arriving when no
     * device is set, are dropped, and any other state, including an absent extra, counts as none.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (d == null || device == null || !d.getAddress().equals(device.getAddress())) {
                return;
            }
            int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            sendConnection(bond == BluetoothDevice.BOND_BONDED ? MESSAGE_BONDED
                    : bond == BluetoothDevice.BOND_BONDING ? MESSAGE_BONDING : MESSAGE_BOND_NONE, null);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's whole life and unregistered in onDestroy.
        registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(bondReceiver);
        disconnect();
        super.onDestroy();
    }

    /**
     * Connects and discovers services, then sends MESSAGE_CONNECTED to connectionHandler. With refresh, that
     * first message asks for the attributes to be refreshed (REFRESH_ATTRIBUTE) instead.
     */
    public synchronized void connect(BluetoothDevice device, Handler connectionHandler, boolean refresh) {
        // Closing the previous connection first also empties the queue, so requests never carry
        // over to a new device.
        disconnect();
        this.device = device;
        this.connectionHandler = connectionHandler;
        this.refreshOnConnect = refresh;
        // autoConnect false asks for a direct connection. Results arrive on gattCallback, which
        // starts discovery once connected.
        gatt = device.connectGatt(this, false, gattCallback);
    }

    public synchronized void disconnect() {
        clearRequests();
        notifications.clear();
        // gatt is set to null before closing. A later disconnection callback from this connection
        // then no longer matches gatt and does not close it again.
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            current.disconnect();
            current.close();
        }
    }

    /** Drops the cached attribute table and discovers again; the result comes with REFRESH_ATTRIBUTE_DONE. */
    public synchronized void refreshAttributes() {
        if (gatt == null) {
            return;
        }
        try {
            // Calls a no-argument method named refresh on the gatt through reflection. If the
            // method is absent or fails, the stack trace is printed and discovery still runs.
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set before discovery so that onServicesDiscovered reports REFRESH_ATTRIBUTE_DONE as
        // true.
        refreshing = true;
        gatt.discoverServices();
    }

    public synchronized void clearRequests() {
        // Drops waiting requests and forgets the running one. A callback still due for that
        // request finds current null or a different request, and complete() ignores it.
        queue.clear();
        current = null;
    }

    public void requestCharacteristicValue(int id, UUID service, UUID characteristic, Handler handler) {
        add(new Request(READ, id, service, characteristic, null, handler));
    }

    public void requestCharacteristicNotification(int id, UUID service, UUID characteristic, Handler handler) {
        add(new Request(NOTIFY, id, service, characteristic, null, handler));
    }

    public void writeCharacteristicValue(int id, UUID service, UUID characteristic, byte[] value, Handler handler) {
        add(new Request(WRITE, id, service, characteristic, value, handler));
    }

    /**
     * Starts the queue only when nothing is running; otherwise the request waits until complete()
     * or a failure calls next().
     */
    private synchronized void add(Request r) {
        queue.add(r);
        if (current == null) {
            next();
        }
    }

    private synchronized void next() {
        // Takes the head request. An empty queue leaves current null, so the next add() starts
        // work again.
        current = queue.poll();
        if (current == null) {
            return;
        }
        Request r = current;
        // With no connection the service lookup yields null, so each waiting request is answered
        // MESSAGE_SERVICE_NOT_FOUND in turn.
        BluetoothGattService s = gatt == null ? null : gatt.getService(r.service);
        if (s == null) {
            answer(r, MESSAGE_SERVICE_NOT_FOUND, null);
            // Failures are answered at once and the queue moves on by recursion, one level for
            // each failed request in a row.
            next();
            return;
        }
        BluetoothGattCharacteristic c = s.getCharacteristic(r.characteristic);
        if (c == null) {
            answer(r, MESSAGE_CHARACTERISTIC_NOT_FOUND, null);
            next();
            return;
        }
        boolean started;
        if (r.type == READ) {
            started = gatt.readCharacteristic(c);
        } else if (r.type == WRITE) {
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            c.setValue(r.value);
            started = gatt.writeCharacteristic(c);
        } else {
            BluetoothGattDescriptor d = c.getDescriptor(CCC);
            // Registered before the descriptor write so that values notified right after enabling
            // reach the handler.
            notifications.put(r.characteristic, r);
            // Order matters: local notification delivery is turned on first, then the descriptor
            // value is set, then the write is sent. The chain stops at the first false.
            started = gatt.setCharacteristicNotification(c, true) && d != null
                    && d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && gatt.writeDescriptor(d);
        }
        // When an operation cannot be started, the call returns false and no callback follows. The
        // request is therefore answered here and the queue moves on.
        if (!started) {
            answer(r, MESSAGE_REQUEST_FAILED, null);
            next();
        }
    }

    /** Ends the running request when the callback is for its characteristic. */
    private synchronized void complete(UUID characteristic, int what, byte[] value) {
        // Matching uses the characteristic UUID only. A callback for another characteristic, or
        // one arriving after clearRequests(), leaves the queue unchanged.
        Request r = current;
        if (r == null || !r.characteristic.equals(characteristic)) {
            return;
        }
        answer(r, what, value);
        next();
    }

    /**
     * Every answer carries the request id; the value is added only when one is given, that is, for
     * successful reads and for notifications.
     */
    private static void answer(Request r, int what, byte[] value) {
        Message msg = r.handler.obtainMessage(what);
        Bundle b = new Bundle();
        b.putInt(EXTRA_CLIENT_REQUEST_ID, r.id);
        if (value != null) {
            b.putByteArray(EXTRA_VALUE, value);
        }
        msg.setData(b);
        r.handler.sendMessage(msg);
    }

    private void sendConnection(int what, Bundle data) {
        // Read once into a local. Events before connect(), or with a null handler, are dropped.
        Handler h = connectionHandler;
        if (h == null) {
            return;
        }
        Message msg = h.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        h.sendMessage(msg);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Services are discovered on every connection. MESSAGE_CONNECTED is sent only after
            // discovery, from onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (BtSmartService.this) {
                    clearRequests();
                    notifications.clear();
                    // Only the current connection is closed here; a callback from a connection
                    // that disconnect() or connect() already replaced finds gatt changed.
                    // MESSAGE_DISCONNECTED is sent either way.
                    if (gatt == g) {
                        gatt.close();
                        gatt = null;
                    }
                }
                sendConnection(MESSAGE_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Flattens the UUIDs of every service, and of all their characteristics together, into
            // two arrays for the connection handler.
            List<ParcelUuid> services = new ArrayList<>();
            List<ParcelUuid> characteristics = new ArrayList<>();
            for (BluetoothGattService s : g.getServices()) {
                services.add(new ParcelUuid(s.getUuid()));
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    characteristics.add(new ParcelUuid(c.getUuid()));
                }
            }
            Bundle b = new Bundle();
            b.putParcelableArray("SERVUUID_ARRAY", services.toArray(new ParcelUuid[0]));
            b.putParcelableArray("CHARAUUID_ARRAY", characteristics.toArray(new ParcelUuid[0]));
            b.putBoolean("REFRESH_ATTRIBUTE", refreshOnConnect);
            b.putBoolean("REFRESH_ATTRIBUTE_DONE", refreshing);
            // Cleared after copying so that a later discovery does not report a refresh again.
            refreshOnConnect = false;
            refreshing = false;
            sendConnection(MESSAGE_CONNECTED, b);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The value is taken from the characteristic at callback time and sent only on
            // GATT_SUCCESS. Any other status answers MESSAGE_REQUEST_FAILED.
            complete(c.getUuid(), status == BluetoothGatt.GATT_SUCCESS ? MESSAGE_CHARACTERISTIC_VALUE : MESSAGE_REQUEST_FAILED,
                    status == BluetoothGatt.GATT_SUCCESS ? c.getValue() : null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            complete(c.getUuid(), status == BluetoothGatt.GATT_SUCCESS ? MESSAGE_WRITE_COMPLETE : MESSAGE_REQUEST_FAILED, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // The descriptor's characteristic UUID matches the running NOTIFY request, which is
            // answered MESSAGE_NOTIFICATION_REGISTERED on success.
            complete(d.getCharacteristic().getUuid(),
                    status == BluetoothGatt.GATT_SUCCESS ? MESSAGE_NOTIFICATION_REGISTERED : MESSAGE_REQUEST_FAILED, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            Request r;
            // The lookup runs under the lock but the answer is sent outside it. Notifications do
            // not touch the queue, so they may arrive between other requests.
            synchronized (BtSmartService.this) {
                r = notifications.get(c.getUuid());
            }
            if (r != null) {
                answer(r, MESSAGE_CHARACTERISTIC_VALUE, c.getValue());
            }
        }
    };
}
