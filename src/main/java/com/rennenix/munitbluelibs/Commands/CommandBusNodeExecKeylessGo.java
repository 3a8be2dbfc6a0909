/*
 * Bus-node action named BusNodeKeylessGo that sends NODE_CMD_KEYLESS_GO with no parameter bytes.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;

class CommandBusNodeExecKeylessGo extends CommandBusNodeExec {

    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_KEYLESS_GO;
    }

    @Override
    public String getName() {
        return "BusNodeKeylessGo";
    }
}
