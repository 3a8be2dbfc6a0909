/*
 * Callback pair for progress updates and completion of a queued command on a given device.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.Model.IBlueDevice;

import org.json.JSONObject;

public interface ICommandListener {
    
    public void reportProgressChanged(IBlueDevice unit, JSONObject status, int progress);
    public void reportCommandFinished(IBlueDevice unit, JSONObject status);

}
