/*
 * Opens the SQLite database through ORMLite, creating the five entity tables on first use and
 * migrating older schema versions on upgrade. An upgrade first makes sure every table exists, then
 * adds columns by falling through a switch on the old version, then adds the tour detection
 * columns to GlobalSettings. SQLExceptions from table work are logged or printed rather than
 * rethrown.
 */
package com.rennenix.moride.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.rennenix.moride.service.ble.EventPluginSerialized;
import com.rennenix.moride.service.ble.MoBlueDevice;
import com.rennenix.moride.service.ble.tps.TirePressureSensor;
import com.rennenix.moride.service.features.TourLog;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "units.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, with their stored number
     * passed as oldVersion.
     */
    private static final int DATABASE_VERSION = 23;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            logger.trace("Creating databasese");
            TableUtils.createTable(connectionSource, MoBlueDevice.class);
            TableUtils.createTable(connectionSource, GlobalSettings.class);
            TableUtils.createTable(connectionSource, TirePressureSensor.class);
            TableUtils.createTable(connectionSource, EventPluginSerialized.class);
            TableUtils.createTable(connectionSource, TourLog.TourLogData.class);
        } catch (SQLException e) {
            // Creation stops at the first failing table and the error is only logged, so tables
            // later in the list are not created.
            logger.error("Unable to create database", e);
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {


        try {

            TableUtils.createTableIfNotExists(connectionSource, MoBlueDevice.class);
            TableUtils.createTableIfNotExists(connectionSource, GlobalSettings.class);
            TableUtils.createTableIfNotExists(connectionSource, TirePressureSensor.class);
            TableUtils.createTableIfNotExists(connectionSource, EventPluginSerialized.class);
            // The tour log table is dropped and recreated on every upgrade, so stored tour log
            // rows do not survive a version change; the true argument makes dropTable ignore
            // errors such as a missing table.
            TableUtils.dropTable(connectionSource, TourLog.TourLogData.class, true);
            TableUtils.createTableIfNotExists(connectionSource, TourLog.TourLogData.class);

            // Version 22 only needs the tour detection columns below
            if (oldVersion != 22) {
                // Cases fall through without break, so an old version runs its own changes and
                // every later one down to the next break; for example oldVersion 4 adds
                // lastIgnition, lastEpoch and lastMunitTime, trackPosition, deviceTypeInt, the
                // notification columns and eventTime, then reaches the tour columns.
                switch (oldVersion) {
                    case 1:
                        database.execSQL("ALTER TABLE `MunitBlue`ADD COLUMN `keylessGoRssi` INTEGER;");
                        database.execSQL("UPDATE `MunitBlue`SET keylessGoRssi = 78;");//DEFAULT RSSI
                    case 2:
                    case 3:
                        database.execSQL("ALTER TABLE MunitBlue ADD COLUMN `encryptionError` BOOLEAN;");
                    case 4:
                        database.execSQL("ALTER TABLE MunitBlue ADD COLUMN `lastIgnition` INTEGER;");
                    case 5:
                        database.execSQL("ALTER TABLE MunitBlue ADD COLUMN lastEpoch BIGINT;");
                        database.execSQL("ALTER TABLE MunitBlue ADD COLUMN lastMunitTime BIGINT");

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        database.execSQL("ALTER TABLE 'GlobalSettings' ADD COLUMN trackPosition BIGINT;");
                        database.execSQL("UPDATE 'GlobalSettings' set `trackPosition` =1 ;");

                    case 12:
                        database.execSQL("ALTER TABLE 'MunitBlue' ADD COLUMN `deviceTypeInt` INTEGER;");

                    case 13:
                    case 14:
                    case 15:
                        database.execSQL("ALTER TABLE 'GlobalSettings' ADD COLUMN `notificationTitle` TEXT;");
                        database.execSQL("ALTER TABLE 'GlobalSettings' ADD COLUMN `notificationText` TEXT;");
                        database.execSQL("ALTER TABLE 'MunitBlue' ADD COLUMN `eventTime` BIGINT;");
                        break;
                    // Versions 16 and 17 need only eventTime, which the 13 to 15 path also adds
                    // before its own break.
                    case 16:
                    case 17:
                        database.execSQL("ALTER TABLE 'MunitBlue' ADD COLUMN `eventTime` BIGINT;");
                        break;

                    case 18:
                        break;

                    // Old versions 19, 20 and 21 land here and return, so they skip the tour
                    // columns below.
                    default:
                        return;
                }
            }

            // Reached for oldVersion 22 directly and for 1 to 18 through the switch.
            database.execSQL("ALTER TABLE 'GlobalSettings' ADD COLUMN `tpsTourFirstPointDetectionTime` BININT;");
            database.execSQL("ALTER TABLE 'GlobalSettings' ADD COLUMN `tpsTourSecondPointDetectionHoldOff` BININT;");
            database.execSQL("ALTER TABLE 'GlobalSettings' ADD COLUMN `tpsTourTimeout` BININT;");
            database.execSQL("ALTER TABLE 'GlobalSettings' ADD COLUMN `tpsTourActivitySpeed` BININT;");

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
