/*
 * Draws square bitmap icons from a list of colors and caches each result by list. The first color
 * fills a triangle in the top-left corner, and up to three further colors are drawn as diagonal
 * stripes toward the bottom-right corner.
 */
package com.sollenia.android.calendar.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorIconRenderer {

    private Map<List<Integer>, Bitmap> cache;
    private float strokeWidth;
    private int size;

    public ColorIconRenderer(float strokeWidth, float scale) {
        this.strokeWidth = strokeWidth;
        // For example, a stroke width of 2 at scale 1 gives a 26-pixel square.
        this.size = Math.round(strokeWidth * 13 * scale);
        cache = new HashMap<>();
    }

    private Bitmap renderIcon(List<Integer> colors) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);

        // The first stripe sits half a stroke in from the far corner, and each later stripe moves
        // three strokes inward. Line ends overshoot the bitmap by one pixel. With size 26 and
        // stroke 2, the offsets are 25, then 19, and so on.
        float diagonal = size - strokeWidth / 2;
        // Index 0 is reserved for the fill, so only indices 1 to 3 become stripes.
        for(int i = 1; i < colors.size() && i < 4; ++i) {
            paint.setColor(colors.get(i));
            c.drawLine(diagonal + 1, -1, -1, diagonal + 1, paint);
            diagonal -= strokeWidth * 3;
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(0, 0);
        // The triangle's legs use the offset left after the stripes, so the fill stops a gap short
        // of the innermost stripe.
        path.lineTo(diagonal, 0);
        path.lineTo(0, diagonal);
        path.lineTo(0, 0);
        path.close();
        paint.setColor(colors.get(0));
        c.drawPath(path, paint);

        return bmp;
    }

    /**
     * Entries are never evicted, and lookups use List equality.
     */
    public Bitmap getIcon(List<Integer> colors) {
        Bitmap icon = cache.get(colors);
        if(icon == null) {
            icon = renderIcon(colors);
            cache.put(colors, icon);
        }
        return icon;
    }
}
