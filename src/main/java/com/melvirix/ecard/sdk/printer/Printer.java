package com.melvirix.ecard.sdk.printer;

/**
 * Prints one log line.
 */
public interface Printer {
    public void print(String message);
}
