/*
 * Shows the app's version name, version code and build tag as a preference summary, and counts
 * taps on its row so that a registered OnUnlockListener is notified on the twentieth tap. Each
 * constructor fills the summary once from the package manager. The tap counter belongs to the
 * preference, not to a row view, so it keeps counting across rebinds for the life of this object.
 */
package com.sollenia.android.calendar.settings.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sollenia.android.calendar.R;

/*
 shows the version and build tag; tapping it 20 times notifies the unlock listener
 */
public class BuildInfoPreference extends Preference {

    /**
     * Counts taps from every row view that getView hands out. It is never reset, so later taps
     * pass 20 without firing again.
     */
    private int tapCount = 0;
    private OnUnlockListener listener;

    public BuildInfoPreference(Context context) {
        super(context);
        updateSummary();
    }

    public BuildInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSummary();
    }

    public BuildInfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateSummary();
    }

    private void updateSummary() {
        setSummary(buildSummary());
    }

    /**
     * Formats the summary as "versionName (versionCode) buildTag", for example "1.2 (12)" followed
     * by the tag string. If the package lookup fails, the summary is just "-".
     */
    private String buildSummary() {
        String summary;
        try {
            String packageName = getContext().getPackageName();
            PackageInfo info = getContext().getPackageManager().getPackageInfo(packageName, 0);
            String buildTag = getContext().getString(R.string.config_build_tag);
            summary = String.format("%s (%s) %s", info.versionName, info.versionCode, buildTag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            summary = "-";
        }
        return summary;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);
        // A new listener is attached each time a row view is returned, so recycled views keep
        // counting into the same tapCount.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                // With no listener set, the twentieth tap passes silently, and setting a listener
                // later does not replay it.
                if (tapCount == 20 && listener != null) {
                    listener.onUnlock(BuildInfoPreference.this);
                }
            }
        });
        return view;
    }

    public void setListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    public static interface OnUnlockListener {
        void onUnlock(Preference preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        view.setEnabled(true); // we need this so that clicks are handled
    }
}
