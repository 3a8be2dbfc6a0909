/*
 * Cordova plugin that hides the web view at startup and covers the screen with a static splash
 * image in a full-screen dialog. An animated APNG spinner runs in a second dialog near the bottom.
 * The JavaScript actions hide and switch are not handled directly: execute posts them as messages,
 * and onMessage then fades out the splash or swaps the spinner for the closing animation. A
 * spinner stop message reveals the web view. Both dialogs are static and shared by all plugin
 * instances, and every view change is posted to the UI thread.
 */
package de.tornedex.apngsplash;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.sahasbhop.apngview.ApngImageLoader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ApngSplashScreen extends CordovaPlugin {
    /**
     * Null means that dialog is not currently shown.
     */
    private static Dialog splashDialog;
    private static Dialog spinnerDialog;
    private ImageView splashImageView;
    private ImageView spinnerImageView;

    private static ApngImageLoader imageLoader;

    private View getView() {
        try {
            // Calls getView() on the web view by reflection where it has one; if the lookup or the
            // call fails, the web view itself is used as the View.
            return (View)webView.getClass().getMethod("getView").invoke(webView);
        } catch (Exception e) {
            return (View)webView;
        }
    }

    @Override
    protected void pluginInitialize() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Keep the web view hidden until the spinner 'stop' message arrives (via onMessage).
                getView().setVisibility(View.INVISIBLE);
            }
        });
        // The loader is a singleton. It is initialised here and each time the splash shows, and
        // destroyed whenever the splash is removed.
        Context context = this.webView.getContext();
        imageLoader = ApngImageLoader.getInstance();
        imageLoader.init(context);
        // Show the splash screen for the initial app load.
        // (This will be removed if/when 'hide' is received.)
        showSplashScreen(false);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Pausing removes the splash at once, without the fade, and then requests a garbage
        // collection.
        removeSplashScreen(true);
        
        System.gc();
        Runtime.getRuntime().gc();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same immediate removal as onPause.
        removeSplashScreen(true);

        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Both known actions are routed back through postMessage so they reach onMessage. Success
        // is reported at once, before the UI thread handles the message. Any other action returns
        // false.
        if (action.equals("hide")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    webView.postMessage("apngsplashscreen", "hide");
                }
            });
        } else if (action.equals("switch")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    webView.postMessage("apngsplashscreen", "switch");
                }
            });
        } else {
            return false;
        }
        callbackContext.success();
        return true;
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("apngsplashscreen".equals(id)) {
            // Any data for this id other than hide or switch shows the splash again.
            if ("hide".equals(data.toString())) {
                this.removeSplashScreen(false);
            } else if ("switch".equals(data.toString())) {
                // The closing animation replaces the spinner only while the splash is up;
                // otherwise switch does nothing.
                if(splashDialog != null && splashDialog.isShowing()) {
                    spinnerStart("assets://www/resources/splash/splashend.png");
                }
            } else {
                this.showSplashScreen(false);
            }
        } else if ("spinner".equals(id)) {
            // Revealing the web view does not remove the splash; that still needs hide.
            if ("stop".equals(data.toString())) {
                this.getView().setVisibility(View.VISIBLE);
            }
        } else if ("onReceivedError".equals(id)) {
            // A load error stops only the spinner, and the splash dialog stays.
            this.spinnerStop();
        }
        return null;
    }

    private void showSplashScreen(final boolean hideAfterDelay) {

            // Does nothing while a splash is already showing.
            if (splashDialog == null || !splashDialog.isShowing()) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Use an ImageView to render the image.
                                Context context = ApngSplashScreen.this.webView.getContext();

                                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                                int minWidth = metrics.widthPixels;
                                int minHeight = metrics.heightPixels;

                                // If this asset cannot be opened, the IOException below is
                                // swallowed. No dialog or spinner appears, and the web view stays
                                // hidden until a spinner stop message.
                                InputStream inStr = context.getAssets().open("www/resources/splash/splashbackground.png");

                                Drawable drawable = Drawable.createFromStream(inStr, null);
                                inStr.close();

                                splashImageView = new ImageView(context);

                                splashImageView.setImageDrawable(drawable);

                                // Match-parent size, screen-size minimums and FIT_XY stretch the
                                // image over the whole display regardless of its aspect ratio. The
                                // backgroundColor preference, black by default, shows through
                                // transparent parts.
                                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                splashImageView.setLayoutParams(layoutParams);

                                splashImageView.setMinimumWidth(minWidth);
                                splashImageView.setMinimumHeight(minHeight);

                                splashImageView.setBackgroundColor(preferences.getInteger("backgroundColor", Color.BLACK));
                                splashImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                                splashDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                                splashDialog.setContentView(splashImageView);
                                // Not cancelable, so back cannot dismiss it; only
                                // removeSplashScreen does.
                                splashDialog.setCancelable(false);
                                splashDialog.show();
                                // The loader is destroyed every time the splash is removed, so it
                                // is initialised again before the spinner uses it.
                                imageLoader.init(context);
                                spinnerStart("assets://www/resources/splash/splashloop.png");
                            } catch(IOException e) {
                                // eat exception
                            }
                        }
                    });
                }
    }

    private void removeSplashScreen(final boolean forceHideImmediately) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (splashDialog != null && splashDialog.isShowing()) {
                    // The fade lasts 100 ms. The spinner is stopped as the fade starts, and when
                    // it ends the dialog is dismissed and both its image and the loader are
                    // released.
                    if (!forceHideImmediately) {
                        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                        fadeOut.setInterpolator(new DecelerateInterpolator());
                        fadeOut.setDuration(100);

                        splashImageView.setAnimation(fadeOut);
                        splashImageView.startAnimation(fadeOut);

                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                ApngSplashScreen.this.spinnerStop();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Checked again because a forced removal, such as from onPause,
                                // may already have dismissed the splash during the fade.
                                if (splashDialog != null && splashDialog.isShowing()) {
                                    splashDialog.dismiss();
                                    splashDialog = null;
                                    splashImageView.setImageDrawable(null);
                                    splashImageView = null;
                                    imageLoader.clearMemoryCache();
                                    imageLoader.destroy();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    } else {
                        // Same teardown as the fade path, done immediately.
                        ApngSplashScreen.this.spinnerStop();
                        splashDialog.dismiss();
                        splashDialog = null;
                        splashImageView.setImageDrawable(null);
                        splashImageView = null;
                        imageLoader.clearMemoryCache();
                        imageLoader.destroy();
                    }
                }
            }
        });
    }

    private void spinnerStart(final String spinnerAnimationUri) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // This already runs on the UI thread, so the runOnUiThread inside spinnerStop
                // executes at once and the old spinner is gone before the new one is built.
                ApngSplashScreen.this.spinnerStop();

                Context context = ApngSplashScreen.this.webView.getContext();

                spinnerDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clears the static reference if the dialog is cancelled; because of
                        // setCancelable(false) below, back does not cancel it.
                        ApngSplashScreen.spinnerDialog = null;
                    }
                });

                spinnerImageView = new ImageView(context);
                imageLoader.displayApng(spinnerAnimationUri, spinnerImageView, new ApngImageLoader.ApngConfig(0, true, true));

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                spinnerImageView.setLayoutParams(lp);

                Window dialogWindow = spinnerDialog.getWindow();
                WindowManager.LayoutParams wl = dialogWindow.getAttributes();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                int width = metrics.widthPixels;
                int height = metrics.heightPixels;

                // The spinner window takes 69.4% of the screen width and 20% of its height, at the
                // bottom centre; on a 1080 x 1920 display that is 749 x 384 pixels.
                wl.width = (int)(width * 0.694);
                wl.height = (int)(height * 0.20);

                wl.gravity = Gravity.BOTTOM | Gravity.CENTER;
                dialogWindow.setAttributes(wl);

                // Clearing the dim flag keeps the splash behind the spinner at full brightness.
                ApngSplashScreen.spinnerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                spinnerDialog.setContentView(spinnerImageView);
                spinnerDialog.setCancelable(false);
                spinnerDialog.show();
            }
        });
    }

    private void spinnerStop() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Nothing happens when no spinner is showing, so repeated stops are harmless.
                if (spinnerDialog != null && spinnerDialog.isShowing()) {
                    spinnerDialog.dismiss();
                    spinnerDialog = null;
                    // Dropping the drawable detaches the spinner animation's image from the view
                    // before the view is discarded.
                    spinnerImageView.setImageDrawable(null);
                    spinnerImageView = null;
                }
            }
        });
    }

}
