/*
 * Contract for gathering framed response notifications into one payload, checked with isComplete
 * and cleared with reset.
 */
package com.melvirix.ecard.sdk.protocol;

public interface ReceiveBuffer {

    void feed(byte[] data);

    void reset();

    byte[] getData();

    boolean isComplete();
}
