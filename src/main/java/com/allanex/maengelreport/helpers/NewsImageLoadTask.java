/*
 * Fetches one news image by its remote id under news/images/ and decodes it. It then writes both
 * the original bytes and a 50 x 50 dp rounded PNG thumbnail into the news row whose remoteId
 * matches. The provider's update notifies NEWS_URI, so open news lists reload and show the
 * picture.
 */
package com.allanex.maengelreport.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.allanex.maengelreport.models.DataProvider;

import java.io.ByteArrayOutputStream;

/**
 * Downloads a news item's image and stores it, with a rounded thumbnail, in the item's row.
 */
public class NewsImageLoadTask extends AsyncTask<Void, Void, Void> {
    private final String newsRemoteId;
    private final String imageRemoteId;
    private final Context context;

    public NewsImageLoadTask(String newsRemoteId, String imageRemoteId, Context context) {
        this.newsRemoteId = newsRemoteId;
        this.imageRemoteId = imageRemoteId;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        byte[] imageData = ConnectionHelper.download("news/images/" + imageRemoteId);
        Bitmap image = imageData == null ? null : BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        // Data that cannot be downloaded or decoded leaves the row untouched.
        if (image == null) {
            return null;
        }

        ByteArrayOutputStream thumbData = new ByteArrayOutputStream();
        ImageHelper.getRoundedCornerThumb(image, 50, 50, context).compress(Bitmap.CompressFormat.PNG, 100, thumbData);

        ContentValues values = new ContentValues();
        // The downloaded bytes are stored as they arrived, not a re-encoding of the decoded
        // bitmap.
        values.put("imageData", imageData);
        values.put("thumbData", thumbData.toByteArray());
        // If no row has that remoteId yet, nothing is written and no change is notified.
        context.getContentResolver().update(DataProvider.NEWS_URI, values, "remoteId = ?", new String[] { newsRemoteId });
        return null;
    }
}
