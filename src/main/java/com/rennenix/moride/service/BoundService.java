/*
 * Base for a bound Android service that gives every binding client the binder of its one
 * MessengerEndpoint and records in isConnectedToPlugin whether a client is bound; subclasses react
 * to a renewed binding through isReconnected.
 */
package com.rennenix.moride.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BoundService extends Service {

    protected final MessengerEndpoint messengerEndpoint = new MessengerEndpoint();
    protected boolean isConnectedToPlugin;
    private final Logger logger = LoggerFactory.getLogger("BoundService");

    @Override
    public IBinder onBind(Intent intent) {
        logger.info("On bind");
        isConnectedToPlugin = true;
        return messengerEndpoint.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        logger.info("On rebind");
        super.onRebind(intent);
        isConnectedToPlugin = true;
        isReconnected();
    }

    protected abstract void isReconnected();

    @Override
    public boolean onUnbind(Intent intent) {
        logger.info("On unbind");
        isConnectedToPlugin = false;
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }


    public Context getContext (){
        return getBaseContext().getApplicationContext();
    }
}
