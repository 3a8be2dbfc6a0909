/*
 * Bus-node action named BusNodeKeylessKill that sends NODE_CMD_KEYLESS_KILL with no parameter
 * bytes.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;

class CommandBusNodeExecKeylessKill extends CommandBusNodeExec {

    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_KEYLESS_KILL;
    }

    @Override
    public String getName() {
        return "BusNodeKeylessKill";
    }
}
