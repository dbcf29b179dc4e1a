/*
 * Single-method contract for objects that build a Dialog on demand.
 */
package com.sollenia.android.calendar.ui.dialogs;

import android.app.Dialog;

public interface DialogFactory {
    Dialog create();
}
