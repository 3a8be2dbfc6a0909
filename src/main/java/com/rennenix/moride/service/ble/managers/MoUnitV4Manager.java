/*
 * Talks to an MBus unit over a BLE service with separate characteristics for the command header,
 * command data, HMAC, response header, response data, events and PID values. writePacket writes
 * the header, then the HMAC and payload if present, and blocks on responseLock. A response-header
 * notification starts a packet in rxPacket, and enqueueRead then reads the HMAC and data
 * characteristics one at a time, each read's handler calling it again, until the packet is
 * complete and the waiter is woken. Events arrive by indication and PID values by notification;
 * both are forwarded to callback once enablePidsAndEvents has turned them on.
 */
package com.rennenix.moride.service.ble.managers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.rennenix.moride.Helpers;
import com.rennenix.moride.UnsignedByteBuffer;
import com.rennenix.moride.datatypes.MBusDataType;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.service.GlobalSettings;
import com.rennenix.moride.service.communication.MBusPacket;
import com.rennenix.moride.service.communication.MBusPidData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class MoUnitV4Manager extends MoManager
{
	/**
	 * The response being assembled. headerRead sets it, hmacRead and dataRead fill it, and
	 * writePacket clears it both before sending and after returning a reply.
	 */
	private volatile MBusPacket rxPacket;
	private BluetoothGattCharacteristic bleCharacteristic_CmdHeader;
	private BluetoothGattCharacteristic bleCharacteristic_CmdData;
	private BluetoothGattCharacteristic bleCharacteristic_RespHeader;
	private BluetoothGattCharacteristic bleCharacteristic_RespData;
	private BluetoothGattCharacteristic bleCharacteristic_Hmac;
	private BluetoothGattCharacteristic bleCharacteristic_Evt;
	private BluetoothGattCharacteristic bleCharacteristic_Pid;

	private final Logger logger = LoggerFactory.getLogger(MoUnitV4Manager.class.getSimpleName());

	public  static UUID UUID_MBlueService = UUID.fromString("a8750000-5207-420c-a473-8b8fdf4dad49");
	public  static UUID UUID_CmdHeader =    UUID.fromString("a875e150-5207-420c-a473-8b8fdf4dad49");
	public  static UUID UUID_CmdData =      UUID.fromString("a875e151-5207-420c-a473-8b8fdf4dad49");
	public  static UUID UUID_RespHeader =   UUID.fromString("a875e152-5207-420c-a473-8b8fdf4dad49");
	public  static UUID UUID_RespData =     UUID.fromString("a875e153-5207-420c-a473-8b8fdf4dad49");
	public  static UUID UUID_Hmac = 	     UUID.fromString("a875e154-5207-420c-a473-8b8fdf4dad49");
	public  static UUID UUID_Evt = 	     UUID.fromString("a875e160-5207-420c-a473-8b8fdf4dad49");
	public  static UUID UUID_Pid = 	     UUID.fromString("a875e161-5207-420c-a473-8b8fdf4dad49");

	// Retrieve data on other threads
	private final Object responseLock = new Object();
	/**
	 * writePacket waits on responseLock and enqueueRead notifies it, while rxPacketLock guards
	 * rxPacket. enqueueRead releases rxPacketLock before taking responseLock, so it never holds
	 * both at once.
	 */
	private final Object rxPacketLock = new Object();

	/**
	 * Each indication is parsed whole as a single event.
	 */
	private final DataReceivedCallback eventRead = (device, data) -> {
		final MBusEvent evt = MBusEvent.fromBytes(data);
		getLogger().debug("Event: " + evt.getEventType() + "  value: " + evt.getValue());
		if (callback != null) {
			callback.eventReceived(evt);
		}
	};

	/**
	 * Each notification holds a little-endian two-byte key and a two-byte value, so the bytes 05
	 * 00 10 27 give key 5 and value 10000. Unlike the V3 format, the key is mapped through
	 * MBusDataType.
	 */
	private final DataReceivedCallback pidRead = (device, data) -> {
		final ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int key = UnsignedByteBuffer.getUnsignedShort(buffer);
		int value = UnsignedByteBuffer.getUnsignedShort(buffer);
		if (GlobalSettings.instance().isLoggingPidData()) {
			getLogger().debug("Pid data changed: " + key + "  value: " + value);
		}
		if (callback != null) {
			callback.pidReceived(new MBusPidData(MBusDataType.fromInt(key), value));
		}
	};

	/**
	 * Appends response bytes to the pending packet, or discards them if there is none, then lets
	 * enqueueRead decide whether another read is needed.
	 */
	private final DataReceivedCallback dataRead = (device, data) -> {
		synchronized (rxPacketLock)
		{
			MBusPacket rx = rxPacket;
			if (rx != null) {
				rx.writePayloadBytes(data);
			}
		}
		enqueueRead();
	};

	/**
	 * Works like dataRead but for the HMAC part; enqueueRead requests the HMAC before the data.
	 */
	private final DataReceivedCallback hmacRead =  (device, data) -> {
		synchronized (rxPacketLock)
		{
			MBusPacket rx = rxPacket;
			if (rx != null) {
				 rx.hmacBytesRead(data);
			}
		}
		enqueueRead();
	};

	@Override
	protected void closeInteral() {
		super.closeInteral();
		rxPacket = null;
		bleCharacteristic_CmdHeader = null;
		bleCharacteristic_RespHeader = null;
		bleCharacteristic_RespData = null;
		bleCharacteristic_Hmac = null;
		bleCharacteristic_Evt = null;
		bleCharacteristic_Pid = null;
	}

    /**
     * Each header notification starts a fresh packet, discarding any unfinished one with an error
     * log, and enqueueRead then fetches whatever HMAC and data the header calls for.
     */
    private final DataReceivedCallback headerRead = new DataReceivedCallback() {
        @Override
        public void onDataReceived(BluetoothDevice device, byte[] data) {
			synchronized (rxPacketLock)
			{
				if (rxPacket != null) {
					logger.error("Left over response packet!!");
					rxPacket = null;
				}
				rxPacket = MBusPacket.fromV4Bytes(data);
			}
			enqueueRead();
        }
    };

    public MoUnitV4Manager(Context context) {
        super(context);

    }

    @Override
    protected Logger getLogger() {
        return logger;
    }


    @Override
    public void enablePidsAndEvents() throws InterruptedException {
		if (closing) {
			return;
		}
		try
		{
			// Pid is enabled only if it offers notify, and Evt only if it offers indicate. A
			// characteristic that is missing or lacks that property is skipped without error.
			if (bleCharacteristic_Pid != null && (bleCharacteristic_Pid.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
			{
				if (!enableNotifications(bleCharacteristic_Pid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
				{
					bluetoothError();
				}
			}
			if (bleCharacteristic_Evt != null && (bleCharacteristic_Evt.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)
			{
				if (!enableNotifications(bleCharacteristic_Evt, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
				{
					bluetoothError();
				}
			}
		} catch (InterruptedException e) {
			// Interruption is passed on to the caller, while any other failure is reported like a
			// refused enable.
			throw e;
		} catch (Exception e) {
			bluetoothError();
		}
    }

    /**
     * The exception is thrown and caught only to print a stack trace of the caller, after which
     * writeFailed is reported.
     */
    private void bluetoothError() {
		try
		{
			throw new RuntimeException();
		} catch (RuntimeException e)
		{
			e.printStackTrace();
			if (callback != null)
			{
				callback.writeFailed();
			}
		}
	}

    @Override
    protected String writePacket(int serialNumber, char command, String requestData, byte[] hmacData) {
		synchronized (rxPacketLock)
		{
			// Clearing first stops a leftover response from being returned as the reply to this
			// command.
			rxPacket = null;
		}
		MBusPacket txp = new MBusPacket(serialNumber, command, hmacData, Helpers.hexToData(requestData));

		try
		{
			// Only the header write waits for a response. The HMAC is sent only when the packet
			// has HMAC bytes, and the data only when the payload is non-empty.
			writeCharacteristic(bleCharacteristic_CmdHeader, txp.getBTHeader(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			if (txp.getHmacBytesToSend() != null)
			{
				writeCharacteristic(bleCharacteristic_Hmac, txp.getHmacBytesToSend(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			}
			if (txp.getPayload().length > 0) {
 				writeCharacteristic(bleCharacteristic_CmdData, txp.getPayload(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			}
		} catch (InterruptedException e) {
			// An interrupted write is reported, but the method still waits and then times out.
			bluetoothError();
		}
		// Waits up to 1 second for a response whose hmac and data have all been read; enqueueRead
		// signals each finished one. Command 255 is returned with 3d if no complete packet is
		// present, or 3c if interrupted.
		synchronized(responseLock) {
			try
			{
				long deadline = System.currentTimeMillis() + 1000;
				// Each pass waits only for the time left; for example, a wake after 300 ms leaves
				// 700 ms. The check runs while holding responseLock, and enqueueRead needs that
				// lock to notify, so a packet finished between the check and the wait still wakes
				// this loop.
				for (long left = 1000; left > 0; left = deadline - System.currentTimeMillis()) {
					synchronized (rxPacketLock)
					{
						if (rxPacket != null && !rxPacket.readHmacRequired() && !rxPacket.readDataRequired()) {
							// enqueueRead may not have checked the CRC yet
							rxPacket.calculateV4crc();
							String json = rxPacket.toJSON();
							rxPacket = null;
							return json;
						}
					}
					responseLock.wait(left);
				}
				logger.info("RX Packet == null");
				return errorPacketTimeOut;
			} catch (InterruptedException e) {
				logger.info("Waiting for response interrupted: " + e.getMessage());
				return errorPacketLostConnection;
			}

		}
    }

    /**
     * Requests the HMAC read first, then the data read, one per call. Each read's handler calls
     * back here, chaining the reads until neither is needed. A failed read request ends the chain
     * and leaves writePacket to time out. Only a complete packet gets its CRC computed and its
     * waiters woken.
     */
    private void enqueueRead() {
		synchronized (rxPacketLock) {
			MBusPacket packet = rxPacket;
			if (packet == null) {
				return;
			}

			if (packet.readHmacRequired()) {
				if (!readCharacteristic(bleCharacteristic_Hmac)) {
					bluetoothError();
				}
				return;
			} else if (packet.readDataRequired()) {
				if (!readCharacteristic(bleCharacteristic_RespData)) {
					bluetoothError();
				}
				return;
			}
			packet.calculateV4crc();
		}
		synchronized(responseLock) {
        	responseLock.notifyAll();
		}
    }


    @Override
    public void connectionInit() throws InterruptedException {
		if (closing) {
			return;
		}
		requestMtu();

		// Handlers are registered before notifications are enabled so the first response header is
		// not missed. The write types set below match those that writePacket passes.
		setDataReadCallback(bleCharacteristic_Evt, eventRead);
        setDataReadCallback(bleCharacteristic_Pid, pidRead);
        setDataReadCallback(bleCharacteristic_Hmac, hmacRead);
        setDataReadCallback(bleCharacteristic_RespData, dataRead);
        setDataReadCallback(bleCharacteristic_RespHeader, headerRead);

        bleCharacteristic_CmdHeader.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        bleCharacteristic_Hmac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        bleCharacteristic_CmdData.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        if (!enableNotifications(bleCharacteristic_RespHeader, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        {
            logger.error("Could not notify on rx port");
			if (callback != null) {
				callback.writeFailed();
			}
        }

		// Drops any packet left over from an earlier exchange.
		rxPacket = null;
    }

    @Override
    protected void bluetoothServicesDiscovered(final BluetoothGatt newMBlueGatt)
    {
        BluetoothGattService mbluesvc = newMBlueGatt.getService(UUID_MBlueService);
        if (mbluesvc != null) {
            // Discover the characteristics
            bleCharacteristic_CmdHeader = mbluesvc.getCharacteristic(UUID_CmdHeader);
            bleCharacteristic_CmdData = mbluesvc.getCharacteristic(UUID_CmdData);
            bleCharacteristic_RespHeader = mbluesvc.getCharacteristic(UUID_RespHeader);
            bleCharacteristic_RespData = mbluesvc.getCharacteristic(UUID_RespData);
            bleCharacteristic_Hmac = mbluesvc.getCharacteristic(UUID_Hmac);
            bleCharacteristic_Evt = mbluesvc.getCharacteristic(UUID_Evt);
            bleCharacteristic_Pid = mbluesvc.getCharacteristic(UUID_Pid);

        }
        // Starts true and is cleared if any found characteristic lacks its property: write on the
        // command header and HMAC, write-without-response on command data, and notify or indicate
        // on events and PIDs.
        boolean supportSPP = true;
        if (bleCharacteristic_CmdHeader != null) {
            supportSPP &= (bleCharacteristic_CmdHeader.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
        }
		if (bleCharacteristic_CmdData != null) {
			supportSPP &= (bleCharacteristic_CmdData.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
		}
        if (bleCharacteristic_Hmac != null) {
            supportSPP &= (bleCharacteristic_Hmac.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
        }
		if (bleCharacteristic_Pid != null) {
			supportSPP &= (bleCharacteristic_Pid.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0;
		}

		if (bleCharacteristic_Evt != null) {
			supportSPP &= (bleCharacteristic_Evt.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0;
		}
        // Any failed property check or missing characteristic is reported through writeFailed;
        // nothing else stops the connection here.
        if (   supportSPP == false
			|| bleCharacteristic_CmdHeader == null
		    || bleCharacteristic_CmdData == null
		    || bleCharacteristic_RespHeader == null
			|| bleCharacteristic_RespData == null
            || bleCharacteristic_Hmac == null
            || bleCharacteristic_Evt == null
            || bleCharacteristic_Pid == null)
		{
			if (callback != null) {
				callback.writeFailed();
			}
		}
    }
}
