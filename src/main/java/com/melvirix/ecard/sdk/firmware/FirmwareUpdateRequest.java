/*
 * Runs a complete firmware update as three BLE requests in sequence: header frames through a
 * CardPacketRequest, the firmware data through FirmwareDataTransportRequest, then a
 * FirmwareCompleteRequest. Each stage starts the next from its success callback, with a 200 ms
 * pause between header and data. The running stage is held in currentRequest so that cancel and
 * setVerbose can reach it. A failure in any stage ends the update with a stage-specific error
 * code, and both success and failure unregister the service's message handler before calling back.
 */
package com.melvirix.ecard.sdk.firmware;

import android.os.Handler;

import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.protocol.BufferFactory;
import com.melvirix.ecard.sdk.protocol.CardTransfer;

public class FirmwareUpdateRequest implements BleRequest
{
    private TransportListener listener;
    private ResponseCallback<String> callback;

    private BluetoothLeService bluetoothLeService;
    private CardTransfer transfer;
    private boolean verbose;
    /**
     * The stage that is running, or null between stages; each stage's callback clears it before
     * starting the next, so the next step's cancel of a leftover request skips the one that just
     * finished.
     */
    private BleRequest currentRequest;
    private boolean cancelled;
    /**
     * Set by start; every elapsed-time report measures from here, so the times include the 200 ms
     * pause between stages.
     */
    private long startTime;

    public FirmwareUpdateRequest(CardTransfer transfer, ResponseCallback<String> callback)
    {
        this.transfer = transfer;
        this.callback = callback;
    }

    @Override
    public void cancel() {
        this.cancelled = true;

        // Cancelling the child stops its own steps; the cancelled flag here then stops any pending
        // step, including the delayed start of the data stage.
        if (this.currentRequest != null) this.currentRequest.cancel();
        this.detachService();
    }

    public void start(BluetoothLeService bluetoothLeService)
    {
        this.bluetoothLeService = bluetoothLeService;
        this.cancelled = false;
        this.startTime = System.currentTimeMillis();

        // This class never registers a message handler itself; it only clears one in
        // detachService.
        this.sendFirmwareStart();
    }
    @Override
    public void setVerbose(boolean debug) {
        // Applied to the running stage now and passed to the data stage when it starts; the header
        // and completion stages are not given it.
        this.verbose = debug;

        if (this.currentRequest != null)
            this.currentRequest.setVerbose(debug);
    }

    private void sendFirmwareStart() {
        if (this.cancelled) {
            Logger.debug("FirmwareUpdateRequest", "sendFirmwareStart: mCancelled = TRUE.");
            return;
        }

        if (this.bluetoothLeService == null) {
            Logger.error("FirmwareUpdateRequest", "ERROR, sendFirmwareStart: service == null.");
            return;
        }

        if (this.currentRequest != null) this.currentRequest.cancel();

        // The header stage uses the C1 receive buffer; its string response is only reported, not
        // checked.
        CardPacketRequest request = new CardPacketRequest(this.transfer.headerFrames, BufferFactory.newBufferC1(), new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                Logger.debug("FirmwareUpdateRequest", "CardPacketRequest: onResponse: response: " + response);

                FirmwareUpdateRequest.this.reportTransport("FirmwareUpdateStart >> " + response);

                FirmwareUpdateRequest.this.currentRequest = null;

                // The data stage starts 200 ms after the header reply; sendFirmwareData rechecks
                // cancelled because cancel may happen during the pause.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FirmwareUpdateRequest.this.sendFirmwareData();
                    }
                }, 200L);
            }

            @Override
            public void onError(int error) {
                Logger.error("FirmwareUpdateRequest", "0000 ERROR, CardPacketRequest: onError: error = " + error);

                FirmwareUpdateRequest.this.currentRequest = null;

                // Error codes identify the stage: 2 for header, 3 for data, 4 for completion; 1
                // means the service was gone when the data stage was due.
                FirmwareUpdateRequest.this.fail(2);
            }

            @Override
            public void onSuccess() {}
        });

        // The listener is handed over when a stage is created, so calling setListener after a
        // stage has started does not reach that stage.
        request.setTransportListener(this.listener);
        request.start(this.bluetoothLeService);

        this.currentRequest = request;
    }

    private void sendFirmwareData()
    {
        if (this.cancelled) {
            Logger.debug("FirmwareUpdateRequest", "sendFirmwareData: mCancelled = TRUE.");
            return;
        }

        if (this.bluetoothLeService == null) {
            Logger.error("FirmwareUpdateRequest", "ERROR, sendFirmwareData: service == null.");
            this.fail(1);
            return;
        }

        if (this.currentRequest != null) this.currentRequest.cancel();

        FirmwareDataTransportRequest request = new FirmwareDataTransportRequest(this.transfer, new ResponseCallback<Void>() {
            @Override
            public void onResponse(Void response) {
                Logger.debug("FirmwareUpdateRequest", "123 FirmwareUpdateDataTransportRequest: onResponse: response: " + response);

                FirmwareUpdateRequest.this.reportTransport(" 123 FirmwareUpdateData >> success firmware data sent (" + (System.currentTimeMillis() - FirmwareUpdateRequest.this.startTime) + " ms)");

                FirmwareUpdateRequest.this.currentRequest = null;

                // Runs inside the data request's callback, after that request has already
                // unregistered its handler.
                FirmwareUpdateRequest.this.sendFirmwareComplete();
            }

            @Override
            public void onError(int error) {
                Logger.error("FirmwareUpdateRequest", "ERROR, FirmwareUpdateDataTransportRequest: onError: error: " + error);

                FirmwareUpdateRequest.this.currentRequest = null;

                // The data stage's own code (1 in every case of that class) is only reported to
                // the listener; the caller receives 3.
                FirmwareUpdateRequest.this.reportTransport("FirmwareUpdateData >> failed firmware data sent (" + (System.currentTimeMillis() - FirmwareUpdateRequest.this.startTime) + " ms) : " + error);
                FirmwareUpdateRequest.this.fail(3);
            }

            @Override
            public void onSuccess() {}
        });

        request.setListener(this.listener);
        request.setVerbose(this.verbose);
        request.start(this.bluetoothLeService);

        this.currentRequest = request;
    }

    private void sendFirmwareComplete()
    {
        if (this.cancelled) {
            Logger.debug("FirmwareUpdateRequest", "sendFirmwareComplete: mCancelled = TRUE.");
            return;
        }

        if (this.bluetoothLeService == null) {
            Logger.error("FirmwareUpdateRequest", "ERROR, sendFirmwareComplete: service == null.");
            return;
        }

        if (this.currentRequest != null) this.currentRequest.cancel();

        FirmwareCompleteRequest request = new FirmwareCompleteRequest(this.transfer, new ResponseCallback<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                Logger.debug("FirmwareUpdateRequest", "456 FirmwareCompleteRequest: onResponse: response: " + response);

                FirmwareUpdateRequest.this.reportTransport(">> Update Complete: Success (" + (System.currentTimeMillis() - FirmwareUpdateRequest.this.startTime) + " ms)");

                // currentRequest is cleared only after the owner has been notified, so it still
                // refers to the completion stage during the owner's callbacks.
                FirmwareUpdateRequest.this.notifySuccess("456 Firmware update success!");

                FirmwareUpdateRequest.this.currentRequest = null;
            }

            @Override
            public void onError(int error) {
                Logger.error("FirmwareUpdateRequest", "ERROR, FirmwareCompleteRequest: onError: error: " + error);

                FirmwareUpdateRequest.this.currentRequest = null;

                FirmwareUpdateRequest.this.fail(4);
            }

            @Override
            public void onSuccess() {}
        });

        request.setListener(this.listener);
        request.start(this.bluetoothLeService);

        this.currentRequest = request;
    }

    private void detachService()
    {
        if (this.bluetoothLeService != null)
        {
            // This also removes whatever handler a child stage had registered, since they share
            // the same service.
            this.bluetoothLeService.setMessageHandler(null);
            this.bluetoothLeService = null;
        }
    }

    public void setListener(TransportListener listener)
    {
        this.listener = listener;
    }

    private void notifySuccess(String resp) {
        this.detachService();

        this.callback.onResponse(resp);
        // The caller gets onResponse with the message text, then onSuccess.
        this.callback.onSuccess();
    }

    private void fail(int code) {
        this.detachService();

        // Only the stage code reaches the caller; the child's own error value appears only in logs
        // or listener messages.
        this.callback.onError(code);
    }

    private void reportTransport(String message)
    {
        // Suppressed after cancel, so a cancelled update sends no further progress text.
        if (this.listener != null && !this.cancelled) this.listener.onTransport(message);
    }
}
