/*
 * Receives the text progress messages that the firmware requests report while they run.
 */
package com.melvirix.ecard.sdk.firmware;

public interface TransportListener {
    public void onTransport(String message);
}
