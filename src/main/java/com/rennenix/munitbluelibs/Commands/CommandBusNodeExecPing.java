/*
 * Bus-node action named BusNodePing that sends NODE_CMD_CHRISTMAS_LIGHT with no parameter bytes.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;

class CommandBusNodeExecPing extends CommandBusNodeExec {

    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_CHRISTMAS_LIGHT;
    }

    @Override
    public String getName() {
        return "BusNodePing";
    }
}
