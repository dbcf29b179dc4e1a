package com.sollenia.android.calendar.helper.zip.exception;

/**
 * zip4j 1.3's ZipException under the project's name: carries the library's failure.
 */
public class ZipArchiveException extends Exception {

    public ZipArchiveException(Throwable cause) {
        // The library exception is kept as the cause and its toString() becomes the message.
        super(cause);
    }
}
