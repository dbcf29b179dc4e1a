/*
 * Empty subclass that runs BaseInfoActivity's behavior under this activity's own name.
 */
package com.sollenia.android.calendar;

public class InfoActivity extends BaseInfoActivity {
}
