/*
 * Collects files with the names they are shared under and returns a content URI per name at once,
 * before anything is copied. commit copies every collected file into the provider's directory
 * under its name, so the file behind a URI exists there only afterwards. The two lists grow in
 * step and are never cleared, so a second commit copies everything again.
 */
package com.sollenia.android.calendar.helper;

import android.content.Context;
import android.net.Uri;

import com.sollenia.android.calendar.AttachmentsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects files to share and copies them into AttachmentsProvider's directory, where the provider
 * serves them under the content URIs handed out before the copy.
 */
public class AttachmentStore {
    private final Context context;
    private final List<File> files = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public AttachmentStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public Uri attach(File file) {
        return addAttachment(file, file.getName());
    }

    public Uri addAttachment(File file, String name) {
        files.add(file);
        names.add(name);
        // The single path segment is the name, which copyToProvider also uses as the file name;
        // adding two files with the same name makes the later copy overwrite the earlier one.
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".attachments")
                .appendPath(name)
                .build();
    }

    public void commit() {
        copyToProvider();
    }

    public void copyToProvider() {
        File dir = AttachmentsProvider.getAttachmentsDir(context);
        dir.mkdirs();
        try {
            for (int i = 0; i < files.size(); i++) {
                InputStream in = new FileInputStream(files.get(i));
                OutputStream out = new FileOutputStream(new File(dir, names.get(i)));
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } catch (IOException e) {
            // A failure stops the copy; files already copied stay, and the IOException leaves as
            // an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
