/*
 * Extends SwitchCompat so that, while setChecked is running, isShown() reports only this switch's
 * own visibility; at all other times it falls back to the normal check, which also requires every
 * ancestor to be visible.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

public class AspSwitchCompat extends SwitchCompat
{
    /**
     * True only while super.setChecked is running; isShown reads it to choose which visibility
     * test applies.
     */
    private boolean inSetChecked = false;

    public AspSwitchCompat(Context context)
    {
        super(context);
    }

    public AspSwitchCompat(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AspSwitchCompat(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isShown()
    {
        // while setChecked runs, only this view's own visibility counts
        if (inSetChecked) {
            return getVisibility() == View.VISIBLE;
        } else {
            return super.isShown();
        }
    }

    @Override
    public void setChecked(boolean checked)
    {
        inSetChecked = true;
        super.setChecked(checked);
        inSetChecked = false;
    }
}
