package com.melvirix.ecard.sdk.core;

import java.util.UUID;

/**
 * GATT identifiers of the e-card. The card service carries a write characteristic for request
 * frames and a notify characteristic for reply frames; only the CCC descriptor is the standard one.
 */
public final class GattAttributes {
    private GattAttributes() {
    }

    public static final UUID BLE_CARD_SERVICE = UUID.fromString("6d3e0001-8a4c-4b2e-9f1d-3c5a7e9b0d21");
    public static final UUID UUID_CARD_WRITE = UUID.fromString("6d3e0002-8a4c-4b2e-9f1d-3c5a7e9b0d21");
    public static final UUID UUID_CARD_READ = UUID.fromString("6d3e0003-8a4c-4b2e-9f1d-3c5a7e9b0d21");
    public static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
