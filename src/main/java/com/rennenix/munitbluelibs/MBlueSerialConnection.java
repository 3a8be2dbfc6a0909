/*
 * Carries MBus packets over a Bluetooth serial link made of characteristics. Outgoing work goes
 * into txQueue, and a single daemon thread performs one operation at a time. Before each operation
 * it takes a permit from transferring, which the device's write callbacks release. Packets on the
 * TX port are split into 20-byte chunks and requeued until sent. Incoming notifications arrive
 * through cararcteristicChanged: RX port data is answered with credits and parsed into packets.
 * Events and PID data are sent to the unit, and other packets wait in rxData for readData. open
 * must run before any queued operation is carried out, and close stops the thread and clears all
 * queues.
 */
package com.rennenix.munitbluelibs;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusErrorCode;
import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.MBus.MBusException;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.munitbluelibs.MBus.MBusPacketEvent;
import com.rennenix.munitbluelibs.MBus.MBusPidDataPacket;
import com.rennenix.munitbluelibs.Model.MBlueDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBlueSerialConnection
{
    /**
     * Total time write allows for every chunk of one packet to be handed to the device.
     */
    private static final int               BLUETOOTH_WRITE_PACKET_TIMEOUT = 500;
    /**
     * How long the queue thread waits for the previous write callback before it reports the
     * connection as lost.
     */
    private static final int               BLUETOOTH_WRITE_TIMEOUT        = 1500;
    /**
     * Largest number of bytes placed in one TX port write.
     */
    private static final int               NETWORK_PACKAGE_LENGTH         = 20;

    /**
     * Read credits granted to the remote when the link opens.
     */
    private static final int               READ_CREDITS                   = 300;
    private static final int               READ_TIMEOUT                   = 1500;

    // MoUnitV3Manager's values, copied: reading its fields would load MoManager's native library.
    public static final UUID               SPPLE_SERVICE                  = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339");
    public static final UUID               RX_CREDITS_STR                 = UUID.fromString("ba04c4b2-892b-43be-b69c-5d13f2195392");
    public static final UUID               TX_CREDITS_STR                 = UUID.fromString("e06d5efb-4f4a-45c0-9eb1-371ae5a14ad4");
    public static final UUID               RX_PORT_STR                    = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57");
    public static final UUID               TX_PORT_STR                    = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3");
    public static final UUID               CON_UUID                       = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID               CON_UUID_PARAM                 = UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");

    private ProcessQueueThread             mThread;
    private final Logger                   logger                         = LoggerFactory.getLogger("MBlueSerialConnection");
    private BlockingQueue<MBusPacket>      rxData;
    private MBusReader                     rxDataReader;
    private MBlueDevice                    unit;
    private BlockingQueue<QueueBluetoothOperation> txQueue;
    /**
     * A permit means the device can take the next operation: callbacks add one, the queue thread
     * takes one per operation, and open seeds the first.
     */
    private Semaphore                      transferring;

    public MBlueSerialConnection(MBlueDevice unit)
    {
        this.unit = unit;
        transferring = new Semaphore(0);
        rxData = new LinkedBlockingQueue<MBusPacket>();
        rxDataReader = new MBusReader(this.unit);

        txQueue = new LinkedBlockingQueue<QueueBluetoothOperation>();
    }

    private void processChararistic(UUID characteristic, byte[] data)
    {
        if (characteristic.compareTo(TX_CREDITS_STR) == 0)
        { // Remote giveing us more credits to write if wee need it
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        // Each RX port notification is answered by queuing a credit grant equal to its length; a
        // 20-byte notification queues the 2-byte little-endian value 20 on RX credits.
        if (characteristic.compareTo(RX_PORT_STR) == 0)
        {
            txQueue.add(new QueueBluetoothOperation(null, RX_CREDITS_STR, data.length));
            // The reader can hold bytes across notifications; after the first read, calls with an
            // empty array return further complete packets already buffered until null.
            MBusPacket packet = rxDataReader.read(data);
            while (packet != null)
            {
                if (packet.getValid())
                {
                    if (packet.getCommand() == MBusCommand.BlueGetEvents)
                    {
                        MBusPacketEvent packetEvents = (MBusPacketEvent) packet;
                        for (MBusEvent event : packetEvents.getEvents())
                        {
                            // Only event types below 0xc000 move the stored event index to the
                            // packet's current event, but every event is still fired.
                            if (event.getEventType() < 0xc000)
                            {
                                unit.setEventIndex(packetEvents.getCurrentEvent());
                            }
                            unit.fireProcessEvent(event);
                        }
                    }
                    else if (packet.getCommand() == MBusCommand.BlueSendWatchedPidData)
                    {
                        MBusPidDataPacket packetPid = (MBusPidDataPacket) packet;
                        unit.fireProcessPidData(packetPid.getPidData());
                    }
                    else
                    {
                        // Other valid packets are command replies taken by readData.
                        rxData.add(packet);
                    }
                }
                else
                {
                    logger.error("Invalid packet");
                }

                packet = rxDataReader.read(new byte[0]);
            }

        }
    }

    /**
     * This will write a packet to the unit as bluetooth, by first sending to
     * bluetooth device then so unit reclaimed data
     * 
     * @param packet
     *            the packet to send to unit
     * @throws MBusException
     * @throws InterruptedException
     */
    public void write(MBusPacket packet) throws MBusException, InterruptedException
    {
        logger.debug("Write -- Start");

        // rxData is cleared first so a later readData does not return a reply left from an earlier
        // command.
        Semaphore semaphore = new Semaphore(0);
        rxData.clear();

        txQueue.add(new QueueBluetoothOperation(semaphore, TX_PORT_STR, packet.toBytes()));

        // A 45-byte packet goes out as chunks of 20, 20 and 5 bytes, and the semaphore is released
        // after the last one; all three must be written within 500 ms or MBusException is thrown.
        if (!semaphore.tryAcquire(BLUETOOTH_WRITE_PACKET_TIMEOUT, TimeUnit.MILLISECONDS))
        {
            throw new MBusException("Timeout waiting for packet", MBusErrorCode.ERROR_CODE_BLUE_TIMEOUT);
        }

        logger.debug("Write -- Finished");
    }

    /**
     * This will attempt to read to read a command from unit
     * 
     * @return the command processed
     * @throws InterruptedException
     */
    public MBusPacket readData() throws InterruptedException
    {
        logger.debug("Read -- Started");

        // Returns null if no reply arrives within 1500 ms.
        MBusPacket data = rxData.poll(READ_TIMEOUT, TimeUnit.MILLISECONDS);

        logger.debug("Read -- Finished" + (data == null ? " without data" : " with data"));

        return data;
    }

    /**
     * Callback from blueDevice
     */
    public void cararcteristicWrote()
    {
        // Both write callbacks give the queue thread one permit for its next operation.
        transferring.release();
    }

    public void discriptorWrote()
    {
        transferring.release();
    }

    public void cararcteristicChanged(UUID characteristic, byte[] data)
    {
        processChararistic(characteristic, data);
    }

    public void close() throws InterruptedException
    {
        logger.info("Closing");
        if (mThread != null)
        {
            // Interrupting and joining ensures the queue thread has stopped before reset clears
            // the queues it reads.
            mThread.interrupt();
            mThread.join();
            mThread = null;
        }
        reset();
        logger.info("Closed");
    }

    public void open() throws InterruptedException
    {
        if (mThread != null)
        {
            close();
        }

        reset();

        // Two descriptor writes on TX credits and RX port come first, then a grant of 300 read
        // credits; the released permit lets the first operation run without waiting for a
        // callback.
        txQueue.add(new QueueBluetoothOperation(null, TX_CREDITS_STR, UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), new byte[] {}));
        txQueue.add(new QueueBluetoothOperation(null, RX_PORT_STR, UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), new byte[] {}));
        txQueue.add(new QueueBluetoothOperation(null, RX_CREDITS_STR, READ_CREDITS));

        transferring.release();

        mThread = new ProcessQueueThread();
        mThread.setName("MBlue - ProcessQueueThread");
        mThread.setDaemon(true);
        mThread.start();
    }

    private class ProcessQueueThread extends Thread
    {
        @Override
        public void run()
        {
            QueueBluetoothOperation currentOpperation;
            while (true)
            {
                try
                {
                    // On timeout the disconnect is reported but the loop still goes on to take the
                    // next operation.
                    if (!transferring.tryAcquire(BLUETOOTH_WRITE_TIMEOUT, TimeUnit.MILLISECONDS))
                    {
                        logger.error("Could not get acquire write lock");
                        if (unit.getConnection() != null)
                        {
                            unit.getConnection().disconnected();
                        }
                    }
                }
                catch (InterruptedException e1)
                {
                    logger.error("Interrupted waiting for permission");
                    return;
                }

                try
                {
                    // Blocks until work is queued; an interrupt here ends the thread.
                    currentOpperation = txQueue.take();
                    if (currentOpperation.bluetoothDescriptor != null)
                    {
                        unit.getBluetoothDevice().writeDescriptor(currentOpperation.bluetoothChararteristic,
                            currentOpperation.bluetoothDescriptor,
                            currentOpperation.data);
                    }
                    else if (currentOpperation.bluetoothChararteristic != null)
                    {
                        UUID characteristic = currentOpperation.bluetoothChararteristic;
                        if (characteristic.compareTo(TX_PORT_STR) == 0)
                        {
                            // Sends the next slice from position: with 45 bytes and position 40,
                            // size is min(5, 20) = 5.
                            int size = Math.min(currentOpperation.data.length - currentOpperation.position,
                                NETWORK_PACKAGE_LENGTH);
                            byte[] buffer = Arrays.copyOfRange(currentOpperation.data,
                                currentOpperation.position, currentOpperation.position + size);
                            currentOpperation.position += size;
                            unit.getBluetoothDevice().writeCharacteristic(characteristic, buffer);

                            if (currentOpperation.data.length != currentOpperation.position)
                            {
                                // The rest goes to the tail of the queue, so credit grants queued
                                // meanwhile run between chunks.
                                txQueue.add(currentOpperation);
                            }
                            else
                            {
                                if (currentOpperation.semaphore != null)
                                {
                                    currentOpperation.semaphore.release();
                                }
                            }
                        }
                        else
                        {
                            if (unit.getBluetoothDevice() != null)
                            {
                                unit.getBluetoothDevice().writeCharacteristic(characteristic,
                                    currentOpperation.data);
                            }
                        }
                    }
                    // Covers an interrupt that arrived while the device call ran, since only
                    // blocking waits throw.
                    if (this.isInterrupted())
                    {
                        logger.error("Iam interupted");
                        return;
                    }

                }
                catch (InterruptedException e)
                {
                    logger.error("Interupted waiting for packet");
                    return;
                }
            }
        }
    }

    private class QueueBluetoothOperation
    {
        Semaphore  semaphore;
        UUID       bluetoothChararteristic;
        public int position = 0;
        public byte[]   data;
        UUID       bluetoothDescriptor;
        boolean    lastOp;

        /**
         * Encodes the value as 2 little-endian bytes; 300 becomes 0x2C, 0x01, and values above
         * 65535 keep only their low 16 bits.
         */
        QueueBluetoothOperation(Semaphore operationComplete, UUID characteristic, int shortValue)
        {
            semaphore = operationComplete;
            bluetoothChararteristic = characteristic;
            data = new byte[2];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putChar((char) shortValue);
        }

        QueueBluetoothOperation(Semaphore operationComplete, UUID bluetoothChararteristic,
            UUID descriptor,
            byte[] data)
        {
            semaphore = operationComplete;
            this.bluetoothChararteristic = bluetoothChararteristic;
            this.bluetoothDescriptor = descriptor;
            this.data = data;
            lastOp = false;
        }

        QueueBluetoothOperation(Semaphore operationComplete, UUID bluetoothChararteristic,
            byte[] data)
        {
            semaphore = operationComplete;
            this.bluetoothChararteristic = bluetoothChararteristic;
            this.data = data;
            lastOp = false;
        }
    }

    /**
     * Draining permits drops callbacks left from before, so the thread cannot write until open
     * adds a fresh permit.
     */
    private void reset()
    {
        logger.info("Reset");
        rxData.clear();
        rxDataReader.clear();
        txQueue.clear();
        transferring.drainPermits();
    }

}
