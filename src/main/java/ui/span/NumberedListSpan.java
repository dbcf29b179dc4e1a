/*
 * Indents a paragraph and draws a label such as "3." in that indent, on the first line of the span
 * only. The label is built once in the constructor. The layout asks getLeadingMargin for the width
 * of the indent and calls drawLeadingMargin for each line; the public parcel methods forward to
 * their internal versions.
 */
package ui.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class NumberedListSpan implements LeadingMarginSpan, ParcelableSpan {

    private final int margin;
    private final String numberLabel;

    public NumberedListSpan(int margin, int listOrdinalValue) {
        this.margin = margin;
        // Example: ordinal 3 gives the label "3.".
        numberLabel = Integer.toString(listOrdinalValue).concat(".");
    }

    @Override
    public int getSpanTypeIdInternal() {
        // No framework span type fits: 8 (a bullet span) would be read back with fields that were
        // never written. An id outside the framework's range makes it leave this span out of a
        // parcelled text instead.
        return 0;
    }

    @Override
    public void writeToParcelInternal(Parcel dest, int flags) {
        dest.writeInt(margin);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        Spanned spn = (Spanned) text;
        final int thisStart = spn.getSpanStart(this);

        // Only the line that starts where the span starts gets the label; wrapped and later lines
        // get the indent with no number.
        if (thisStart == start) {
            // The paint is shared with text drawing, so its style is restored after the label is
            // drawn.
            final Paint.Style style = p.getStyle();
            p.setStyle(Paint.Style.FILL);
            if (canvas.isHardwareAccelerated()) {
                canvas.save();
                // dir is +1 or -1 depending on paragraph direction, so the label starts one pixel
                // inside the margin edge.
                canvas.drawText(numberLabel, x + dir, baseline, p);
                canvas.restore();
            } else {
                // Drawn at the line's vertical midpoint instead of the baseline; example: top 0
                // and bottom 40 give y = 20.
                canvas.drawText(numberLabel, x + dir, (top + bottom) / 2f, p);
            }
            p.setStyle(style);
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The same width is returned for first and later lines, so wrapped lines line up; example:
        // a margin of 30 gives 50.
        return margin + 20;
    }

    @Override
    public int getSpanTypeId() {
        return getSpanTypeIdInternal();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeToParcelInternal(dest, flags);
    }
}
