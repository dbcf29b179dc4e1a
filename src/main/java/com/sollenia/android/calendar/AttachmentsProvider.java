/*
 * Exposes files under the app cache's "attachments" directory to other apps, read-only. Every
 * entry point first calls resolveFile, which canonicalizes the URI path against the canonical root
 * and rejects anything outside it. getType picks a MIME type from the file extension, query
 * returns a one-row cursor with the name and size columns that were requested, and openFile
 * returns a read-only descriptor. Insert, update and delete always throw
 * UnsupportedOperationException.
 */
package com.sollenia.android.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AttachmentsProvider extends ContentProvider {

    /**
     * Used by query when the client passes a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    /**
     * Only builds the path; nothing here creates the directory.
     */
    @NonNull
    public static File getAttachmentsDir(@NonNull Context context) {
        return new File(context.getCacheDir(), "attachments");
    }

    /**
     * Uses the encoded path, so escapes stay literal: "/a%20b.pdf" maps to a file named
     * "a%20b.pdf" under the root, and canonicalizing resolves ".." segments and symlinks before
     * the containment check.
     */
    private File resolveFile(Uri contentUri) {
        String path = contentUri.getEncodedPath();

        File root = getAttachmentsDir(getContext());
        try {
            // The root is canonicalized too, so both sides of the prefix comparison use the same
            // form even when the cache directory sits behind a symlink.
            root = root.getCanonicalFile();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + root);
        }

        // A leading "/" in the URI path is simply appended to the root by this constructor.
        File file = new File(root, path);
        try {
            file = file.getCanonicalFile();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        // Prefix check on canonical paths, up to the separator so a sibling such as "attachments2"
        // is outside; a file outside the root makes every public method throw a SecurityException.
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            // Also thrown for a URI naming the root itself, because its canonical path lacks the
            // trailing separator.
            throw new SecurityException("Resolved path jumped beyond attachments root");
        }

        return file;
    }

    /**
     * Trims query's scratch arrays to the filled length; size must not exceed src.length.
     */
    private static Object[] copyPrefix(Object[] src, int size) {
        Object[] result = new Object[size];
        System.arraycopy(src, 0, result, 0, size);
        return result;
    }

    private static String[] copyPrefix(String[] src, int size) {
        String[] result = new String[size];
        System.arraycopy(src, 0, result, 0, size);
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        File file = resolveFile(uri);

        String mimeType = null;

        // Only the last extension counts: "notes.tar.gz" looks up "gz", and a name with no dot or
        // an extension unknown to MimeTypeMap falls back to application/octet-stream.
        int dotPos = file.getName().lastIndexOf('.');
        if (dotPos >= 0) {
            String extension = file.getName().substring(dotPos + 1);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                mimeType = mime;
            }
        }

        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        File file = resolveFile(uri);

        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }

        // projection is provided by client
        // so adjust result based on real available columns
        String[] fixedProjection = new String[projection.length];
        Object[] resultRow = new Object[projection.length];
        int resultSize = 0;

        // Unknown column names are dropped and repeated ones repeat: {"_size", "foo",
        // "_display_name"} yields columns {"_size", "_display_name"}. A missing file reports size
        // 0, since File.length returns 0.
        for (String fieldName : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(fieldName)) {
                fixedProjection[resultSize] = OpenableColumns.DISPLAY_NAME;
                resultRow[resultSize++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(fieldName)) {
                fixedProjection[resultSize] = OpenableColumns.SIZE;
                resultRow[resultSize++] = file.length();
            }
        }

        String[] cursorProjection = copyPrefix(fixedProjection, resultSize);
        Object[] resultValues = copyPrefix(resultRow, resultSize);

        // Always exactly one row, even when no requested column is supported and the row is empty.
        MatrixCursor resultCursor = new MatrixCursor(cursorProjection, 1);
        resultCursor.addRow(resultValues);

        return resultCursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        File file = resolveFile(uri);

        // The requested mode is not consulted; the file always opens read-only, and a missing file
        // raises FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
