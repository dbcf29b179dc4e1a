/*
 * Replaces each URL span in a text with one that reports clicks to a listener and then follows the
 * link as usual, keeping the same URL and range.
 */
package com.sollenia.android.calendar.ui.views;

import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.View;

public class ListenerUrlSpan extends URLSpan {

	public interface OnSpanClickListener {
		void onSpanClicked(ListenerUrlSpan span);
	}

	private OnSpanClickListener listener;

	public ListenerUrlSpan(String url, OnSpanClickListener listener) {
		super(url);
		this.listener = listener;
	}

	public static void wrapUrlSpans(Spannable text, OnSpanClickListener listener) {
		// Spans that are already of this class also match URLSpan, so they are rewrapped with the
		// new listener. New spans are set exclusive at both ends, whatever flags the old spans
		// had.
		URLSpan[] oldSpans = text.getSpans(0, text.length(), URLSpan.class);
		for (URLSpan oldSpan : oldSpans) {
			int start = text.getSpanStart(oldSpan);
			int end = text.getSpanEnd(oldSpan);
			
			text.removeSpan(oldSpan);
			
			text.setSpan(new ListenerUrlSpan(oldSpan.getURL(), listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	@Override
	public void onClick(View view) {
		if (listener != null) {
			listener.onSpanClicked(this);
		}
		// The listener runs first, and the default URL handling still follows.
		super.onClick(view);
	}
}
