package com.calterex.ota;

/**
 * The OTA state shared by the connection handler, the request handler and the listener, and the CS block
 * being read.
 */
public class OtaProtocol {

    public enum OtaState {
        STATE_OTA_IDLE, STATE_OTA_REFRESH_ATTRIBUTES, STATE_OTA_RECONNECT_GATT,
        STATE_OTA_INIT_READ_BT_ADDRESS, STATE_OTA_INIT_READ_XTAL_TRIM,
        STATE_OTA_INIT_READ_IDENTITY_ROOT, STATE_OTA_INIT_READ_ENCRYPTION_ROOT,
        STATE_OTA_INIT_READ_CS_BLOCK, STATE_OTA_READ_CS_BLOCK, STATE_OTA_SET_MODE,
        STATE_OTA_INIT_READ_CHALLENGE, STATE_OTA_WRITE_RESPONSE,
        STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL, STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL,
        STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL, STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL,
        STATE_OTA_SET_CURRENT_APP, STATE_OTA_SET_TRANSFER_CTRL, STATE_OTA_DATA_TRANSFER,
        STATE_OTA_SET_TRANSFER_COMPLETE, STATE_OTA_PAUSE_DATA_TRANSFER, STATE_OTA_ABORT_DATA_TRANSFER;
    }

    public enum ConnectionState { STATE_CONNECTED, STATE_DISCONNECTED, STATE_INVALID }

    /**
     * CS blocks in read order: code = PS-key id, with the word offset and word length used when the key
     * database has no entry for it (the bundled database's build-0 values).
     */
    public enum CsBlockId {
        /**
         * Declaration order is the read order. refreshCsBlocks steps through the ordinals.
         */
        READ_CS_BLOCK_BUILD_ID(0, 0, 1),
        READ_CS_BLOCK_BT_ADDRESS(1, 8, 3),
        READ_CS_BLOCK_XLST(2, 12, 1),
        READ_CS_BLOCK_IDENTITY_ROOT(17, 16, 8),
        READ_CS_BLOCK_ENCRYPTION_ROOT(18, 24, 8);

        private final int code;
        final int offset, length;

        CsBlockId(int code, int offset, int length) {
            this.code = code;
            this.offset = offset;
            this.length = length;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * volatile: read and written from the handlers' threads and the main thread without a lock.
     */
    private static volatile OtaState state = OtaState.STATE_OTA_IDLE;
    private static volatile ConnectionState connectionState = ConnectionState.STATE_DISCONNECTED;
    /**
     * Null before resetReadState and once every block was read.
     */
    static volatile CsBlockId csBlock;

    public static OtaState getState() {
        return state;
    }

    public static void setState(OtaState s) {
        state = s;
    }

    public static void setConnectionState(ConnectionState s) {
        connectionState = s;
    }

    /** The CS block being read, or null when none is left. */
    public static CsBlockId currentCsBlock() {
        return csBlock;
    }
}
