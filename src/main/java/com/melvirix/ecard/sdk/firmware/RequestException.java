/*
 * A checked exception type that can optionally carry a message string.
 */
package com.melvirix.ecard.sdk.firmware;

public class RequestException extends Exception {
    public RequestException() {}
    public RequestException(String message) {
        super(message);
    }
}
