// Stand-in for net.xpece.android.support.preference.DialogPreference (support-preference is not
// served): the constructor the app calls, on androidx.preference.DialogPreference.
package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

public abstract class DialogPreference extends androidx.preference.DialogPreference {
    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
