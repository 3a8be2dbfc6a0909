/*
 * Two-way Android Messenger channel: incoming messages are dispatched by their what code to
 * registered MessageHandlers, and outgoing messages go to the last Messenger that supplied a reply
 * address. Each received message with replyTo replaces remoteMessenger, and each sent message
 * carries this endpoint's own Messenger as replyTo so the peer can answer. Payloads travel in a
 * Bundle, single values under RESULT_ARG0.
 */
package com.rennenix.moride.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessengerEndpoint {

    /**
     * The handler takes the looper of the thread that builds this endpoint, so incoming messages
     * are handled on that thread.
     */
    protected final Messenger messenger = new Messenger(new MessengerEndpointHandler(this));
    protected final Logger logger = LoggerFactory.getLogger("MessengerEndpoint");
    private final HashMap<Integer, MessageHandler> messageHandlers = new HashMap<>();
    public static final String RESULT_ARG0 = "args0";
    public static final String RESULT_ARG1 = "args1";
    public static final String RESULT_ARG2 = "args2";
    public static final String RESULT_ARG3 = "args3";
    protected Messenger remoteMessenger;


    public MessengerEndpoint(Messenger replyEndpoint){
        remoteMessenger = replyEndpoint;
    }

    public MessengerEndpoint(){
        remoteMessenger = null;
    }

    /**
     * Registering a code again replaces the earlier handler.
     */
    public void addMessageHandler(int code, MessageHandler handler){
        messageHandlers.put(code, handler);
    }

    static class MessengerEndpointHandler extends Handler {

        /**
         * Held weakly; once the endpoint is collected, incoming messages are dropped.
         */
        private final WeakReference<MessengerEndpoint> serviceRef;

        MessengerEndpointHandler(MessengerEndpoint service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MessengerEndpoint serviceEndpoint = serviceRef.get();
            if(serviceEndpoint != null) {

                if (msg.replyTo != null) {
                    serviceEndpoint.remoteMessenger = msg.replyTo;
                }

                // Messages with an unregistered code are ignored; the handler gets the message's
                // Bundle, which is empty when none was attached.
                MessageHandler messageHandler = serviceEndpoint.messageHandlers.get(msg.what);
                if (messageHandler != null) {
                    messageHandler.handle(msg.getData());
                }
            }
        }
    }

    public interface MessageHandler{
        void handle(Bundle args);
    }



    public IBinder getBinder(){
        return messenger.getBinder();
    }

    public void sendMessage(int eventId, Bundle args) {

        if (remoteMessenger != null) {
            try {
                // arg1 and arg2 are always 0; data travels only in the Bundle.
                Message msg = Message.obtain(null, eventId, 0, 0);
                msg.replyTo = messenger;
                if ( args != null ) {
                    msg.setData(args);
                }
                remoteMessenger.send(msg);
            } catch (RemoteException e) {
                logger.error("Send message failed", e);
                e.printStackTrace();
                // After a failed send the peer is forgotten, and later sends only log an error
                // until a message with replyTo arrives.
                remoteMessenger = null;
            }
        }else {
            logger.error("Failed to send message: Reply messenger == null");
        }
    }

    public void sendMessage(int eventId) {
        sendMessage(eventId, (Bundle) null);
    }

    public void sendMessage(int eventId, String arg0) {

        Bundle args = new Bundle();
        args.putString(RESULT_ARG0, arg0);
        sendMessage(eventId, args);
    }

    public void sendMessage(int eventId, boolean arg0) {

        Bundle args = new Bundle();
        args.putBoolean(RESULT_ARG0, arg0);
        sendMessage(eventId, args);
    }

    public void sendMessage(int eventId, int arg0) {

        Bundle args = new Bundle();
        args.putInt(RESULT_ARG0, arg0);
        sendMessage(eventId, args);
    }

    public void sendMessage(int eventId, long arg0) {

        Bundle args = new Bundle();
        args.putLong(RESULT_ARG0, arg0);
        sendMessage(eventId, args);
    }

    public void sendMessage(int eventId, JSONObject arg0) {

        Bundle args = new Bundle();
        // The JSON travels as its string form; a null object throws NullPointerException here.
        args.putString(RESULT_ARG0, arg0.toString());
        sendMessage(eventId, args);
    }

}
