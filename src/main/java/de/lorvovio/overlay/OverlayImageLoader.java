package de.lorvovio.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class OverlayImageLoader {
    private Resources res;
    private DownloadImageTask downloadTask;
    private static final Rect leftBounds = new Rect(0, 0, 40, 30);

    /**
     * Create a new instance. This will start a background task to asynchronously
     * perform the image download.
     * @param res The packages resource provider
     * @param view The view this task should set the image for when it's finished
     * @param url The download URL
     */
    public OverlayImageLoader(Resources res, View view, String url) {
        this.res = res;
        this.downloadTask = new DownloadImageTask(view);
        // THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of queuing on the
        // serial default executor.
        this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private View targetView;

        public DownloadImageTask(View targetView) {
            this.targetView = targetView;
        }

        /**
         * Returns null on any failure (bad URL, network error, undecodable data); onPostExecute
         * treats null as a failed download.
         */
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
            	try {
                    // Closed in finally so the stream is released whether or not decoding
                    // succeeded.
                    if (in != null) in.close();
            	} catch (IOException ignored) {}
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread, so the view can be changed here.
         */
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                Log.d("ROBINTEST", "Bitmap download failed");
                return;
            }
            // ImageViews get the bitmap as content and ViewGroups get it as background. Any other
            // view is cast to Button, so it must be a Button or the cast throws.
            if (this.targetView instanceof ImageView) {
                Log.d("ROBINTEST", "Bitmap download successful, setting as image bitmap");
                ((ImageView) this.targetView).setImageBitmap(result);
            } else if (this.targetView instanceof ViewGroup) {
                Log.d("ROBINTEST", "Bitmap download successful, setting as background drawable");
                BitmapDrawable draw = new BitmapDrawable(res, result);
                this.targetView.setBackground(draw);
            } else {
                Log.d("ROBINTEST", "Bitmap download successful, setting as button drawable");
                final Button btn = ((Button) this.targetView);
                final Drawable drawable = new BitmapDrawable(res, result);
                // setCompoundDrawables draws only with bounds already set, unlike
                // setCompoundDrawablesWithIntrinsicBounds.
                drawable.setBounds(leftBounds);
                btn.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }
}
