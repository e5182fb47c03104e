/*
 * Loads car images in the background, using the app's cache directory as a file cache.
 * doInBackground finds or downloads the named file and decodes it, and onPostExecute sets the
 * result on the image view passed as the first execute argument. getCachedImagePath and
 * loadCachedImage are public, so callers can also check the cache without downloading and can
 * decode on their own thread.
 */
package com.allanex.maengelreport.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * execute(imageView, imageName) loads a car image from the content server into the cache dir
 * once, and sets it on the image view.
 */
public class ImageRunner extends AsyncTask<Object, Void, Bitmap> {
    private Context context;
    private ImageView imageView;

    public ImageRunner(Context context) {
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // The execute arguments must be exactly an ImageView and then a String, or these casts
        // throw.
        this.imageView = (ImageView) params[0];
        String path = getCachedImagePath((String) params[1], true);
        // A missing file, or one that BitmapFactory cannot decode, gives null, and onPostExecute
        // then leaves the view unchanged.
        return path == null ? null : loadCachedImage(path);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /** The cached file's path, or null when it is not cached (and, with download, not loadable). */
    public String getCachedImagePath(String imageName, boolean download) {
        File file = new File(context.getCacheDir(), imageName);

        if (!file.exists() && download) {
            byte[] data = ConnectionHelper.download("images/" + imageName);
            if (data != null) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    // A failed write removes the partial file, so a later call downloads again
                    // instead of finding a broken cache entry.
                    file.delete();
                }
            }
        }
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public Bitmap loadCachedImage(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
