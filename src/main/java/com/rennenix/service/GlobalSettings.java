/*
 * ORMLite entity holding one row of app-wide settings: voice prompts, position tracking mode and
 * notification title and text. Tracking is stored as an int and turned into the Tracking enum on
 * read. Fields are volatile so that writes from one thread are seen by readers on others.
 */
package com.rennenix.service;

import com.j256.ormlite.field.DatabaseField;

public class GlobalSettings {
    public enum Tracking{
        None,
        StartStop,
        Continuous
    }


    /**
     * id starts at 1 and has no setter, so saving always targets the same single settings row.
     */
    @DatabaseField(id = true)
    private int id = 1;
    @DatabaseField(columnName = "voiceEnabled")
    private volatile boolean voiceEnabled = true;
    @DatabaseField(columnName = "voiceName")
    private volatile String voiceName = "female";
    @DatabaseField(columnName = "trackPosition")
    private volatile int trackPosition = 1;
    @DatabaseField(columnName = "notificationTitle")
    private volatile String notificationTitle = null;
    @DatabaseField(columnName = "notificationText")
    private volatile String notificationText = null;

    public int getId() {
        return id;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public void setVoiceEnabled(boolean voiceEnabled) {
        this.voiceEnabled = voiceEnabled;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }

    public Tracking getTracking()
    {
        // 1 maps to StartStop, 2 to Continuous, and any other value, including 0, to None.
        return  trackPosition==1? Tracking.StartStop : (trackPosition==2?Tracking.Continuous : Tracking.None);

    }

    public int getTrackingInt()
    {
        return trackPosition;
    }

    /**
     * Any int is stored unchecked; values other than 1 or 2 read back as None.
     */
    public void setTracking(int t)
    {
        trackPosition=t;
    }

    // returns true if the stored value changed
    public boolean setNotificationText(String newValue)
    {
        // Objects.equals treats two nulls as equal, so clearing an already null text reports no
        // change.
        if(java.util.Objects.equals(newValue, notificationText))
            return false;

        notificationText = newValue;
        return true;
    }

    // returns true if the stored value changed
    public boolean setNotificationTitle(String newValue)
    {
        if(java.util.Objects.equals(newValue, notificationTitle))
            return false;

        notificationTitle = newValue;
        return true;
    }

    public String getNotificationTitle()
    {
        return notificationTitle;
    }

    public String getNotificationText()
    {
        return notificationText;
    }



}
