/*
 * Compound view that shows one question with its answer, inflated from the faq_item layout into
 * itself. The XML constructor reads both texts from styleable attributes 0 and 1 and makes links
 * in the answer tappable.
 */
package com.sollenia.android.calendar.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.StyleResources;

public class FAQItemView  extends FrameLayout {
    private TextView questionView;
    private TextView answerView;

    public FAQItemView(Context context) {
        super(context);
        init();
    }

    public FAQItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run first so that both text views exist before their text is set.
        init();
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleResources.Styleable.FAQItemView);
        questionView.setText(a.getText(0));
        answerView.setText(a.getText(1));
        // LinkMovementMethod lets taps on link spans in the answer reach those spans.
        answerView.setMovementMethod(LinkMovementMethod.getInstance());
        a.recycle();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root makes the layout's views children of this frame.
        inflater.inflate(R.layout.faq_item, this);
        questionView = (TextView) findViewById(R.id.questionTextView);
        answerView = (TextView) findViewById(R.id.answerTextView);
    }
}
