/*
 * Stand-in for apng-view (com.github.sahasbhop:apng-view, an animated-PNG loader that no package
 * registry here serves). It does not animate: displayApng shows the first frame, i.e. the PNG
 * decoded as a plain image (BitmapFactory), in the ImageView. Only "assets://<path>" URIs, read
 * from the context's assets, are understood, as the project passes no other kind; an image that
 * cannot be read leaves the view empty. The decoded bitmaps are kept by URI until clearMemoryCache.
 */
package com.github.sahasbhop.apngview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ApngImageLoader {
    private static final String TAG = "ApngImageLoader";
    private static final String ASSETS_PREFIX = "assets://";
    private static ApngImageLoader instance;

    private final Map<String, Bitmap> memoryCache = new HashMap<>();
    private Context context;

    private ApngImageLoader() {
    }

    public static synchronized ApngImageLoader getInstance() {
        if (instance == null) {
            instance = new ApngImageLoader();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Shows the first frame of the image at the URI in the view; the config is not used. As the
     * library, it refuses to work before init or after destroy.
     */
    public void displayApng(String uri, ImageView imageView, ApngConfig config) {
        if (context == null) {
            throw new IllegalStateException("ApngImageLoader must be init before use");
        }
        Bitmap bitmap = memoryCache.get(uri);
        if (bitmap == null) {
            bitmap = decode(uri, context);
            if (bitmap != null) {
                memoryCache.put(uri, bitmap);
            }
        }
        imageView.setImageBitmap(bitmap);
    }

    private static Bitmap decode(String uri, Context context) {
        if (uri == null || !uri.startsWith(ASSETS_PREFIX)) {
            Log.w(TAG, "Unsupported uri: " + uri);
            return null;
        }
        try (InputStream in = context.getAssets().open(uri.substring(ASSETS_PREFIX.length()))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return null;
        }
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    /** Forgets the context given to init; displayApng works again after the next init. */
    public void destroy() {
        memoryCache.clear();
        context = null;
    }

    /** How the animation would play; the stand-in shows only the first frame and ignores it. */
    public static class ApngConfig {
        public ApngConfig(int numPlays, boolean showLastFrameOnStop, boolean autoPlay) {
        }
    }
}
