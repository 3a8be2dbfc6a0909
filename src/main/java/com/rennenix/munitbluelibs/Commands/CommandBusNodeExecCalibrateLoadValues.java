/*
 * Bus-node action named BusNodeCalibrateLoadValues that sends NODE_CMD_TRIGGER_LOAD_CALIBRATION
 * with no parameter bytes.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;

class CommandBusNodeExecCalibrateLoadValues extends CommandBusNodeExec {

    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_TRIGGER_LOAD_CALIBRATION;
    }

    @Override
    public String getName() {
        return "BusNodeCalibrateLoadValues";
    }
}
