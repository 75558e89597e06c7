// Stand-in for the FFmpeg Android library (com.writingminds:FFmpegAndroid): the library runs an
// Android ffmpeg binary that this machine can't run, so this hands the work to the ffmpeg found on
// the PATH (Debian's).
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one ffmpeg command at a time, off the main thread, and reports to its handler on the main
 * thread.
 */
public class FFmpeg {

    private static FFmpeg instance;
    private volatile boolean running;

    /**
     * This stub ignores the context. The library uses it to find the app's files folder, where
     * loadBinary puts its binary.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Reports onFailure when no runnable ffmpeg is on the PATH, else onSuccess.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // This stub never throws FFmpegNotSupportedException and only looks for ffmpeg on the
        // PATH. The library throws it when it ships no binary for the device's CPU.
        for (String dir : String.valueOf(System.getenv("PATH")).split(File.pathSeparator)) {
            if (new File(dir, "ffmpeg").canExecute()) {
                handler.onSuccess();
                return;
            }
        }
        handler.onFailure();
    }

    public void execute(String[] command, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("An ffmpeg command is still running");
        }
        running = true;
        final Handler mainThread = new Handler(Looper.getMainLooper());
        final List<String> cmd = new ArrayList<>(Arrays.asList(command));
        cmd.add(0, "ffmpeg");
        handler.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                int exitCode;
                try {
                    Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    Reader reader = new InputStreamReader(process.getInputStream());
                    StringBuilder line = new StringBuilder();
                    // ffmpeg ends its progress lines with \r and the others with \n
                    for (int c = reader.read(); c != -1; c = reader.read()) {
                        if (c != '\r' && c != '\n') {
                            line.append((char) c);
                        } else if (line.length() > 0) {
                            final String message = line.toString();
                            output.append(message).append('\n');
                            line.setLength(0);
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onProgress(message);
                                }
                            });
                        }
                    }
                    exitCode = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    output.append(e);
                    exitCode = -1;
                }
                final boolean success = exitCode == 0;
                running = false;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
