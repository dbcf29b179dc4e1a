/*
 * URL span that notifies a listener before opening its link. trackLinks replaces every URLSpan in
 * a text with one of these over the same range, so a click is reported and the link then opens as
 * before.
 */
package com.sollenia.android.calendar.utils;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

public class TrackedURLSpan extends URLSpan {

    public interface OnSpanClickListener {
        void onSpanClick(TrackedURLSpan span);
    }

    private OnSpanClickListener listener;

    public TrackedURLSpan(String url, OnSpanClickListener listener) {
        super(url);
        this.listener = listener;
    }

    public static void trackLinks(Spannable text, OnSpanClickListener listener) {
        // TrackedURLSpan is itself a URLSpan, so spans that were already replaced match again and
        // get a new span carrying this listener.
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // Start and end are read before removal, since a removed span no longer has a position
            // in the text.
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            // Exclusive-exclusive keeps text typed at either edge out of the link. The original
            // span's flags are not carried over.
            text.setSpan(new TrackedURLSpan(span.getURL(), listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onSpanClick(this);
        }
        // The listener runs first, and then the base class opens the URL.
        super.onClick(widget);
    }
}
