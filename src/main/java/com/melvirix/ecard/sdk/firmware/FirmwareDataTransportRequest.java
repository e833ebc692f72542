/*
 * Streams firmware data to the card one segment at a time over BLE and reports the outcome through
 * its callback. start registers a message handler on the service, then each segment's frames are
 * written one by one, and each write-complete message triggers the next write. After the last
 * frame it waits for the card's reply. The reply is gathered in the receive buffer until complete,
 * checked against the segment's index, and then either advances to the next segment after a short
 * delay or resends the whole segment. Cancelling, finishing and failing all unregister the
 * handler, and each step checks the cancelled flag first.
 */
package com.melvirix.ecard.sdk.firmware;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.core.DeviceAddressStore;
import com.melvirix.ecard.sdk.core.GattAttributes;
import com.melvirix.ecard.sdk.protocol.BufferFactory;
import com.melvirix.ecard.sdk.protocol.CardTransfer;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;

import java.lang.ref.WeakReference;
import java.util.List;

public class FirmwareDataTransportRequest implements BleRequest
{
    private static final String TAG = "UpdateTransportRequest";

    /**
     * Installed on the service by start and removed by detachService; every GATT event this
     * request reacts to arrives through it.
     */
    private final Handler handler = new RequestHandler(this);

    private ResponseCallback<Void> callback;
    private TransportListener listener;
    private BluetoothLeService bluetoothLeService;

    private CardTransfer transfer;
    /**
     * Collects reply fragments for the current segment; reset before each send or resend so bytes
     * from an earlier attempt never mix into the new reply.
     */
    private ReceiveBuffer receiveBuffer;
    private boolean verbose;

    private boolean holdNextSegment; // never set; segments always continue
    /**
     * Set by cancel and cleared by start; checked at the top of each step and by the handler, so
     * late messages and the delayed segment post do nothing.
     */
    private boolean cancelled;

    /**
     * Both indices start at -1 and are pre-incremented, so the first call of sendNextSegment or
     * sendNextPacket works on index 0.
     */
    private int segmentIndex;
    private int packetIndex;

    private List<byte []> packets; // frames of the current segment
    /**
     * Reset to 0 whenever a new segment begins; the request fails once this passes 50, so a
     * segment gets one first send plus at most 50 resends.
     */
    private int retryCount; // retries of the current segment

    public FirmwareDataTransportRequest(CardTransfer transfer, ResponseCallback<Void> callback)
    {
        this.transfer = transfer;
        this.callback = callback;

        this.receiveBuffer = BufferFactory.newBufferC2();
        // Verbose defaults to on, so every received fragment is echoed to the listener unless
        // setVerbose(false) is called.
        this.verbose = true;
    }

    @Override
    public void cancel()
    {
        // Only flags and unregisters: the request stops without calling the callback, so the owner
        // hears nothing further from it.
        this.cancelled = true;
        this.detachService();
    }

    public void start(BluetoothLeService bluetoothLeService)
    {
        this.bluetoothLeService = bluetoothLeService;
        // The handler must be registered before the first write so that the write-complete message
        // for frame 0 is delivered.
        this.bluetoothLeService.setMessageHandler(handler);

        this.cancelled = false;

        this.packetIndex = -1;
        this.segmentIndex = -1;

        // With segmentIndex at -1 this begins segment 0; an empty chunk list reports success at
        // once without writing anything.
        this.sendNextSegment();
    }

    public void setListener(TransportListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    private void sendNextSegment()
    {
        if (this.cancelled)
        {
            Logger.debug(FirmwareDataTransportRequest.TAG, "sendNextSegmentIfPossible: mCancelled == TRUE!!!");
            return;
        }

        this.segmentIndex += 1;
        this.retryCount = 0;

        // Example: with 3 chunks, indexes 0 to 2 are sent, and the call that raises the index to 3
        // finishes successfully.
        if (this.transfer.chunks.size() <= this.segmentIndex)
        {
            this.notifyTransport(">> Sent all firmware data");
            this.finishSuccess();
            return;
        }

        // The listener receives the bare segment number, for example "0" for the first segment.
        notifyTransport(String.valueOf(this.segmentIndex));

        this.packets = this.transfer.chunks.get(this.segmentIndex).frames;
        this.receiveBuffer.reset();

        // Resetting packetIndex to -1 makes sendNextPacket start from the segment's first frame.
        this.packetIndex = -1;
        this.sendNextPacket();
    }

    private void retrySegment()
    {
        if (this.cancelled) return;

        // The first failed reply makes retryCount 1; the 51st failed reply makes it 51 and fails
        // the request with code 1.
        this.retryCount += 1;
        if (this.retryCount > 50)
        {
            this.fail(1);
            return;
        }

        notifyTransport(">> Retry: " + this.retryCount);

        // The resend keeps the same segmentIndex, so isValidResponse still expects this chunk's
        // index in the reply.
        this.packets = this.transfer.chunks.get(this.segmentIndex).frames;
        this.receiveBuffer.reset();

        this.packetIndex = -1;
        this.sendNextPacket();
    }

    private void sendNextPacket()
    {
        if (this.cancelled)
        {
            Logger.debug(FirmwareDataTransportRequest.TAG, "sendNextPacketIfPossible: sendNextPacketIfPossible: mCancelled == TRUE!!!");
            return;
        }

        // Called once to start a segment and then once per write-complete message, so frames go
        // out strictly one at a time.
        this.packetIndex += 1;

        Logger.info(FirmwareDataTransportRequest.TAG, "packet = " + this.packetIndex + " / " + this.packets.size());

        // all packets of the segment written; wait for the card's response
        if (this.packets.size() <= this.packetIndex) return;

        // A rejected write ends the whole transfer at once; resends happen only through
        // retrySegment, driven by the card's reply.
        if (!this.writePacket(this.packets.get(this.packetIndex)))
        {
            Logger.error(FirmwareDataTransportRequest.TAG, "ERROR, sendNextPacketIfPossible: writeCharacteristic(" + DeviceAddressStore.toHexString(this.packets.get(this.packetIndex)) + ") returns FALSE!!!");
            this.fail(1);
        }
    }

    private void detachService() {
        if (this.bluetoothLeService != null) {
            this.bluetoothLeService.setMessageHandler(null);
            this.bluetoothLeService = null;
        }
    }

    private boolean writePacket(byte[] sendValue)
    {
        // After cancel or finish the service reference is null, so a write attempted then returns
        // false instead of throwing.
        if (this.bluetoothLeService == null)
        {
            Logger.error(FirmwareDataTransportRequest.TAG, "ERROR, writeCharacteristic: mBluetoothLeService == null!!!");
            return false;
        }

        // Returns the service's immediate result; completion is reported later as handler message
        // 5.
        boolean isSuccess = this.bluetoothLeService.writeCharacteristic(GattAttributes.BLE_CARD_SERVICE, GattAttributes.UUID_CARD_WRITE, sendValue);
        if (!isSuccess)
        {
            notifyTransport("TX Failed" + " (" + DeviceAddressStore.toHexString(sendValue) + ")");
        }

        return isSuccess;
    }

    private void onGattRead(Bundle data)
    {
        byte[] readValue = data.getByteArray("CVAL");

        if (this.verbose)
        {
            notifyTransport("RX: " + DeviceAddressStore.toHexString(readValue));
        }

        // Fragments accumulate until the buffer reports a complete reply; a partial reply just
        // waits for the next message.
        this.receiveBuffer.feed(readValue);
        if (!this.receiveBuffer.isComplete())
        {
            Logger.debug(FirmwareDataTransportRequest.TAG, "onGattRead: Not done.");
            return;
        }

        try
        {
            byte[] fullResponse = this.receiveBuffer.getData();
            // Validity is checked first because isSuccessResponse reads byte 2, and
            // isValidResponse guarantees it exists by requiring at least 3 bytes.
            if (isValidResponse(fullResponse))
            {
                boolean isSuccess = isSuccessResponse(fullResponse);
                if (isSuccess)
                {
                    if (!this.holdNextSegment) {
                        // The next segment starts 20 ms later through a Handler bound to the
                        // current thread's Looper, not directly inside this message callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FirmwareDataTransportRequest.this.sendNextSegment();
                            }
                        }, 20L);
                    }
                }
                else
                {
                    Logger.info(FirmwareDataTransportRequest.TAG, "onGattRead: isSuccessResponse(" + DeviceAddressStore.toHexString(fullResponse) + ") returns FALSE. Retry!!!");
                    // A well-formed reply whose status byte is not 1 resends the same segment.
                    this.retrySegment();
                }
            }
            else
            {
                Logger.error(FirmwareDataTransportRequest.TAG, "ERROR, onGattRead: isValidResponse(" + DeviceAddressStore.toHexString(fullResponse) + ") returns FALSE!!!");

                notifyTransport(">> invalid response");

                // A reply naming a different segment index is not retried; it ends the transfer
                // with code 1.
                this.fail(1);
            }
        }
        catch (Exception e)
        {
            // Any exception while reading or checking the reply ends the transfer with code 1 and
            // does not propagate into the handler.
            Logger.error(FirmwareDataTransportRequest.TAG, "Failed parse.." + e);
            this.fail(1);
        }
    }

    private boolean isSuccessResponse(byte[] fullResponse)
    {
        // Byte 2 of the reply is the status; only the value 1 counts as success.
        return fullResponse[2] == 1;
    }

    // the response starts with the segment index, low byte first
    private boolean isValidResponse(byte[] fullResponse)
    {
        if (fullResponse.length < 3) return false;

        CardTransfer.Chunk lastRequestedChunk = this.transfer.chunks.get(this.segmentIndex);

        // Compares with the chunk's own index field, low 16 bits only; for index 300 (0x012C) the
        // reply must begin 0x2C, 0x01.
        return fullResponse[0] == (byte) lastRequestedChunk.index
                && fullResponse[1] == (byte) (lastRequestedChunk.index >> 8);
    }

    public void onWriteComplete(Bundle data)
    {
        // Each confirmed write triggers the next frame; once the frames run out, sendNextPacket
        // returns and the request waits for the reply.
        this.sendNextPacket();
    }

    private void onWriteFailed(Bundle data)
    {
        notifyTransport("TX: failed");
        // A failed-write message ends the transfer with code 1; the segment is not resent.
        this.fail(1);
    }

    private void finishSuccess()
    {
        // Unregistering before the callback means that a handler installed on the service by the
        // callback's next step is not cleared afterwards.
        this.detachService();
        this.callback.onResponse(null);
    }

    /**
     * Every failure path in this class reports code 1.
     */
    private void fail(int code)
    {
        this.detachService();
        this.callback.onError(code);
    }

    private void notifyTransport(String message)
    {
        // Messages are dropped after cancel and when no listener is set.
        if (this.listener != null && !this.cancelled) this.listener.onTransport(message);
    }

    private static class RequestHandler extends Handler
    {
        /**
         * The weak reference lets the request be collected even while the service still holds this
         * handler; messages that arrive after that are logged and dropped.
         */
        private final WeakReference<FirmwareDataTransportRequest> ref;

        public RequestHandler(FirmwareDataTransportRequest request)
        {
            this.ref = new WeakReference<>(request);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FirmwareDataTransportRequest request = this.ref.get();

            if (request == null)
            {
                Logger.error(TAG, "ERROR, handleMessage: request == null!!!");
                return;
            }

            if (request.cancelled)
            {
                Logger.error(FirmwareDataTransportRequest.TAG, "ERROR, handleMessage: request.mCancelled == TRUE!!!");
                return;
            }

            // Message 4 carries a reply fragment, 5 confirms a write and 6 reports a failed write;
            // other codes are ignored.
            switch(msg.what)
            {
                case 4:
                    request.onGattRead(msg.getData());
                    break;

                case 5:
                    request.onWriteComplete(msg.getData());
                    break;

                case 6:
                    request.onWriteFailed(msg.getData());
                    break;
                default:
                    break;
            }
        }
    }
}
