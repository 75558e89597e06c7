// Stand-in for the FFmpeg Android library's handler (see FFmpeg beside it): methods to override,
// each called on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /**
     * One line of ffmpeg's output.
     */
    public void onProgress(String message) {
    }

    /**
     * ffmpeg exited with 0; output is all it printed.
     */
    public void onSuccess(String output) {
    }

    public void onFailure(String output) {
    }

    /**
     * Follows onSuccess or onFailure.
     */
    public void onFinish() {
    }
}
