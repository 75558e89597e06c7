// Stand-in for the FFmpeg Android library's exception (see FFmpeg in this folder's parent).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Declared by FFmpeg.loadBinary; the stand-in reports a missing ffmpeg through onFailure instead.
 */
public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
