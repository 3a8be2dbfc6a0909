/*
 * Checked exception that carries an `MBusErrorCode` and appends the code's name to the message,
 * for example "Write failed :ERROR_CODE_PACKET_CRC".
 */
package com.rennenix.munitbluelibs.MBus;

public class MBusException extends Exception {

    private MBusErrorCode code;

    public MBusException(String message, MBusErrorCode code) {
        super(message + " :" + code.toString());
        this.code = code;
    }

    public MBusErrorCode getCode() {
        return code;
    }



}
