/*
 * Three connection states: closed, connecting and connected.
 */
package com.rennenix.moride.datatypes;

public enum MBlueConnectionState {
    STATE_CLOSED, STATE_CONNECTING, STATE_CONNECTED,
}
