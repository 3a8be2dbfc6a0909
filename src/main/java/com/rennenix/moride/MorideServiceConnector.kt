package com.rennenix.moride

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import com.rennenix.moride.service.MessengerEndpoint
import com.rennenix.moride.service.MorideService
import com.rennenix.moride.service.MorideService_
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

class MorideServiceConnector(private val ctx: Context, pluginConnector: IMorideServiceListener) {
    private val logger = LoggerFactory.getLogger("MorideServiceConnector")
    private var serviceConnection: ServiceConnection? = null
    /**
     * Written from the main-thread connection callbacks and read by callers on other threads.
     */
    @Volatile
    private var mBound = false
    private val pluginConnector: IMorideServiceListener = pluginConnector
    private val handler = Handler(Looper.getMainLooper())
    private var messengerEndpoint: MessengerEndpoint? = null

    private inner class LocalServiceConnection : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName,
            service: IBinder) {
            logger.debug("Service connected")
            //Set up the messenger service; the endpoint is set before the bound flag that send methods check
            messengerEndpoint = MessengerEndpoint(Messenger(service))
            mBound = true
            setupMessageHandlers()
            pluginConnector.onMorideServiceInitFinished()

        }

        override fun onServiceDisconnected(name: ComponentName) {
            logger.info("onServiceDisconnected")
            mBound = false
            // serviceConnection is kept, so close still unbinds after a disconnect. Send methods
            // check mBound and read the endpoint once, as it may be cleared here meanwhile.
            messengerEndpoint = null
        }

        override fun onBindingDied(name: ComponentName) {
            logger.info("Binding died")
        }

        override fun onNullBinding(name: ComponentName) {
            logger.info("Null binding")
        }
    }

    private fun setupMessageHandlers() {
        // Message codes and "argsN" keys must match what the service sends; each reply code maps
        // to one listener call.
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_SCAN_RESULT
        ) { data: Bundle ->
            try {
                pluginConnector.receiverScanResult(JSONObject(data.getString("args0")))
            }
            catch(exception:JSONException) {
                logger.warn("Invalid JSON arg from message")
            }
        }
        //Add message handler
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_SCAN_STOPPED
        ) { data: Bundle ->
            pluginConnector.receiverScanStop(data.getBoolean("args0"))
        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_PAIRING_CANCELLED
        ) { data: Bundle ->
            pluginConnector.receiverPairingCancelled(data.getBoolean("args0"))
        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_DEVICE_ENABLED
        ) { data: Bundle ->
            pluginConnector.receiverDeviceEnabled(data.getBoolean("args0"))
        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_DEVICES_DISABLED
        ) { data: Bundle ->
            pluginConnector.receiverDeviceDisabled(data.getBoolean("args0"))
        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_DEVICE_REMOVED
        ) { data: Bundle ->
            pluginConnector.receiverDeviceRemoved(data.getBoolean("args0"))
        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_PAIR_RESULT
        ) { data: Bundle ->
            try {
                pluginConnector.receiverPairResult(JSONObject(data.getString("args0")),data.getBoolean("args1"))

            }
            catch (exception:JSONException) {
                logger.warn("Invalid JSON arg from message")
            }
        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_STATUS
        ) { data: Bundle ->
            try {
                pluginConnector.receiverStatus(JSONObject(data.getString(
                    "args0")))
            }
            catch(e:JSONException) {
                logger.warn("Invalid JSON arg from message: " + data.getString(
                    "args0"))
            }
        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_COMMAND_FINISHED
        ) { data: Bundle ->
            logger.info("command finished")
            // Reads "args0", "args2" and "args3"; "args1" is not read here.
            try {
                pluginConnector.receiverCommandFinished(data.getLong("args0"),
                    data.getString("args2"),JSONObject(data.getString(
                    "args3")))
            }
            catch (e:JSONException) {
                logger.warn("Invalid JSON arg from message")
            }
        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_EVENT
        ) { data: Bundle ->
            pluginConnector.receiverEvent(data.getLong("args0"),
                data.getLong("args1"),
                data.getString("args2"))
        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_TOUR_LOG_DATA
        ) { data: Bundle ->
            pluginConnector.receiverTourLogData(data.getLong("args0"),
            data.getLong("args1"),
                data.getString("args2"))

        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_PID_DATA
        ) { data: Bundle ->
            pluginConnector.receiverPidData(data.getLong("args0"),
                data.getString("args1"))

        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_STARTED
        ) { data: Bundle? ->
            logger.info("Received notification that the service has started")
            bindService()
        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_DEBUG_LOG
        ) { data: Bundle ->
            pluginConnector.receiverDebugLog(data.getString("args0"))

        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_CONFIGURATION
        ) { data: Bundle ->
            pluginConnector.receiverConfigurationChanged(data.getString("args0"))

        }
        messengerEndpoint!!.addMessageHandler(MorideService.OUTGOING_BLUETOOTH_STATE
        ) { data: Bundle ->
            val isBTEnabled = data.getBoolean("args0")
            pluginConnector.onMorideServiceBluetoothStatusChanged(isBTEnabled)
        }
    }

    fun close() {
        // Cleared first so send methods called from here on return early.
        mBound = false
        logger.debug("Close called")
        if (serviceConnection != null) {
            logger.info("Unbinding service")
            // INCOMING_UNBIND must go out before unbinding, while the endpoint still exists.
            if(messengerEndpoint!=null) messengerEndpoint!!.sendMessage(MorideService.INCOMING_UNBIND)
            ctx.unbindService(serviceConnection!!)
            serviceConnection = null
            messengerEndpoint = null;

        }
    }

    /**
     * Starts the service and binds to it. If both arguments are given, they are passed to the
     * service as extras of the start intent.
     *
     * @param title sent to the service under the key "args1"
     * @param text sent to the service under the key "args0"
     */
    fun initialize(title: String?, text: String?) {
        logger.info(" starting")

        //The service intent
        val intent = Intent(ctx, MorideService_::class.java)
        // Extras are added only when both values are non-null; note that title comes first in
        // the parameter list but goes under "args1".
        if(text != null && title != null) {
            intent.putExtra("args0", text)
            intent.putExtra("args1", title)
        }
        //start as foreground for API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            logger.info(" new way")
            // From API 26 a background start must use startForegroundService.
            ctx.startForegroundService(intent)
        }
        else {
            logger.info(" old way")
            ctx.startService(intent)
        }
        //Wait for the service to be running, with a limited number of retries
        var retries = 0
        val maxRetries = 10

        // Polls at most 10 times with 200 ms sleeps, blocking the calling thread for up to about 2
        // s. The bind below runs whether or not the service was seen running.
        while(!isMyServiceRunning(ctx) && retries < maxRetries) {
            retries ++;
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        //bind the context to the service
        bindService()
    }

    private fun isMyServiceRunning(context: Context): Boolean {
        val manager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return false
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (MorideService_::class.java.name == service.service.className) {
                logger.info(" running")
                return true
            }
        }
        logger.info(" not running")
        return false
    }

    //asks the service to initialize Bluetooth.
    fun initBluetooth() {
        // Every send method returns silently when unbound, so requests made before the connection
        // completes are dropped.
        if (!mBound) {
            logger.info("init but not bound")
            return
        }
        messengerEndpoint?.sendMessage(MorideService.INCOMING_INIT_BLUETOOTH)
    }

    //Shut down the service instance
    fun shutdownService() {
        if (!mBound) {
            return
        }

        messengerEndpoint?.sendMessage(MorideService.INCOMING_SHUTDOWN)

        //Unbind the service from the context after 300 ms
        handler.postDelayed({ close() }, 300)
    }

    //Sends the enableDevice request to the service
    fun enableDevice(deviceId: Long) {
        if (!mBound) {
            return
        }
        val args: Bundle = Bundle()
        args.putLong("args0", deviceId)
        messengerEndpoint?.sendMessage(MorideService.INCOMING_ENABLE_DEVICE, args)
    }
    //Sends the disableAllDevices request to the service
    fun disableAllDevices() {
        if (!mBound) {
            return
        }

        messengerEndpoint?.sendMessage(MorideService.INCOMING_DISABLE_DEVICES)
    }

    //Sends the removeDevice request to the service
    fun removeDevice(deviceId: Long) {
        if (!mBound) {
            return
        }
        val args: Bundle = Bundle()
        args.putLong("args0", deviceId)
        messengerEndpoint?.sendMessage(MorideService.INCOMING_REMOVE_DEVICE, args)
    }

    //Sends the startManualTour request to the service
    fun startManualTour(tourId: Long) {
        if (!mBound) {
            return
        }
        val args: Bundle = Bundle()
        args.putLong("args0", tourId)
        messengerEndpoint?.sendMessage(MorideService.INCOMING_MANUAL_TOUR_START, args)
    }
    //Sends the stopManualTour request to the service
    fun stopManualTour(tourId: Long) {
        if (!mBound) {
            return
        }
        val args: Bundle = Bundle()
        args.putLong("args0", tourId)
        messengerEndpoint?.sendMessage(MorideService.INCOMING_MANUAL_TOUR_STOP, args)
    }
    //Sends the startScan request to the service
    fun startScan() {
        if (!mBound) {
            return
        }
        messengerEndpoint?.sendMessage(MorideService.INCOMING_SCAN_START)
    }

    //Sends the stopScan request to the service
    fun stopScan() {
        if (!mBound) {
            return
        }
        messengerEndpoint?.sendMessage(MorideService.INCOMING_SCAN_STOP)
    }
    //Sends the getStatus request to the service
    fun getStatus() {
        if (!mBound) {
            return
        }
        messengerEndpoint?.sendMessage(MorideService.INCOMING_GET_STATUS)
    }
    //Sends the pairDevice request to the service
    fun pairDevice(deviceId: Int) {
        if (!mBound) {
            return
        }
        val args: Bundle = Bundle()
        args.putInt("args0", deviceId)
        messengerEndpoint?.sendMessage(MorideService.INCOMING_PAIR_DEVICE, args)
    }
    //Sends the cancelPairDevice request to the service
    fun cancelPairDevice() {
        if (!mBound) {
            return
        }
        messengerEndpoint?.sendMessage(MorideService.INCOMING_PAIR_CANCEL)
    }
    //Sends the executeCommand request to the service
    fun executeCommand(serialNumber: Long, command: String?, callbackKey: String?, jsonArgs: JSONObject) {
        if (!mBound) {
            return
        }
        logger.debug("Execute command called on connector:" + serialNumber)
        val args: Bundle = Bundle()
        args.putLong("args0", serialNumber)
        args.putString("args1", command)
        args.putString("args2", callbackKey)
        // The JSON object travels as its string form, and the reply handlers parse strings back
        // with JSONObject.
        args.putString("args3", jsonArgs.toString())
        messengerEndpoint?.sendMessage(MorideService.INCOMING_COMMAND, args)
    }
    //Sends the getDebugLog request to the service
    fun getDebugLog() {
        if (!mBound) {
            return
        }
        messengerEndpoint?.sendMessage(MorideService.INCOMING_GET_LOG)
    }
    fun setConfiguration(configuration: String?) {
        if (!mBound) {
            return
        }
        val args: Bundle = Bundle()
        args.putString("args0", configuration)
        messengerEndpoint?.sendMessage(MorideService.INCOMING_CONFIGURATION, args)
    }
    fun eventConfirmed(eventId: Long) {
        if (!mBound) {
            return
        }
        val args: Bundle = Bundle()
        args.putLong("args0", eventId)
        messengerEndpoint?.sendMessage(MorideService.INCOMING_EVENT_CONFIRMED, args)
    }
    fun tourLogDataConfirmed(tourLogId: Long) {
        if (!mBound) {
            return
        }
        val args: Bundle = Bundle()
        args.putLong("args0", tourLogId)
        messengerEndpoint?.sendMessage(MorideService.INCOMING_TOUR_LOG_CONFIRMED, args)
    }

    fun bindService() {
        // While bound this does nothing, so the rebind request from OUTGOING_STARTED only takes effect
        // after a disconnect or close.
        if (!mBound) {
            logger.info("Binding service")

            val intent = Intent(ctx, MorideService_::class.java)
            // A binding made before is reused, so close still releases it.
            if (serviceConnection == null) serviceConnection = LocalServiceConnection()
            // Without BIND_AUTO_CREATE this binding does not create the service, so the service
            // must already be started; initialize starts it and waits before binding.
            ctx.bindService(intent, serviceConnection!!, Context.BIND_WAIVE_PRIORITY or Context.BIND_NOT_FOREGROUND)
        }

    }

    class CustomUncaughtExceptionHandler(private val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, exception: Throwable) {
            if (!shouldAbsorb(exception)) {
                uncaughtExceptionHandler.uncaughtException(thread, exception)
            }
        }

        /**
         * Matches on the simple class name only, so an exception with this simple name from any
         * package is swallowed. Everything else goes on to the previous handler.
         */
        private fun shouldAbsorb(e: Throwable): Boolean {
            val simpleName = e::class.simpleName
            return simpleName != null && "CannotDeliverBroadcastException" == simpleName
        }
    }

    /**
     * Wraps the current default handler here and again once the main looper runs the posted task,
     * so each layer delegates to the one installed before it. Both steps need a non-null default
     * handler, or the `!!` throws.
     */
    init {
        messengerEndpoint = null
        handler.post(object : Runnable {
            override fun run() {
                val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler(CustomUncaughtExceptionHandler(defaultUncaughtExceptionHandler!!))
            }
        })
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CustomUncaughtExceptionHandler(defaultUncaughtExceptionHandler!!))
    }
}
