/*
 * Runs named commands one at a time on a single background thread. The constructor registers one
 * instance per command name. executeCommand wraps a name, arguments and listener in a CommandQueue
 * and appends it to a FIFO queue. The runner thread takes entries in arrival order and calls start
 * on the matching command. Nothing runs until start() is called, and stop() discards pending
 * entries before ending the thread.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.Model.IBlueDevice;
import com.rennenix.munitbluelibs.Model.MBlueDevice;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandExecutor {
    
    private final Logger logger = LoggerFactory.getLogger(CommandExecutor.class.getSimpleName());
    /**
     * This device is handed to every registered command through setMunit. Its connection state
     * decides whether entries are queued, and its Bluetooth device receives the priority requests.
     */
    private MBlueDevice unit;
    private Thread commandRunner;
    /**
     * Priority never reorders the queue; only High changes behaviour, by raising the Bluetooth
     * priority around that command's run.
     */
    public enum CommandPriority {
        Low,
        Normal,
        High
    };
    /**
     * Unbounded FIFO: take() blocks the runner until an entry arrives.
     */
    private LinkedBlockingQueue<CommandQueue> commandQueue;
    /**
     * Keyed by getName(), so the name given to executeCommand must match exactly, e.g.
     * "BusNodeGetVersion". One shared instance serves every call with that name.
     */
    private HashMap<String, CommandBase > commands;
    
    public CommandExecutor(MBlueDevice unit) {
        this.unit = unit;
        commandQueue = new LinkedBlockingQueue<>();
        commands = new HashMap<>();
        
        
        
        add(new CommandBusNodeExecSetOdo());
        add(new CommandBlueCallibrateKeylessGo());
        
        add(new CommandBlueGetBusNodes());
        add(new CommandBusNodeExecKeylessGo());
        add(new CommandBusNodeExecKeylessKill());
        
        add(new CommandBusNodeExecExitSetup());
        add(new CommandBusNodeExecInputLED());
        add(new CommandBusNodeExecOutputLED());
        add(new CommandBusNodeExecSetOutputs());
        add(new CommandBusNodeExecCalibrateLoadValues());
        add(new CommandBusNodeExecPing());

        
        add(new CommandBusNodeGetInputs());
        add(new CommandBusNodeGetOutputs());
        add(new CommandBusNodeGetCurrents());
        add(new CommandBusNodeGetSetup());
        add(new CommandBusNodeGetVersion());
        add(new CommandBusNodeGetAppData());
    
        add(new CommandBusNodeSetSetup());
        
        add(new CommandBusNodeUpdate());
        add(new CommandBlueUpdate());
        add(new CommandBlueGetVersion());
        add(new CommandBlueGetEvents());
        add(new CommandBluePairingCode());
        add(new CommandBlueSetClock());
        add(new CommandBluePing());
        add(new CommandBlueGetConfig());
        add(new CommandBlueSetConfig());
        add(new CommandBlueGetPidMonitor());
        add(new CommandBlueSetPidMonitor());
        add(new CommandBusNodeExecSetLinMonitorFrame());
        add(new CommandBusNodeExecSetLinMonitorPID());
        add(new CommandBusNodeExecSetLinMonitorSchedule());
        add(new CommandBusNodeGetLinMonitorFrame());
        add(new CommandBusNodeGetLinMonitorPID());
        add(new CommandBusNodeGetLinMonitorSchedule());
    }
    
    /**
     * The first command registered under a name wins; a later one with the same name is ignored
     * and never gets the device set.
     */
    public void add(CommandBase cmd) {
        if (!commands.containsKey(cmd.getName())) {
            cmd.setMunit(unit);
            commands.put(cmd.getName(), cmd);
        }
    }
    

    /**
     * Same as the three-argument form, using a listener that does nothing.
     */
    public CommandQueue executeCommand(String cmd, JSONObject args) {
        return executeCommand(cmd, args, new ICommandListener() {
            @Override
            public void reportProgressChanged(IBlueDevice unit, JSONObject status, int percent) {}
            @Override
            public void reportCommandFinished(IBlueDevice unit, JSONObject result) {}
        });
    }
        
    /**
     * When the device is not connected, nothing is queued: the listener, if non-null, is told at
     * once with the initial results, which still hold isFinished=1 and isError=1. In both cases
     * the same CommandQueue is returned.
     */
    public CommandQueue executeCommand(String cmd, JSONObject args, ICommandListener listener) {
        final CommandQueue queuedCommand = new CommandQueue(cmd, args, listener);
        
        if (!unit.isConnected()) {
            if (listener != null) {
                listener.reportCommandFinished(unit, queuedCommand.results);
            }
            
        }
        else {            
            commandQueue.add(queuedCommand);
        }
        
        return queuedCommand;
    }

    public void start() {
        logger.info("Starting");
        // Entries queued before start are dropped and never run.
        reset();
        
        commandRunner = new CommandRunnerThread();
        commandRunner.setName("Command executor");
        commandRunner.start();
        
        logger.info("Started");
    }
    
    public void stop() throws InterruptedException {
        logger.info("Closing");
        // Pending entries are dropped; interrupt then breaks take() or a sleep, and join waits
        // until the runner has left its loop.
        reset();
        
        if (commandRunner != null) {
            commandRunner.interrupt();
            commandRunner.join();
            commandRunner = null;
        }
        
        logger.info("Closed");
    }
    
    private void reset() {
        // reset the command queue
        commandQueue.clear();
    }


    private class CommandRunnerThread extends Thread {
        
        @Override
        public void run() {
            
            while (true) {
                try {
                    // wait for a command to be stored in the queue
                    CommandQueue currentCommand = commandQueue.take();                    
                    // An unknown name is logged and the entry dropped; this loop does not call the
                    // listener for it.
                    CommandBase command = null;
                    if(commands.containsKey(currentCommand.command)) {
                    	command = commands.get(currentCommand.command);
                    }
                    if(command == null) {
                        logger.error("Command not found: " + currentCommand.command);
                    }
                    else {
                        // high priority commands run with a raised Bluetooth priority
                        if(command.getPriority() == CommandPriority.High) {
                            // The pauses of 150 ms around each priority request give the link time
                            // to change before and after the command runs.
                            Thread.sleep(150);
                            unit.getBluetoothDevice().requestHighPriority();
                            Thread.sleep(150);
                        }
                        
                        command.start(currentCommand);
                        
                        if(command.getPriority() == CommandPriority.High) {
                            Thread.sleep(150);
                            unit.getBluetoothDevice().requestNormalPriority();
                            Thread.sleep(100);
                        }

                    }
                } catch (InterruptedException e) {
                    // An interrupt thrown from take() or a sleep ends the thread.
                    logger.error("interrupted");
                    break;
                    
                } catch (Exception e) {
                    // Any other exception from a command is logged, and the runner goes on to the
                    // next entry.
                    logger.error("Exception handling execution",e);
                }
                // Ends the loop after the current entry if the interrupt flag was set without
                // being thrown.
                if (this.isInterrupted()) {
                    break;
                }
            }
        }

    }

}
