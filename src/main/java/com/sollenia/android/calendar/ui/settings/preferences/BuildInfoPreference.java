/*
 * Shows the app's version name, version code and build tag as the summary of a row that the
 * preference framework sees as disabled, and counts quick taps on that row to fire an unlock
 * callback.
 */
package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import com.sollenia.android.calendar.R;

import net.xpece.android.support.preference.Preference;

@SuppressWarnings("unused")
public class BuildInfoPreference extends Preference implements BuildInfoPreference2
{
    public BuildInfoPreference(Context context)
    {
        super(context);
        updateSummary();
    }

    public BuildInfoPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        updateSummary();
    }

    public BuildInfoPreference(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        updateSummary();
    }

    /**
     * Formats as "versionName (versionCode) buildTag"; if the package lookup fails the summary is
     * a single dash.
     */
    private String buildVersionString()
    {
        try {
            PackageInfo pi = getContext()
                    .getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            String buildTag = getContext().getString(R.string.config_build_tag);

            return String.format("%s (%s) %s",
                    pi.versionName,
                    pi.versionCode,
                    buildTag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "-";
        }
    }

    private void updateSummary()
    {
        setSummary(buildVersionString());
    }

    /**
     * Returns false here, and the click listener is set directly on the row view in
     * onBindViewHolder(PreferenceViewHolder).
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    // Secret unlock: 21 taps in a row

    private int tapCount = 0;
    /**
     * Bound to the main looper, so the reset runs on the UI thread together with the click
     * listener that changes tapCount.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs 2 seconds after the last tap: only a run of exactly 21 taps calls the listener, so 20
     * or 22 do nothing, and the count starts over either way.
     */
    private Runnable resetTapCount = new Runnable() {
        @Override
        public void run() {
            if (tapCount == 21)
            {
                if (tapListener != null) {
                    tapListener.onUnlock(BuildInfoPreference.this);
                }
            }
            tapCount = 0;
        }
    };

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Enabled again after super's binding so the row takes taps.
        holder.itemView.setEnabled(true);
        // Clears the row background, making it transparent.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Each tap pushes the pending reset 2 seconds later, so the count keeps growing
                // only while taps keep coming within that window.
                tapCount++;
                handler.removeCallbacks(resetTapCount);
                handler.postDelayed(resetTapCount, 2000); // timeout for next tap
            }
        });
    }

    private OnUnlockListener tapListener;

    @Override
    public void setOnUnlockListener(OnUnlockListener listener) {
        tapListener = listener;
    }

}
