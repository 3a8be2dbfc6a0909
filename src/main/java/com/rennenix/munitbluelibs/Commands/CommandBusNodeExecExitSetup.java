/*
 * Bus-node action named BusNodeExitSetup that sends NODE_CMD_BLUETOOTH_SETUP with no parameter
 * bytes.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;

class CommandBusNodeExecExitSetup extends CommandBusNodeExec {

    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_BLUETOOTH_SETUP;
    }

    @Override
    public String getName() {
        return "BusNodeExitSetup";
    }
}
