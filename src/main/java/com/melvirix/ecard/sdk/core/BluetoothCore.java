package com.melvirix.ecard.sdk.core;

import android.content.Context;

/**
 * The context and card service a CardManager works with.
 */
public class BluetoothCore {
    private final Context context;
    private final BluetoothLeService service;

    public BluetoothCore(Context context, BluetoothLeService service) {
        this.context = context;
        this.service = service;
    }
}
