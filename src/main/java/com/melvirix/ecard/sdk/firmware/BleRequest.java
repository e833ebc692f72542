package com.melvirix.ecard.sdk.firmware;

/**
 * A request running over the card link.
 */
public interface BleRequest {
    void cancel();

    void setVerbose(boolean verbose);
}
