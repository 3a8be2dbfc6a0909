/*
 * Carries one queued request: the command name, its JSON arguments, the listener and a results
 * object. The results are pre-filled so a report is valid even before the command runs.
 */
package com.rennenix.munitbluelibs.Commands;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CommandQueue {
	String command;
	public JSONObject args;
	ICommandListener commandListener;
	public JSONObject results;
	
	@SneakyThrows
	CommandQueue(String command, JSONObject args, ICommandListener listener) {
		this.command = command;
		this.args = args;
		this.commandListener = listener;
		
		this.results = new JSONObject();
		// The results start out finished and in error; a listener told before the command runs, as
		// when the device is disconnected, sees these values.
		this.results.put("isFinished", 1);
		this.results.put("isError", 1);
		this.results.put("args", args);
		this.results.put("command", command);
	}
}
