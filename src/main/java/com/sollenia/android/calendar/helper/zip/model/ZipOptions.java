package com.sollenia.android.calendar.helper.zip.model;

import net.lingala.zip4j.model.ZipParameters;

/**
 * zip4j 1.3's ZipParameters under the project's name; its setters are the library's own.
 */
public class ZipOptions extends ZipParameters {
}
