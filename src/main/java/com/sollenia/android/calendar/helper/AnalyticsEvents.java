/*
 * Turns app events into named analytics events and user properties, each sent through one
 * AnalyticsTracker made from the Context passed to the constructor. Every log method starts an
 * event builder by name, adds string, long or double parameters and ends with log(). Integer codes
 * become readable values through resultName, and license state through licenseStatusName.
 * logThrowable reduces an exception chain to a short label and message and then delegates to
 * logException.
 */
package com.sollenia.android.calendar.helper;

import android.content.Context;

import app.StringUtil;

import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.widget.WidgetLayout;

public class AnalyticsEvents {

    private AnalyticsTracker analytics;
    private Context context;

    public AnalyticsEvents(Context ctx) {
        this.context = ctx;
        this.analytics = new AnalyticsTracker(ctx);
    }

    /**
     * A null status code is treated as 0, so it is reported as "success".
     */
    private String loadResultName(Integer statusCode) {
        return resultName(statusCode != null ? statusCode : 0);
    }

    /**
     * The checks run in a fixed order, so a licensed state wins even if a license error is also
     * flagged, and an error wins over an active trial.
     */
    private String licenseStatusName(TrialState trialState) {
        if (trialState.isLicensed()) {
            return "licensed";
        } else if (trialState.hasLicenseError()) {
            return "license_error";
        } else if (trialState.isTrialActive()) {
            return "trial";
        } else {
            return "trial_expired";
        }
    }

    private AnalyticsTracker.EventBuilder eventBuilder(String name) {
        return this.analytics.newEvent(name);
    }

    // Maps purchase result codes to event values.
    private String resultName(int result) {
        switch (result) {
            case 0:
                return "success";
            case 24:
                return "timeout";
            case 1:
            case 513:
                return "user_canceled";
            case 17:
                return "billing_unavailable";
        }

        return String.format("error_0x%04x", result);
    }

    public void logPromocodeAccepted() {
        eventBuilder("promocode_accepted")
                .log();
    }

    /**
     * The code is sent as zero-padded hex (10 gives "0x000a"), unlike logPromocodeError, which
     * sends plain decimal.
     */
    public void logLicenseError(int errorCode) {
        eventBuilder("license_error")
                .addString("error_code", String.format("0x%04x", errorCode))
                .log();
    }

    /**
     * Sets a user property rather than logging an event, so the value stays attached to later
     * events until it is set again.
     */
    public void logLicenseStatus(TrialState trialState) {
        this.analytics.setUserProperty("license_status", licenseStatusName(trialState));
    }

    public void logWidgetRemoved(WidgetLayout layout) {
        eventBuilder("widget_removed")
                .addString("widget_layout", String.valueOf(layout))
                .log();
    }

    /**
     * One call logs two events when firstWidget is true, both with the same layout value;
     * String.valueOf turns a null layout into "null".
     */
    public void logWidgetAdded(WidgetLayout layout, boolean firstWidget) {
        eventBuilder("widget_added")
                .addString("widget_layout", String.valueOf(layout))
                .log();
        if (firstWidget) {
            eventBuilder("widget_added_first")
                    .addString("widget_layout", String.valueOf(layout))
                    .log();
        }
    }

    public void setConfigTag(String configTag) {
        this.analytics.setUserProperty("config_tag", configTag);
    }

    /**
     * One call logs two events: an add_to_cart with a fixed quantity of 1 and value equal to
     * price, then an ecommerce_purchase that carries the order ID as transaction_id and the
     * origin.
     */
    public void logAddToCart(String itemId, double price, String currency, String orderID, String origin) {
        eventBuilder("add_to_cart")
                .addString("item_id", itemId)
                .addLong("quantity", 1)
                .addDouble("price", price)
                .addDouble("value", price)
                .addString("currency", currency)
                .log();

        eventBuilder("ecommerce_purchase")
                .addString("item_id", itemId)
                .addDouble("value", price)
                .addString("currency", currency)
                .addString("origin", origin)
                .addString("transaction_id", orderID)
                .log();
    }

    public void logPurchaseAttempt(String itemId, int resultCode, String origin) {
        eventBuilder("purchase_attempt")
                .addString("item_id", itemId)
                .addString("result", resultName(resultCode))
                .addString("origin", origin)
                .log();
    }

    public void logWidgetInteraction(String action, WidgetLayout layout) {
        eventBuilder("widget_interaction")
                .addString("action", action)
                .addString("widget_layout", String.valueOf(layout))
                .log();
    }

    public void logScreenLicenseInfo(String itemId, Integer statusCode, String origin) {
        eventBuilder("screen_license_info")
                .addString("item_id", itemId)
                .addString("load_result", loadResultName(statusCode))
                .addString("origin", origin)
                .log();
    }

    /**
     * Null arguments are left out of the event, so a call with all three null logs a bare
     * "exception" event.
     */
    public void logException(String label, String message, String origin) {
        AnalyticsTracker.EventBuilder event = eventBuilder("exception");
        if (label != null) {
            event.addString("label", label);
        }
        if (message != null) {
            event.addString("message", message);
        }
        if (origin != null) {
            event.addString("origin", origin);
        }
        event.log();
    }

    /**
     * The label names the innermost cause, or its description when it implements
     * AnalyticsTracker2.Describable, followed by where it was thrown. For example, if the app
     * package is com.example.app and the root is an IllegalStateException thrown in
     * com.example.app.widget.Grid.draw, the label is "IllegalStateException at .widget.Grid.draw".
     * A null ex logs an exception event with only the origin.
     */
    public void logThrowable(Throwable ex, String origin) {
        String label = null;
        String message = null;
        if (ex != null) {
            Throwable root = ex;
            // Follows getCause() to the end of the chain, so wrapper exceptions never appear in
            // the label.
            while (root.getCause() != null) {
                root = root.getCause();
            }

            StringBuilder labelBuilder = new StringBuilder();
            labelBuilder.append(root instanceof AnalyticsTracker2.Describable ? ((AnalyticsTracker2.Describable) root).getDescription() : root.getClass().getSimpleName());
            StackTraceElement[] stack = root.getStackTrace();
            if (stack != null && stack.length > 0) {
                StackTraceElement location = stack[0];
                labelBuilder.append(" at ")
                        .append(location.getClassName().replace(context.getPackageName(), ""))
                        .append(".")
                        .append(location.getMethodName());
            }
            label = labelBuilder.toString();

            // The root message goes through StringUtil.truncate with a limit of 500.
            message = StringUtil.truncate(root.getMessage(), 500);
        }

        logException(label, message, origin);
    }

    public void logPermDenied(boolean dontShowAgain, String origin) {
        analytics.newEvent("perm_denied")
                .addString("dontShowAgain", String.valueOf(dontShowAgain))
                .addString("origin", origin)
                .log();
    }

    public void logDialogNoPerm(boolean manual, String btn, boolean dontShowAgain) {
        eventBuilder(manual ? "dialog_no_perm_manual" : "dialog_no_perm")
                .addString("result", btn)
                .addString("dontShowAgain", String.valueOf(dontShowAgain))
                .log();
    }

    public void logPurchaseNotFound() {
        eventBuilder("purchase_not_found")
                .log();
    }

    public void logPromocodeError(int errorCode) {
        eventBuilder("promocode_error")
                .addString("error_code", String.valueOf(errorCode))
                .log();
    }

    public void logPermGranted(String source) {
        analytics.newEvent("perm_granted")
                .addString("origin", source)
                .log();
    }

    public void logPurchaseError(String itemId, int resultCode, String origin) {
        eventBuilder("purchase_error")
                .addString("item_id", itemId)
                .addString("result", resultName(resultCode))
                .addString("origin", origin)
                .log();
    }

    public void logDialogPurchaseToUnlock(String itemId, Integer statusCode, String origin) {
        eventBuilder("dialog_purchase_to_unlock")
                .addString("item_id", itemId)
                .addString("load_result", loadResultName(statusCode))
                .addString("origin", origin)
                .log();
    }

    public void logPurchaseRestored() {
        eventBuilder("purchase_restored")
                .log();
    }

    public void logDialogSale(String itemId, Integer statusCode, String origin) {
        eventBuilder("dialog_sale")
                .addString("item_id", itemId)
                .addString("load_result", loadResultName(statusCode))
                .addString("origin", origin)
                .log();
    }

    public void logDialogTrialExpired(String itemId, Integer statusCode, String origin) {
        eventBuilder("dialog_trial_expired")
                .addString("item_id", itemId)
                .addString("load_result", loadResultName(statusCode))
                .addString("origin", origin)
                .log();
    }

}
