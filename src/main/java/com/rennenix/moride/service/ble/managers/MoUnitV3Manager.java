/*
 * Talks to an MBus unit over a BLE serial-port service that uses credit-based flow control. After
 * bluetoothServicesDiscovered stores the four characteristics, connectionInit creates the receive
 * buffer, registers and enables notifications and grants 500 initial credits. Outgoing packets go
 * to the tx port in one write. Incoming rx-port chunks are buffered, credited back and split into
 * packets, which processPacket routes to events, PID values or the reply that writePacket is
 * waiting for. closeInteral cancels any pending reply and drops the buffer and characteristics.
 */
package com.rennenix.moride.service.ble.managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.rennenix.moride.Helpers;
import com.rennenix.moride.UnsignedByteBuffer;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.service.communication.MBusPacket;
import com.rennenix.moride.service.communication.MBusPidData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MoUnitV3Manager extends MoManager
{
	public static final UUID UUID_MBlueServiceSPPLE = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339");
	public static final UUID UUID_RX_CREDITS = UUID.fromString("ba04c4b2-892b-43be-b69c-5d13f2195392");
	public static final UUID UUID_TX_CREDITS = UUID.fromString("e06d5efb-4f4a-45c0-9eb1-371ae5a14ad4");
	public static final UUID UUID_RX_PORT = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57");
	public static final UUID UUID_TX_PORT = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3");


	private final Logger logger = LoggerFactory.getLogger(MoUnitV3Manager.class.getSimpleName());

    private BluetoothGattCharacteristic bleCharacteristic_RxCredits;
	private BluetoothGattCharacteristic bleCharacteristic_TxCredits;
	private BluetoothGattCharacteristic bleCharacteristic_RxPort;
	private BluetoothGattCharacteristic bleCharacteristic_TxPort;

	/**
	 * Tx-credit notifications are enabled in connectionInit but this handler ignores them, so
	 * writes are not held back by the peer's credit count.
	 */
	private final DataReceivedCallback txCredits = (device, data) -> {};

	private ByteArrayOutputStream rxStream;
	/**
	 * Created by writePacket before each send and completed by processPacket with the next reply;
	 * rxPacketLock guards its creation and completion.
	 */
	private CompletableFuture<MBusPacket> rxPacketReady;

	private final Object rxPacketLock = new Object();

	/**
	 * Reassembles rx-port notifications into packets. Bytes 5 and 6 hold the total packet
	 * length, little-endian. Once the buffer holds that length the packet is parsed and removed,
	 * and the bytes after it stay as the start of the next. Data that arrives while no buffer is
	 * set is dropped.
	 */
	private final DataReceivedCallback rxPortRead = (device, data) -> {
		ByteArrayOutputStream stream = rxStream;
		if (stream == null) {
			return;
		}
		try {
			stream.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Every chunk is credited back by its own size, whether or not it completes a packet; for
		// example, a 20-byte notification writes 20 credits.
		writeCredits(data.length);

		// Over 7 bytes are needed to read the length field at offsets 5 and 6. If those bytes are
		// 0x20 0x00, the packet is parsed once 32 bytes are buffered.
		while (stream.size() > 7) {
			final byte[] bytes = stream.toByteArray();
			final ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 5, 7));
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int length = UnsignedByteBuffer.getUnsignedShort(buffer);
			// The declared length covers the whole packet from its first byte, so if more is
			// declared than is buffered the loop waits for the next notification.
			if (length > bytes.length) {
				break;
			}
			logger.debug("Found packet");
			processPacket(MBusPacket.fromV3Bytes(Arrays.copyOf(bytes, length)));
			// Keeps only the bytes after the packet: with 40 buffered and a length of 32, the 8
			// left over go round the loop again only if there are more than 7.
			stream.reset();
			stream.write(bytes, length, bytes.length - length);
		}
	};

	public MoUnitV3Manager(Context context)
	{
		super(context);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Cancelling the pending reply makes the get in a blocked writePacket throw
	 * CancellationException, which its catch-all turns into errorPacketUnknownError.
	 */
	@Override
	protected void closeInteral() {
		super.closeInteral();
		if (rxPacketReady != null) {
			rxPacketReady.cancel(false);
		}
		rxPacketReady = null;
		rxStream = null;
		bleCharacteristic_RxCredits = null;
		bleCharacteristic_TxCredits = null;
		bleCharacteristic_RxPort = null;
		bleCharacteristic_TxPort = null;
	}

	/**
	 * Writes requested as a little-endian unsigned 16-bit value, without response, to the
	 * rx-credits characteristic; 500 becomes the bytes F4 01. An interrupted write is reported
	 * through writeFailed.
	 */
	protected void writeCredits(int  requested) {
		byte[] data;
		data = new byte[2];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		UnsignedByteBuffer.putUnsignedShort(buffer, requested);

		try {
			writeCharacteristic(bleCharacteristic_RxCredits, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		} catch (InterruptedException e) {
			if (callback != null) {
				callback.writeFailed();
			}
		}
	}

	@Override
	protected String writePacket(int serialNumber, char command, String payload, byte[] hmacData)
	{
		MBusPacket packet;
		// The future is set before the write, so a reply that arrives straight after the write has
		// something to complete.
		synchronized (rxPacketLock) {
			rxPacketReady = new CompletableFuture<>();
		}
		// Build packet
		packet = new MBusPacket(serialNumber, command, hmacData, Helpers.hexToData(payload));

		try {
			writeCharacteristic(bleCharacteristic_TxPort, packet.toMBusBytes(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		} catch (InterruptedException e) {
			if (callback != null) {
				callback.writeFailed();
			}
		}
		// A failed write still falls through to this wait and ends in a timeout after 2000 ms.
		// Timeout, interruption and any other failure, including cancellation by closeInteral,
		// each map to their own error string.
		try
		{
			packet = rxPacketReady.get(2000, TimeUnit.MILLISECONDS);
			rxPacketReady = null;
			return packet.toJSON();
		}
		catch (TimeoutException e) {
			return errorPacketTimeOut;
		}
		catch (InterruptedException e) {
			return errorPacketLostConnection;
		}

		catch (Exception e) {
		}
		return errorPacketUnknownError;
	}

	/**
	 * Command 0x1e carries one event. Command 0x10 carries a run of 3-byte PID entries (a one-byte
	 * key and a little-endian two-byte value), so a 6-byte payload yields two values. Every other
	 * command is taken as the reply to writePacket and is dropped if none is pending.
	 */
	private void processPacket(final MBusPacket packet) {
		logger.info("Received packet: " + packet.getCommand());
		if (packet.getCommand() == 0x1e) {
			if (callback != null) {
				callback.eventReceived(MBusEvent.fromBytes(packet.getPayload()));
			}
		} else
		if (packet.getCommand() == 0x10) {
			if (callback != null) {
				final ByteBuffer buffer = ByteBuffer.wrap(packet.getPayload());
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				while (buffer.hasRemaining()) {
					short key = UnsignedByteBuffer.getUnsignedByte(buffer);
					int value = UnsignedByteBuffer.getUnsignedShort(buffer);
					callback.pidReceived(new MBusPidData(key, value));
				}
			}
		}
		else {
			synchronized (rxPacketLock) {
				if (rxPacketReady != null) {
					rxPacketReady.complete(packet);
				}
			}
		}
	}
	@Override
	public void connectionInit() throws InterruptedException {
		// The buffer must exist before notifications are enabled, since rxPortRead drops data
		// while it is null.
		rxStream = new ByteArrayOutputStream();

		setDataReadCallback(bleCharacteristic_RxPort, rxPortRead);
		setDataReadCallback(bleCharacteristic_TxCredits, txCredits);

		if (!enableNotifications(bleCharacteristic_RxPort, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
		{
			logger.error("Could not notify on rx port");
		}
		// Failures here are only logged; initialisation continues and the credits are still
		// granted.
		if (!enableNotifications(bleCharacteristic_TxCredits, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
		{
			logger.error("could not notify on tx credits");
		}
		writeCredits(500);
	}

	@Override
	protected void bluetoothServicesDiscovered(final BluetoothGatt newMBlueGatt) {
		// Discover the MBlue SPP
		BluetoothGattService mbluesvc = newMBlueGatt.getService(UUID_MBlueServiceSPPLE);
		if (mbluesvc != null) {
			// Discover the characteristics
			bleCharacteristic_RxCredits = mbluesvc.getCharacteristic(UUID_RX_CREDITS);
			bleCharacteristic_TxCredits = mbluesvc.getCharacteristic(UUID_TX_CREDITS);
			bleCharacteristic_RxPort = mbluesvc.getCharacteristic(UUID_RX_PORT);
			bleCharacteristic_TxPort = mbluesvc.getCharacteristic(UUID_TX_PORT);

		}
		// supportSPP is only logged. If the service is absent, the fields keep their earlier
		// values, which closeInteral sets to null.
		boolean supportSPP = bleCharacteristic_RxPort != null && bleCharacteristic_TxPort != null;
		if (supportSPP) {
			supportSPP = (bleCharacteristic_RxPort.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
		}
		logger.debug("Supported:" + supportSPP);
	}
}
