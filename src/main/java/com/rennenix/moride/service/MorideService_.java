/*
 * Concrete service that subclasses MorideService, wiring in ORMLite DAOs and moving selected
 * callbacks onto the right thread before calling the parent implementation. onCreate opens the
 * shared DatabaseHelper and builds five DAOs before the parent's onCreate runs, and onDestroy
 * releases the helper. Pairing status and shutdown run on the main thread, while event, tour log,
 * command and confirmation work runs as background tasks.
 */
package com.rennenix.moride.service;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.service.ble.EventPluginSerialized;
import com.rennenix.moride.service.ble.MoBlueDevice;
import com.rennenix.moride.service.ble.managers.IMoServiceConnection;
import com.rennenix.moride.service.ble.scanner.MoUnitScannerResult;
import com.rennenix.moride.service.ble.tps.TirePressureSensor;
import com.rennenix.moride.service.features.TourLog;

import java.sql.SQLException;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;
import org.json.JSONObject;

final public class MorideService_
    extends MorideService {

    private DatabaseHelper databaseHelper_;

    /**
     * Returns a builder whose intents target this class, for starting or binding the service.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    protected void shutdownService() {
        // Already on the main thread, the parent runs at once and synchronously; otherwise it is
        // posted with no delay and this call returns before it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.shutdownService();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MorideService_.super.shutdownService();
                }

            }, 0L);
        }
    }

    @Override
    public void handlePairingStatusChanged(final MoUnitScannerResult result) {
        // Same main-thread rule as shutdownService.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.handlePairingStatusChanged(result);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MorideService_.super.handlePairingStatusChanged(result);
                }

            }, 0L);
        }
    }

    @Override
	public void eventReceived(final IMoServiceConnection connection, final MBusEvent event) {
        // Queued as a background task so the caller does not wait; any Throwable from the parent
        // is passed to the thread's default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MorideService_.super.eventReceived(connection, event);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void tourLogDataReceived(final TourLog.TourLogData data) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MorideService_.super.tourLogDataReceived(data);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Like eventReceived, the command runs later on a background thread, so callers get no result
     * or exception from this call.
     */
    @Override
    protected void executeCommand(final long serial, final String command, final String uuid, final JSONObject args) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MorideService_.super.executeCommand(serial, command, uuid, args);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Confirmations are processed asynchronously in the same way as events.
     */
    @Override
    protected void eventConfirmed(final long id) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MorideService_.super.eventConfirmed(id);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void tourLogConfirmed(final long id) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MorideService_.super.tourLogConfirmed(id);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    private void init_() {
        // Reference counted by OpenHelperManager; this getHelper is matched by the releaseHelper
        // in onDestroy.
        databaseHelper_ = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            // Each DAO is built in its own try, so one failing class leaves only that field
            // unassigned and the rest are still created.
            database = new RuntimeExceptionDao<>(databaseHelper_.getDao(MoBlueDevice.class));
        } catch (SQLException e) {
            Log.e("MorideService_", "Could not create DAO database", e);
        }
        try {
            settingsDB = new RuntimeExceptionDao<>(databaseHelper_.getDao(GlobalSettings.class));
        } catch (SQLException e) {
            Log.e("MorideService_", "Could not create DAO settingsDB", e);
        }
        try {
            eventDB = new RuntimeExceptionDao<>(databaseHelper_.getDao(EventPluginSerialized.class));
        } catch (SQLException e) {
            Log.e("MorideService_", "Could not create DAO eventDB", e);
        }
        try {
            tourLogData = new RuntimeExceptionDao<>(databaseHelper_.getDao(TourLog.TourLogData.class));
        } catch (SQLException e) {
            Log.e("MorideService_", "Could not create DAO tourLogData", e);
        }
        try {
            foboDB = new RuntimeExceptionDao<>(databaseHelper_.getDao(TirePressureSensor.class));
        } catch (SQLException e) {
            Log.e("MorideService_", "Could not create DAO foboDB", e);
        }
    }

    @Override
    public void onCreate() {
        // DAOs are set up before the parent's onCreate so that code there can already use them.
        init_();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The helper is released before the parent's onDestroy, so teardown there runs after this
        // reference is given up; the DAO fields keep their values.
        OpenHelperManager.releaseHelper();
        databaseHelper_ = null;
        super.onDestroy();
    }

    /**
     * Intent builder bound to MorideService_ rather than the parent class, so the system starts
     * this subclass.
     */
    public static class IntentBuilder_
        extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, MorideService_.class);
        }

    }

}
