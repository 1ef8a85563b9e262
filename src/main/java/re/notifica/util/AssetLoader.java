/*
 * Each call starts its own thread, opens one HttpURLConnection, decodes the body with
 * BitmapFactory and hands the result to a main-looper Handler. Nothing is cached, so loading the
 * same URL twice downloads it twice.
 */
package re.notifica.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from a URL into an ImageView. The download runs on a background thread and the
 * bitmap is set on the main thread. A null or empty URL leaves the view as it is, and so does a
 * failed download.
 */
public class AssetLoader {

    private static final String TAG = AssetLoader.class.getSimpleName();

    public static void loadImage(String url, ImageView view) {
        // The two-argument form shows the image fully opaque: 100 maps to alpha 255.
        loadImage(url, view, 100);
    }

    /**
     * @param opacityPercent the image's opacity, 0 (invisible) to 100 (opaque).
     */
    public static void loadImage(String url, ImageView view, int opacityPercent) {
        if (url == null || url.isEmpty()) {
            return;
        }

        // The handler is bound to the main looper, so the caller may be on any thread and the view
        // is still touched only on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    // decodeStream returns null for data it can't decode, which then skips the
                    // post below, just as a failed download does.
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not load image " + url, e);
            }

            if (bitmap != null) {
                // A final copy is needed because bitmap is reassigned above, and a lambda can only
                // capture effectively final locals.
                Bitmap image = bitmap;
                mainHandler.post(() -> {
                    view.setImageBitmap(image);
                    // The arithmetic is integer: 50 percent gives 50 * 255 / 100 = 127.
                    view.setImageAlpha(opacityPercent * 255 / 100);
                });
            }
        }).start();
    }
}
