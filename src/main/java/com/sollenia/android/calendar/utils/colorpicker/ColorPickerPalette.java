package com.sollenia.android.calendar.utils.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public class ColorPickerPalette extends View {

    private static final String TAG = ColorPickerPalette.class.getSimpleName();

    /**
     * Colors to be used in the color picker.
     */
    private static final int[][] COLORS = {
            {-16777216, -13421773, -10987432, -6710887, -3421237, -2236963, -1118482, -1},
            {-13365, -4922, -58, -1838664, -3740680, -3684353, -1583887, -16385},
            {-23388, -8549, -100, -3217789, -6562829, -6447617, -2771738, -28417},
            {-35981, -13210, -154, -4990656, -10041108, -8947713, -4223783, -44033},
            {-48060, -17613, -256, -6697984, -13388315, -11908353, -5609780, -65281},
            {-3407872, -30720, -2568960, -10053376, -16737844, -14671652, -6736948, -3800884},
            {-8060928, -5875456, -7502592, -12426240, -16751483, -14474330, -10215035, -8322939},
            {-11075584, -9684480, -10725632, -13942528, -16760489, -15263892, -12511913, -11272105}
    };

    /**
     * Width in pixels of selection border.
     */
    private int mStrokeWidth;

    /**
     * The size of a color swatch.
     */
    private int mSwatchLength;

    /**
     * Holds a list of colors to display in the palette.
     */
    private int[][] mColors;

    /**
     * Number in pixels of spacing between the color swatches.
     */
    private int mSpacing;

    /**
     * Maximum size of a color swatch.
     */
    private int mMaxSize;

    /**
     * Space reserved between rows.
     */
    private int mRowGap;

    /**
     * Extra size of the selection ring around a swatch.
     */
    private int mSelectionOffset;

    /**
     * Number of columns in the palette.
     */
    private int mColumns;

    /**
     * Number of rows in the palette.
     */
    private int mRows;

    /**
     * Selected color.
     */
    private int mSelectedColor;

    /**
     * Density as computed during initialization.
     */
    private float mDensity;

    /**
     * Map to position of each color.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> mColorToPosition = new HashMap<Integer, Integer>();


    // Used in onDraw()
    private Paint mPaint;
    private Paint mStrokePaint;
    private Rect mBounds = new Rect();
    private RectF mRectF = new RectF();

    /**
     * The currently selected row.
     */
    private int mSelectedRow = -1;

    /**
     * The currently selected column.
     */
    private int mSelectedColumn = -1;

    public ColorPickerPalette(Context context) {
        super(context);
        init();
    }

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerPalette(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Positions are row-major. getRow and getColumn reverse this mapping with the same mColumns.
     */
    private int indexOf(int row, int col) {
        return row * mColumns + col;
    }

    private int computeSwatchSize(int itemsCount, int bounds, int padding) {
        // If the spacing and padding exceed the bounds, the result can be zero or negative.
        return (bounds - padding - mSpacing * (itemsCount - 1)) / itemsCount;
    }

    /**
     * Initialize the palette drawable and set the default colors.
     */
    private void init() {
        Resources res = getContext().getResources();
        mDensity = res.getDisplayMetrics().density;

        // These sizes are in dp and are converted to pixels using the display density read just
        // above.
        mSpacing = toPixels(1);
        mStrokeWidth = toPixels(2);
        mMaxSize = toPixels(32);
        mRowGap = toPixels(7);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // The selection border is a translucent white drawn over the swatch color.
        mStrokePaint.setColor(0x44ffffff);
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        mStrokePaint.setAntiAlias(true);

        // setColors also builds the color-to-position map and requests layout, so it must run
        // after mDensity and the paints are set.
        setColors(COLORS);
    }

    private void updateColorPositions() {
        mColorToPosition.clear();
        for (int row = 0; row < mRows; row++) {
            for (int col = 0; col < mColumns; col++) {
                int position = indexOf(row, col);
                int color = mColors[row][col];
                // A color that appears twice maps to its last position, because put replaces the
                // earlier entry.
                mColorToPosition.put(color, position);
            }
        }
    }

    private void setSelection(int row, int col) {
        mSelectedRow = row;
        mSelectedColumn = col;
        mSelectedColor = mColors[row][col];
        invalidate();
    }

    /**
     * Draw the selection ring at the specified location.
     *
     * @param canvas The canvas to draw on.
     * @param x The swatch's left coordinate.
     * @param y The swatch's top coordinate.
     * @param sizePlusBorder The length of the selection ring.
     * @param color The color to draw the selection ring.
     */
    private void drawSelection(Canvas canvas, int x, int y, int sizePlusBorder, int color) {
        // The shadow offset scales with the ring size. For example, a 48 px ring gives a 2 px
        // shift.
        int offset = sizePlusBorder / 20;

        // Shadow, shifted to the bottom right
        drawSwatch(canvas, x + offset, y + offset, sizePlusBorder, 0x22000000);
        // The returned rect is the same object the shadow call just filled, now reset to this
        // swatch's bounds.
        RectF rect = drawSwatch(canvas, x, y, sizePlusBorder, color);

        // The stroke is centred on the rect edge, so insetting by half its width keeps the whole
        // border inside the swatch.
        rect.inset(mStrokeWidth / 2f, mStrokeWidth / 2f);
        canvas.drawRect(rect, mStrokePaint);
    }

    /**
     * Draw a swatch of the specified color at the specified location.
     *
     * @param canvas The canvas to draw on.
     * @param x The swatch's left coordinate.
     * @param y The swatch's top coordinate.
     * @param sizePlusBorder The length of the swatch.
     * @param color The color to draw the swatch.
     * @return The rectangle in which the swatch was drawn.
     */
    private RectF drawSwatch(Canvas canvas, int x, int y, int sizePlusBorder, int color) {
        // The one shared mRectF is reused and returned, so each call overwrites the rect from the
        // previous one. drawSelection depends on drawing the shadow before the swatch whose rect
        // it strokes.
        RectF rect = mRectF;

        // If is not enabled sets the color to grey scale
        if (!isEnabled()) {
            float red = (float) Color.red(color);
            float green = (float) Color.green(color);
            float blue = (float) Color.blue(color);
            // The gray level is a weighted sum favouring green, so disabled swatches keep their
            // relative brightness.
            int gray = Math.round(red * 0.3F + green * 0.59F + blue * 0.11F);
            // Alpha is kept unchanged so translucent colors stay translucent when grayed.
            color = Color.argb(Color.alpha(color), gray, gray, gray);
        }

        mPaint.setColor(color);
        rect.set(x, y, x + sizePlusBorder, y + sizePlusBorder);
        canvas.drawRect(rect, mPaint);

        return rect;
    }


    private int getRow(int position) {
        return position / mColumns;
    }

    private int getColumn(int position) {
        return position % mColumns;
    }

    /**
     * Return the length in pixels for an item.
     *
     * @param items The number of items.
     * @return The length in pixels.
     */
    private int getTotalLength(int items) {
        return items * mSwatchLength + (items - 1) * mSpacing;
    }

    /**
     * Return the number of pixels equivalent to the specified density-independent pixels (dip).
     *
     * @param value The number of density-independent pixels (dip).
     * @return The equivalent in pixels.
     */
    private int toPixels(int value) {
        return Math.round(mDensity * value);
    }


    /**
     * Configure the details of the palette control.
     * The first dimension corresponds to rows
     * The last dimension corresponds to columns
     * @param colors a 2D array of colors to draw.
     */
    private void setColors(int[][] colors) {
        mColors = colors;
        mRows = colors.length;

        if (mRows < 1)
        {
            // At least one row is required because the column count is read from the first row.
            throw new RuntimeException("Should be at least one row");
        }
        // The column count is taken from the first row, and every row is indexed up to this count.
        mColumns = colors[0].length; // TODO Check that all rows has the same number of columns
        updateColorPositions();
        requestLayout();
    }

    public Integer getPositionForColor(int color) {
        return mColorToPosition.get(color);
    }

    /**
     * Set the selected color to the specified value.
     *
     * @param color The color to set.
     * @return Whether the color is in the palette.
     */
    public boolean setSelectedColor(int color) {
        boolean found = true;
        Integer position = getPositionForColor(color);
        if (position != null) {
            setSelection(getRow(position), getColumn(position));
        } else {
            // A color outside the palette is still remembered and returned by getColor, but no
            // ring is drawn because row and column are -1.
            mSelectedColor = color;
            mSelectedColumn = -1;
            mSelectedRow = -1;
            invalidate();
            found = false;
        }
        return found;
    }

    public int getColor() {
        return mSelectedColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a palette has been assigned.
        if (mColors == null) {
            return;
        }

        // Draw swatches.
        for (int row = 0; row < mRows; row++) {
            int y = mBounds.top + row * (mSwatchLength + mSpacing);
            if (row > 0) {
                y += mRowGap;
            }

            for (int column = 0; column < mColumns; column++) {
                int x = mBounds.left + column * (mSwatchLength + mSpacing);
                drawSwatch(canvas, x, y, mSwatchLength, mColors[row][column]);
            }
        }

        // Draw the selection ring.
        if (mSelectedColumn != -1 && mSelectedRow != -1) {
            int x = mBounds.left + mSelectedColumn * (mSwatchLength + mSpacing);
            int y = mBounds.top + mSelectedRow * (mSwatchLength + mSpacing);
            if (mSelectedRow > 0) {
                y += mRowGap;
            }
            drawSelection(canvas, x - mSelectionOffset / 2, y - mSelectionOffset / 2, mSwatchLength
                    + mSelectionOffset, mColors[mSelectedRow][mSelectedColumn]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mColors == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int desiredWidth;
        int desiredHeight;

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Compute the swatch size that fits the available space.
        int swatchSizeForWidth = mMaxSize;
        // With no constraint from the parent, the maximum swatch size is used for this axis.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            swatchSizeForWidth = computeSwatchSize(mColumns, MeasureSpec.getSize(widthMeasureSpec), horizontalPadding);
        }

        int swatchSizeForHeight = mMaxSize;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            swatchSizeForHeight = computeSwatchSize(mRows, MeasureSpec.getSize(heightMeasureSpec), verticalPadding + mRowGap);
        }

        // The swatch is the largest square that fits both the width and the height, capped at
        // mMaxSize. At density 2 with 8 columns in 400 px and no padding, (400 - 7 * 2) / 8 = 48,
        // so the swatch is 48 px, under the 64 px cap.
        mSwatchLength = Math.min(Math.min(swatchSizeForWidth, swatchSizeForHeight), mMaxSize);
        // The selection ring is half a swatch larger than the swatch. onDraw shifts it left and up
        // by half of this extra size so it stays centred on the swatch.
        mSelectionOffset = Math.round(0.5F * mSwatchLength);

        // We set the desired size for the view.
        desiredWidth = getTotalLength(mColumns) + horizontalPadding;
        // Only one row gap is added because all rows after the first share the same single gap.
        desiredHeight = getTotalLength(mRows) + verticalPadding + mRowGap;

        int measuredWidth = desiredWidth;
        // An EXACTLY spec takes the parent's size. Otherwise the content size is reported, and any
        // extra space is absorbed by the centring in onSizeChanged.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        int measuredHeight = desiredHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int x = getTotalLength(mColumns);
        int y = getTotalLength(mRows) + mRowGap;

        // This centres the palette inside the padded area. mBounds then covers exactly the
        // swatches plus the row gap, and both drawing and hit-testing use it.
        x = (w - getPaddingLeft() - getPaddingRight() - x) / 2 + getPaddingLeft();
        y = (h - getPaddingTop() - getPaddingBottom() - y) / 2 + getPaddingTop();

        mBounds.set(x, y, x + getTotalLength(mColumns), y + getTotalLength(mRows) + mRowGap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                int touchedX = Math.round(event.getX());
                int touchedY = Math.round(event.getY());

                // A disabled palette, drawn in grey scale, keeps its selection.
                if (isEnabled() && mBounds.contains(touchedX, touchedY)) {
                    int cellWidth = mSwatchLength + mSpacing;
                    int column = (touchedX - mBounds.left) / cellWidth;
                    int row = (touchedY - mBounds.top) / cellWidth;

                    // Every row after the first is shifted down by one shared mRowGap, so a touch
                    // below the first row is re-divided with that gap removed. With a 33 px cell
                    // and a 7 px gap, a touch 40 px below the top gives (40 - 7) / 33 = row 1.
                    if (row > 0) {
                        row = (touchedY - mBounds.top - mRowGap) / cellWidth;
                    }

                    // Selecting the same cell again skips setSelection, so nothing changes.
                    if (mSelectedRow != row
                            || mSelectedColumn != column) {
                        setSelection(row, column);
                    }

                    invalidate();
                }
        }

        // Returning true claims the whole gesture, which is needed for ACTION_UP to be delivered
        // here.
        return true;
    }
}
