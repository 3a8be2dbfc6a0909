/*
 * Averages five pings, 150 ms apart, into the device's keyless-go RSSI. For example, readings 60,
 * 62, 61, 63 and 64 sum to 310, which gives 62.
 */
package com.rennenix.munitbluelibs.Commands;

class CommandBlueCallibrateKeylessGo extends CommandBase{
	
	@Override
	public void implementation(CommandQueue queue) throws Exception {
		CommandBluePing pingCmd;
		int rssi = 0;
		
		for(int i=0;i<5;i++){
			Thread.sleep(150);
			pingCmd = new CommandBluePing();
			pingCmd.setMunit(unit);
			pingCmd.implementation(queue);
			rssi += queue.results.getInt("ping");
		}
		this.unit.setKeylessGoRssi(rssi/5);
	}

	@Override
	public String getName() {
		return "BlueCalibrateKeylessGo";
	}

}
