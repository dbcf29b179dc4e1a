/*
 * Inflates the FAQ item layout into itself and fills the question and answer texts from XML
 * attributes, with clickable links in the answer.
 */
package com.sollenia.android.calendar.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollenia.android.calendar.R;

public class FAQItemView extends FrameLayout {
    private TextView questionView;
    private TextView answerView;

    public FAQItemView(Context context) {
        super(context);
        initViews();
    }

    public FAQItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

        // Only this constructor reads the styled attributes; the one-argument constructor leaves
        // whatever texts the layout defines.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FAQItemView);
        questionView.setText(a.getText(R.styleable.FAQItemView_question));
        answerView.setText(a.getText(R.styleable.FAQItemView_answer));
        // LinkMovementMethod lets links in the answer text respond to taps.
        answerView.setMovementMethod(LinkMovementMethod.getInstance());
        a.recycle();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.faq_item, this);

        questionView = (TextView) findViewById(R.id.questionTextView);
        answerView = (TextView) findViewById(R.id.answerTextView);
    }
}
