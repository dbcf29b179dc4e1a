/*
 * Shows an FAQ page by inflating a layout resource, passed as an extra, into the activity's FAQ
 * container, and reports the page to analytics as the caller's page path plus "/faq". The resource
 * id and the parent page name are both required; onCreate throws if either is missing, and onStart
 * and onStop use the name to open and clear the tracked screen.
 */
package com.sollenia.android.calendar.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;

import com.sollenia.android.calendar.App;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;

public class FAQActivity extends Activity {

    private String parentPageName;

    /**
     * Opens the FAQ page made of the given layout, tracked under parentPageName + "/faq". Callers
     * pass true for the flag; this class has no option it could set, so it is not used.
     */
    public static void start(Context context, int contentResId, boolean flag, String parentPageName) {
        Intent intent = new Intent(context, FAQActivity.class);
        intent.putExtra("EXTRA_CONTENT_RES_ID", contentResId);
        intent.putExtra("EXTRA_PARENT_PAGE_NAME", parentPageName);
        context.startActivity(intent);
    }

    /**
     * With "/settings" as the parent, the tracked path is "/settings/faq".
     */
    private String getPagePath() {
        return parentPageName + "/faq";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_faq);

        final int contentResId = getIntent().getIntExtra("EXTRA_CONTENT_RES_ID", 0);
        // A zero id means the extra was absent, since getIntExtra returns the default 0.
        if (contentResId == 0) {
            throw new IllegalArgumentException("contentResId is not specified");
        }

        parentPageName = getIntent().getStringExtra("EXTRA_PARENT_PAGE_NAME");
        if (TextUtils.isEmpty(parentPageName)) {
            throw new IllegalArgumentException("mParentScreenName is empty");
        }

        // The content layout is attached directly to the container view from activity_faq.
        getLayoutInflater().inflate(contentResId, (ViewGroup) findViewById(R.id.faqItemsParent));
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getApp(this).flushLog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop use the same path, so every screen view is matched by a clear.
        AnalyticsTracker2.getInstance().screenView(getPagePath());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker2.getInstance().clearScreenName(getPagePath());
    }
}
