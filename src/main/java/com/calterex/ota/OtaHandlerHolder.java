/*
 * Turns Bluetooth Smart result messages into OTA state changes, controller calls and listener
 * callbacks. A single handler on the main looper receives each message. Its what field names the
 * kind of result, and its data carries a client request id and, for values, a byte array. Write
 * completions set the shared OtaProtocol state, and characteristic values are decoded by request
 * id or by that state, so the order of completions decides how later values are read. Failures are
 * mapped to numeric message codes, and some completions call OtaController to configure, continue
 * or feed the transfer.
 */
package com.calterex.ota;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.calterex.btsmart.BtSmartService;

import java.lang.ref.WeakReference;

/**
 * Owns one OtaMessageHandler bound to the main looper and exposes it as a plain Handler, so code
 * posting BtSmartService result messages can reach it.
 */
class OtaHandlerHolder {
    /**
     * Set once by the constructor through createHandler.
     */
    private OtaMessageHandler handler;

    /**
     * Static nested, so it holds no reference to the holder; it reaches the controller through
     * OtaController.getInstance on each message instead.
     */
    private static class OtaMessageHandler extends Handler {
        /**
         * Last value received in a CS block read state; it is overwritten by each such message,
         * including null or oversized ones that are not forwarded.
         */
        byte[] lastValue = null;

        private OtaMessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Dispatches on msg.what first and then on the client request id; for characteristic
         * values, the current OtaProtocol state also decides how the bytes are decoded. Returns
         * early for an oversized challenge or an unusable CS block value.
         */
        @Override
        public final void handleMessage(Message msg) {
            // The controller is looked up afresh on every message. If there is none, or it has no
            // listener, listener is null: characteristic values are then ignored entirely, while
            // write completions still update the protocol state.
            WeakReference<OtaController> weakManager = new WeakReference<>(OtaController.getInstance());
            OtaListener listener;
            if (weakManager.get() != null) {
                listener = weakManager.get().getListener();
            } else {
                listener = null;
            }
            byte[] value;
            // Bundle.getInt returns 0 when the key is absent, so a message without an id is
            // handled as id 0; a failure with no id reports message code 0.
            int clientRequestId = msg.getData().getInt("CLIENTREQUESTID");
            switch (msg.what) {
                case BtSmartService.MESSAGE_CHARACTERISTIC_VALUE:
                    if (listener != null) {
                        // Ids 11, 13, 25 and 27 to 29 are decoded directly. Id 9 is instead
                        // interpreted according to the current protocol state in the else-if chain
                        // below.
                        if (clientRequestId != 9) {
                            if (clientRequestId != 11) {
                                if (clientRequestId != 13) {
                                    if (clientRequestId != 25) {
                                        switch (clientRequestId) {
                                            case 27:
                                                // The whole byte array becomes the string, decoded
                                                // with the platform default charset.
                                                listener.onSoftwareVersionUpdate(new String(msg.getData().getByteArray("CVALUE")));
                                                break;
                                            case 28:
                                                // The byte is sign-extended, so 0x05 reports "5"
                                                // while 0x80 would report "-128".
                                                listener.onCsrOtaVersionUpdate("" + (int) msg.getData().getByteArray("CVALUE")[0]);
                                                break;
                                            case 29:
                                                listener.onApplicationVersionUpdate(new String(msg.getData().getByteArray("CVALUE")));
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        // Widened to short with its sign, so 0x02 gives 2 and 0xFF
                                        // gives -1.
                                        byte otaTxState = msg.getData().getByteArray("CVALUE")[0];
                                        listener.onOtaTransferControlStatus((short) otaTxState);
                                    }
                                } else if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_REFRESH_ATTRIBUTES) {
                                    final OtaController manager = weakManager.get();
                                    // Continue once the attributes have had time to refresh
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (manager != null) {
                                                manager.continueAfterRefresh();
                                            }
                                        }
                                    }, 10000L);
                                }
                            } else {
                                // %d of a Byte prints a signed decimal, e.g. 0x0A gives "10".
                                listener.onBootloaderVersionUpdate(String.format("%d", new Object[]{Byte.valueOf(msg.getData().getByteArray("CVALUE")[0])}));
                            }
                        } else if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL) {
                            byte[] data = msg.getData().getByteArray("CVALUE");
                            String str = "";
                            // The bootloader reports the address in reverse byte order
                            for (int i = data.length - 1; i >= 0; i--) {
                                str = str + String.format("%02X:", new Object[]{Byte.valueOf(data[i])});
                            }
                            listener.onBtAddressUpdate(str.substring(0, str.length() - 1));
                        } else if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL) {
                            listener.onCrystalTrimUpdate(msg.getData().getByteArray("CVALUE")[0]);
                        } else if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL) {
                            value = msg.getData().getByteArray("CVALUE");
                            String identityRootStr = "";
                            // Lowercase hex with no separators, so {0x0A, 0xFF} yields "0aff"; the
                            // encryption root below uses the same encoding.
                            for (byte octet : value) {
                                identityRootStr = identityRootStr + String.format("%02x", new Object[]{Byte.valueOf(octet)});
                            }
                            listener.onIdentityRootUpdate(identityRootStr);
                        } else if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL) {
                            value = msg.getData().getByteArray("CVALUE");
                            String encryptionRootStr = "";
                            for (byte octet : value) {
                                encryptionRootStr = encryptionRootStr + String.format("%02x", new Object[]{Byte.valueOf(octet)});
                            }
                            listener.onEncryptionRootUpdate(encryptionRootStr);
                        } else {
                            // The state and listener are updated before the value is checked, so
                            // even a rejected challenge leaves the protocol in the challenge-read
                            // state.
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
                            listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
                            value = msg.getData().getByteArray("CVALUE");
                            if (value != null && weakManager.get() != null) {
                                // A challenge longer than CHALLENGE_LENGTH is reported as message
                                // 5 and ends handling. A null value or missing controller skips
                                // both encryption and reply, and if encryptChallenge returns null
                                // no response is written.
                                if (value.length > OtaController.CHALLENGE_LENGTH) {
                                    if (listener != null) {
                                        listener.onOtaMessageUpdate(5);
                                    }
                                    return;
                                }
                                byte[] encryptedChallange = weakManager.get().encryptChallenge(value);
                                if (encryptedChallange != null) {
                                    weakManager.get().writeChallengeResponse(encryptedChallange);
                                }
                            }
                        }
                        // Reached after the branches above, whatever the request id. From here on,
                        // only the current state decides which callback receives the value.
                        if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS) {
                            value = msg.getData().getByteArray("CVALUE");
                            String btAddress = "";
                            for (byte octet : value) {
                                // Unlike the bootloader path, bytes keep their received order,
                                // uppercase and colon-separated, so {0xAA, 0x01} becomes "AA:01".
                                btAddress = btAddress + String.format("%02X:", new Object[]{Byte.valueOf(octet)});
                            }
                            listener.onBtAddressUpdate(btAddress.substring(0, btAddress.length() - 1));
                            break;
                        }
                        if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM) {
                            // Only the first byte is used, sign-extended into the int parameter.
                            listener.onCrystalTrimUpdate(msg.getData().getByteArray("CVALUE")[0]);
                            break;
                        }
                        if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT) {
                            value = msg.getData().getByteArray("CVALUE");
                            String identityRoot = "";
                            for (byte octet : value) {
                                identityRoot = identityRoot + String.format("%02x", new Object[]{Byte.valueOf(octet)});
                            }
                            listener.onIdentityRootUpdate(identityRoot);
                            break;
                        }
                        if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT) {
                            value = msg.getData().getByteArray("CVALUE");
                            String encryptionRoot = "";
                            for (byte octet : value) {
                                encryptionRoot = encryptionRoot + String.format("%02x", new Object[]{Byte.valueOf(octet)});
                            }
                            listener.onEncryptionRootUpdate(encryptionRoot);
                            break;
                        }
                        // Values outside the two CS block read states are dropped. During transfer
                        // control they are dropped silently; otherwise, if the value has more than
                        // two bytes, its first two bytes are logged as signed ints.
                        if (OtaProtocol.getState() != OtaProtocol.OtaState.STATE_OTA_INIT_READ_CS_BLOCK && OtaProtocol.getState() != OtaProtocol.OtaState.STATE_OTA_READ_CS_BLOCK) {
                            if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_SET_TRANSFER_CTRL) {
                                break;
                            }
                            byte[] ignoredValue = msg.getData().getByteArray("CVALUE");
                            if (ignoredValue != null && ignoredValue.length > 2) {
                                Log.d("OtaMessageHandler", "onNotify was ignored,state :=" + OtaProtocol.getState().name() + ",value[0]=" + (int) ignoredValue[0] + ",value[1]=" + (int) ignoredValue[1]);
                            }
                            break;
                        }
                        // lastValue is stored even when it is then rejected. Values of at most 16
                        // bytes, empty included, reach onCsBlockData, while null or longer values
                        // end handling.
                        this.lastValue = msg.getData().getByteArray("CVALUE");
                        if (this.lastValue != null && this.lastValue.length <= 16) {
                            listener.onCsBlockData(this.lastValue);
                            break;
                        }
                        return;
                    }
                    break;
                // Failed requests translate the request id into a listener message code. For
                // example, id 3 gives 1, id 9 gives 5 (the same code as a too-long challenge) and
                // id 16 gives 7. Ids without a case, such as 10, are passed through unchanged.
                case BtSmartService.MESSAGE_REQUEST_FAILED:
                    switch (clientRequestId) {
                        case 3:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(1);
                            }
                            break;
                        case 4:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(2);
                            }
                            break;
                        case 5:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(3);
                            }
                            break;
                        case 6:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(4);
                            }
                            break;
                        case 7:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(6);
                            }
                            break;
                        case 8:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(8);
                            }
                            break;
                        case 9:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(5);
                            }
                            break;
                        case 12:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(12);
                            }
                            break;
                        case 15:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(11);
                            }
                            break;
                        case 16:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(7);
                            }
                            break;
                        default:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(clientRequestId);
                            }
                            break;
                    }
                    break;
                // Write completions set the OtaProtocol state that later characteristic values are
                // decoded against; for example, after id 3 completes, the next value reaching the
                // state checks is reported as a Bluetooth address.
                case BtSmartService.MESSAGE_WRITE_COMPLETE:
                    switch (clientRequestId) {
                        case 3:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
                            }
                            break;
                        case 4:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
                            }
                            break;
                        case 5:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
                            }
                            break;
                        case 6:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
                            }
                            break;
                        case 7:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_SET_MODE);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_SET_MODE);
                            }
                            break;
                        case 10:
                            // Here the listener is told before the state is set, the reverse of
                            // the other cases, so onOtaStateUpdate sees the previous state through
                            // OtaProtocol.getState().
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_WRITE_RESPONSE);
                            }
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_WRITE_RESPONSE);
                            // Only with a controller present does id 10 configure the transfer,
                            // request versions and report onOtauStarted; without one, only the
                            // state changes.
                            if (weakManager.get() != null) {
                                weakManager.get().configureTransfer();
                                weakManager.get().readVersion();
                                if (weakManager.get().isBootloaderVersionAvailable()) {
                                    weakManager.get().readSoftwareVersion();
                                }
                                // Each register write is followed by sendNext. The first arguments
                                // 21 to 24 equal the write-complete ids below that select the four
                                // bootloader read states.
                                if (weakManager.get().isCsKeyReadAvailable()) {
                                    weakManager.get().writeRegister(21, 1);
                                    weakManager.get().sendNext();
                                    weakManager.get().writeRegister(22, 2);
                                    weakManager.get().sendNext();
                                    weakManager.get().writeRegister(23, 17);
                                    weakManager.get().sendNext();
                                    weakManager.get().writeRegister(24, 18);
                                    weakManager.get().sendNext();
                                }
                                if (listener != null) {
                                    listener.onOtauStarted();
                                }
                            }
                            break;
                        case 12:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_SET_CURRENT_APP);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_SET_CURRENT_APP);
                            }
                            break;
                        case 14:
                        case 15:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                            }
                            break;
                        case 16:
                            // Id 16 drives the chunk loop: the pending timeout is cancelled, the
                            // written chunk acknowledged, progress reported and sendNextChunk
                            // called, all from each completion.
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_DATA_TRANSFER);
                            if (weakManager.get() != null) {
                                try {
                                    // Any exception from looking up or cancelling the timeout is
                                    // printed and ignored, so the chunk is still acknowledged.
                                    if (weakManager.get().getTimeoutHandler() != null) {
                                        weakManager.get().getTimeoutHandler().removeCallbacks(weakManager.get().getTimeoutRunnable());
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                weakManager.get().acknowledgeChunk();
                                weakManager.get().reportProgress();
                                weakManager.get().sendNextChunk();
                                // On API level 25 and above, the thread sleeps 120 ms after the
                                // next chunk is requested; because this handler runs on the main
                                // looper, that thread is blocked for the interval.
                                if (Build.VERSION.SDK_INT >= 25) {
                                    SystemClock.sleep(120);
                                }
                            }
                            break;
                        case 17:
                            // The final write is acknowledged like a data chunk before the
                            // complete state is reported.
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
                            if (weakManager.get() != null) {
                                weakManager.get().acknowledgeChunk();
                            }
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
                            }
                            break;
                        case 18:
                            // Pause (18) and abort (19) both stop the data transfer before
                            // recording their state.
                            if (weakManager.get() != null) {
                                weakManager.get().stopDataTransfer();
                            }
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
                            }
                            break;
                        case 19:
                            if (weakManager.get() != null) {
                                weakManager.get().stopDataTransfer();
                            }
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
                            }
                            break;
                        case 20:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_READ_CS_BLOCK);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_READ_CS_BLOCK);
                            }
                            break;
                        case 21:
                            // Ids 21 to 24 choose which bootloader value the next id 9
                            // characteristic value is decoded as.
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
                            }
                            break;
                        case 22:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
                            }
                            break;
                        case 23:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
                            }
                            break;
                        case 24:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case BtSmartService.MESSAGE_CHARACTERISTIC_NOT_FOUND:
                    // A missing characteristic or a missing service maps to fixed codes 9 and 10,
                    // whatever the request id.
                    if (listener != null) {
                        listener.onOtaMessageUpdate(9);
                    }
                    break;
                case BtSmartService.MESSAGE_SERVICE_NOT_FOUND:
                    if (listener != null) {
                        listener.onOtaMessageUpdate(10);
                    }
                    break;
                case BtSmartService.MESSAGE_NOTIFICATION_REGISTERED:
                    // Registering notifications for id 15 has the same effect as completing write
                    // 15.
                    switch (clientRequestId) {
                        case 15:
                            OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(OtaProtocol.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the new handler in the field and returns it.
     */
    private OtaMessageHandler createHandler(Looper looper) {
        this.handler = new OtaMessageHandler(looper);
        return this.handler;
    }

    /**
     * Binds the handler to the main looper, so handleMessage and every listener callback it makes
     * run on the main thread, whatever thread posts the message.
     */
    protected OtaHandlerHolder(String name) {
        createHandler(Looper.getMainLooper());
    }

    /**
     * Callers post BtSmartService result messages here, with the request id under CLIENTREQUESTID
     * and any value bytes under CVALUE in the message data.
     */
    public final Handler getHandler() {
        return this.handler;
    }
}
