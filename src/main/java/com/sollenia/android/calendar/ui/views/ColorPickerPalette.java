/*
 * Draws a grid of color swatches, lets the user pick one by tapping, and tracks the choice as a
 * selected row and column. init loads the static palette through setColors, which builds a
 * color-to-cell map. onMeasure picks a square cell size, onSizeChanged centers the grid into
 * bounds, and onDraw and onTouchEvent both derive cell positions from bounds, cellSize,
 * cellSpacing and rowGap, so the two must stay in step. A marker cell shows customColor. Tapping
 * the bottom-right cell with a listener set calls the listener instead of selecting. setColor maps
 * an arbitrary color to a cell or to the marker.
 */
package com.sollenia.android.calendar.ui.views;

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
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> colorIndex = new HashMap<Integer, Integer>();

    /**
     * Zero means no custom color is known yet; drawCell then paints the marker cell with a fixed
     * fallback.
     */
    private int customColor = 0;

    // The value 1 marks the cell that opens the custom color picker.
    private static final int[][] palette
            = new int[][]{{0xFF000000, 0xFF333333, 0xFF585858, 0xFF999999,
            0xFFCBCBCB, 0xFFDDDDDD, 0xFFEEEEEE, 0xFFFFFFFF},
            {0xFFFFCBCB, 0xFFFFECC6, 0xFFFFFFC6, 0xFFE3F1B8, 0xFFC6EBF8, 0xFFC7C7FF,
                    0xFFE7D4F1, 0xFFFFBFFF},
            {0xFFFFA4A4, 0xFFFFDE9B, 0xFFFFFF9C, 0xFFCEE683, 0xFF9BDBF3, 0xFF9D9DFF,
                    0xFFD5B4E6, 0xFFFF90FF},
            {0xFFFF7373, 0xFFFFCC66, 0xFFFFFF66, 0xFFB3D940, 0xFF66C8EC, 0xFF7777FF,
                    0xFFBF8CD9, 0xFFFF53FF},
            {0xFFFF4444, 0xFFFFBB33, 0xFFFFFF00, 0xFF99CC00, 0xFF33B5E5, 0xFF4A4AFF,
                    0xFFAA66CC, 0xFFFF00FF},
            {0xFFCC0000, 0xFFFF8800, 0xFFD8CD00, 0xFF669900, 0xFF0099CC, 0xFF2020DC,
                    0xFF9933CC, 0xFFC600CC},
            {0xFF850000, 0xFFA65900, 0xFF8D8500, 0xFF426400, 0xFF006485, 0xFF2323A6,
                    0xFF642185, 0xFF810085},
            {0xFF570000, 0xFF6C3A00, 0xFF5C5700, 0xFF2B4100, 0xFF004157, 0xFF17176C,
                    0xFF411557, 0x00000001}};

    /**
     * Side of one square cell in pixels, set by onMeasure and capped at defaultCellSize.
     */
    private int cellSize;

    /**
     * Half of cellSize; the selected cell is drawn this much larger, shifted by half of it on each
     * side.
     */
    private int radius;

    /**
     * Extra vertical space added once, below the first row, so every row after row 0 is shifted by
     * the same amount.
     */
    private int rowGap;

    private int rows;
    private int columns;
    private int[][] colors;

    /**
     * Pixel rectangle of the whole grid inside the view, set by onSizeChanged and used for both
     * drawing and hit testing.
     */
    private Rect bounds = new Rect();

    private int cellSpacing;
    private int defaultCellSize;
    private float density;
    private Paint cellPaint;
    /**
     * Shared rectangle that drawCell fills and returns, so callers must use it before the next
     * drawCell call.
     */
    private RectF selectionRect = new RectF();
    private Paint strokePaint;
    private Paint highlightPaint;
    private int strokeWidth;

    /**
     * -1 in either field means nothing is selected.
     */
    private int selectedRow = -1;
    private int selectedColumn = -1;

    private OnColorSelectedListener listener;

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
     * Row-major index: with 8 columns, row 2, column 3 gives 2 * 8 + 3 = 19.
     */
    private int getCellIndex(int row, int column) {
        return row * columns + column;
    }

    /**
     * Divides the space left after padding and the gaps between cells. Example: size 300, padding
     * 20, spacing 1, 8 divisions gives (300 - 20 - 7) / 8 = 34 by integer division.
     */
    private int computeCellSize(int divisions, int size, int padding) {
        return (int) Math.floor((size - padding - (cellSpacing * (divisions - 1))) / divisions);
    }

    /**
     * Fills one square at (x, y) and, for the marker value 1, paints customColor or the fallback
     * with three dots across the middle.
     */
    private RectF drawCell(Canvas canvas, int x, int y, int size, int color) {
        final RectF rect = selectionRect;

        final boolean isCustom = color == 1;
        if (isCustom) {
            color = customColor != 0 ? customColor : 0xFFEEEEEE;
        }

        if (!isEnabled()) {
            // When disabled, converts to grey with weighted red, green and blue, keeping the
            // original alpha.
            final int gray = Math.round(Color.red(color) * 0.3f + Color.green(color) * 0.59f + Color.blue(color) * 0.11f);
            color = Color.argb(Color.alpha(color), gray, gray, gray);
        }

        cellPaint.setColor(color);
        rect.set(x, y, x + size, y + size);
        canvas.drawRect(rect, cellPaint);

        if (isCustom) {
            // Dots are dark on pure white and light otherwise so they stay visible.
            highlightPaint.setColor(color == 0xFFFFFFFF ? 0x33000000 : 0x55FFFFFF);

            // Integer division sets the geometry; for size 32 the dots have radius 2, sit 6 pixels
            // apart and are centered at x + 16.
            final float dotSize = size / 16;
            final float centerX = x + size / 2;
            final float centerY = y + size / 2;
            final float dotOffset = size / 5;

            canvas.drawCircle(centerX, centerY, dotSize, highlightPaint);
            canvas.drawCircle(centerX - dotOffset, centerY, dotSize, highlightPaint);
            canvas.drawCircle(centerX + dotOffset, centerY, dotSize, highlightPaint);
        }
        return rect;
    }

    /**
     * density must be read before the dpToPx calls, and the sizes and paints must exist before
     * setColors triggers a layout.
     */
    private void init() {
        final Resources resources = getContext().getResources();
        density = resources.getDisplayMetrics().density;

        cellSpacing = dpToPx(1);
        strokeWidth = dpToPx(2);
        defaultCellSize = dpToPx(32);
        rowGap = dpToPx(7);

        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);

        setColors(palette);
    }

    /**
     * Span of index cells plus the index - 1 gaps between them; 8 cells of 32 with spacing 1 span
     * 256 + 7 = 263.
     */
    private int cellOffset(int index) {
        return cellSize * index + cellSpacing * (index - 1);
    }

    private void buildColorIndex() {
        // Clearing first drops entries left over from a previous palette.
        colorIndex.clear();

        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                int index = getCellIndex(row, column);
                colorIndex.put(colors[row][column], index);
            }
        }
    }

    /**
     * Storing getColor() into customColor makes a picked palette color the new custom color; for
     * the marker cell it keeps customColor unchanged.
     */
    private void setSelection(int row, int column) {
        selectedRow = row;
        selectedColumn = column;
        customColor = getColor();
        invalidate();
    }

    /**
     * Draws the enlarged cell, then an outline inset by half the stroke width so the stroke stays
     * inside the cell's edge.
     */
    private void drawSelection(Canvas canvas, int x, int y, int size, int color) {
        final RectF rect = drawCell(canvas, x, y, size, color);
        rect.inset(strokeWidth / 2.0F, strokeWidth / 2.0F);

        strokePaint.setColor(color == 0xFFFFFFFF ? 0x22000000 : 0x44FFFFFF);
        canvas.drawRect(rect, strokePaint);
    }

    /**
     * Rounds to whole pixels; at density 1.5, 7 dp gives 10.5, which rounds to 11.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * density);
    }

    /**
     * columnOf and rowOf invert getCellIndex: index 19 with 8 columns is row 2, column 3.
     */
    private int columnOf(int index) {
        return index % columns;
    }

    private int rowOf(int index) {
        return index / columns;
    }

    private void selectIndex(int index) {
        setSelection(rowOf(index), columnOf(index));
    }

    /**
     * Column count comes from the first row only, so every row is expected to have the same
     * length; requestLayout is needed because cell size depends on rows and columns.
     */
    private void setColors(int[][] colors) {
        this.colors = colors;
        rows = colors.length;
        if (rows < 1) {
            throw new RuntimeException("Should be at least one row");
        }

        columns = colors[0].length;

        buildColorIndex();

        requestLayout();
    }

    /**
     * Returns null when the color is not in the palette.
     */
    public Integer getIndexForColor(int color) {
        return colorIndex.get(color);
    }

    /**
     * The marker cell and the no-selection case both yield customColor, which may still be 0.
     */
    public int getColor() {
        if (selectedRow != -1 && selectedColumn != -1) {
            int color = colors[selectedRow][selectedColumn];
            return color == 1 ? customColor : color;
        }
        return customColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (colors == null) {
            return;
        }

        for (int row = 0; row < rows; ++row) {
            int y = bounds.top + (cellSpacing + cellSize) * row;
            if (row > 0) {
                y += rowGap;
            }

            for (int column = 0; column < columns; ++column) {
                int x = bounds.left + (cellSpacing + cellSize) * column;
                drawCell(canvas, x, y, cellSize, colors[row][column]);
            }
        }

        // The selection is drawn after the grid so its enlarged square covers the neighbouring
        // cells' edges.
        if (selectedColumn != -1 && selectedRow != -1) {
            int x = bounds.left + (cellSpacing + cellSize) * selectedColumn;
            int y = bounds.top + (cellSpacing + cellSize) * selectedRow;
            if (selectedRow > 0) {
                y += rowGap;
            }

            // With cellSize 32, radius is 16, so the selection is drawn 8 pixels up and left of
            // the cell and 48 pixels wide.
            drawSelection(canvas, x - radius / 2, y - radius / 2,
                    cellSize + radius, colors[selectedRow][selectedColumn]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (colors == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int padding = getPaddingLeft() + getPaddingRight();
        final int paddingVert = getPaddingTop() + getPaddingBottom();

        int cellSizeWidth;
        int cellSizeHeight;

        // With an unspecified dimension, the default cell size is used; otherwise cells are fitted
        // to the available size, and the height fit also reserves rowGap.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            cellSizeWidth = defaultCellSize;
        } else {
            cellSizeWidth = computeCellSize(columns, MeasureSpec.getSize(widthMeasureSpec), padding);
        }

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            cellSizeHeight = defaultCellSize;
        } else {
            cellSizeHeight = computeCellSize(rows, MeasureSpec.getSize(heightMeasureSpec), paddingVert + rowGap);
        }

        // Taking the smaller fit, capped at the default, keeps cells square and no larger than 32
        // dp.
        cellSize = Math.min(cellSizeWidth, cellSizeHeight);
        cellSize = Math.min(cellSize, defaultCellSize);
        radius = Math.round(0.5f * cellSize);

        final int totalColumnWidth = cellOffset(columns);
        final int totalRowHeight = cellOffset(rows) + rowGap;

        final int width;
        // Only an exact spec overrides the preferred size; otherwise the view wraps the grid plus
        // padding.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = totalColumnWidth + padding;
        }

        final int height;
        final int preferredHeight = totalRowHeight + paddingVert;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = preferredHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        final int totalColumnWidth = cellOffset(columns);
        final int totalRowHeight = cellOffset(rows) + rowGap;

        // Centers the grid in the padded area; with odd leftover space the integer division leaves
        // the extra pixel on the right or bottom.
        final int left = (w - getPaddingLeft() - getPaddingRight() - totalColumnWidth) / 2
                + getPaddingLeft();

        final int top = (h - getPaddingTop() - getPaddingBottom() - totalRowHeight) / 2 + getPaddingTop();
        bounds.set(left, top, left + totalColumnWidth, top + totalRowHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP picks a cell, but returning true for every action makes the view receive
        // the rest of the gesture after ACTION_DOWN.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                final int x = Math.round(event.getX());
                final int y = Math.round(event.getY());
                // A disabled palette, drawn in grey scale, keeps its selection.
                if (!isEnabled() || !bounds.contains(x, y)) {
                    break;
                }

                final int cellSpread = cellSize + cellSpacing;
                final int column = (x - bounds.left) / cellSpread;
                // A first estimate ignores rowGap; any row past 0 is recomputed with the gap
                // removed. With cellSpread 33 and rowGap 11, an offset of 40 first gives row 1,
                // then (40 - 11) / 33 = 0.
                int row = (y - bounds.top) / cellSpread;
                if (row > 0) {
                    row = (y - bounds.top - rowGap) / cellSpread;
                }

                // The bottom-right cell calls the listener instead of selecting it; without a
                // listener it is selected like any other cell.
                if (row == (rows - 1) && column == (columns - 1) && listener != null) {
                    listener.onColorSelected();
                } else if (selectedRow != row || selectedColumn != column) {
                    setSelection(row, column);
                }

                invalidate();
                break;
        }
        return true;
    }

    /**
     * A palette color selects its cell; any other color becomes customColor and selects the marker
     * cell, or clears the selection if the palette has no marker.
     */
    public void setColor(int color) {
        final Integer index = getIndexForColor(color);
        if (index != null) {
            selectIndex(index);
        } else {
            customColor = color;

            final Integer customIndex = getIndexForColor(1);
            if (customIndex == null) {
                selectedRow = selectedColumn = -1;
                invalidate();
            } else {
                selectIndex(customIndex);
            }
        }
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnColorSelectedListener {
        void onColorSelected();
    }
}
