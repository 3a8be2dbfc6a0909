/*
 * Abstract device base that holds a list of plugins and the device's own connection state, and
 * passes events, PID data, settings changes and device changes on to each plugin. Subclasses
 * supply the address, enablement, connect and disconnect, command handling and status. When the
 * state changes, the state that is reported is the highest of the device's own state and any state
 * a plugin asks for. The plugin list is copy-on-write, so the fire methods walk it without a lock.
 * addPlugin, getConnectionState and fireSettingsChanged take pluginLockObject.
 */
package com.rennenix.munitbluelibs.Model;

import com.rennenix.munitbluelibs.Commands.ICommandListener;
import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.MBus.MBusNodeType;
import com.rennenix.munitbluelibs.MBus.MBusPidData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IBlueDevice
{
    private final Object pluginLockObject = new Object();

    /**
     * Copy-on-write, so the unlocked fire loops iterate over a snapshot even while addPlugin runs
     * on another thread.
     */
    private transient List<IBlueDevicePlugin> plugins = new CopyOnWriteArrayList<>();
    private transient volatile MBlueConnectionState connectionState = MBlueConnectionState.STATE_CLOSED;
    private transient volatile boolean isPairing;

    public abstract long getSerialNumber();
    public abstract boolean isEnabled();
    public abstract void setEnabled(boolean enabled);
    public abstract void setAddress(String address);
    public abstract String getAddress();
    public abstract void executeCommand(String commandString, JSONObject args, ICommandListener commandListener);
    public abstract void connect();
    public abstract void disconnect();
    public abstract void deleted();
    public abstract MBusNodeType getDeviceType();
    public abstract void getStatus(JSONObject status) throws JSONException;

    public boolean isConnected()
    {
        // Looks only at the device's own state and ignores plugin requests. It is true from
        // STATE_DISCOVERING (10) upward, which includes the keyless and ignition states.
        return connectionState.value() >= MBlueConnectionState.STATE_DISCOVERING.value();
    }

    public void addPlugin(IBlueDevicePlugin plugin)
    {
        synchronized (pluginLockObject)
        {
            plugins.add(plugin);
        }
    }

    public MBlueConnectionState getConnectionState()
    {
        // Starts from the own state and raises it to any higher non-null plugin request. For
        // example, own STATE_CONNECTED (14) and a plugin asking for STATE_KEYLESS_IN_RANGE (16)
        // gives 16. A null request is skipped.
        MBlueConnectionState maxState = connectionState;

        synchronized (pluginLockObject)
        {
            for(IBlueDevicePlugin plugin : plugins)
            {
                MBlueConnectionState pluginState = plugin.requestedConnectionState(this);
                if (pluginState != null && pluginState.value() > maxState.value())
                    maxState = pluginState;
            }
        }
        return maxState;
    }

    public boolean isPairing()
    {
        return isPairing;
    }
    public void setPairing(boolean pairing)
    {
        isPairing = pairing;
    }

    public void fireSettingsChanged() {
        synchronized (pluginLockObject)
        {
            for(IBlueDevicePlugin plugin : plugins)
            {
                plugin.settingsChanged();
            }
        }
    }

    public void setConnectionState(MBlueConnectionState newState)
    {
        // Setting the same own state reports nothing, even if plugin requests have changed since.
        // Those changes need pluginRequestConnectionStateUpdate.
        if (connectionState != newState)
        {
            connectionState = newState;
            pluginRequestConnectionStateUpdate();
        }
    }

    /**
     * Recomputes the effective state and reports it to every plugin, including a plugin that
     * triggered the update.
     */
    public void pluginRequestConnectionStateUpdate()
    {
        fireConnectionStatusChanged(getConnectionState());
    }

    public void fireProcessEvent(MBusEvent event)
    {
        for(IBlueDevicePlugin plugin : plugins)
        {
            plugin.processEvent(this, event);
        }
    }
    public void fireProcessPidData(List<MBusPidData> pids)
    {
        for(IBlueDevicePlugin plugin : plugins)
        {
            plugin.processPidData(this, pids);
        }
    }

    protected void fireIBlueDeviceChanged()
    {
        for(IBlueDevicePlugin plugin : plugins)
        {
            plugin.munitChanged(this);
        }
    }
    private void fireConnectionStatusChanged(MBlueConnectionState state)
    {
        for(IBlueDevicePlugin plugin : plugins)
        {
            plugin.reportConnectionStatusChanged(this, state);
        }
    }
}
