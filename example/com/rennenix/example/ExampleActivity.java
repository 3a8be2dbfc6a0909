/*
 * Builds the activity that hosts Cordova. onCreate makes a CordovaInterfaceImpl and a
 * CordovaWebViewImpl whose engine is PageEngine, then registers and initializes three plugin
 * entries. Each lifecycle method forwards its event to the web view, so the plugins see start,
 * resume, pause, stop and destroy. Activity results and permission results go to the
 * CordovaInterfaceImpl, which routes them to the plugin that asked. resultListener is static so it
 * can be set before the activity exists.
 */
package com.rennenix.example;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * The example Cordova app's activity: a web view whose plugin manager holds the three plugins as the app's
 * config.xml would register them, the splash screen loaded on start. Plugin results are handed to a listener
 * before Cordova queues them for the page.
 */
public class ExampleActivity extends AppCompatActivity {
    /**
     * A no-op by default, so the activity also runs without a host; it is called on whichever
     * thread sends the result.
     */
    static BiConsumer<String, PluginResult> resultListener = (id, result) -> { };

    CordovaInterfaceImpl cordovaInterface;
    CordovaWebViewImpl webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        cordovaInterface = new CordovaInterfaceImpl(this);
        CordovaPreferences preferences = new CordovaPreferences();
        // createEngine instantiates the class named by the webview preference, so PageEngine
        // replaces the WebView engine.
        preferences.set("webview", PageEngine.class.getName());
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                resultListener.accept(callbackId, result);
                // The listener runs before Cordova queues the result, so it sees every result,
                // including those the page would never read.
                super.sendPluginResult(result, callbackId);
            }
        };
        setContentView(webView.getView());
        List<PluginEntry> plugins = new ArrayList<>();
        // The boolean is onload: only the third entry is created during init; the other two are
        // created on their first exec.
        plugins.add(new PluginEntry("Moride", "com.rennenix.moride.MoridePlugin", false));
        plugins.add(new PluginEntry("MBlue", "com.rennenix.mblue.MBluePlugin", false));
        plugins.add(new PluginEntry("ApngSplashScreen", "de.tornedex.apngsplash.ApngSplashScreen", true));
        webView.init(cordovaInterface, plugins, preferences);
        // Called after init because it needs the web view's plugin manager.
        cordovaInterface.onCordovaInit(webView.getPluginManager());
    }

    @Override
    protected void onStart() {
        super.onStart();
        webView.handleStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.handleResume(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.handlePause(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.handleStop();
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before super.onDestroy, so the plugins tear down while the
        // activity is still in its destroy callback.
        webView.handleDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            // A JSON error from a plugin's permission handling is rethrown unchecked, because this
            // override cannot declare it.
            throw new IllegalStateException(e);
        }
    }
}
