/*
 * Downloads an image from the first URL passed to execute on a background thread. Then, on the
 * main thread, it stores the image in user.imageFile and passes it to show. user.downloading stays
 * true from construction until the result arrives, whether or not the fetch worked.
 */
package com.zalvavio.gurudroidapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a user's picture off the main thread, keeps it in user.imageFile and shows it. A failed
 * fetch leaves the default picture.
 */
class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final RG.User user;
    private final ImageView imageView;

    DownloadImageTask(RG.User user, ImageView imageView) {
        this.user = user;
        this.imageView = imageView;
        user.downloading = true;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // An IO failure is logged and returns null, so onPostExecute keeps the existing
            // picture.
            Log.i("BeardGuy", "couldnt fetch " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        user.downloading = false;
        if (bitmap == null)
            return;
        user.imageFile = bitmap;
        show(bitmap);
    }

    protected void show(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
