/*
 * Wraps a zip4j ZipFile so callers deal only in project types: every ZipException the library
 * throws is rethrown as ZipArchiveException with the original as its cause.
 */
package com.sollenia.android.calendar.helper.zip.core;

import com.sollenia.android.calendar.helper.zip.exception.ZipArchiveException;
import com.sollenia.android.calendar.helper.zip.model.ZipOptions;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.InputStream;

/**
 * zip4j 1.3's ZipFile under the project's name: a thin wrapper over the library.
 */
public class ZipArchive {
    private final ZipFile zipFile;

    public ZipArchive(File file) throws ZipArchiveException {
        try {
            zipFile = new ZipFile(file);
        } catch (ZipException e) {
            throw new ZipArchiveException(e);
        }
    }

    public void addStream(InputStream stream, ZipOptions options) throws ZipArchiveException {
        try {
            // ZipOptions is a ZipParameters subclass, so the options reach the library as they
            // are.
            zipFile.addStream(stream, options);
        } catch (ZipException e) {
            throw new ZipArchiveException(e);
        }
    }
}
