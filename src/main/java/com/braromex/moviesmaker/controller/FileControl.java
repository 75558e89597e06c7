/*
 * Turns picked Uris into file paths, makes sure the output folder exists, and builds and splits
 * file names. All methods are static and hold no state. The name helpers split at the last dot, so
 * a name from createFileNameByTime splits back into its time-stamped stem and its extension.
 */
package com.braromex.moviesmaker.controller;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.braromex.moviesmaker.util.MyConstants;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers for the screens: paths of picked files, the output folder and output names.
 */
public class FileControl {

    /**
     * A file Uri gives its path, a content Uri the media store's data column; a Uri with no file
     * path behind it throws, so that the screens can say so.
     */
    public static String getFilePath(Context context, Uri uri) throws URISyntaxException {
        // The scheme is compared without case, so "FILE" takes this branch too. A Uri with no
        // scheme matches neither test and reaches the throw at the end.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // query may give null, for example when no provider answers the Uri, and the method
            // then throws below.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // getColumnIndex gives -1 when the provider has no such column. That case, an
                    // empty cursor and a null value all fall through to the exception.
                    if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null) {
                        return cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        throw new URISyntaxException(uri.toString(), "no file path");
    }

    /**
     * True when MyConstants.VIDEO_PATH is a folder; a missing one is made first, so the first run
     * can write.
     */
    public static boolean checkDirectoryIsExist() {
        File directory = new File(MyConstants.VIDEO_PATH);
        // isDirectory is tested first, so an existing folder needs no mkdirs call. mkdirs gives
        // false when the folder can't be made, for example when a plain file already has that
        // path.
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * Example: ("VID_", ".mp4") gives "VID_20261216_101500.mp4".
     */
    public static String createFileNameByTime(String prefix, String extension) {
        // The pattern is fixed to Locale.US, so the digits stay ASCII in any locale. Two names
        // made in the same second are equal.
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + extension;
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * The name without its extension: "VID_1.mp4" gives "VID_1"; a name with no dot is kept whole.
     */
    public static String getFileName(String fullName) {
        int dot = fullName.lastIndexOf('.');
        // Only the last dot splits, so inner dots stay in the stem: "AUD_1.x.mp3" gives "AUD_1.x".
        return dot < 0 ? fullName : fullName.substring(0, dot);
    }

    /**
     * The text after the last dot: "VID_1.mp4" gives "mp4".
     */
    public static String getFileType(String fullName) {
        // With no dot, lastIndexOf gives -1 and the substring starts at 0, so the whole name comes
        // back.
        return fullName.substring(fullName.lastIndexOf('.') + 1);
    }
}
