/*
 * Starts MBlueService_ in response to three broadcasts: boot completed, this package being
 * replaced, and a custom start request. On Android O and later it starts the service as a
 * foreground service. After a package replacement it stops any running instance, pauses, starts it
 * again and sends a package-scoped SERVICE_STARTED broadcast. A start request starts the service
 * only if it is not already running, but always sends that broadcast. startService blocks for up
 * to about a second, polling isMyServiceRunning, which scans ActivityManager's running services by
 * class name.
 */
package com.rennenix.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
    final static String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        {
            String action = intent.getAction ();

            // A null action matches no branch, so the broadcast is ignored.
            if(action != null)
            {
                Log.d(TAG, "Received action: " + action);

                if(action.equals(Intent.ACTION_BOOT_COMPLETED) )
                {
                    Log.i(TAG,"Starting service due to boot");
                    startService(context);
                }

                // The action checks are separate ifs, but an action equals at most one of these
                // constants, so only one branch runs per broadcast.
                if(action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) )
                {
                    Log.i(TAG,"Service replaced, restarting");

                    // Stopping first means the poll in startService waits for a fresh instance.
                    // Otherwise it would see the old one and return at once; the 500 ms pause
                    // gives the stop time to take effect.
                    if(isMyServiceRunning(context, MBlueService_.class))
                    {
                        context.stopService(new Intent(context, MBlueService_.class));

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    startService(context);

                    Log.i(TAG, "MBlue service broadcast started :)");
                    Intent serviceStarted = new Intent("com.rennenix.service.SERVICE_STARTED");
                    // setPackage limits delivery to receivers inside this app's own package.
                    serviceStarted.setPackage(context.getPackageName());
                    context.sendBroadcast(serviceStarted);
                }

                if (action.equals("com.rennenix.service.START_SERVICE")) {
                    // The start is skipped when the service already runs, but the SERVICE_STARTED
                    // broadcast below is sent either way, so a requester always gets an answer.
                    if(!isMyServiceRunning(context, MBlueService_.class)) {
                        Log.i(TAG, "Starting service per request");
                        startService(context);
                    }

                    Log.i(TAG, "MBlue service broadcast started :)");
                    Intent serviceStarted = new Intent("com.rennenix.service.SERVICE_STARTED");
                    serviceStarted.setPackage(context.getPackageName());
                    context.sendBroadcast(serviceStarted);
                }

            }
        }
    }


    private void startService(Context context) {
        // From Android O, background starts must use startForegroundService, and the service must
        // then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context.getApplicationContext(), MBlueService_.class));
        } else {
            context.startService(new Intent(context.getApplicationContext(), MBlueService_.class));

        }
        int i = 0;

        // wait up to about a second for the service to come up
        while (!isMyServiceRunning(context, MBlueService_.class) && i++ < 10)
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isMyServiceRunning(Context ctx, Class<?> serviceClass) {
        boolean ret = false;
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager != null)
        {
            // Integer.MAX_VALUE asks for an unbounded list, and the match compares fully qualified
            // class names from Class.getName.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    Log.i(TAG, "MBlue service already running");
                    ret =true;
                    break;
                }
            }

            if(!ret)
            Log.i(TAG, "MBlue service not running");
        }

        return ret;
    }
}
