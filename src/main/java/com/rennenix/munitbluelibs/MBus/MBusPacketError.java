/*
 * Error reply packet whose code is taken from the first payload byte; an empty payload keeps the
 * unknown-error default.
 */
package com.rennenix.munitbluelibs.MBus;

public class MBusPacketError extends MBusPacket {
    private MBusErrorCode code = MBusErrorCode.ERROR_CODE_UNKOWN_ERROR;

    public MBusPacketError(byte[] buffer) {
        super(buffer);
        byte[] payload = getPayload();
        if (payload.length > 0) {
            // The signed byte is widened before lookup, so bytes 0x80 and above become negative
            // ints and map to ERROR_CODE_UNKOWN_ERROR.
            code = MBusErrorCode.fromInt(payload[0]);
        }
    }

    public MBusErrorCode getCode() {
        return code;
    }


}
