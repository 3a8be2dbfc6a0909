/*
 * Creates and migrates the local SQLite database through ORMLite, with tables for devices, global
 * settings, bus events, tire pressure sensors and tours. onCreate builds every table from the
 * current entity classes, so no migration step runs on a fresh install. onUpgrade first ensures
 * every table exists, then applies raw SQL steps chosen by the stored version. Checked
 * SQLExceptions from ORMLite calls are logged or printed instead of rethrown, and the rest of that
 * try block is skipped.
 */
package com.rennenix.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.Model.MBlueDevice;
import com.rennenix.service.plugins.Tour;
import com.rennenix.service.plugins.TourPosition;
import com.rennenix.service.tps.TirePressureSensor;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "units.db";
    /**
     * Raising this makes the helper call onUpgrade with the stored version, so each new schema
     * step needs a switch case for the previous value.
     */
    private static final int DATABASE_VERSION = 16;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
        try {
            Log.v(DatabaseHelper.class.getName(), "Creating databasese");

            // createTable, unlike createTableIfNotExists, fails when the table exists; one failure
            // skips every later table because all share one try.
            TableUtils.createTable(connectionSource, MBlueDevice.class);
            TableUtils.createTable(connectionSource, GlobalSettings.class);
            TableUtils.createTable(connectionSource, MBusEvent.class);
            TableUtils.createTable(connectionSource, TirePressureSensor.class);
            TableUtils.createTableIfNotExists(connectionSource, Tour.class);
            TableUtils.createTableIfNotExists(connectionSource, TourPosition.class);


        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Unable to create database", e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Runs before the switch so that tables added after the stored version exist before
            // any step alters or fills them.
            TableUtils.createTableIfNotExists(connectionSource, MBlueDevice.class);
            TableUtils.createTableIfNotExists(connectionSource, MBusEvent.class);
            TableUtils.createTableIfNotExists(connectionSource, GlobalSettings.class);
            TableUtils.createTableIfNotExists(connectionSource, TirePressureSensor.class);
            TableUtils.createTableIfNotExists(connectionSource, Tour.class);
            TableUtils.createTableIfNotExists(connectionSource, TourPosition.class);



            // migrations fall through so every step after the old version is applied
            switch (oldVersion)
            {
                // Example: oldVersion 12 adds deviceTypeInt, then LAT and LON, then both
                // notification columns, and stops at the end of the switch.
                case 1: {
                    sqliteDatabase.execSQL("ALTER TABLE `MunitBlue`ADD COLUMN `keylessGoRssi` INTEGER;");
                    // ADD COLUMN leaves existing rows null, so this gives every stored device the
                    // same starting keylessGoRssi.
                    sqliteDatabase.execSQL("UPDATE `MunitBlue`SET keylessGoRssi = 78;");
                }
                case 2:
                case 3: {
                    sqliteDatabase.execSQL("ALTER TABLE MunitBlue ADD COLUMN `encryptionError` BOOLEAN;");
                }
                case 4:
                    sqliteDatabase.execSQL("ALTER TABLE MunitBlue ADD COLUMN `lastIgnition` INTEGER;");
                case 5: {
                    sqliteDatabase.execSQL("ALTER TABLE MunitBlue ADD COLUMN lastEpoch BIGINT;");
                    sqliteDatabase.execSQL("ALTER TABLE MunitBlue ADD COLUMN lastMunitTime BIGINT");
                }
                case 6:
                case 7:
                case 8: {

                    // getColumnIndex returns -1 for an absent column, and the cursor carries
                    // column names even with no rows. The ALTER therefore runs only when
                    // reportable is missing.
                    Cursor res = sqliteDatabase.rawQuery("Select * from MBusEvent limit 1", null);

                    if (res.getColumnIndex("reportable") == -1)
                        sqliteDatabase.execSQL("ALTER TABLE 'MBusEvent' ADD COLUMN `reportable` INTEGER;");

                    res.close();
                }
                case 9:
                    // Marks every event already stored as reportable.
                    sqliteDatabase.execSQL("UPDATE 'MBusEvent' set `reportable` =1 ;");
                case 10: {
                    // Dropping and recreating rebuilds MBusEvent from the current entity
                    // definition and discards all stored events.
                    TableUtils.dropTable(connectionSource, MBusEvent.class, true);
                    TableUtils.createTableIfNotExists(connectionSource, MBusEvent.class);
                }
                case 11: {

                    // A trackPosition of 1 reads back as Tracking.StartStop in GlobalSettings, so
                    // existing settings default to start/stop tracking.
                    sqliteDatabase.execSQL("ALTER TABLE 'GlobalSettings' ADD COLUMN trackPosition BIGINT;");
                    sqliteDatabase.execSQL("UPDATE 'GlobalSettings' set `trackPosition` =1 ;");
                }
                case 12:
                    sqliteDatabase.execSQL("ALTER TABLE 'MunitBlue' ADD COLUMN `deviceTypeInt` INTEGER;");
                case 13: {
                    sqliteDatabase.execSQL("ALTER TABLE 'MBusEvent' ADD COLUMN `LAT` REAL;");
                    sqliteDatabase.execSQL("ALTER TABLE 'MBusEvent' ADD COLUMN `LON` REAL;");
                }
                // Upgrades from either 14 or 15 add the two notification columns.
                case 14:
                case 15:
                    sqliteDatabase.execSQL("ALTER TABLE 'GlobalSettings' ADD COLUMN `notificationTitle` TEXT;");
                    sqliteDatabase.execSQL("ALTER TABLE 'GlobalSettings' ADD COLUMN `notificationText` TEXT;");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
