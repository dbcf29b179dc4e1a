package com.sollenia.android.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Test side: a content provider that serves nothing; a test's provider overrides what it answers. */
public abstract class EmptyContentProvider extends ContentProvider {
    /**
     * Reports a successful start.
     */
    @Override public boolean onCreate() { return true; }
    /**
     * Every query gives a null cursor and every change reports 0 rows. Test providers override
     * only what they serve.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
