/*
 * Builds and starts an email to the support address held in the config_support_email string
 * resource, with an optional file attachment. The file is registered with an AttachmentStore, and
 * the URI it returns goes into the intent.
 */
package com.sollenia.android.calendar.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sollenia.android.calendar.R;

import java.io.File;

public class EmailSharer {

    public static Intent createEmailIntent(Context ctx, String subject, String message, File attachment) {
        String email = ctx.getString(R.string.config_support_email);
        // ACTION_SENDTO with a mailto URI lets only apps that handle that scheme answer the
        // intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, toSharedUri(ctx, attachment));
        }

        return intent;
    }

    /**
     * The URI comes from addAttachment before copyToProvider is called on the same store, and that
     * URI is what the intent receives.
     */
    private static Uri toSharedUri(Context ctx, File file) {
        AttachmentStore attachStore = new AttachmentStore(ctx);
        Uri uri = attachStore.addAttachment(file, file.getName());
        attachStore.copyToProvider();
        return uri;
    }

    public static void send(Context ctx, String subject, String message, File attachment) {
        Intent intent = createEmailIntent(ctx, subject, message, attachment);
        ctx.startActivity(intent);
    }
}
