package com.sollenia.android.calendar.billing;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class LicenseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String subject;
    public String token;
    public long timestamp;
    public String extras;

    /**
     * Parses the supplied string that contains a set of fields delimited by the "|" character,
     * optionally followed by ':' and extras.
     * example: "[responseCode]|[nonce]|[packageName]|[subject]|[token]|[timestamp]:[extras]"
     *
     * @param signedMsg is a set of fields delimited by the "|" character.
     * @return data object containing the parsed fields.
     */
    public static LicenseData parse(String signedMsg) {
        // Split the fields from the extras that follow the first ':'.
        int endIndex = signedMsg.indexOf(':');
        String extras = "";
        // Only the first ':' separates the extras, so any later colons stay inside the extras.
        // With no ':', the extras stay empty.
        if (-1 != endIndex) {
            String signedData = signedMsg.substring(0, endIndex);
            // This is always true when a ':' was found. A trailing ':' gives empty extras.
            if (endIndex < signedMsg.length()) {
                extras = signedMsg.substring(endIndex + 1);
            }
            signedMsg = signedData;
        }

        String[] fields = TextUtils.split(signedMsg, Pattern.quote("|"));
        // At least six fields are required. Any extra fields are ignored. Non-numeric code, nonce
        // or timestamp values throw NumberFormatException, which is an IllegalArgumentException.
        if (fields.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields.");
        }

        LicenseData data = new LicenseData();
        data.extras = extras; // unparsed.
        data.responseCode = Integer.parseInt(fields[0]); // Response result.
        data.nonce = Integer.parseInt(fields[1]); // Request nonce.
        data.packageName = fields[2]; // Package name of application.
        data.subject = fields[3];
        data.token = fields[4];
        data.timestamp = Long.parseLong(fields[5]);
        return data;
    }

    @Override
    public String toString() {
        // The extras are not included, so the output is not the full input that was parsed.
        return TextUtils.join("|", new Object[] {responseCode, nonce, packageName, subject, token, timestamp});
    }
}
