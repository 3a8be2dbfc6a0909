/*
 * Status values the pairing managers report for a scanned unit, including the signed V4 steps,
 * Error and Disconnected.
 */
package com.rennenix.moride.service.ble.scanner;

public enum PairingStatus {
    Found,
    GettingSerial,
    SerialFound,
    Waiting,
    PairingStarted,
    AwaitingAssociation,
    Connected,
    AwaitingSignedGetPairingInfo,
    AwaitingSignedPairCommand,
    Calibrating,
    Paired,
    Error,
    Disconnected
}
