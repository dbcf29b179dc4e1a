package com.sollenia.android.calendar.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class BitmapTinter {

    /**
     * Decodes a raster drawable, scales it by the given factor and paints it in one colour, keeping
     * only its alpha (a transparent colour gives an invisible image of the same size).
     */
    public static Bitmap decodeTintedBitmap(Context context, int resId, int color, float scale) {
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), resId);
        // Rounded and kept at least 1 pixel, since a bitmap cannot have a zero size; e.g. 1 px at
        // scale 0.4 rounds to 0 and becomes 1.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        // An unchanged size keeps the decoded bitmap without a scaling pass.
        if (width != source.getWidth() || height != source.getHeight()) {
            source = Bitmap.createScaledBitmap(source, width, height, true);
        }

        // ARGB_8888 keeps the alpha the tint depends on.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // SRC_IN takes the colour from the filter and the alpha from the source, so every visible
        // pixel gets the same colour.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
