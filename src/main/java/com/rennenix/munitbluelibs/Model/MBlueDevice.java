/*
 * Persisted device record stored as an ORMLite table, with the address as its id. It adds serial
 * numbers, keyless-go settings, an event index, timestamps and a device type to IBlueDevice. Most
 * setters store the value and then call fireIBlueDeviceChanged so plugins learn of the change;
 * setSAPSerialNumber and setBluetoothVersionNumber do not notify. Each instance builds its own
 * connection, serial connection and command executor. setUp stores the Bluetooth provider and
 * starts the connection, and deleted closes and drops it. executeCommand answers KeylessGo
 * commands itself and passes everything else to the CommandExecutor.
 */
package com.rennenix.munitbluelibs.Model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.rennenix.munitbluelibs.Commands.CommandExecutor;
import com.rennenix.munitbluelibs.Commands.ICommandListener;
import com.rennenix.munitbluelibs.MBlueConnection;
import com.rennenix.munitbluelibs.MBlueSerialConnection;
import com.rennenix.munitbluelibs.MBus.MBusNodeType;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "MunitBlue")
public class MBlueDevice extends IBlueDevice implements Serializable
{
    private transient Logger logger = LoggerFactory.getLogger(MBlueDevice.class.getSimpleName());

    /**
     * Kept only in memory and not persisted. getStatus reports each entry.
     */
    private transient volatile List<MunitBlueBusNodes> busNodes = new CopyOnWriteArrayList<>();

    @DatabaseField
    private volatile boolean enabled = true;

    /**
     * Primary key of the table. setUp refuses to connect unless it contains ':'.
     */
    @DatabaseField(id = true)
    private volatile String address = "";

    @DatabaseField
    private volatile int eventIndex = 0;

    /**
     * The annotation applies to both fields declared on this line.
     */
    @DatabaseField
    private volatile long bluetoothSerialNumber, bluetoothSAPSerialNumber;

    private transient volatile int bluetoothVersionNumber;

    @DatabaseField
    private volatile boolean keylessGoEnabled;

    @DatabaseField
    private volatile int keylessGoRssi, lastIgnition;

    @DatabaseField
    private volatile long lastMunitTime, lastEpoch;

    @DatabaseField
    private volatile boolean encryptionError;

    /**
     * Stored as a plain int. getDeviceType converts it back through MBusNodeType.fromInt.
     */
    @DatabaseField
    private volatile int deviceTypeInt;

    /**
     * Transient fields are not restored by Java deserialization. The null checks on connection and
     * commandExecutor also cover the null that deleted() leaves behind.
     */
    private transient volatile MBlueConnection connection = new MBlueConnection(this);
    private transient volatile MBlueSerialConnection serialConnection = new MBlueSerialConnection(this);
    private transient volatile IBluetoothProvider bluetoothDevice;
    private transient volatile CommandExecutor commandExecutor = new CommandExecutor(this);

    public MBlueDevice() { }

    @Override
    public void connect()
    {
        // The connection is null after deleted(), so connect and disconnect then do nothing.
        if (Objects.nonNull(getConnection()))
            getConnection().connect();
    }

    @Override
    public void disconnect()
    {
        if (Objects.nonNull(getConnection()))
            getConnection().close();
    }

    @Override
    public void executeCommand(String commandString, JSONObject argsObject, ICommandListener commandListener) {
        try {
            // Any command starting with "KeylessGo" is answered locally. An "Enable" suffix turns
            // keyless-go on and any other suffix, for example "KeylessGoDisable", turns it off.
            // The listener then gets a finished, no-error reply that echoes the command and args.
            if (commandString.startsWith("KeylessGo"))
            {
                JSONObject jMessage = new JSONObject();
                jMessage.put("isFinished", 1);
                jMessage.put("isError", 0);
                jMessage.put("args", argsObject);
                jMessage.put("command", commandString);

                if (commandString.endsWith("Enable"))
                    setKeylessGoEnabled(true);
                else
                    setKeylessGoEnabled(false);

                commandListener.reportCommandFinished(this, jMessage);
            }
            else
            {
                if (Objects.nonNull(commandExecutor))
                    commandExecutor.executeCommand(commandString, argsObject, commandListener);
            }
        } catch (final Throwable t) {
            // A JSONException from put, or any other throwable, leaves without a throws clause and
            // keeps its original type. sneakyThrow never returns, so the throw here only satisfies
            // the compiler.
            throw sneakyThrow(t);
        }
    }

    public void setUp(IBluetoothProvider bluetoothGatt)
    {
        if (Objects.nonNull(connection))
        {
            // For an address without ':' the provider is not stored and no connection is started.
            if (!address.contains(":"))
                logger.debug("Not valid address");
            else
            {
                // The provider is stored before connection.connect() runs, so getBluetoothDevice
                // already returns it during that call.
                bluetoothDevice = bluetoothGatt;
                connection.connect();
            }
        }
    }

    @Override
    public void deleted()
    {
        if (Objects.nonNull(connection)) {
            connection.close();
            // Clearing the field turns later connect, disconnect and setUp calls into no-ops.
            connection = null;
        }
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address)
    {
        this.address = address;
        fireIBlueDeviceChanged();
    }

    public boolean getKeylessGoEnabled() {
        return keylessGoEnabled;
    }

    private void setKeylessGoEnabled(boolean keylessGoEnabled) {
        this.keylessGoEnabled = keylessGoEnabled;
        fireIBlueDeviceChanged();
    }

    @Override
    public MBusNodeType getDeviceType()
    {
        return MBusNodeType.fromInt(deviceTypeInt);
    }

    public void setDeviceType(MBusNodeType type)
    {
        deviceTypeInt = type.value();
        fireIBlueDeviceChanged();
    }

    public long getSAPSerialNumber() {
        return bluetoothSAPSerialNumber;
    }

    public void setSAPSerialNumber(long serialNumber) {
        this.bluetoothSAPSerialNumber = serialNumber;
    }

    public List<MunitBlueBusNodes> getBusNodes()
    {
        return busNodes;
    }

    public Integer getBluetoothVersionNumber()
    {
        return bluetoothVersionNumber;
    }

    public void setBluetoothVersionNumber(int version)
    {
        this.bluetoothVersionNumber = version;
    }

    public int getKeylessGoRssi() {
        // An unset value of 0 is reported as 200, while the stored field stays 0.
        return keylessGoRssi == 0 ? 200 : keylessGoRssi;
    }

    public void setKeylessGoRssi(int keylessGoRssi) {
        this.keylessGoRssi = keylessGoRssi;
        fireIBlueDeviceChanged();
    }

    public long getSerialNumber() {
        return bluetoothSerialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.bluetoothSerialNumber = serialNumber;
        fireIBlueDeviceChanged();
    }

    public int getEventIndex() {
        return eventIndex;
    }

    public void setEventIndex(int eventIndex) {

        // Setting the same index again neither logs nor notifies.
        if (this.eventIndex != eventIndex) {

            logger.info("Event index saved!");
            this.eventIndex = eventIndex;
            fireIBlueDeviceChanged();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        // Enabling resets eventIndex to 0 before connecting, and disabling disconnects. Plugins
        // are told once after either branch. Setting the current value does nothing.
        if (this.enabled != enabled)
        {
            this.enabled = enabled;
            if (this.enabled) {
                eventIndex = 0;
                connect();
            } else
                disconnect();
            fireIBlueDeviceChanged();
        }
    }

    public boolean getEncryptionError() {
        return encryptionError;
    }

    public void setEncryptionError() {
        // No method of this class ever clears the flag.
        this.encryptionError = true;
        fireIBlueDeviceChanged();
    }

    public long getLastEpoch() {
        return lastEpoch;
    }

    public void setLastEpoch(long lastEpoch) {
        this.lastEpoch = lastEpoch;
        fireIBlueDeviceChanged();
    }

    public long getLastMunitTime() {
        return lastMunitTime;
    }

    public void setLastMunitTime(long lastMunitTime) {
        this.lastMunitTime = lastMunitTime;
        fireIBlueDeviceChanged();
    }

    public MBlueConnection getConnection() {
        return connection;
    }

    public MBlueSerialConnection getSerialConnection() {
        return serialConnection;
    }

    public IBluetoothProvider getBluetoothDevice() {
        return bluetoothDevice;
    }

    public CommandExecutor getCommandExecutor(){
        return this.commandExecutor;
    }

    @Override
    public void getStatus(JSONObject status) throws JSONException
    {
        // Keyless-go is reported as 1 or 0, and the range is reported after the 200 default has
        // been applied.
        status.put("blueVersion", getBluetoothVersionNumber() == null ? JSONObject.NULL : getBluetoothVersionNumber());
        status.put("sapSerialNumber",getSAPSerialNumber());
        status.put("keylessGoEnabled",getKeylessGoEnabled() ? 1 : 0);
        status.put("keylessRange",getKeylessGoRssi());
        JSONArray nodes = new JSONArray();
        // Each node becomes an object holding its type's int value, serial number and version. A
        // null list gives an empty array.
        for(int i = 0; busNodes != null && i < getBusNodes().size(); i++)
        {
            MunitBlueBusNodes node = getBusNodes().get(i);
            JSONObject jNode = new JSONObject();
            jNode.put("type",node.getType().value());
            jNode.put("serialNumber", node.getSerialNumber());
            jNode.put("version", node.getVersion());

            nodes.put(jNode);
        }
        status.put("nodes",nodes);
    }

    public int getLastIgnition() {
        return lastIgnition;
    }

    public void setLastIgnition(int lastIgnition) {
        this.lastIgnition = lastIgnition;
        fireIBlueDeviceChanged();
    }

    public boolean byPassPairing()
    {
        // Requires setUp to have stored a provider first.
        return bluetoothDevice.byPassPairing();
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because T is erased, so the throwable leaves with its real type.
        // Callers infer T as an unchecked type and need no throws clause.
        throw (T) thrown;
    }
}
