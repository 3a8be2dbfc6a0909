/*
 * Speaks voice prompts for bus events, blinker changes, ignition and connection loss, using one
 * MediaPlayer at a time. processEvent queues a key built from the voice name, event type and data
 * type. processPidData tracks blinker rising edges and ignition cycles, and connectioStateChanged
 * raises a lost prompt after a run. playQueue starts at most one sound per call, choosing lost
 * before ready before queued events, and onCompletion releases the finished player and calls
 * playQueue again to chain the next. The isPlaying flag and the mediaPlayer field are the shared
 * state that keeps sounds from overlapping.
 */
package com.rennenix.moride.service.features;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.rennenix.moride.datatypes.MBlueConnectionState;
import com.rennenix.moride.datatypes.MBusDataType;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.service.GlobalSettings;
import com.rennenix.moride.service.communication.MBusPidData;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventAudio implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Pending event keys in arrival order; playEvent skips a key that is already waiting, so
     * repeats collapse until it plays.
     */
    private final Queue<String> queueEvents = new LinkedList<>();
    /**
     * Maps each sound key to a raw resource id; keys not registered here, including any built with
     * another voice name, play nothing.
     */
    private final Hashtable<String,Integer> eventMap = new Hashtable<String, Integer>();
    private final Logger logger = LoggerFactory.getLogger("EventAudio");
    private MediaPlayer mediaPlayer;
    private final Context ctx;
    private final GlobalSettings settings;
    /**
     * Last blinker state seen on DATA1, used for rising-edge detection.
     */
    private boolean blinkerLastState;
    /**
     * Set on the first ignition seen and cleared only when the connection closes, so the lost
     * prompt follows only a run.
     */
    private boolean wasRunning;
    /**
     * One-shot ready and lost prompts that playQueue serves ahead of the event queue.
     */
    private boolean queueReady = false;
    private boolean queueLost = false;
    /**
     * Keeps the ready prompt from repeating on every ignition STATUS; it is cleared when ignition
     * goes off.
     */
    private boolean hasPlayedReadySound;
    /**
     * Volatile because the MediaPlayer callbacks set it while playQueue reads it.
     */
    private volatile boolean isPlaying;

    /**
     * getIdentifier gives 0 when no raw resource has the name, so such a key maps to 0 rather than
     * being absent.
     */
    public EventAudio(GlobalSettings settings, Context ctx){
        this.ctx = ctx;
        this.settings = settings;

        eventMap.put("female_0002_010c", ctx.getResources().getIdentifier("female_0002_010c", "raw", ctx.getPackageName()));
        eventMap.put("female_0003_010c", ctx.getResources().getIdentifier("female_0003_010c", "raw", ctx.getPackageName()));
        eventMap.put("female_000a_0103", ctx.getResources().getIdentifier("female_000a_0103", "raw", ctx.getPackageName()));
        eventMap.put("female_000a_0104", ctx.getResources().getIdentifier("female_000a_0104", "raw", ctx.getPackageName()));
        eventMap.put("female_000a_010a", ctx.getResources().getIdentifier("female_000a_010a", "raw", ctx.getPackageName()));
        eventMap.put("female_000a_0108", ctx.getResources().getIdentifier("female_000a_0108", "raw", ctx.getPackageName()));
        eventMap.put("female_000a_0106", ctx.getResources().getIdentifier("female_000a_0106", "raw", ctx.getPackageName()));
        eventMap.put("female_000a_0107", ctx.getResources().getIdentifier("female_000a_0107", "raw", ctx.getPackageName()));
        eventMap.put("female_0005_0106", ctx.getResources().getIdentifier("female_0005_0106", "raw", ctx.getPackageName()));
        eventMap.put("female_0005_0103", ctx.getResources().getIdentifier("female_0005_0103", "raw", ctx.getPackageName()));
        eventMap.put("female_0005_0102", ctx.getResources().getIdentifier("female_0005_0102", "raw", ctx.getPackageName()));
        eventMap.put("female_0005_0105", ctx.getResources().getIdentifier("female_0005_0105", "raw", ctx.getPackageName()));
        eventMap.put("female_0005_0108", ctx.getResources().getIdentifier("female_0005_0108", "raw", ctx.getPackageName()));
        eventMap.put("female_0005_0109", ctx.getResources().getIdentifier("female_0005_0109", "raw", ctx.getPackageName()));
        eventMap.put("female_0005_010a", ctx.getResources().getIdentifier("female_0005_010a", "raw", ctx.getPackageName()));
        eventMap.put("female_0005_010b", ctx.getResources().getIdentifier("female_0005_010b", "raw", ctx.getPackageName()));
        eventMap.put("female_0005_0107", ctx.getResources().getIdentifier("female_0005_0107", "raw", ctx.getPackageName()));
        eventMap.put("female_0005_0104", ctx.getResources().getIdentifier("female_0005_0104", "raw", ctx.getPackageName()));
        eventMap.put("female_0009_010d", ctx.getResources().getIdentifier("female_0009_010d", "raw", ctx.getPackageName()));
        eventMap.put("female_0400_0300", ctx.getResources().getIdentifier("female_0400_0300", "raw", ctx.getPackageName()));
        eventMap.put("female_0400_0303", ctx.getResources().getIdentifier("female_0400_0303", "raw", ctx.getPackageName()));
        eventMap.put("female_c00e_0006", ctx.getResources().getIdentifier("female_c00e_0006", "raw", ctx.getPackageName()));
        eventMap.put("female_c003_0006", ctx.getResources().getIdentifier("female_c003_0006", "raw", ctx.getPackageName()));

        eventMap.put("female_blinker", ctx.getResources().getIdentifier("female_blinker", "raw", ctx.getPackageName()));
        eventMap.put("female_lost", ctx.getResources().getIdentifier("female_lost", "raw", ctx.getPackageName()));
        eventMap.put("female_ready", ctx.getResources().getIdentifier("female_ready", "raw", ctx.getPackageName()));
    }

    /**
     * Only a close that follows a seen ignition raises the lost prompt, and clearing wasRunning
     * keeps a second close silent.
     */
    public void connectioStateChanged(MBlueConnectionState connectionState) {
        if (connectionState == MBlueConnectionState.STATE_CLOSED) {
            if (wasRunning) {
                wasRunning = false;
                queueLost = true;
                playQueue();
            }
        }
    }

    public void processEvent(MBusEvent event){
        // Events without a valid RTC flag are dropped before queuing.
        if (!event.getValidRtc()) {
            return;
        }
        playEvent(event.getEventType().value(), event.getDatatype().value());
    }

    public void processPidData(MBusPidData data){
        // With voice off no tracking happens, so blinker and ignition state stay frozen while it
        // is disabled.
        if (!settings.isVoiceEnabled()) {
            return;
        }

        boolean blinkerState = data.isBlinker();
        // Only DATA1 carries the blinker, so other values leave its edge state alone.
        if (data.getDataType() == MBusDataType.DATA_TYPE_DATA1 && blinkerState != blinkerLastState){
            // The blinker sound bypasses the queue and plays only on a rising edge when no player
            // exists; if a player exists, the edge is still recorded but no sound plays.
            if (blinkerState && mediaPlayer == null) {
                playKey("female_blinker");
            }
            blinkerLastState = blinkerState;
        }

        boolean playing = false;
        if (data.getDataType() == MBusDataType.DATA_TYPE_STATUS) {
            playing = data.isIgnition();
            if (playing){
                wasRunning = true;

                if (!hasPlayedReadySound) {
                    // Resets the edge state once per ignition cycle so the next blinker signal
                    // after ignition counts as a new rising edge.
                    blinkerLastState = false;
                    queueReady = true;
                    hasPlayedReadySound = true;
                    playQueue();
                }
            }
            // Ignition off after a run re-arms the ready prompt and cuts any current sound, while
            // wasRunning stays true so the lost prompt can still follow.
            if (!playing && wasRunning) {
                hasPlayedReadySound = false;
                stopMediaPlayer();
            }
        }
    }


    /**
     * MediaPlayer.create returns an already prepared player, so it starts right away, and the
     * completion listener drives the next queue step.
     */
    private void setupMediaPlayer(MediaPlayer mp){

        try {
            if (GlobalSettings.instance().isLoggingAudio()) {
                logger.debug("Setup started");
            }
            mp.setOnCompletionListener(this);
            mp.start();
            isPlaying = true;
        } catch (IllegalStateException e){
            logger.error("Illegal state", e);
        }
    }

    /**
     * This does not call playQueue, so queued events wait until the next event or ignition resumes
     * the queue.
     */
    private void stopMediaPlayer(){
        try {
            logger.debug("Stopped");

            // Stops only a player that is playing. The field is then set to null so the blinker
            // check sees that no player is active, and the queue may play again.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                isPlaying = false;
            }
        } catch (IllegalStateException e) {
            logger.info("Illegal state", e);
        }
    }

    /**
     * The key is the voice name plus the event type and data type as 4-digit lowercase hex: voice
     * female, type 0x0a and data type 0x0103 give female_000a_0103.
     */
    private void playEvent(int eventType, int eventDataType){
        String key = String.format("%s_%04x_%04x", settings.getVoiceName(), eventType, eventDataType);
        if (!queueEvents.contains(key)) {
            queueEvents.add(key);
        }
        playQueue();
    }

    /**
     * Synchronized so that concurrent playQueue calls cannot both pass the isPlaying check and
     * each start a player.
     */
    private synchronized void playQueue(){
        if (isPlaying) {
            logger.warn("Event audio already playing");
            return;
        }

        if (queueLost) {
            queueLost = false;

            // play lost sound
            playKey(String.format("%s_lost", settings.getVoiceName()));
            return;
        }
        if (queueReady) {
            queueReady = false;

            // play ready sound
            playKey(String.format("%s_ready", settings.getVoiceName()));
            return;
        }
        // play queued events
        String key = queueEvents.poll();
        if (key != null){
            playKey(key);
        }
    }

    /**
     * Does nothing when voice is off or the key is unmapped; otherwise it replaces the mediaPlayer
     * field with the new player.
     */
    private void playKey(String key){
        if (!settings.isVoiceEnabled()) {
            return;
        }

        Integer resId = eventMap.get(key);

        logger.info("Playing key: " + key);
        if (resId != null){
            if (GlobalSettings.instance().isLoggingAudio()) {
                logger.info("Playing key: " + key);
            }

            mediaPlayer = MediaPlayer.create(ctx, resId, new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .build(),
                    0);
            setupMediaPlayer(mediaPlayer);
        }
    }

    /**
     * Starts a player once asynchronous preparation completes and marks it as playing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            if (GlobalSettings.instance().isLoggingAudio()) {
                logger.debug("Prepared");
            }
            mp.start();
            isPlaying = true;
        } catch (IllegalStateException e){
            logger.info("Illegal state", e);
        }
    }

    /**
     * Clears the shared state first so that playQueue will accept a new sound, then releases the
     * finished player. playQueue runs outside the try, so the queue still advances if a
     * MediaPlayer call throws IllegalStateException.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            if (GlobalSettings.instance().isLoggingAudio()) {
                logger.debug("Completed stopping and releasing");
            }
            isPlaying = false;
            mediaPlayer = null;

            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            mp.release();

        } catch (IllegalStateException e) {
            logger.info("Illegal state", e);
        }
        playQueue();
    }
}
