/*
 * Reads a bus node's setup block and returns it unchanged as a hex string in "busConfiguration".
 * This is the same key that CommandBusNodeSetSetup takes as input.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.Helper;
import com.rennenix.munitbluelibs.MBus.MBusNodeDataType;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.json.JSONObject;

class CommandBusNodeGetSetup extends CommandBusNodeGetData {

	@Override
	public MBusNodeDataType getBusNodeDataType() {
		return MBusNodeDataType.GET_DATA_TYPE_MUNIT_SETUP;
	}

	@Override
	@SneakyThrows
    public void parseResponse(ByteBuffer payload, JSONObject results) {
    	// array() returns the whole backing array, ignoring the buffer's position and limit, and
    	// it throws if the buffer has no accessible array.
    	results.put("busConfiguration", String.valueOf(Helper.dataToHex(payload.array())));
	}

	@Override
	public String getName() {
		return "BusNodeGetSetup";
	}

}
