/*
 * Single callback that reports a finished command, passing on the MoManager, the command string
 * and its JSON result.
 */
package com.rennenix.moride.service.communication;

import com.rennenix.moride.service.ble.managers.MoManager;

import org.json.JSONObject;

public interface ICommandListener {
    void reportCommandFinished(MoManager mgr, String command, JSONObject json);
}
