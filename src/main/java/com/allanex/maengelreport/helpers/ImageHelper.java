/*
 * Makes scaled thumbnails with rounded corners by masking a bitmap with a rounded rectangle.
 */
package com.allanex.maengelreport.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageHelper {

    /** Scales the image to width x height dp and rounds its corners. */
    public static Bitmap getRoundedCornerThumb(Bitmap image, int width, int height, Context context) {
        // Sizes are in dp: on a density-2 screen, a 50 x 50 request gives a 100 x 100 bitmap with
        // a 16 px corner radius.
        float density = context.getResources().getDisplayMetrics().density;
        int w = (int) (width * density);
        int h = (int) (height * density);
        float radius = 8 * density;

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect target = new Rect(0, 0, w, h);

        canvas.drawRoundRect(new RectF(target), radius, radius, paint);
        // SRC_IN keeps the image only where the rounded rectangle was drawn, so the corners stay
        // transparent. Drawing with a null source rect stretches the whole image into the target.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, null, target, paint);
        return output;
    }
}
