/*
 * Drives an ExampleActivity under Robolectric from text script lines and acts out the phone around
 * it. start builds the activity and installs a listener that keeps every PluginResult in results.
 * run parses one line, dispatches it to a built-in word or a Line in LINES, then idles 10 ms.
 * Plugin calls go to the JavaBridge looper while runOn keeps pumping idle, so any main-thread work
 * they post can finish. idle is the heartbeat: each step advances the main looper, lets
 * CompanionSystem answer association requests, and creates, starts or destroys requested services.
 * start must run before anything that uses activity().
 */
package com.rennenix.example;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a Cordova app and the phone around it under Robolectric: the example activity with the three plugins,
 * calls made from a looper thread named JavaBridge as the WebView's JS bridge makes them, the main looper and that
 * one kept running, and the system's
 * part that Robolectric leaves out (started services are created and started, a bind gets the service's binder).
 * Every PluginResult is printed and kept.
 */
public class CordovaHost {
    /** A script line's word and what it does with the rest of the line. */
    public interface Line {
        /**
         * rest is the line after its first word, possibly empty; an exception thrown here leaves
         * CordovaHost.run and ends the script.
         */
        void run(CordovaHost host, String rest) throws Exception;
    }

    /** Lines beyond the host's own, added by the stand-ins' script lines. */
    public static final Map<String, Line> LINES = new LinkedHashMap<>();

    /**
     * A snapshot of one PluginResult as it was sent, with the callback id it was addressed to;
     * toString gives the line printed for it.
     */
    public static class Result {
        public final String callbackId;
        public final int status;
        public final boolean keepCallback;
        public final String message;

        Result(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            this.status = result.getStatus();
            this.keepCallback = result.getKeepCallback();
            this.message = result.getMessage();
        }

        @Override
        public String toString() {
            // status indexes PluginResult.StatusMessages, so the status name is printed instead of
            // its number.
            return "result " + callbackId + " " + PluginResult.StatusMessages[status] + " keep=" + keepCallback
                    + " " + message;
        }
    }

    public final PrintStream out;
    /**
     * Appended from whichever thread sends the result, under a lock on the list itself; readers
     * iterating while plugins run need the same lock.
     */
    public final List<Result> results = new ArrayList<>();
    /** The sounds the phone played, by raw resource name. */
    public final List<String> sounds = new ArrayList<>();
    /**
     * Started in the constructor and quit in close; exec posts plugin calls to its looper, so
     * plugins run off the main thread.
     */
    private final HandlerThread bridge = new HandlerThread("JavaBridge");
    /**
     * Live services by class name, from creation until stopService destroys them; the keys also
     * feed the ActivityManager's running-service list.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Per-service call counter: a service named X gets callback ids X1, then X2, and so on.
     */
    private final Map<String, Integer> callbackIds = new HashMap<>();
    private ActivityController<ExampleActivity> controller;
    private final CompanionSystem companion = new CompanionSystem();
    /**
     * Shared by all services and incremented before each start command, so start ids run 1, 2, 3
     * across the whole run.
     */
    private int startId;

    /**
     * Registering the extra lines here puts every added word into LINES before the first run call.
     */
    public CordovaHost(PrintStream out) {
        this.out = out;
        bridge.start();
        com.rennenix.stubs.DeviceLines.register();
        com.rennenix.stubs.ActivityLines.register();
        MorideLines.register();
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public ExampleActivity activity() {
        return controller.get();
    }

    /** Starts the app: the activity comes up and the plugins marked onload are loaded. */
    public void start() {
        // Robolectric's log goes to the same stream as the script echo, so log lines appear next
        // to the line that caused them.
        ShadowLog.stream = out;
        // Every MediaPlayer data source is resolved through playSound, which records the sound and
        // gives it a fixed duration.
        ShadowMediaPlayer.setMediaInfoProvider(this::playSound);
        // A handler is installed only when none exists, so one set by the runner is kept; uncaught
        // exceptions on other threads are printed to out with their trace.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                out.println("uncaught in " + thread.getName() + ": " + e);
                e.printStackTrace(out);
            });
        }
        // This is a static field of the activity class, so it must be set before the activity is
        // built; the activity calls it from sendPluginResult on the sending thread.
        ExampleActivity.resultListener = (id, result) -> {
            Result r = new Result(id, result);
            synchronized (results) {
                results.add(r);
            }
            out.println(r);
        };
        // Declared before the activity is built, so BLE checks made during create or by onload
        // plugins see the feature.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // setup runs create, start, postCreate, resume and visible in that order; onCreate loads
        // the plugins marked onload.
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        idle(Duration.ofMillis(10));
    }

    /** The phone plays a sound of 300 ms; raw resources are printed by name. */
    private ShadowMediaPlayer.MediaInfo playSound(DataSource source) {
        String name = org.robolectric.util.ReflectionHelpers.getField(source, "dataSource");
        // A source whose last path segment is all digits is taken as a resource id and printed by
        // its entry name; any other source keeps its string.
        java.util.regex.Matcher resource = java.util.regex.Pattern.compile("android.resource://.*/(\\d+)").matcher(name);
        if (resource.matches()) {
            name = app().getResources().getResourceEntryName(Integer.parseInt(resource.group(1)));
        }
        synchronized (sounds) {
            sounds.add(name);
        }
        out.println("sound " + name);
        // Gives a 300 ms duration and no preparation delay, so the player is ready at once and
        // completes after 300 ms of looper time.
        return new ShadowMediaPlayer.MediaInfo(300, 0);
    }

    /** Runs one script line. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        // The first word picks the action: for "wait 500" the word is wait, rest is "500" and args
        // is [500].
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (parts[0]) {
            case "exec": {
                // rest splits into service, action and the remaining text as the JSON array, so
                // "exec S a [1, 2]" keeps "[1, 2]" with its space; a missing array becomes [].
                String[] call = rest.split("\\s+", 3);
                exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
                break;
            }
            case "message": {
                String[] message = rest.split("\\s+", 2);
                // The data is everything after the id, or null when the line gives only an id.
                postMessage(message[0], message.length > 1 ? message[1] : null);
                break;
            }
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "destroy":
                // Goes through pause and stop first, so the activity and web view get the same
                // callbacks as when the app closes.
                controller.pause().stop().destroy();
                break;
            case "wait":
                idle(Duration.ofMillis(Long.parseLong(args[0])));
                break;
            case "bluetooth":
                setBluetooth(args[0].equals("on"));
                break;
            case "permission":
                answerPermissions(args[0].equals("grant"));
                break;
            case "location":
                setLocation(args[0].equals("on"));
                break;
            case "result":
                // Any word other than ok answers as cancelled; no data is given, so
                // answerActivityResult may ask CompanionSystem for the result intent.
                answerActivityResult(args[0].equals("ok") ? android.app.Activity.RESULT_OK
                        : android.app.Activity.RESULT_CANCELED, null);
                break;
            case "show":
                show();
                break;
            case "tap":
                tap(rest);
                break;
            default:
                // Words that are not built in are looked up in LINES; an unknown word stops the
                // script with an exception.
                Line extra = LINES.get(parts[0]);
                if (extra == null) {
                    throw new IllegalArgumentException("unknown script line: " + line);
                }
                extra.run(this, rest);
        }
        // Every line ends with 10 ms of idle, so whatever it posted has run before the next line
        // starts.
        idle(Duration.ofMillis(10));
    }

    /** Calls a plugin action from the bridge thread, as cordova.exec does, keeping the main looper running. */
    public String exec(String service, String action, String argsJson) {
        // merge starts a new service at 1 and adds 1 on every later call, so each id is unique
        // within this host.
        int n = callbackIds.merge(service, 1, Integer::sum);
        String callbackId = service + n;
        runOn(new Handler(bridge.getLooper()), () -> activity().webView.getPluginManager().exec(service, action, callbackId, argsJson));
        return callbackId;
    }

    /** Runs the work on the handler's thread and lets time pass until it is done. */
    private void runOn(Handler handler, Runnable work) {
        // The FutureTask captures any exception from the work; get rethrows it, wrapped here as
        // IllegalStateException on the caller's thread.
        FutureTask<Void> call = new FutureTask<>(work, null);
        handler.post(call);
        // Waits in idle steps instead of blocking on get: only this thread advances the main
        // looper, so work that waits on main-looper messages could otherwise never finish.
        while (!call.isDone()) {
            idle(Duration.ofMillis(10));
        }
        try {
            call.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses the button with that text in the dialog showing, on the dialog's thread, as the user does. */
    public void tap(String text) {
        List<Dialog> dialogs = showingDialogs();
        // Searches from the last shown dialog backwards, so the topmost dialog wins when several
        // have a button with that text.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            // The match is case-insensitive and takes any shown TextView, and Button is a
            // TextView.
            View button = findView(dialog.getWindow().getDecorView(), view -> view instanceof TextView && view.isShown()
                    && ((TextView) view).getText().toString().equalsIgnoreCase(text));
            if (button != null) {
                out.println("tapped " + text);
                // The click runs on the handler held in the dialog's mHandler field, and the
                // caller waits for it the way exec does.
                runOn(org.robolectric.util.ReflectionHelpers.getField(dialog, "mHandler"), button::performClick);
                return;
            }
        }
        out.println("no button " + text + " showing");
    }

    /** Posts a message to the plugins through the web view, on the main thread as the web view does. */
    public void postMessage(String id, String data) {
        activity().webView.postMessage(id, data);
    }

    /**
     * Lets the given time pass: the main looper runs its due messages in steps of 10 ms of its clock while other
     * threads get the same time to work; services asked to start or stop meanwhile are started or stopped.
     */
    public void idle(Duration time) {
        // The time is cut into 10 ms steps, rounded down, with at least one: 25 ms gives two
        // steps, while 5 ms or 0 gives one.
        long steps = Math.max(1, time.toMillis() / 10);
        for (long i = 0; i < steps; i++) {
            // Moves the main looper's clock 10 ms and runs whatever fell due; the service pass
            // then handles any start or stop those messages asked for.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            serveServices();
            try {
                // The real sleep gives the bridge and other threads wall time to match the
                // simulated time.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends idle early and keeps the interrupt flag set for the caller.
                return;
            }
        }
        // A last idle runs anything already due without moving the clock, and one more service
        // pass picks up its requests.
        shadowOf(Looper.getMainLooper()).idle();
        serveServices();
    }

    @SuppressWarnings("unchecked")
    private void serveServices() {
        ShadowApplication application = shadowOf(app());
        // Polled on every pass, so an association request is answered within one idle step.
        companion.serve(this);
        Intent intent;
        // Drains every pending startService intent; intents without a component are skipped.
        while ((intent = application.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(component.getClassName());
            if (service == null) {
                try {
                    // Only the first start of a class creates the service; later starts reuse the
                    // same instance and only deliver a new start command.
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                    service = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    out.println("no service " + component.getClassName());
                    continue;
                }
                services.put(component.getClassName(), service);
                // Registers the binder from onBind for an intent naming just the component, so
                // bindService to that component returns it. onBind is called once, at creation,
                // and a service that is only bound is never created here.
                application.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                        component, service.get().onBind(intent));
                setRunningServices();
                out.println("service created " + component.getShortClassName());
            }
            // Flags are 0, and withIntent sets the intent this command delivers.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A stopService request destroys the service at once, whatever other starts came before.
        while ((intent = application.getNextStoppedService()) != null) {
            if (intent.getComponent() != null) {
                stopService(intent.getComponent().getClassName());
            }
        }
        // Iterates over a copy of the keys because stopService removes entries during the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            // A service that called stopSelf is destroyed on the next pass.
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stopService(name);
            }
        }
    }

    private void stopService(String name) {
        // Removing the entry first makes a second stop of the same name a no-op.
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
            setRunningServices();
            out.println("service destroyed " + name.substring(name.lastIndexOf('.') + 1));
        }
    }

    /**
     * Rebuilt after every create and destroy, so the ActivityManager's running services match
     * exactly the services held here.
     */
    private void setRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            // Only the component is set; the other RunningServiceInfo fields keep their defaults.
            info.service = new ComponentName(app(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        // null when no service of that class is running.
        return service == null ? null : service.get();
    }

    /** Turns Bluetooth on or off as the system does: a turning state, then the new state. */
    public void setBluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turning on broadcasts TURNING_ON after OFF, idles 10 ms while the adapter still reads
        // disabled, enables it, then broadcasts ON after TURNING_ON; turning off mirrors this.
        int from = on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON;
        int turning = on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF;
        int to = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        sendBluetoothState(turning, from);
        idle(Duration.ofMillis(10));
        // The adapter changes before the final broadcast, so a receiver of the new state already
        // finds it set.
        shadowOf(adapter).setEnabled(on);
        sendBluetoothState(to, turning);
    }

    private void sendBluetoothState(int state, int previous) {
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }

    public void setLocation(boolean on) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The location switch and both the GPS and network providers change together, so every way
        // of checking location gives the same answer.
        shadowOf(manager).setLocationEnabled(on);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Grants every permission the app declares, as a user who allowed them at install. */
    public void grantAllPermissions() {
        // This fixed list is all that is granted; any other permission stays as it was.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /** Answers the pending permission request as the user would. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null) {
            out.println("no permission request pending");
            return;
        }
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only a denial needs
        // filling.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app()).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        out.println((grant ? "granted " : "denied ") + Arrays.toString(request.requestedPermissions));
        // Clears Activity's mHasCurrentPermissionsRequest so the activity accepts a new permission
        // request after this one.
        org.robolectric.util.ReflectionHelpers.setField(android.app.Activity.class, activity(), "mHasCurrentPermissionsRequest", false);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Answers the latest startActivityForResult or IntentSender request. */
    public void answerActivityResult(int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null) {
            out.println("answered " + started.intent.getAction() + " with " + resultCode);
            // Without supplied data the result intent comes from CompanionSystem, which gives null
            // unless a chooser is showing; the call also clears any showing chooser.
            activity().onActivityResult(started.requestCode, resultCode, data != null ? data : companion.answer(this, resultCode));
            return;
        }
        ShadowActivity.IntentSenderRequest sender = shadow.getLastIntentSenderRequest();
        // The shadow keeps returning the last request, so one already answered is skipped instead
        // of being answered again.
        if (sender != null && sender != answeredSender) {
            answeredSender = sender;
            out.println("answered intent sender request " + sender.requestCode + " with " + resultCode);
            activity().onActivityResult(sender.requestCode, resultCode, data);
            return;
        }
        out.println("no activity request pending");
    }

    /**
     * The intent-sender request last answered by answerActivityResult.
     */
    private ShadowActivity.IntentSenderRequest answeredSender;

    /**
     * Prints what shows: the dialogs showing, with the size of the image and the message text each holds, the
     * notifications with their title and text, and the web view.
     */
    public void show() {
        for (Dialog dialog : showingDialogs()) {
            View window = dialog.getWindow().getDecorView();
            TextView message = window.findViewById(android.R.id.message);
            // The image is found depth first over the dialog's window, and the message is looked
            // up by android.R.id.message, which may be absent.
            out.println("dialog showing, image " + imageSize(window)
                    + (message == null ? "" : ", message \"" + message.getText() + "\""));
        }
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            out.println("notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
        out.println("web view " + (webViewVisible() ? "visible" : "invisible"));
    }

    public List<String> showingDialogImages() {
        List<String> images = new ArrayList<>();
        for (Dialog dialog : showingDialogs()) {
            images.add(imageSize(dialog.getWindow().getDecorView()));
        }
        return images;
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        // getShownDialogs can list dialogs since dismissed, so isShowing keeps only those still
        // up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    public boolean webViewVisible() {
        return activity().webView.getView().getVisibility() == View.VISIBLE;
    }

    /** The size of the first image the view holds, or "none". */
    private static String imageSize(View view) {
        // Takes the first ImageView in depth-first order that has a drawable, and reports its
        // intrinsic size, such as 48x48.
        View image = findView(view, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null);
        if (image == null) {
            return "none";
        }
        Drawable drawable = ((ImageView) image).getDrawable();
        return drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
    }

    /** The first view of the tree, depth first, that matches. */
    private static View findView(View view, java.util.function.Predicate<View> match) {
        // The root is tested before its children, and the children are tried in index order, each
        // subtree in full before the next.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ends the app: the activity is destroyed, as when the user closes it, and the bridge thread ends. */
    public void close() {
        // Skipped when a destroy line already destroyed the activity, so the lifecycle does not
        // run twice.
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
            idle(Duration.ofMillis(10));
        }
        // quitSafely still runs the messages already due on the bridge before the thread ends.
        bridge.quitSafely();
    }
}
