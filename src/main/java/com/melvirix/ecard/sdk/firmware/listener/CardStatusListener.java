package com.melvirix.ecard.sdk.firmware.listener;

/**
 * Told of card link changes; 0 = disconnected.
 */
public interface CardStatusListener {
    void onStatusChanged(int status);
}
