// Stand-in for net.xpece.android.support.preference.PreferenceCategory (support-preference is not
// served): the XML constructor, on androidx.preference.PreferenceCategory.
package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceCategory extends androidx.preference.PreferenceCategory {
    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
