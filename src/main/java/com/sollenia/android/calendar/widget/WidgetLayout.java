/*
 * Lists the three widget layouts, each with a stored integer code, and tells CalendarWidgetBuilder
 * whether to draw the month grid, the agenda, or both.
 */
package com.sollenia.android.calendar.widget;

import android.util.SparseArray;

public enum WidgetLayout {
    MONTH_AGENDA(1),
    MONTH(2),
    AGENDA(3);

    /**
     * Filled once at class load; a repeated code throws there and stops the enum from loading.
     */
    private static SparseArray<WidgetLayout> layoutsByCode = new SparseArray<>(values().length);

    static {
        for (WidgetLayout layout : values()) {
            if (layoutsByCode.get(layout.getCode()) == null) {
                layoutsByCode.put(layout.getCode(), layout);
            } else {
                throw new RuntimeException("duplicated code: " + layout.getCode());
            }
        }
    }

    /**
     * Maps a stored code back to its layout and throws for any code not listed.
     */
    public static WidgetLayout fromCode(int code) {
        WidgetLayout layout = layoutsByCode.get(code);
        if (layout != null) {
            return layout;
        }
        throw new RuntimeException("value for code not found: " + code);
    }

    private int code;

    WidgetLayout(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean showsAgenda() {
        switch (this) {
            case MONTH_AGENDA:
            case AGENDA:
                return true;
        }
        return false;
    }

    public boolean showsMonth() {
        switch (this) {
            case MONTH:
            case MONTH_AGENDA:
                return true;
        }
        return false;
    }
}
