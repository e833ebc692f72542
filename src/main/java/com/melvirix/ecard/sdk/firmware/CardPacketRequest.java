package com.melvirix.ecard.sdk.firmware;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.core.DeviceAddressStore;
import com.melvirix.ecard.sdk.core.GattAttributes;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;

import java.util.List;

/**
 * One card request: writes the request frames one at a time, each after the service reports the
 * previous write done (message 5), gathers the notification frames (message 4, "CVAL") in the
 * reply buffer, and answers with the reply as upper-case hex pairs separated by spaces
 * ("90 00 31 32"), or with an error code. Callbacks run on the main thread; none after cancel().
 */
public class CardPacketRequest implements BleRequest {
    public static final int ERROR_WRITE = 1;         // the write could not be started
    public static final int ERROR_WRITE_FAILED = 2;  // the card refused a write
    public static final int ERROR_TIMEOUT = 3;       // no write ack or complete reply in time
    private static final long TIMEOUT_MS = 5000;

    private final List<byte[]> frames;
    private final ReceiveBuffer buffer;
    private final ResponseCallback callback;
    private TransportListener listener;
    private BluetoothLeService service;
    private boolean verbose = true;
    private boolean finished;
    private int next;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (finished) return;
            switch (msg.what) {
                case 4:
                    onRead(msg.getData());
                    break;
                case 5:
                    writeNext();
                    break;
                case 6:
                    fail(ERROR_WRITE_FAILED);
                    break;
                default:
                    break;
            }
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            report("timeout");
            fail(ERROR_TIMEOUT);
        }
    };

    public CardPacketRequest(List<byte[]> frames, ReceiveBuffer buffer, ResponseCallback callback) {
        this.frames = frames;
        this.buffer = buffer;
        this.callback = callback;
    }

    public void start(BluetoothLeService service) {
        this.service = service;
        finished = false;
        next = 0;
        buffer.reset();
        service.setMessageHandler(handler);
        writeNext();
    }

    public void setTransportListener(TransportListener listener) {
        this.listener = listener;
    }

    @Override
    public void cancel() {
        finished = true;
        handler.removeCallbacks(timeout);
    }

    @Override
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    private void writeNext() {
        if (next >= frames.size()) return; // all written: wait for the reply
        byte[] frame = frames.get(next++);
        if (verbose) report("TX: " + DeviceAddressStore.toHexString(frame));
        armTimeout();
        if (!service.writeCharacteristic(GattAttributes.BLE_CARD_SERVICE, GattAttributes.UUID_CARD_WRITE, frame)) {
            fail(ERROR_WRITE);
        }
    }

    private void onRead(Bundle data) {
        byte[] value = data.getByteArray("CVAL");
        if (value == null) return;
        if (verbose) report("RX: " + DeviceAddressStore.toHexString(value));
        buffer.feed(value);
        if (!buffer.isComplete()) {
            armTimeout();
            return;
        }
        finished = true;
        handler.removeCallbacks(timeout);
        callback.onResponse(DeviceAddressStore.toHexString(buffer.getData()));
    }

    private void armTimeout() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    private void fail(int code) {
        if (finished) return;
        finished = true;
        handler.removeCallbacks(timeout);
        callback.onError(code);
    }

    private void report(String line) {
        if (listener != null && !finished) listener.onTransport(line);
    }
}
