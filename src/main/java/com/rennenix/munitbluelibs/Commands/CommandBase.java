/*
 * Runs device commands over the serial link. Each subclass supplies implementation and getName;
 * start wraps implementation and records finish and error flags in the queue's shared results
 * object; getPacketResponse does the write-read-retry exchange that subclasses call to talk to the
 * device. The unit field must be set through setMunit before start, because the packet exchange
 * reaches the device's serial connection through it. Progress and completion are pushed to the
 * queue's optional listener together with that same results object.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusErrorCode;
import com.rennenix.munitbluelibs.MBus.MBusException;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.munitbluelibs.MBus.MBusPacketError;
import com.rennenix.munitbluelibs.Model.MBlueDevice;

import lombok.SneakyThrows;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class CommandBase
{	
    public static final Logger logger = LoggerFactory.getLogger(CommandBase.class.getSimpleName());
    public MBlueDevice 	   unit;
    /**
     * Number of write attempts per request. Each failed attempt waits 500 ms, so a silent link
     * costs about 1.5 s before the timeout exception.
     */
    private final static int   MAX_RETRIES=3; // Default 3 retries
    
    abstract protected void implementation(CommandQueue queue) throws Exception;
    abstract public String getName();
    
    public void setMunit(MBlueDevice munit) 
    {
        this.unit = munit;
    }
    
    /**
     * Stores progress in results before notifying, so the listener sees the same value in the map
     * and in its argument. SneakyThrows lets checked exceptions from these calls propagate without
     * being declared.
     */
    @SneakyThrows
    void setProgress(int progress,CommandQueue queue)
    {
        queue.results.put("progress", progress);
        if (queue.commandListener != null)
        {
            queue.commandListener.reportProgressChanged(this.unit,queue.results,progress);
        }
    }
    
    /**
     * Sends the packet and, when a response is requested, reads one reply, trying up to
     * MAX_RETRIES times. With requestResponse false it returns null after the first write. An
     * error reply whose code is in the accepted list is returned like a normal reply, so callers
     * that pass extra codes must check getCommand for ERROR themselves.
     */
    protected MBusPacket getPacketResponse(MBusPacket packet, boolean requestResponse, MBusErrorCode... accecptedErrorCodes) throws MBusException, InterruptedException 
    {
        // When no accepted codes are given, only ERROR_CODE_ALL_OK counts as accepted.
        if (accecptedErrorCodes == null || accecptedErrorCodes.length == 0) 
        {
            MBusErrorCode[] errorKode = new MBusErrorCode[1];
            errorKode[0] = MBusErrorCode.ERROR_CODE_ALL_OK;
            accecptedErrorCodes = errorKode;
        }
        
        for (int i = 0; i < MAX_RETRIES; i++) 
        {
            unit.getSerialConnection().write(packet);

            if (!requestResponse) return null;

            MBusPacket res = unit.getSerialConnection().readData();

            // A missing reply or a failed validity check is treated as a transient fault: log it,
            // wait and try again.
            if (res == null) 
            {
                logger.error("No response Error on packet");
                Thread.sleep(500); 
            }
            else 
            {
                if (!res.getValid()) 
                {
                    logger.error("CRC Error on packet");
                    Thread.sleep(500);
                }
                else 
                {
                    if (res.getClass().equals(MBusPacketError.class)) 
                    {
                        MBusPacketError errorPkt = (MBusPacketError) res;
                        
                        for (MBusErrorCode acceptableException : accecptedErrorCodes)
                        {
                            if (acceptableException.value() == errorPkt.getCode().value()) 
                            {
                                return res;
                            }
                        }

                        // LIN CRC and LIN length errors are retried. Any other error code that is
                        // not accepted aborts at once with an exception carrying that code.
                        if (errorPkt.getCode().value() == MBusErrorCode.ERROR_CODE_PACKET_LIN_CRC.value()) {
                            logger.info("Transmission Error CRC");
                            Thread.sleep(500);

                        } else if (errorPkt.getCode().value() == MBusErrorCode.ERROR_CODE_PACKET_LIN_LENGTH.value()) {
                            logger.info("Transmission Error Length");
                            Thread.sleep(500);
                        } else {
                            if (errorPkt.getCode().value() == MBusErrorCode.ERROR_CODE_PACKET_DECRYPT.value()) logger.info("Lin not allowed, problem with pairing");
                            logger.error("Packet error: " + errorPkt.getCode() + this.toString());
                            throw new MBusException("Packet error:" + errorPkt.getCode(), errorPkt.getCode());
                        }
                    }else return res;
                }
            }
        }
        // All attempts failed: the connection is marked disconnected before the timeout error is
        // thrown.
        logger.info("Max retries reached");
        unit.getConnection().disconnected();
        throw new MBusException("Max retries reached", MBusErrorCode.ERROR_CODE_BLUE_TIMEOUT);
    }
    
    /**
     * Marks results unfinished, runs implementation, then marks them finished, sets isError and
     * isErrorString from any failure, and reports to the listener. An interruption is reported and
     * rethrown. An MBusException keeps its code. Any other exception becomes
     * ERROR_CODE_UNKOWN_ERROR.
     */
    @SneakyThrows
    public void start(CommandQueue queue) throws InterruptedException{
    
        //Implemented by each command
        MBusException error=null;
        JSONObject results=queue.results;
        
        try 
        {
            logger.debug("MBusCommand started");
            results.put("isFinished",0);
            results.put("isError",0);
            
            implementation(queue);
        } 
        catch (InterruptedException e)
        {
            results.put("isFinished",1);
            results.put("isError",1);
            results.put("isErrorString",  "Interupted: "+e.toString());
            
            if (queue.commandListener != null) 
            {
                queue.commandListener.reportCommandFinished(this.unit,results);
            }
            
            // Rethrown so the caller's thread sees the interruption; the normal completion path
            // below is skipped.
            throw e;
        }        
        catch (MBusException e)
        {
            error = e;
        } 
        catch (Exception e)
        {
            logger.error("Error running command" , e);
            error = new MBusException("Unknown error:" +e.getMessage(), MBusErrorCode.ERROR_CODE_UNKOWN_ERROR);
        }

        results.put("isFinished",1);
        results.put("isError",error != null ? 1:0);
        
        if (error != null)
        {
            results.put("isErrorString", error.getMessage() + " " + error.getCode().toString());
        }
        
        if (queue.commandListener != null) 
        {
            queue.commandListener.reportCommandFinished(this.unit,results);
        }
    }
    
    
	/**
	 * Default priority; subclasses may override it.
	 */
	public CommandExecutor.CommandPriority getPriority() 
	{
		return CommandExecutor.CommandPriority.Normal;
	}
	
	public String toString() { return "CommandBase: " + this.getName(); }
}
