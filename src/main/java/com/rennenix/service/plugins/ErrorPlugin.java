/*
 * Turns a device's own flags into an error connection state. Of all the plugin callbacks, only
 * requestedConnectionState does any work; every other callback is empty.
 */
package com.rennenix.service.plugins;

import android.util.Log;

import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.MBus.MBusPidData;
import com.rennenix.munitbluelibs.Model.IBlueDevice;
import com.rennenix.munitbluelibs.Model.IBlueDevicePlugin;
import com.rennenix.munitbluelibs.Model.MBlueConnectionState;
import com.rennenix.munitbluelibs.Model.MBlueDevice;

import java.util.List;

public class ErrorPlugin implements IBlueDevicePlugin {
    private static final String TAG = ErrorPlugin.class.getSimpleName();

    @Override
    public void processEvent(IBlueDevice unit, MBusEvent ev) {
    }

    @Override
    public void processPidData(IBlueDevice unit, List<MBusPidData> point) {
    }

    @Override
    public void reportConnectionStatusChanged(IBlueDevice device, MBlueConnectionState state) {
    }

    @Override
    public void settingsChanged() {
    }

    @Override
    public void munitChanged(IBlueDevice munit) {
    }

    @Override
    public MBlueConnectionState requestedConnectionState(IBlueDevice device) {
        // The cast assumes each device passed in is an MBlueDevice. The disabled flag is checked
        // first, so a disabled device that also has an encryption error reports
        // STATE_ERROR_DISABLED. An enabled device without an encryption error gets null.
        MBlueDevice mbluedevice = ((MBlueDevice) device);
        MBlueConnectionState state = null;
        if (!mbluedevice.isEnabled()) {
            Log.d(TAG, "Setting to disabled");
            state = MBlueConnectionState.STATE_ERROR_DISABLED;
        } else if (mbluedevice.getEncryptionError()) {
            Log.d(TAG, "Setting to encryption error");
            state = MBlueConnectionState.STATE_ERROR_ENCRYPTION;
        }
        return state;
    }

}
