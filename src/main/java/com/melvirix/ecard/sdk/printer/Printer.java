package com.melvirix.ecard.sdk.printer;

/**
 * Prints using the given address string.
 */
public interface Printer {
    public void print(String address);
}
