package com.sollenia.android.calendar.settings.ui;

/**
 * A preference holding a colour value or colour mode, which can be set from code.
 */
public interface ColorChangeListener {
    /**
     * Takes either a colour or a colour mode in the same int.
     */
    void setColorMode(int color);
}
