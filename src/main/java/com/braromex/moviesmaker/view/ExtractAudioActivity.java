/*
 * Saves the audio track of a video as a new .mp3 file. getDataFromIntent resolves the video URI to
 * a file path, and init plays the video in a VideoView with media controls. Each tap on the
 * extract button reads the duration and runs ffmpeg on the whole file. A progress dialog shows the
 * position ffmpeg reports as a percentage of that duration. On success the file is media-scanned
 * and opened in VideoResultActivity, and on failure it is deleted.
 */
package com.braromex.moviesmaker.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.braromex.moviesmaker.R;
import com.braromex.moviesmaker.controller.FileControl;
import com.braromex.moviesmaker.controller.VideoControl;
import com.braromex.moviesmaker.util.MyConstants;

import java.io.File;
import java.net.URISyntaxException;

public class ExtractAudioActivity extends AppCompatActivity {

    /**
     * pathVideo is the ffmpeg input; outputFile is the .mp3 written by the current run, read by
     * both result callbacks.
     */
    private String pathVideo, outputFile;
    private VideoView vvExtract;
    private Button btnExtract;
    /**
     * Whole video duration, read again on each tap and used only as the progress denominator.
     */
    private long durationInMs;
    private Uri videoUri;
    private FFmpeg ffmpeg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_audio);

        initActionBar();
        getDataFromIntent();
        // A video with no file path has closed the screen in getDataFromIntent.
        if (isFinishing()) {
            return;
        }
        // init plays pathVideo, so it must follow getDataFromIntent.
        init();

        // Assigned before any tap can reach execFFmpegBinary; a failed load closes the screen
        // through the dialog.
        ffmpeg = FFmpeg.getInstance(this);
        loadFFMpegBinary();
    }

    private void initActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getString(R.string.extract_audio));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                // The up arrow enabled in initActionBar just finishes this screen.
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the URI string stored under uriExtractAudio and resolves it to the file path ffmpeg
     * reads.
     */
    private void getDataFromIntent() {
        // Get data from intent
        videoUri = Uri.parse(getIntent().getStringExtra("uriExtractAudio"));

        try {
            // If the URI cannot be resolved, the screen closes with a message.
            pathVideo = FileControl.getFilePath(this, videoUri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    private void init() {
        vvExtract = (VideoView) findViewById(R.id.vv_extract);
        MediaController videoMediaController = new MediaController(this);
        vvExtract.setVideoPath(pathVideo);
        videoMediaController.setMediaPlayer(vvExtract);
        vvExtract.setMediaController(videoMediaController);
        vvExtract.requestFocus();
        // Playback starts right away, with the controller giving play, pause and seek controls.
        vvExtract.start();

        btnExtract = (Button) findViewById(R.id.btn_extract);
        btnExtract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extract();
            }
        });
    }

    private void extract() {
        // Read before the command starts so onProgress has a denominator for this video.
        durationInMs = VideoControl.getDuration(this, videoUri);

        if (FileControl.checkDirectoryIsExist()) {
            // Written to the same MyConstants.VIDEO_PATH folder as the video tools, with an AUD_
            // prefix and a time-based name.
            outputFile = MyConstants.VIDEO_PATH + File.separator + FileControl.createFileNameByTime("AUD_", ".mp3");
            // With only an input and an output, ffmpeg chooses the output format and encoder from
            // the .mp3 extension; -y overwrites any existing file.
            String[] cmd = {"-y", "-i", pathVideo, outputFile};
            execFFmpegBinary(cmd);
        } else {
            Toast.makeText(this, R.string.war_directory_not_exist, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers the .mp3 with the media store asynchronously and hands its path to
     * VideoResultActivity under the same pathVideoResult key the video tools use.
     */
    private void onSuccessExt() {
        MediaScannerConnection.scanFile(ExtractAudioActivity.this, new String[]{outputFile}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("myLog", "Finished scanning " + path + " New row: " + uri);
                    }
                });

        Intent intent = new Intent(ExtractAudioActivity.this, VideoResultActivity.class);
        intent.putExtra("pathVideoResult", outputFile);
        startActivity(intent);
    }

    private void execFFmpegBinary(final String[] command) {
        // A tap while a command is still running throws FFmpegCommandAlreadyRunningException and
        // gets a message.
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                // A new dialog per run, shown in onStart and dismissed in onFinish.
                private ProgressDialog progressDialog = new ProgressDialog(ExtractAudioActivity.this);

                @Override
                public void onFailure(String s) {
                    Toast.makeText(getApplicationContext(), "Extract failure", Toast.LENGTH_LONG).show();
                    // Removes the partly written .mp3.
                    FileControl.deleteFile(outputFile);
                }

                @Override
                public void onSuccess(String s) {
                    Toast.makeText(getApplicationContext(), "Extract success", Toast.LENGTH_LONG).show();
                    onSuccessExt();
                }

                @Override
                public void onProgress(String progressFFmpeg) {
                    if (progressFFmpeg.contains("time=")) {
                        // The 11 characters after the last time= are the position ffmpeg has
                        // reached, such as 00:01:00.00.
                        String sProgressTime = progressFFmpeg.substring(progressFFmpeg.lastIndexOf("time=") + 5, progressFFmpeg.lastIndexOf("time=") + 16);
                        long lProgressTime = VideoControl.progressDurationInMs(sProgressTime);
                        // Example: a returned 60000 against a 240000 ms video shows 25%.
                        int percent = (int) ((double) lProgressTime / durationInMs * 100.0);
                        progressDialog.setMessage("Processing " + percent + "%");
                    }
                }

                @Override
                public void onStart() {
                    // Non-cancelable so the dialog stays up for the whole run.
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Processing...");
                    progressDialog.show();
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Toast.makeText(this, "Another job is still running", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadFFMpegBinary() {
        try {
            // A failure reported to this handler and a FFmpegNotSupportedException both lead to
            // the dialog that closes this screen.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedExceptionDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(ExtractAudioActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExtractAudioActivity.this.finish();
                    }
                })
                .create()
                .show();

    }

}
