/*
 * Checked exception that carries either a fixed default message or a caller-supplied one.
 */
package com.calterex.ota;

class IncorrectImageException extends Exception {
    public IncorrectImageException() {
        super("IncorrectImageException");
    }

    public IncorrectImageException(String message) {
        super(message);
    }
}
