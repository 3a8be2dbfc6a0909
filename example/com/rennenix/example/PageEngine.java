/*
 * Gives Cordova an engine that renders nothing. The constructor has the (Context,
 * CordovaPreferences) signature that createEngine looks up, and it makes a bare View that the
 * activity uses as its content. init keeps only the parent web view, and every navigation, history
 * and JavaScript call does nothing or reports nothing. The host reads this view's visibility to
 * tell whether the page shows, so a plugin changing the visibility of getView is what the script
 * observes.
 */
package com.rennenix.example;

import android.content.Context;
import android.view.View;
import android.webkit.ValueCallback;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;

/**
 * Stand-in for the page renderer (Android's WebView, which Robolectric does not run): a plain view in the
 * activity in place of the rendered page. The example script plays the page's calls, so nothing is loaded here;
 * results for the page are printed by the host instead of being evaluated as JavaScript.
 */
public class PageEngine implements CordovaWebViewEngine {
    private final View view;
    private CordovaWebView webView;

    public PageEngine(Context context, CordovaPreferences preferences) {
        view = new View(context);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        // The other init arguments, including the plugin manager and message queue, are not kept.
        webView = parentWebView;
    }

    @Override
    public CordovaWebView getCordovaWebView() {
        return webView;
    }

    @Override
    public ICordovaCookieManager getCookieManager() {
        // No cookie manager exists, so callers get null.
        return null;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void loadUrl(String url, boolean clearNavigationStack) {
    }

    @Override
    public void stopLoading() {
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void clearHistory() {
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean goBack() {
        return false;
    }

    @Override
    public void setPaused(boolean value) {
    }

    @Override
    public void destroy() {
    }

    /**
     * No JavaScript runs and the callback is never called, so the page never receives queued
     * results through this path.
     */
    @Override
    public void evaluateJavascript(String js, ValueCallback<String> callback) {
    }
}
