/*
 * Renders the background once into a small square bitmap and cuts it into nine pieces for the
 * layout's image views. The square's side is 2c+1 pixels, c being wide enough for both corner
 * curve and border, so the single middle row and column hold the straight edges and flat centre
 * that the layout stretches.
 */
package com.sollenia.android.calendar.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RemoteViews;

import com.sollenia.android.calendar.R;

/**
 * Draws the widget background, a rounded rectangle with a border, into the nine background
 * slices of the widget layouts: the corners keep their size, the edges and centre stretch.
 */
public class WidgetBorderRenderer {

    /**
     * @param borderWidth  border width in pixels
     * @param cornerRadius corner radius in dp
     */
    public static void applyRoundedBackground(RemoteViews views, float borderWidth, int bgColor, int borderColor, int cornerRadius) {
        float radius = cornerRadius * Resources.getSystem().getDisplayMetrics().density;
        // Example: 4 dp at density 2 gives radius 8; with borderWidth 3, c is 8 and size 17. The
        // floor of 1 keeps every slice non-empty when radius and border are both 0.
        int c = Math.max(1, (int) Math.ceil(Math.max(radius, borderWidth)));
        int size = 2 * c + 1;

        Bitmap full = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(full);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF outer = new RectF(0, 0, size, size);
        RectF inner = new RectF(borderWidth, borderWidth, size - borderWidth, size - borderWidth);
        // Never below 0 when the border is wider than the radius; in the example 8 - 3 = 5.
        float innerRadius = Math.max(0, radius - borderWidth);

        paint.setColor(bgColor);
        // The background is drawn only inside the inner rect, so the border ring drawn next does
        // not blend with it, even in a translucent colour.
        canvas.drawRoundRect(inner, innerRadius, innerRadius, paint);

        Path border = new Path();
        // EVEN_ODD fills only what lies inside one shape but not both: the ring between the outer
        // and inner rect.
        border.setFillType(Path.FillType.EVEN_ODD);
        border.addRoundRect(outer, radius, radius, Path.Direction.CW);
        border.addRoundRect(inner, innerRadius, innerRadius, Path.Direction.CW);
        paint.setColor(borderColor);
        canvas.drawPath(border, paint);

        views.setImageViewBitmap(R.id.bgTopLeftImageView, Bitmap.createBitmap(full, 0, 0, c, c));
        views.setImageViewBitmap(R.id.bgTopImageView, Bitmap.createBitmap(full, c, 0, 1, c));
        views.setImageViewBitmap(R.id.bgTopRightImageView, Bitmap.createBitmap(full, c + 1, 0, c, c));
        views.setImageViewBitmap(R.id.bgLeftImageView, Bitmap.createBitmap(full, 0, c, c, 1));
        views.setImageViewBitmap(R.id.bgCenterImageView, Bitmap.createBitmap(full, c, c, 1, 1));
        views.setImageViewBitmap(R.id.bgRightImageView, Bitmap.createBitmap(full, c + 1, c, c, 1));
        views.setImageViewBitmap(R.id.bgBottomLeftImageView, Bitmap.createBitmap(full, 0, c + 1, c, c));
        views.setImageViewBitmap(R.id.bgBottomImageView, Bitmap.createBitmap(full, c, c + 1, 1, c));
        views.setImageViewBitmap(R.id.bgBottomRightImageView, Bitmap.createBitmap(full, c + 1, c + 1, c, c));
    }
}
