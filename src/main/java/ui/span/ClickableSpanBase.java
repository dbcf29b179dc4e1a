package ui.span;

import android.text.style.ClickableSpan;

/** A ClickableSpan that can be copied and given a target string. */
public abstract class ClickableSpanBase extends ClickableSpan {

    /**
     * Used to get a separate span object, so one instance need not be shared between several
     * texts.
     */
    public abstract ClickableSpanBase copy();

    public abstract void setTarget(String target);

}
