/*
 * Checked exception that keeps an MBusErrorCode and appends its text after " :" in the message; a
 * null code throws NullPointerException.
 */
package com.rennenix.moride.datatypes;

public class MBusException extends Exception {

    private final MBusErrorCode code;

    public MBusException(final String message, final MBusErrorCode code) {
        super(message + " :" + code.toString());
        this.code = code;
    }

    public MBusErrorCode getCode() {
        return code;
    }
}
