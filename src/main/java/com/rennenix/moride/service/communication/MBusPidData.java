/*
 * Holds one PID value, tagged either by data type or by position, as an int or a double, and
 * offers bit-flag tests and a JSON form.
 */
package com.rennenix.moride.service.communication;

import com.rennenix.moride.datatypes.MBusDataType;

import org.json.JSONException;
import org.json.JSONObject;

public class MBusPidData {

    private MBusDataType dataType;
    private Integer position;
    private Integer valueInt;
    private Double valueDouble;

    /**
     * Leaves dataType null; getValueInt, and toJson for an int value, need a type set first, for
     * example through setDataType.
     */
    public MBusPidData(int position, int value){
        this.position = position;
        this.valueInt = value;
    }

    public MBusPidData(MBusDataType dataType, int value){
        this.dataType = dataType;
        this.valueInt = value;
    }

    public MBusPidData(MBusDataType dataType, double value){
        this.dataType = dataType;
        this.valueDouble = value;
    }

    public Integer getPosition() {
        return position;
    }

    public MBusDataType getDataType() {
        return dataType;
    }

    public void setDataType(MBusDataType dataType) {
        this.dataType = dataType;
    }

    public Integer getValueInt(){
        // Signed types keep only the low 16 bits as a signed short, so a stored 65535 reads as -1
        // while 32767 stays 32767.
        if (dataType.isSigned()){
            return (int)(short)(int)valueInt;
        } else {
            return valueInt;
        }
    }
    public Double getValueDouble() {
        return valueDouble;
    }

    /**
     * True when DATA1 has bit 1 (0x2) or bit 2 (0x4) set, so 2 or 6 gives true and 1 gives false.
     */
    public boolean isBlinker(){
        if (dataType == MBusDataType.DATA_TYPE_DATA1) {
            if ((valueInt & 0x2) > 0) {
                return true;
            }
            else if ((valueInt & 0x4) > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isIgnition(){
        if (dataType == MBusDataType.DATA_TYPE_STATUS){
            // Ignition is bit 1 (value 2) of STATUS.
            return (valueInt & 2) > 0;
        }
        return false;
    }

    public String toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("dataType", dataType);
            // Prefers the int value and falls back to the double. A JSONException is swallowed,
            // leaving whatever fields were already added.
            if (valueInt != null) {
                obj.put("value", getValueInt());
            } else {
                obj.put("value", getValueDouble());
            }
        } catch (JSONException e) {
        }
        return obj.toString();
    }
}
