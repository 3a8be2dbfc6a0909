/*
 * Sends a ping and stores the magnitude of the reply's first payload byte in results under the key
 * ping, which CommandBlueCallibrateKeylessGo reads back. For example, a byte of -62 is stored as
 * 62.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusPacket;

import org.json.JSONObject;

class CommandBluePing extends CommandBase
{

    @Override
    public void implementation(CommandQueue queue)  throws Exception
    {
        JSONObject ret = queue.results;
		
		//Create packet
		MBusPacket requestPkt=new MBusPacket();
		
		requestPkt.setSerialNumber(0);
		requestPkt.setCommand(MBusCommand.BluePing);
		
		// Send packet
		MBusPacket res = getPacketResponse(requestPkt,true);
		
		// First payload byte is signed; report its magnitude
		ret.put("ping",Math.abs(res.getPayload()[0]));
    }
   
    public String getName(){return "BluePing";}
}
