/*
 * Plays voice clips through Android MediaPlayer in answer to bus events and connection changes.
 * processEvent sends ignition events to the running flags and the ready clip. It sends blinker
 * events to a second, looping player, and all other events to a clip looked up in the static
 * resource map by voice name and hex event codes. One-shot clips share the mediaPlayer field and
 * the blinker has its own, and both are cleared when playback completes or is stopped. When a
 * device closes after an ignition-on, a 10 second daemon timer plays the lost clip if the device
 * has still not reconnected; removal or discovery cancels that timer. The running flag also feeds
 * requestedConnectionState, which reports the ignition state.
 */
package com.rennenix.service.plugins;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.rennenix.munitbluelibs.MBus.MBusDataType;
import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.MBus.MBusEventType;
import com.rennenix.munitbluelibs.MBus.MBusPidData;
import com.rennenix.munitbluelibs.Model.IBlueDevice;
import com.rennenix.munitbluelibs.Model.IBlueDevicePlugin;
import com.rennenix.munitbluelibs.Model.MBlueConnectionState;
import com.rennenix.munitbluelibs.Model.MBlueDevice;
import com.rennenix.service.GlobalSettings;
import com.rennenix.service.R;

import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EventAudioPlugin implements IBlueDevicePlugin, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = EventAudioPlugin.class.getSimpleName();
    /**
     * Maps a voice name plus a clip suffix to a raw resource id. The map is filled once in the
     * static block and only read afterwards. A key that is not listed makes the play methods do
     * nothing.
     */
    private static Hashtable<String, Integer> eventMap = new Hashtable<String, Integer>();
    private final GlobalSettings settings;
    /**
     * Holds the current one-shot clip. While it is non-null, playEvent starts no new event clip.
     * onCompletion or stopMediaPlayer clears it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Holds the looping blinker clip. It is kept apart from mediaPlayer so the blinker sound and
     * an event clip can play at the same time.
     */
    private MediaPlayer blinker;
    private Context ctx;
    /**
     * isRunning is set on ignition on and cleared on ignition off or disconnect, and it decides
     * the answer of requestedConnectionState. wasRunning is set on ignition on and cleared only
     * when the disconnect timer is armed, so the lost clip is scheduled at most once per
     * ignition-on.
     */
    private boolean isRunning;
    private boolean wasRunning;
    /**
     * Volatile because the timer thread clears this field through cancelTimer while connection
     * callbacks read it.
     */
    private volatile Timer disconnectTimer;

    static {
        eventMap.put("female_0002_010c", R.raw.female_0002_010c);
        eventMap.put("female_0003_010c", R.raw.female_0003_010c);
        eventMap.put("female_000a_0103", R.raw.female_000a_0103);
        eventMap.put("female_000a_0104", R.raw.female_000a_0104);
        eventMap.put("female_000a_010a", R.raw.female_000a_010a);
        eventMap.put("female_000a_0108", R.raw.female_000a_0108);
        eventMap.put("female_000a_0106", R.raw.female_000a_0106);
        eventMap.put("female_000a_0107", R.raw.female_000a_0107);
        eventMap.put("female_0005_0106", R.raw.female_0005_0106);
        eventMap.put("female_0005_0103", R.raw.female_0005_0103);
        eventMap.put("female_0005_0102", R.raw.female_0005_0102);
        eventMap.put("female_0005_0105", R.raw.female_0005_0105);
        eventMap.put("female_0005_0108", R.raw.female_0005_0108);
        eventMap.put("female_0005_0109", R.raw.female_0005_0109);
        eventMap.put("female_0005_010a", R.raw.female_0005_010a);
        eventMap.put("female_0005_010b", R.raw.female_0005_010b);
        eventMap.put("female_0005_0107", R.raw.female_0005_0107);
        eventMap.put("female_0005_0104", R.raw.female_0005_0104);
        eventMap.put("female_0009_010d", R.raw.female_0009_010d);
        eventMap.put("female_0400_0300", R.raw.female_0400_0300);
        eventMap.put("female_0400_0303", R.raw.female_0400_0303);
        eventMap.put("female_blinker", R.raw.female_blinker);
        eventMap.put("female_lost", R.raw.female_lost);
        eventMap.put("female_ready", R.raw.female_ready);

    }


    public EventAudioPlugin(GlobalSettings settings, Context ctx) {
        this.ctx = ctx;
        this.settings = settings;
    }

    @Override
    public void reportConnectionStatusChanged(IBlueDevice device, MBlueConnectionState status) {
        // Clearing the flag on disconnect stops requestedConnectionState from reporting ignition
        // for a device that is gone.
        if (!device.isConnected()) {
            isRunning = false;
        }
        // Only a close that follows an ignition-on arms the timer. After 10 s it plays the lost
        // clip if the device is still not connected.
        if ((status == MBlueConnectionState.STATE_CLOSED && wasRunning)) {
            wasRunning = false;
            if (disconnectTimer == null) {
                // A daemon timer, so a pending lost clip never keeps the process alive. A new one
                // is only created while none exists; a fired one clears itself.
                disconnectTimer = new Timer(true);
                disconnectTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // The field is cleared first so a later close can arm a fresh timer. The
                        // connection is checked again because the device may have reconnected
                        // during the 10 s wait.
                        cancelTimer();
                        if (!device.isConnected()) {
                            playDisconnect();
                        }
                    }
                }, 10 * 1000);
            }
        }
        // Removal or a new discovery drops any pending lost clip.
        if (status == MBlueConnectionState.STATE_ERROR_REMOVED) {
            cancelTimer();
        }
        if (status == MBlueConnectionState.STATE_DISCOVERING) {
            cancelTimer();
        }

    }

    @Override
    public void settingsChanged() {
        // Turning voice off stops and releases both players at once, including a looping blinker.
        if (!settings.isVoiceEnabled()) {
            stopMediaPlayer();
        }
    }

    @Override
    public void munitChanged(IBlueDevice munit) {
    }

    @Override
    public void processEvent(IBlueDevice unit, MBusEvent ev) {

        // The -2 reset makes the next ignition-on value differ from the stored one, so the ready
        // clip plays after a power-up unless that value is also -2.
        if (ev.getEventType() == MBusEventType.MBLUE_POWERUP.value()) {
            ((MBlueDevice)unit).setLastIgnition(-2);
        }
        // Ignition events count only with the ride-number datatype. An ignition event with any
        // other datatype falls through to playEvent like any other event.
        if (ev.getEventType() == MBusEventType.IGNITION_OFF.value() &&
                ev.getDatatype() == MBusDataType.MUNIT_RIDENUM.value()) {
            Log.d(TAG, "Blue Ignition off");
            stopMediaPlayer();
            isRunning = false;
            unit.pluginRequestConnectionStateUpdate();
        } else if (ev.getEventType() == MBusEventType.IGNITION_ON.value() &&
                ev.getDatatype() == MBusDataType.MUNIT_RIDENUM.value()) {
            Log.d(TAG, "Blue Ignition on");
            isRunning = true;
            wasRunning = true;
            unit.pluginRequestConnectionStateUpdate();
            // The ready clip plays only when the ride number changes. Example: with 5 stored, a
            // second ignition-on carrying 5 is only logged, while one carrying 6 stores 6 and
            // plays the clip.
            if (((MBlueDevice)unit).getLastIgnition() != ev.getValue()) {
                ((MBlueDevice)unit).setLastIgnition((int) ev.getValue());
                playReady();
            } else {
                Log.d(TAG,"Ignoring voice");
            }
        } else if (ev.getEventType() == MBusEventType.BLINKER.value()) {
            // A value of 0 stops and releases the blinker. Values 1 to 4 start it only if none is
            // looping, so repeated blinker events don't stack players. Any other value is ignored.
            if (ev.getValue() == 0) {
                Log.d(TAG, "Event: blinker stop media playback");
                if (blinker != null) {
                    blinker.stop();
                    blinker.release();
                    blinker = null;
                }
            } else if (ev.getValue() > 0 && ev.getValue() < 5 && blinker == null) {
                Log.d(TAG, "Event: Blinker start media playback");
                playBlinker();
            }
        } else {
            playEvent(ev.getEventType(), ev.getDatatype());
        }

    }

    @Override
    public void processPidData(IBlueDevice unit, List<MBusPidData> points) {
    }

    @Override
    public MBlueConnectionState requestedConnectionState(IBlueDevice device) {
        // Reports the ignition state only while the device is connected and isRunning is set;
        // otherwise it returns null.
        return device.isConnected() && isRunning ? MBlueConnectionState.STATE_IGNITION : null;
    }

    /**
     * Synchronized because both the timer thread and the connection callbacks call it.
     */
    private synchronized void cancelTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    /**
     * MediaPlayer.create returns a player that is already prepared, so start is called directly.
     * Registering this object as the completion listener lets onCompletion clear the matching
     * field when the clip ends.
     */
    private void setupMediaPlayer(MediaPlayer player) {
        try {
            Log.d(TAG, "Setup started");
            player.setOnCompletionListener(this);
            player.start();
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Illegal state", ex);
        }
    }

    /**
     * Each player is stopped and released in its own try block, so a state error on one still lets
     * the other be released.
     */
    private synchronized void stopMediaPlayer() {
        try {
            Log.d(TAG, "Stopped");
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();

                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Illegal state", ex);
        }
        try {
            if (blinker != null) {
                if (blinker.isPlaying()) {
                    blinker.stop();
                }
                blinker.reset();
                blinker.release();
                blinker = null;
            }
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Illegal state", ex);
        }
    }

    /**
     * The key joins the voice name with the event type and datatype as four-digit lower-case hex.
     * Example: voice "female", type 0x0a and datatype 0x0103 give "female_000a_0103", which is in
     * the map. While another one-shot clip is held, the event is only logged and dropped.
     */
    synchronized private void playEvent(int eventType, int eventDataType) {
        if (settings.isVoiceEnabled()) {
            if (mediaPlayer != null) {
                Log.d(TAG, "Playing event failed, playback in progress");
            }
            String key = String.format("%s_%04x_%04x", settings.getVoiceName(), eventType, eventDataType);
            if (mediaPlayer == null && eventMap.containsKey(key)) {
                Log.d(TAG, "Playing event: " + key);
                mediaPlayer = MediaPlayer.create(ctx, eventMap.get(key), new AudioAttributes.Builder().
                        setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
                        setUsage(AudioAttributes.USAGE_NOTIFICATION).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build(), 0);
                setupMediaPlayer(mediaPlayer);
            }
        }
    }

    /**
     * The clip loops until a blinker event with value 0, voice being turned off, or an
     * ignition-off stops it.
     */
    private void playBlinker() {
        if (settings.isVoiceEnabled()) {
            String key = String.format("%s_blinker", settings.getVoiceName());
            Log.d(TAG, "Playing blinker: " + key);
            if (eventMap.containsKey(key)) {
                blinker = MediaPlayer.create(ctx, eventMap.get(key), new AudioAttributes.Builder().
                        setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
                        setUsage(AudioAttributes.USAGE_NOTIFICATION).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build(), 0);
                blinker.setLooping(true);
                setupMediaPlayer(blinker);
            }
        }
    }

    /**
     * Plays the "<voice>_ready" clip, for example "female_ready", on the one-shot player.
     */
    private synchronized void playReady() {
        if (settings.isVoiceEnabled()) {
            String key = String.format("%s_ready", settings.getVoiceName());
            Log.d(TAG, "Playing ready: " + key);
            if (eventMap.containsKey(key)) {
                mediaPlayer = MediaPlayer.create(ctx, eventMap.get(key), new AudioAttributes.Builder().
                        setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
                        setUsage(AudioAttributes.USAGE_NOTIFICATION).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build(), 0);
                setupMediaPlayer(mediaPlayer);
            }
        }
    }

    /**
     * Runs on the timer thread; it is synchronized with the other methods that change mediaPlayer.
     */
    private synchronized void playDisconnect() {
        if (settings.isVoiceEnabled()) {
            String key = String.format("%s_lost", settings.getVoiceName());
            if (eventMap.containsKey(key)) {
                mediaPlayer = MediaPlayer.create(ctx, eventMap.get(key), new AudioAttributes.Builder().
                        setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
                        setUsage(AudioAttributes.USAGE_NOTIFICATION).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build(), 0);
                setupMediaPlayer(mediaPlayer);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        try {
            Log.d(TAG, "Prepared");
            mediaPlayer.start();
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Illegal state", ex);
        }
    }

    /**
     * The matching field is cleared before release, so the next clip can start. The player is
     * compared with both fields, so a player that was already replaced clears neither.
     */
    @Override
    public synchronized void onCompletion(MediaPlayer mediaPlayer) {
        try {
            Log.d(TAG, "Completed stopping and releasing");
            if (mediaPlayer == blinker) {
                blinker = null;
            } else if (mediaPlayer == this.mediaPlayer) {
                this.mediaPlayer = null;
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Illegal state", ex);

        }
    }

}
