/*
 * Reads a video's length through MediaMetadataRetriever, converts millisecond counts to and from
 * the time texts exchanged with ffmpeg, and starts previews in a VideoView. The methods are static
 * and share no state. getDuration(long) and progressDurationInMs round-trip a value to the
 * millisecond.
 */
package com.braromex.moviesmaker.controller;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;
import java.util.Locale;

/**
 * Video helpers for the screens: durations, their text forms, and the preview player.
 */
public class VideoControl {

    /**
     * Length in ms. File Uris and bare paths (Uri.parse of a path has no scheme) are read by path,
     * others through the ContentResolver; 0 when no length is given.
     */
    public static long getDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) {
            retriever.setDataSource(uri.getPath());
        } else {
            retriever.setDataSource(context, uri);
        }
        // The value is read before release, because the retriever can't be asked after it.
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The key gives the length in ms as text, so "4000" gives 4000.
        return duration == null ? 0 : Long.parseLong(duration);
    }

    /**
     * "HH:MM:SS.mmm", as ffmpeg's -ss and -t take it: 83450 gives "00:01:23.450".
     */
    public static String getDuration(long ms) {
        // Hours aren't wrapped at 24: 90000000 ms gives "25:00:00.000".
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * Parses ffmpeg's "time=" value, "HH:MM:SS.cc": "00:01:23.45" gives 83450.
     */
    public static long progressDurationInMs(String time) {
        String[] parts = time.split(":");
        // Seconds are parsed as a double, so both ffmpeg's two decimals and this class's three are
        // taken: "01:02:03.010" gives 3723 s plus 0.010.
        double seconds = Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Double.parseDouble(parts[2]);
        // The value is rounded, not truncated, because 83.45 * 1000 need not come out as exactly
        // 83450 in binary.
        return Math.round(seconds * 1000);
    }

    /**
     * Whole seconds as text for the result screen: 83450 gives "83 s".
     */
    public static String getDurationInSecond(long ms) {
        // Integer division drops the rest, so 83999 still gives "83 s".
        return ms / 1000 + " s";
    }

    /**
     * Plays the file at path in the view, with a media controller, as the screens' previews do.
     */
    public static void injectVideo(Context context, VideoView videoView, String path) {
        MediaController mediaController = new MediaController(context);
        videoView.setVideoPath(path);
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        videoView.start();
    }
}
