package com.sollenia.android.calendar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.license.SaleConfig;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.json.JSONObject;

/**
 * The licence screen with the sale message, opened from a widget's settings while a sale is on.
 */
public class SaleActivity extends LicenseInfoActivity {
    /**
     * The widget id uses its own key, next to the shared origin key.
     */
    private static final String EXTRA_WIDGET_ID = SaleActivity.class.getName() + ".widgetId";

    public static void start(Context context, int widgetId, String origin) {
        Intent intent = new Intent(context, SaleActivity.class);
        intent.putExtra(EXTRA_ORIGIN, origin);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sale_title);
        messageTextView.setText(R.string.sale_message);

        // The widget keeps the index of the sale it has shown, so this sale is not offered again.
        JSONObject sale = SaleConfig.load();
        // The index is stored only on first creation, so a recreation does not save it again. When
        // there is no sale config, nothing is stored.
        if (savedInstanceState == null && sale != null) {
            // A missing widget id extra reads as 0.
            WidgetSettings settings = WidgetSettingsCache.getOrLoad(this, getIntent().getIntExtra(EXTRA_WIDGET_ID, 0));
            // A sale without an "index" key stores 0.
            settings.setSaleIndex(sale.optInt("index", 0));
            settings.save();
        }
    }

    @Override
    void logShown(String itemId, Integer loadErrorCode) {
        analyticsEvents.logDialogSale(itemId, loadErrorCode, origin);
    }
}
