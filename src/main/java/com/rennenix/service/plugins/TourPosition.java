/*
 * ORMLite row for one GPS fix of a tour, keyed by a generated id.
 */
package com.rennenix.service.plugins;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TourPosition {

    TourPosition(){

    }

    TourPosition(long serialNumber, double lat, double lon, long time){
        this.serialNumber = serialNumber;
        this.lat = lat;
        this.lon = lon;
        this.time = time;
    }

    @DatabaseField(generatedId = true)
    long id;

    /**
     * Indexed because restoreTour looks positions up by this column.
     */
    @DatabaseField(index = true)
    private long serialNumber;

    @DatabaseField
    double lat;

    @DatabaseField
    double lon;

    @DatabaseField
    long time;

}
