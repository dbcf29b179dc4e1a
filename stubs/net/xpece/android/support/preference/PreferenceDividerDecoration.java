// Stand-in for net.xpece.android.support.preference.PreferenceDividerDecoration (support-preference
// is not served): draws the theme's list divider under preference rows of a
// PreferenceFragmentCompat list, below the last row when drawBottom is set, and around categories
// only when drawBetweenCategories is set.
package net.xpece.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

public class PreferenceDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int dividerHeight;
    private boolean drawBottom = false;
    private boolean drawBetweenCategories = true;

    public PreferenceDividerDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        dividerHeight = divider == null ? 0 : Math.max(divider.getIntrinsicHeight(), 1);
    }

    public PreferenceDividerDecoration drawBottom(boolean drawBottom) {
        this.drawBottom = drawBottom;
        return this;
    }

    public PreferenceDividerDecoration drawBetweenCategories(boolean drawBetweenCategories) {
        this.drawBetweenCategories = drawBetweenCategories;
        return this;
    }

    private static boolean isCategory(PreferenceGroupAdapter adapter, int position) {
        androidx.preference.Preference p = adapter.getItem(position);
        return p instanceof PreferenceGroup && !(p instanceof PreferenceScreen);
    }

    /** Whether a divider goes below the row at the adapter position. */
    private boolean hasDividerBelow(RecyclerView parent, int position) {
        if (!(parent.getAdapter() instanceof PreferenceGroupAdapter) || position == RecyclerView.NO_POSITION) {
            return false;
        }
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) parent.getAdapter();
        if (position == adapter.getItemCount() - 1) {
            return drawBottom;
        }
        if (isCategory(adapter, position) || isCategory(adapter, position + 1)) {
            return drawBetweenCategories;
        }
        return true;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDividerBelow(parent, parent.getChildAdapterPosition(view))) {
            outRect.bottom = dividerHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int width = parent.getWidth();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDividerBelow(parent, parent.getChildAdapterPosition(child))) {
                int top = (int) child.getY() + child.getHeight();
                divider.setBounds(0, top, width, top + dividerHeight);
                divider.draw(c);
            }
        }
    }
}
