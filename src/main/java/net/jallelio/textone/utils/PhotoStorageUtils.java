package net.jallelio.textone.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Mime types of picture files, and saving of received photos to the shared pictures folder.
 */
public final class PhotoStorageUtils {

    private static final String FOLDER = "TextOne";

    /**
     * The mime type told by the file's extension: image/png, image/gif, or image/jpeg for any
     * other name.
     */
    public static String getMimeForFile(final Uri uri) {
        // String.valueOf turns a missing last segment into "null", which falls through to
        // image/jpeg. Lower-casing lets ".PNG" match.
        final String name = String.valueOf(uri.getLastPathSegment()).toLowerCase();
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    /**
     * Writes the photo to Pictures/TextOne on the external storage as id plus the extension of
     * its mime type, replacing an earlier save of the same message, asks the media scanner to
     * list it, and returns the file's full path.
     */
    public static String save(final Context context, final String id, final byte[] data,
            final String mime) throws IOException {
        // The shared public Pictures folder, visible to other apps and the gallery.
        final File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), FOLDER);
        // mkdirs() returns false when the folder already exists, hence the isDirectory() check
        // first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        final String extension;
        // Any other or null mime gets ".jpg", matching getMimeForFile's default.
        if ("image/png".equals(mime)) {
            extension = ".png";
        } else if ("image/gif".equals(mime)) {
            extension = ".gif";
        } else {
            extension = ".jpg";
        }
        // Message ids may hold characters a file name cannot.
        final File file = new File(dir, id.replaceAll("[^A-Za-z0-9._-]", "_") + extension);
        // Opening truncates an existing file, so a new save overwrites it. Ids that clean to the
        // same name, such as "a/b" and "a:b", share one file.
        final FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            // Closing in finally releases the file even when the write throws.
            out.close();
        }
        // The scan runs asynchronously with no callback, so this method returns before the photo
        // is listed.
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
                new String[] { mime }, null);
        return file.getAbsolutePath();
    }
}
