package com.melvirix.ecard.sdk.firmware;

import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.protocol.BufferFactory;
import com.melvirix.ecard.sdk.protocol.CardTransfer;

/**
 * Last step of an MCU update: sends the parameter frames (0xD4: checksum, key type, key index,
 * mode) and waits for the card's 0xC3 reply. The card accepts the image with 0x01 as the first
 * reply byte; any other reply is reported as ERROR_REJECTED.
 */
public class FirmwareCompleteRequest implements BleRequest {
    public static final int ERROR_REJECTED = 5;

    private final CardPacketRequest request;

    public FirmwareCompleteRequest(CardTransfer transfer, final ResponseCallback<Boolean> callback) {
        request = new CardPacketRequest(transfer.trailerFrames, BufferFactory.newBufferC3(), new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                if (response.startsWith("01")) {
                    callback.onResponse(Boolean.TRUE);
                } else {
                    callback.onError(ERROR_REJECTED);
                }
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    public void setListener(TransportListener listener) {
        request.setTransportListener(listener);
    }

    public void start(BluetoothLeService service) {
        request.start(service);
    }

    @Override
    public void cancel() {
        request.cancel();
    }

    @Override
    public void setVerbose(boolean verbose) {
        request.setVerbose(verbose);
    }
}
