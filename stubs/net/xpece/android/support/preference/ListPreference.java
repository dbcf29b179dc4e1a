// Stand-in for net.xpece.android.support.preference.ListPreference (support-preference is not
// served), on androidx.preference.ListPreference. androidx has no simple-menu popup: the menu mode
// is kept, and every mode shows the list in the androidx list dialog.
package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends androidx.preference.ListPreference {
    /** 0 dialog, 1 simple dialog, 2 simple menu, 3 simple adaptive (xpece's values). */
    private int menuMode = 0;

    public ListPreference(Context context) {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuMode(int menuMode) {
        this.menuMode = menuMode;
    }
}
