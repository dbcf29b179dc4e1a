/*
 * Shows an HSV color picker: a hue and saturation disc, a left half-ring filled with the current
 * color, and a right half-ring that acts as a value slider. onSizeChanged derives all radii from
 * the width, renders the disc once into wheelBitmap and builds both half-ring paths; onDraw blits
 * the bitmap and overlays a thumb, the value line and a pointer triangle. Touches are turned into
 * hue and saturation inside the disc, or into value in the right half-ring area, stored through
 * setHsv, and reported by posting notifyRunnable. hsv and color are kept in sync by every setter,
 * and the state is saved as the HSV array.
 */
package com.sollenia.android.calendar.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerWheel extends View {
    /**
     * Hue in degrees, then saturation and value in 0 to 1; starts as white, matching color.
     */
    private float[] hsv = new float[]{0, 0, 1};
    private Paint thumbFillPaint;
    private Paint wheelPaint;
    private Paint thumbStrokePaint;
    private Paint linePaint;
    private Paint trianglePaint;
    private Paint huePaint;
    private int wheelRadius;
    private int innerRadius;
    private int outerRadius;
    private RectF outerRect;
    private RectF innerRect;
    private RectF thumbRect;
    private Bitmap wheelBitmap;
    private int color = Color.WHITE;
    private int ringWidth;
    private Path outerPath;
    private Path innerPath;
    private Path trianglePath;
    private Matrix rotationMatrix;
    private OnColorChangedListener listener;
    /**
     * Posted rather than called directly, so the listener runs after the current touch event has
     * been handled.
     */
    private Runnable notifyRunnable = new Runnable() {
        public void run() {
            if (listener != null) {
                listener.onColorChanged();
            }
        }
    };

    public ColorPickerWheel(Context context) {
        super(context);
        init();
    }

    public ColorPickerWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Uses 13 stops so the last can repeat the first and the hue wraps without a seam.
     */
    private Bitmap createWheelBitmap(int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Build the shader.
        final int[] colors = new int[13];
        float[] h = new float[]{0, 1, 1};
        for (int i = 0; i < colors.length; i++) {
            // Stop 0 has hue 180 and each stop adds 30 degrees modulo 360, so the hue at angle 0
            // to the right of center is 180; onTouchEvent adds 180 to the touch angle to match.
            h[0] = (i * 30 + 180) % 360;
            colors[i] = Color.HSVToColor(h);
        }
        colors[12] = colors[0];

        final SweepGradient sweepGradient = new SweepGradient(width / 2, height / 2, colors, null);
        // White fading to transparent from the center outward, composed over the hue sweep, makes
        // saturation grow from 0 at the center to 1 at the rim.
        final RadialGradient radialGradient = new RadialGradient(width / 2, height / 2, wheelRadius,
                0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        final ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);

        wheelPaint.setShader(composeShader);

        // The wheel is drawn into the bitmap once here; onDraw only blits it.
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(width / 2, height / 2, wheelRadius, wheelPaint);

        return bitmap;
    }

    private void init() {
        thumbStrokePaint = new Paint();
        thumbStrokePaint.setStyle(Paint.Style.STROKE);
        thumbStrokePaint.setStrokeWidth(2);
        thumbStrokePaint.setARGB(0x80, 0x00, 0x00, 0x00);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);

        trianglePaint = new Paint();

        wheelPaint = new Paint();
        wheelPaint.setAntiAlias(true);
        wheelPaint.setDither(true);

        huePaint = new Paint();
        huePaint.setAntiAlias(true);
        huePaint.setDither(true);

        thumbFillPaint = new Paint();
        thumbFillPaint.setAntiAlias(true);

        outerPath = new Path();
        innerPath = new Path();
        trianglePath = new Path();

        outerRect = new RectF();
        innerRect = new RectF();
        thumbRect = new RectF();
    }

    /**
     * color is recomputed here so it never falls out of step with hsv.
     */
    private void setHsv(float h, float s, float v) {
        hsv[0] = h;
        hsv[1] = s;
        hsv[2] = v;
        color = Color.HSVToColor(hsv);
    }

    private void drawTriangle(Canvas canvas) {
        final int x = getWidth() / 2;
        final int y = getHeight() / 2;
        // Maps value to an angle: 0 points straight up, 0.5 to the right and 1 straight down,
        // since screen y grows downward.
        final double alpha = (hsv[2] - 0.5f) * Math.PI;
        // The tip sits on the outer edge of the slider ring, and the base lies a small fixed angle
        // to either side, ringWidth further out.
        final double alpha1 = alpha + 0.032724923474893676;
        final double alpha2 = alpha - 0.032724923474893676;

        final double x1 = x + Math.cos(alpha) * outerRadius;
        final double y1 = y + Math.sin(alpha) * outerRadius;
        final double x2 = x + Math.cos(alpha1) * (outerRadius + ringWidth);
        final double y2 = y + Math.sin(alpha1) * (outerRadius + ringWidth);
        final double x3 = x + Math.cos(alpha2) * (outerRadius + ringWidth);
        final double y3 = y + Math.sin(alpha2) * (outerRadius + ringWidth);

        trianglePath.reset();
        trianglePath.moveTo((float) x1, (float) y1);
        trianglePath.lineTo((float) x2, (float) y2);
        trianglePath.lineTo((float) x3, (float) y3);
        trianglePath.lineTo((float) x1, (float) y1);

        // Filled with the current color first, then outlined in black with the same path.
        trianglePaint.setColor(color);
        trianglePaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(trianglePath, trianglePaint);

        trianglePaint.setStyle(Paint.Style.STROKE);
        trianglePaint.setStrokeJoin(Paint.Join.ROUND);
        trianglePaint.setColor(0xFF000000);
        canvas.drawPath(trianglePath, trianglePaint);
    }

    private void notifyListener() {
        post(notifyRunnable);
    }

    public int getColor() {
        return color;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        final int centerX = getWidth() / 2;
        final int centerY = getHeight() / 2;
        canvas.drawBitmap(wheelBitmap, centerX - wheelRadius, centerY - wheelRadius, null);

        thumbFillPaint.setColor(Color.HSVToColor(hsv));
        canvas.drawPath(outerPath, thumbFillPaint);

        // The slider gradient uses the current hue and saturation at full value; with null
        // positions the three stops spread evenly around the circle, starting at the top after the
        // 270-degree rotation.
        float[] h = new float[]{hsv[0], hsv[1], 1};
        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, new int[]{0xFF000000, Color.HSVToColor(h), 0xFFFFFFFF}, null);
        sweepGradient.setLocalMatrix(rotationMatrix);
        huePaint.setShader(sweepGradient);

        canvas.drawPath(innerPath, huePaint);

        // The thumb sits opposite the touch angle used in onTouchEvent (hence the minus signs), at
        // a distance of saturation times wheelRadius, and is 7.5% of wheelRadius wide.
        float alpha = (float) Math.toRadians(hsv[0]);
        final float thumbSize = wheelRadius * 0.075f;
        final int x = (int) ((int) (-Math.cos(alpha) * hsv[1] * wheelRadius) + centerX - thumbSize / 2);
        final int y = (int) ((int) (-Math.sin(alpha) * hsv[1] * wheelRadius) + centerY - thumbSize / 2);
        thumbRect.set(x, y, x + thumbSize, y + thumbSize);
        canvas.drawOval(thumbRect, thumbStrokePaint);

        // The line's grey level is 1 - value, so it is drawn darker as the value rises.
        linePaint.setColor(Color.HSVToColor(new float[]{0, 0, 1 - hsv[2]}));
        final double alpha2 = (hsv[2] - 0.5f) * Math.PI;
        float cos = (float) Math.cos(alpha2);
        float sin = (float) Math.sin(alpha2);
        canvas.drawLine(centerX + cos * innerRadius, centerY + sin * innerRadius,
                centerX + cos * outerRadius, centerY + sin * outerRadius, linePaint);

        // ringWidth is 0 for widths below 17 pixels, and then no triangle is drawn.
        if (ringWidth > 0) {
            drawTriangle(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the smaller of the two spec sizes whatever the mode, so the view is always square.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        final int size = Math.min(width, height);

        setMeasuredDimension(size, size);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            // A restored Bundle replaces the HSV array, and color is recomputed from it.
            hsv = bundle.getFloatArray("color");
            color = Color.HSVToColor(hsv);
            state = bundle.getParcelable("super");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putFloatArray("color", hsv);
        bundle.putParcelable("super", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // All sizes are percentages of the width; at w 400, gap 20, padding 8, ringWidth 24 and
        // slot 40 give outerRadius 168, innerRadius 128 and wheelRadius 108.
        final int centerX = w / 2;
        final int centerY = h / 2;

        final int gap = w * 5 / 100;
        final int padding = w * 2 / 100;
        ringWidth = w * 6 / 100;
        final int slotWidth = w * 10 / 100;

        outerRadius = centerX - padding - ringWidth;
        innerRadius = outerRadius - slotWidth;
        wheelRadius = innerRadius - gap;

        outerRect.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius,
                centerY + outerRadius);

        innerRect.set(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius,
                centerY + innerRadius);

        wheelBitmap = createWheelBitmap(wheelRadius * 2, wheelRadius * 2);

        rotationMatrix = new Matrix();
        rotationMatrix.preRotate(270, centerX, centerY);

        // These paths are rebuilt on every size change, so no earlier arcs remain.
        outerPath.reset();
        innerPath.reset();
        // outerPath runs from the top counterclockwise to the bottom on the outer circle, then
        // back up on the inner circle, so it covers the left half-ring; innerPath mirrors it on
        // the right half.
        outerPath.arcTo(outerRect, 270, -180);
        outerPath.arcTo(innerRect, 90, 180);

        innerPath.arcTo(outerRect, 270, 180);
        innerPath.arcTo(innerRect, 90, -180);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= getWidth() / 2;
                y -= getHeight() / 2;

                // Coordinates are relative to the center; a touch outside the disc counts only on
                // the right half and at least innerRadius away, with no outer limit.
                final double distance = Math.sqrt(x * x + y * y);
                if (distance <= wheelRadius) {
                    // atan2 gives -180 to 180 degrees, so hue falls in 0 to 360.
                    final float h = (float) (Math.toDegrees(Math.atan2(y, x)) + 180);
                    final float s = (float) (distance / wheelRadius);
                    setHsv(h, Math.max(0, Math.min(1, s)), hsv[2]);
                } else if (x >= 0 && distance >= innerRadius) {
                    // Touch on the right half outside the wheel adjusts the value slider.
                    final double v = 0.5d + Math.atan2(y, x) / Math.PI;
                    setHsv(hsv[0], hsv[1], (float) Math.max(0, Math.min(1, v)));
                } else {
                    // Touches in the gap or on the left ring change nothing, yet the event is
                    // still consumed.
                    break;
                }

                invalidate();
                notifyListener();
                break;
            default:
                // Other actions, such as ACTION_UP, go to the default View handling.
                return super.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Unlike a touch, this updates hsv and redraws without notifying the listener.
     */
    public void setColor(int color) {
        if (color == this.color) {
            return;
        }

        Color.colorToHSV(color, hsv);
        this.color = color;
        invalidate();
    }

    public void setListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public interface OnColorChangedListener {
        void onColorChanged();
    }
}
