package com.sollenia.android.calendar.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Hash of the signing certificates the app is installed with.
 */
public class AppSignature {

    /**
     * SHA-1 over the app's signatures, as lower-case hex. Throws when the package or the digest
     * cannot be read.
     */
    public static String computeHash(Context context) throws Exception {
        // The hash covers every signature in array order, so a change in their order or count
        // gives a different hash.
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (Signature signature : signatures) {
            digest.update(signature.toByteArray());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two zero-padded hex digits per byte, 40 characters for SHA-1; a negative byte prints
            // unsigned, e.g. -1 as "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
