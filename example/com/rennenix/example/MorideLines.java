/*
 * Adds the permissions-granted script word to CordovaHost.LINES; it grants the host's fixed
 * permission list, and the CordovaHost constructor calls register.
 */
package com.rennenix.example;

/**
 * Script lines for the Moride examples: {@code permissions-granted}, the app holding every permission it
 * declares, as after a user allowed them at install (the Moride plugin asks for none itself).
 */
public final class MorideLines {
    private MorideLines() {
    }

    public static void register() {
        CordovaHost.LINES.put("permissions-granted", (host, rest) -> host.grantAllPermissions());
    }
}
