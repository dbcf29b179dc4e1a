// Stand-in for net.xpece.android.support.preference.Preference (support-preference is not served):
// the constructors the app calls, on androidx.preference.Preference.
package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference extends androidx.preference.Preference {
    public Preference(Context context) {
        super(context);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
