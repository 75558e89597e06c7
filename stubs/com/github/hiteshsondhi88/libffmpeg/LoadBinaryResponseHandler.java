// Stand-in for the FFmpeg Android library's handler (see FFmpeg beside it): methods to override.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onSuccess() {
    }

    public void onFailure() {
    }
}
