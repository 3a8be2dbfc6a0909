/*
 * Persists one event record as an ORMLite row: a serial number plus a text payload, with a
 * database-generated id exposed through the SaveListItem getId/setId pair.
 */
package com.rennenix.moride.service.ble;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.rennenix.moride.service.MorideService;

@DatabaseTable
public class EventPluginSerialized implements MorideService.SaveListItem{

    public EventPluginSerialized(){

    }

    public EventPluginSerialized(long serialNumber, String eventJson) {
        this.serialNumber = serialNumber;
        this.xml = eventJson;
    }

    @DatabaseField
    public long serialNumber;

    @DatabaseField(generatedId=true)
    public long id;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @DatabaseField
    public String xml;


}
