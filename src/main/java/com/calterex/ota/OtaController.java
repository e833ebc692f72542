/*
 * Runs the over-the-air update of a BLE device on top of BtSmartService. It binds the service,
 * opens connections for one listener, and turns OTA steps into numbered GATT requests whose
 * results come back, by request id, to the handler from OtaHandlerHolder. In application mode it
 * reads CS keys or CS blocks from the application service and then reboots into the bootloader. In
 * bootloader mode it reads versions and keys, answers the challenge, selects the application and
 * streams the image in CHUNK-byte writes. mergeCsKeys must run before beginDownload, because it
 * patches the device's keys into the image and keeps that image for sending.
 */
package com.calterex.ota;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.calterex.btsmart.BtSmartService;
import com.calterex.btsmart.BtSmartService.OtauUuid;
import com.calterex.ota.OtaProtocol.CsBlockId;
import com.calterex.ota.OtaProtocol.OtaState;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OTAU engine: drives BtSmartService for ConnectionHandler (connection events) and OtaHandlerHolder
 * (request results), and reports to one OtaListener.
 * Written values: application CURRENT_APPLICATION {0} reboots into the bootloader; bootloader
 * CURRENT_APPLICATION {appId}; TRANSFER_CONTROL {2} start, {3} pause, {4} complete, {6} abort (the status
 * values the bootloader reports back); READCSKEY {key lo, hi}; READCSBLOCK {offset lo, hi, length lo, hi}
 * in words. A key or block value is then read from DATA_TRANSFER. The image holds the CS block at its start:
 * a key with word offset n lies at byte 2n.
 */
public class OtaController {
    public static final String USER_KEY_PATH = Environment.getExternalStorageDirectory().getPath() + "/csr/userkey.properties";

    /** Longest challenge accepted: one AES block. */
    static final int CHALLENGE_LENGTH = 16;
    private static final byte[] CHALLENGE_KEY = "calterex-otau-k1".getBytes();

    /** Request id of values read from, or notified on, the application's DATA_TRANSFER. */
    private static final int APP_VALUE_ID = 26;
    /**
     * Milliseconds an image write may go unacknowledged before timeoutRunnable pauses the
     * transfer.
     */
    private static final long DATA_TIMEOUT = 10000L;
    /**
     * Bytes per image write; sendNextChunk sends the image in slices of at most this size.
     */
    private static final int CHUNK = 20;

    /**
     * Set by init(); getInstance() returns null until then, and each init() replaces it with a new
     * controller that binds the service again.
     */
    private static OtaController instance;

    private final ConnectionHandler connectionHandler;
    private final OtaHandlerHolder handlerHolder;
    /**
     * Main-looper handler that runs timeoutRunnable; other classes reach it through
     * getTimeoutHandler().
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private BtSmartService service;
    /**
     * Set when connect() is called before the bind completes; onServiceConnected then makes the
     * delayed connection once.
     */
    private boolean connectOnBind;
    private OtaListener listener;
    private BluetoothDevice device;
    /**
     * GATT service that holds the application characteristics; setServiceUuid can replace this
     * default.
     */
    private UUID appService = OtauUuid.OTAU_APPLICATION_SERVICE.getUuid();

    /**
     * Flags set from outside through the setters; they choose between CS-block and CS-key reads
     * and decide whether the OTA version is read.
     */
    private boolean csBlockReadAvailable, csKeyReadAvailable, bootloaderVersionAvailable, otaVersionAvailable;
    private boolean refreshAttributeDone, meshDevice, userKeyEnabled;
    /**
     * Pending CS-key reads as {request id, key id} pairs, which startApplicationReads() sends and
     * then empties.
     */
    private final List<int[]> applicationReads = new ArrayList<>();

    /**
     * segments is the key database layout. merged collects values keyed by address, and
     * mergeCsKeys prefers it over its own arguments.
     */
    private ArrayList<FirmwareSegment> segments;
    private final ArrayList<FirmwareSegment> merged = new ArrayList<>();
    private String encryptionRoot;
    private byte[] image;
    /**
     * sent counts acknowledged image bytes. pending is the length of the write in flight, which
     * only acknowledgeChunk() adds to sent.
     */
    private int sent, pending;
    /**
     * stopped blocks further chunks until beginDownload() clears it.
     */
    private boolean transferring, stopped;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the LocalBinder, so the service object is used directly in-process.
            service = ((BtSmartService.LocalBinder) binder).getService();
            if (connectOnBind) {
                connectOnBind = false;
                service.connect(device, connectionHandler, false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs only when the service connection is lost; unregister() clears service itself.
            service = null;
        }
    };

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // the last image write was never acknowledged: pause the transfer and report the write failure
            writeBootloader(18, OtauUuid.OTAU_TRANSFER_CONTROL, new byte[]{3});
            if (listener != null) {
                listener.onOtaMessageUpdate(7);
            }
        }
    };

    private OtaController(Context context) {
        connectionHandler = new ConnectionHandler("OtaConnection");
        handlerHolder = new OtaHandlerHolder("OtaRequests");
        // Binding is asynchronous, and service stays null until onServiceConnected;
        // BIND_AUTO_CREATE starts the service if needed.
        context.bindService(new Intent(context, BtSmartService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static void init(Context context) {
        instance = new OtaController(context);
    }

    public static OtaController getInstance() {
        return instance;
    }

    OtaListener getListener() {
        return listener;
    }

    public void connect(BluetoothDevice device, OtaListener listener) {
        this.device = device;
        this.listener = listener;
        // Every new connection starts from the idle state. refresh is false, so the first
        // discovery reports no refresh request.
        OtaProtocol.setState(OtaState.STATE_OTA_IDLE);
        if (service == null) {
            connectOnBind = true;
        } else {
            service.connect(device, connectionHandler, false);
        }
    }

    public void unregister(Context context) {
        listener = null;
        clearPending();
        // Android does not call onServiceDisconnected for an explicit unbind, so service is
        // cleared here.
        context.unbindService(connection);
        service = null;
    }

    public void setMeshDevice(boolean meshDevice) {
        this.meshDevice = meshDevice;
    }

    public void setUserKeyEnabled(boolean enabled) {
        userKeyEnabled = enabled;
    }

    public void clearPending() {
        // Cancels the pending write timeout as well as the queued GATT requests.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (service != null) {
            service.clearRequests();
        }
    }

    public boolean isActive() {
        return listener != null && service != null;
    }

    // ---- requests ----

    private void request(int type, int id, UUID svc, OtauUuid ch, byte[] value) {
        // type 0 reads, 1 writes, and any other value enables notifications. Without a bound
        // service the handler gets MESSAGE_SERVICE_NOT_FOUND with the id, the same answer as for
        // an absent GATT service.
        Handler h = handlerHolder.getHandler();
        if (service == null) {
            Message msg = h.obtainMessage(BtSmartService.MESSAGE_SERVICE_NOT_FOUND);
            Bundle b = new Bundle();
            b.putInt(BtSmartService.EXTRA_CLIENT_REQUEST_ID, id);
            msg.setData(b);
            h.sendMessage(msg);
        } else if (type == 0) {
            service.requestCharacteristicValue(id, svc, ch.getUuid(), h);
        } else if (type == 1) {
            service.writeCharacteristicValue(id, svc, ch.getUuid(), value, h);
        } else {
            service.requestCharacteristicNotification(id, svc, ch.getUuid(), h);
        }
    }

    private void readBootloader(int id, OtauUuid ch) {
        request(0, id, OtauUuid.OTAU_BOOTLOADER_SERVICE.getUuid(), ch, null);
    }

    private void writeBootloader(int id, OtauUuid ch, byte[] value) {
        request(1, id, OtauUuid.OTAU_BOOTLOADER_SERVICE.getUuid(), ch, value);
    }

    /**
     * Packs two values as 16-bit little-endian words: le16(8, 3) gives {8, 0, 3, 0}, and bits
     * above 16 are dropped.
     */
    private static byte[] le16(int a, int b) {
        return new byte[]{(byte) a, (byte) (a >> 8), (byte) b, (byte) (b >> 8)};
    }

    // ---- application mode ----

    boolean isRefreshAttributeDone() {
        return refreshAttributeDone;
    }

    void setRefreshAttributeDone(boolean done) {
        refreshAttributeDone = done;
    }

    void refreshAttributes() {
        if (service != null) {
            service.refreshAttributes();
        }
    }

    void setCsBlockReadAvailable(boolean available) {
        csBlockReadAvailable = available;
    }

    void setCsKeyReadAvailable(boolean available) {
        csKeyReadAvailable = available;
    }

    public boolean isCsKeyReadAvailable() {
        return csKeyReadAvailable;
    }

    void setBootloaderVersionAvailable(boolean available) {
        bootloaderVersionAvailable = available;
    }

    void setOtaVersionAvailable(boolean available) {
        otaVersionAvailable = available;
    }

    void setServiceUuid(UUID uuid) {
        appService = uuid;
    }

    /** The application's current-application value; its reply (id 13) ends a refresh. */
    void initApplicationCharacteristics() {
        request(0, 13, appService, OtauUuid.OTAU_CURRENT_APPLICATION, null);
    }

    void enableApplicationNotifications() {
        // Notified values carry APP_VALUE_ID, the same id that DATA_TRANSFER reads use, so both
        // reach the handler the same way.
        request(2, APP_VALUE_ID, appService, OtauUuid.OTAU_DATA_TRANSFER, null);
    }

    void resetReadState() {
        // Restarts block reading at the first CsBlockId and forgets values merged before.
        OtaProtocol.csBlock = CsBlockId.READ_CS_BLOCK_BUILD_ID;
        merged.clear();
    }

    /** true when the application can read CS blocks (else the CS keys are read one by one). */
    boolean isCsBlockReadAvailable() {
        return csBlockReadAvailable;
    }

    void queueApplicationRead(int reqId, int csKeyId) {
        applicationReads.add(new int[]{reqId, csKeyId});
    }

    /** Runs the queued CS-key reads, then the switch to the bootloader follows them in the queue. */
    void startApplicationReads() {
        for (int[] r : applicationReads) {
            // Each key read writes the little-endian key id to READCSKEY and then reads
            // DATA_TRANSFER. The queue runs them in this order, so each read sees the key just
            // selected; key 17 is written as {17, 0}.
            request(1, r[0], appService, OtauUuid.OTAU_APPLICATION_READCSKEY, new byte[]{(byte) r[1], (byte) (r[1] >> 8)});
            request(0, APP_VALUE_ID, appService, OtauUuid.OTAU_DATA_TRANSFER, null);
        }
        applicationReads.clear();
        // Called as soon as the requests are queued, not after their answers arrive.
        if (listener != null) {
            listener.onOtauEnabled(true);
        }
    }

    void readOtaVersion() {
        if (otaVersionAvailable) {
            request(0, 28, appService, OtauUuid.OTAU_CSR_OTA_VERSION, null);
        } else {
            // Without the OTA version characteristic, block reading starts at once.
            refreshVersionInfo();
        }
    }

    void continueAfterRefresh() {
        if (listener != null) {
            listener.onConnectionStateUpdate(BtSmartService.MESSAGE_CONNECTED);
        }
        resetReadState();
        // Without CS-block reads, keys 1, 2, 17 and 18 are read one by one under request ids 3 to
        // 6; these are the codes of the address, crystal trim, identity root and encryption root
        // blocks.
        if (!csBlockReadAvailable) {
            queueApplicationRead(3, 1);
            queueApplicationRead(4, 2);
            queueApplicationRead(5, 17);
            queueApplicationRead(6, 18);
            startApplicationReads();
        } else {
            readOtaVersion();
        }
    }

    public void setSegments(ArrayList<FirmwareSegment> segments) {
        this.segments = segments;
    }

    public ArrayList<FirmwareSegment> getSegments() {
        return segments;
    }

    public void updateSegment(FirmwareSegment segment) {
        // Replaces the segment with the same address, else appends, so each address appears at
        // most once.
        for (int i = 0; i < merged.size(); i++) {
            if (merged.get(i).address == segment.address) {
                merged.set(i, segment);
                return;
            }
        }
        merged.add(segment);
    }

    private FirmwareSegment findSegment(int address) {
        // Returns the first database segment with that address, or null when none matches or no
        // database is set.
        if (segments != null) {
            for (FirmwareSegment s : segments) {
                if (s.address == address) {
                    return s;
                }
            }
        }
        return null;
    }

    public void refreshCsBlocks() {
        CsBlockId b = OtaProtocol.csBlock;
        CsBlockId[] all = CsBlockId.values();
        // Steps to the next block in declaration order; after the last block, or from null, it
        // becomes null. For example, BUILD_ID moves to BT_ADDRESS and ENCRYPTION_ROOT moves to
        // null.
        OtaProtocol.csBlock = b == null || b.ordinal() + 1 >= all.length ? null : all[b.ordinal() + 1];
    }

    /** Reads the current CS block, or, when none is left, reports that OTA can be enabled. */
    public void refreshVersionInfo() {
        CsBlockId b = OtaProtocol.csBlock;
        if (b == null) {
            if (listener != null) {
                listener.onOtauEnabled(true);
            }
            return;
        }
        // The database's index and size take priority over the enum defaults. With no entry,
        // BT_ADDRESS asks for le16(8, 3) = {8, 0, 3, 0}, meaning three words from word 8.
        FirmwareSegment s = findSegment(b.getCode());
        OtaProtocol.setState(OtaState.STATE_OTA_INIT_READ_CS_BLOCK);
        // Request id 20 selects the block, and the DATA_TRANSFER read queued after it returns the
        // block's value.
        request(1, 20, appService, OtauUuid.OTAU_APPLICATION_READCSBLOCK,
                s != null ? le16(s.index, s.size) : le16(b.offset, b.length));
        request(0, APP_VALUE_ID, appService, OtauUuid.OTAU_DATA_TRANSFER, null);
    }

    /** Reboots the device into its bootloader. */
    public void startOtau() {
        request(1, 7, appService, OtauUuid.OTAU_CURRENT_APPLICATION, new byte[]{0});
    }

    void onDisconnected() {
        OtaProtocol.setConnectionState(OtaProtocol.ConnectionState.STATE_DISCONNECTED);
        // No write can be acknowledged once the link is gone, so the pending timeout is dropped.
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    void reconnect() {
        OtaProtocol.setState(OtaState.STATE_OTA_RECONNECT_GATT);
        if (listener != null) {
            listener.onOtaStateUpdate(OtaState.STATE_OTA_RECONNECT_GATT);
        }
        if (service != null) {
            // refresh true makes the first MESSAGE_CONNECTED carry REFRESH_ATTRIBUTE, asking the
            // handler to refresh the cached attributes.
            service.connect(device, connectionHandler, true);
        }
    }

    // ---- bootloader mode ----

    public void configureTransfer() {
        // Enables notifications on the bootloader's TRANSFER_CONTROL under request id 8.
        request(2, 8, OtauUuid.OTAU_BOOTLOADER_SERVICE.getUuid(), OtauUuid.OTAU_TRANSFER_CONTROL, null);
    }

    public void readVersion() {
        readBootloader(11, OtauUuid.OTAU_BOOTLOADER_VERSION);
    }

    boolean isBootloaderVersionAvailable() {
        return bootloaderVersionAvailable;
    }

    public void readSoftwareVersion() {
        readBootloader(27, OtauUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION);
    }

    /** Asks the bootloader for CS key csKeyId; sendNext() then reads its value. */
    public void writeRegister(int reqId, int csKeyId) {
        writeBootloader(reqId, OtauUuid.OTAU_APPLICATION_READCSKEY, new byte[]{(byte) csKeyId, (byte) (csKeyId >> 8)});
    }

    /** Reads the bootloader's DATA_TRANSFER: a requested CS key value, else the challenge. */
    public void sendNext() {
        readBootloader(9, OtauUuid.OTAU_DATA_TRANSFER);
    }

    byte[] encryptChallenge(byte[] challenge) {
        // With user keys disabled, the challenge array itself is returned unchanged.
        if (!userKeyEnabled) {
            return challenge;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CHALLENGE_KEY, "AES"));
            // The challenge is zero-padded or cut to CHALLENGE_LENGTH bytes, so NoPadding always
            // gets exactly one block; a 10-byte challenge gains 6 zero bytes. A crypto failure
            // returns null.
            return cipher.doFinal(Arrays.copyOf(challenge, CHALLENGE_LENGTH));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    void writeChallengeResponse(byte[] response) {
        writeBootloader(10, OtauUuid.OTAU_DATA_TRANSFER, response);
    }

    boolean isTransferInProgress() {
        return transferring;
    }

    boolean hasEncryptionKey() {
        return encryptionRoot != null;
    }

    void requestEncryptionKey() {
        // Selects CS key 18, the encryption root code, under id 24, then queues the value read
        // under id 9.
        writeRegister(24, 18);
        sendNext();
    }

    /** Asks the bootloader for its transfer-control status (id 25). */
    void continueTransfer() {
        readBootloader(25, OtauUuid.OTAU_TRANSFER_CONTROL);
    }

    public void setApplicationId(int appId) {
        writeBootloader(12, OtauUuid.OTAU_CURRENT_APPLICATION, new byte[]{(byte) appId});
    }

    public void enableOtau() {
        writeBootloader(14, OtauUuid.OTAU_TRANSFER_CONTROL, new byte[]{2});
    }

    public void cancelOta() {
        writeBootloader(19, OtauUuid.OTAU_TRANSFER_CONTROL, new byte[]{6});
    }

    // ---- image ----

    /**
     * Writes the CS keys into the image: the segments given to updateSegment, or else the four values
     * placed by the key database (or the default offsets). Resets the progress.
     */
    public boolean mergeCsKeys(byte[] data, String btAddress, int xtalTrim, String identityRoot, String encryptionRoot) {
        try {
            if (data == null) {
                throw new IncorrectImageException();
            }
            List<FirmwareSegment> keys = merged;
            // Values in merged take priority. Only when merged is empty are the arguments used,
            // and each null argument is skipped.
            if (keys.isEmpty()) {
                keys = new ArrayList<>();
                // Colons are removed and the hex bytes reversed, so the last pair of the text
                // becomes the first byte.
                addKey(keys, CsBlockId.READ_CS_BLOCK_BT_ADDRESS, btAddress == null ? null : reversed(hex(btAddress.replace(":", ""))));
                // xtalTrim is packed as a little-endian word: 0x1234 gives {0x34, 0x12}.
                addKey(keys, CsBlockId.READ_CS_BLOCK_XLST, new byte[]{(byte) xtalTrim, (byte) (xtalTrim >> 8)});
                addKey(keys, CsBlockId.READ_CS_BLOCK_IDENTITY_ROOT, identityRoot == null ? null : hex(identityRoot));
                addKey(keys, CsBlockId.READ_CS_BLOCK_ENCRYPTION_ROOT, encryptionRoot == null ? null : hex(encryptionRoot));
            }
            for (FirmwareSegment k : keys) {
                // Word index k.index lies at byte 2 * k.index. A key at index 8 with 6 data bytes
                // needs an image of at least 22 bytes.
                if (k.index < 0 || 2 * k.index + k.data.length > data.length) {
                    throw new IncorrectImageException("CS key " + k.name + " lies outside the image");
                }
                // data is patched in place and kept as the image, so the caller's array changes.
                System.arraycopy(k.data, 0, data, 2 * k.index, k.data.length);
            }
            // Stored even when merged values were used, so hasEncryptionKey() reflects only this
            // argument.
            this.encryptionRoot = encryptionRoot;
            image = data;
            sent = 0;
            pending = 0;
            return true;
        } catch (IncorrectImageException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void addKey(List<FirmwareSegment> keys, CsBlockId id, byte[] value) {
        if (value == null) {
            return;
        }
        FirmwareSegment s = findSegment(id.getCode());
        // Uses the database layout if it has the key code, else the enum's default word offset and
        // length. A longer value is cut to the segment's data, and a shorter one leaves the tail
        // untouched.
        FirmwareSegment k = s != null ? new FirmwareSegment(s.name, s.address, s.index, s.size)
                : new FirmwareSegment(id.name(), id.getCode(), id.offset, id.length);
        System.arraycopy(value, 0, k.data, 0, Math.min(value.length, k.data.length));
        keys.add(k);
    }

    private static byte[] hex(String s) {
        // Reads two hex digits per byte. An odd last digit is ignored, and a non-hex pair throws
        // NumberFormatException, which mergeCsKeys does not catch.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static byte[] reversed(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }

    public void beginDownload() {
        // Starts from byte 0 and clears any earlier stop before the first chunk is sent.
        transferring = true;
        stopped = false;
        sent = 0;
        pending = 0;
        sendNextChunk();
    }

    /** Sends the next chunk of the image (id 16), or, once all is sent, the transfer-complete command (id 17). */
    void sendNextChunk() {
        if (stopped || image == null) {
            return;
        }
        // Once every byte is acknowledged, the complete command {4} is written instead of data.
        if (sent >= image.length) {
            writeBootloader(17, OtauUuid.OTAU_TRANSFER_CONTROL, new byte[]{4});
            return;
        }
        // A 45-byte image goes out as 20, 20 and 5 bytes. Only acknowledgeChunk() moves sent, so
        // calling this again without it resends the same slice.
        pending = Math.min(CHUNK, image.length - sent);
        writeBootloader(16, OtauUuid.OTAU_DATA_TRANSFER, Arrays.copyOfRange(image, sent, sent + pending));
        // Each chunk arms the timeout. stopDataTransfer, clearPending and onDisconnected remove
        // it; otherwise timeoutRunnable pauses the transfer when it runs.
        timeoutHandler.postDelayed(timeoutRunnable, DATA_TIMEOUT);
    }

    /** The last write was acknowledged: its bytes count as sent. */
    void acknowledgeChunk() {
        sent += pending;
        pending = 0;
    }

    void reportProgress() {
        if (listener != null && image != null && image.length > 0) {
            // The percentage uses integer division: 40 of 45 bytes reports 88.
            listener.onOtaProgressUpdate(sent * 100 / image.length, image.length, sent);
        }
    }

    void stopDataTransfer() {
        // Blocks sendNextChunk until beginDownload runs again; writes already queued still run.
        stopped = true;
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    Handler getTimeoutHandler() {
        return timeoutHandler;
    }

    Runnable getTimeoutRunnable() {
        return timeoutRunnable;
    }

    /** The device left after the transfer completed (it restarts into the new application). */
    void finishTransfer(boolean done) {
        // With done false, transferring stays true. Either way the image is released and the state
        // returns to idle.
        transferring = !done;
        image = null;
        OtaProtocol.setState(OtaState.STATE_OTA_IDLE);
    }
}
