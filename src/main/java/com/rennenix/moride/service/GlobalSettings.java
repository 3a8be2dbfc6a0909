/*
 * Holds the app's settings as a single ORMLite row with id 1, exposing voice, tracking mode and
 * notification text, plus fixed logging flags and tour detection parameters. Every construction
 * stores itself in a static field that instance() returns, so the object seen there is the last
 * one built.
 */
package com.rennenix.moride.service;

import com.j256.ormlite.field.DatabaseField;

public class GlobalSettings {

	public static enum Tracking{
		
		Not_Used, StartStop, Continuous
	}

	@DatabaseField(id = true)
	private final int id;

	@DatabaseField(columnName = "voiceEnabled")
    private volatile boolean voiceEnabled;

    @DatabaseField(columnName = "voiceName")
    private volatile String voiceName;

    @DatabaseField(columnName = "trackPosition")
    private volatile int trackPosition;

    @DatabaseField(columnName = "notificationTitle")
    private volatile String notificationTitle;

    @DatabaseField(columnName = "notificationText")
    private volatile String notificationText;

    private final transient boolean loggingTourLog = true;
    private final transient boolean loggingPidData = false;
    private final transient boolean loggingPackets = false;
    private final transient boolean loggingAudio = false;

    /**
     * Not annotated, so the ORMLite mapping here leaves them out and each new instance starts with
     * these defaults.
     */
    public volatile int tpsTourFirstPointDetectionTime = 30;
    public volatile int tpsTourSecondPointDetectionHoldOff = 60;
    public volatile int tpsTourTimeout = 300;
    public volatile int tpsTourActivitySpeed = 15;
    public volatile int tpsTourActivityTimeoutSpeed = 10;
    public volatile int tpsTourActivityTimeoutSpeedDuration = 180;
    public volatile int tpsTourActivityConfidence = 80;


    /**
     * Null until the first construction; ORMLite builds instances through the no-argument
     * constructor when reading rows, so a read also replaces it.
     */
    private static GlobalSettings me = null;

	
	public GlobalSettings(){
		id = 1;
		voiceEnabled = true;
		voiceName = "female";
		trackPosition = 1;

	    notificationTitle = null;
        notificationText = null;

        me = this;
	}

	public static GlobalSettings instance(){
        return me;
    }

    public boolean isLoggingTourLog() {
        return loggingTourLog;
    }

    public boolean isLoggingPidData() {
        return loggingPidData;
    }

    public int getId(){
		return id;
	}
	
	public boolean isVoiceEnabled() {
		return voiceEnabled;
	}
	
	public boolean getVoiceEnabled() {
		return voiceEnabled;
	}
	
	public void setVoiceEnabled(boolean voiceEnabled) {
		this.voiceEnabled = voiceEnabled;
	}
	
	public String getVoiceName() {
		return voiceName;
	}
	
	public void setVoiceName(final String newVoiceName) {
		this.voiceName = newVoiceName;
	}
	
	/**
	 * Maps the stored integer to a mode: 2 gives Continuous, while 1 and any other value, 0
	 * included, give StartStop, so Not_Used is never returned.
	 */
	public Tracking getTracking(){
		
		if (trackPosition == 1){
	    	return Tracking.StartStop;
	    	
	    }else if (trackPosition == 2){
	    	return Tracking.Continuous;
	    	
	    }else{
	    	return Tracking.StartStop;
	    }
		
	}
	
	/**
	 * Stores the number unchecked; only 2 reads back as Continuous.
	 */
	public void setTracking(final int position){
		this.trackPosition = position;
	}

	public int getTrackingInt(){
		return trackPosition;
	}

    /**
     * Returns true only when the text changed, and the comparison ignores case, so a change in
     * case alone is not stored. A null text throws NullPointerException.
     */
    public boolean setNotificationText(String text) {

	    if(text.equalsIgnoreCase(this.notificationText)) {
	        return false;
        }
        this.notificationText = text;
        return true;
    }

    /**
     * Same case-insensitive comparison and null behaviour as setNotificationText.
     */
    public boolean setNotificationTitle(String title) {

        if(title.equalsIgnoreCase(this.notificationTitle)) {
            return false;
        }
        this.notificationTitle = title;
        return true;
    }

    public String getNotificationTitle(){
	    return notificationTitle;
    }

    public String getNotificationText(){
        return notificationText;
    }

    public boolean isLoggingAudio() {
        return loggingAudio;
    }
}
