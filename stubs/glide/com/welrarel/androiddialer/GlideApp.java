/*
 * Each into call starts its own thread, and nothing is cached or cancelled.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the GlideApp that Glide's annotation processor generates for MyAppGlideModule:
 * with(activity).load(url).into(view) fetches the URL (http, https or file) off the main thread,
 * decodes it with BitmapFactory and sets it on the view.
 */
public final class GlideApp {

    /**
     * The activity is ignored here, unlike Glide, which ties requests to its lifecycle.
     */
    public static Request with(Activity activity) {
        return new Request();
    }

    public static final class Request {
        private String url;

        public Request load(String url) {
            this.url = url;
            return this;
        }

        public void into(final ImageView view) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread("image load") {
                @Override
                public void run() {
                    try (InputStream in = new URL(url).openStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        // the view keeps what it shows
                    }
                }
            }.start();
        }
    }
}
