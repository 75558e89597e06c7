/*
 * Lets the user speed up or slow down one video, saving the result with ffmpeg as a new mp4.
 * onCreate reads the video's file path from the intent, starts playing it and loads the ffmpeg
 * binary. The seek bar snaps to off, slow or fast and stores the setpts and atempo factors that
 * slowMotion then writes into the filter graph. execFFmpegBinary runs the command behind a
 * progress dialog. On failure it calls FileControl.deleteFile on the output; on success the media
 * scanner indexes the file and VideoResultActivity opens with its path. The button stays disabled
 * until the bar leaves zero, so both factors are set before any command is built.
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
import com.braromex.moviesmaker.view.customview.StartPointSeekBar;

import java.io.File;
import java.net.URISyntaxException;

public class SlowMotionActivity extends AppCompatActivity {
    private VideoView vvSlowMotion;
    private Uri videoUri;
    private String pathVideo;
    /**
     * Path of the file being written, set anew by each slowMotion call and read by that run's
     * callbacks.
     */
    private String outputFile;
    private StartPointSeekBar seekBar;
    private FFmpeg ffmpeg;
    private Button btnSlowMotion;
    /**
     * Multiplier on each video frame's timestamp: 2.0 doubles the gaps between frames (half
     * speed), 0.5 halves them. Only the seek bar listener sets it, and it stays null until the bar
     * first leaves zero.
     */
    private String setpts;
    /**
     * Audio tempo factor paired with setpts so the sound keeps pace with the picture: 0.5 goes
     * with slow, 2.0 with fast.
     */
    private String atempo;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slow_motion);
        initActionBar();
        getDataFromIntent();
        // A video with no file path has closed the screen in getDataFromIntent.
        if (isFinishing()) {
            return;
        }
        init();
        ffmpeg = FFmpeg.getInstance(this);
        loadFFMpegBinary();
    }
    /**
     * The up arrow shown here arrives as android.R.id.home in onOptionsItemSelected, which
     * finishes the activity.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.slow_motion));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void getDataFromIntent() {
        videoUri = Uri.parse(getIntent().getStringExtra("uriSlowMotion"));
        try {
            // The video view and the ffmpeg "-i" argument both take a filesystem path rather than
            // a content Uri. If the lookup throws, the screen closes with a message.
            pathVideo = FileControl.getFilePath(this,videoUri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    /**
     * Playback starts at once with a media controller attached. The button is disabled last, so
     * nothing can run before a speed is chosen.
     */
    private void init() {
        vvSlowMotion = (VideoView) findViewById(R.id.vv_slow_motion);
        MediaController videoMediaController = new MediaController(this);
        vvSlowMotion.setVideoPath(pathVideo);
        videoMediaController.setMediaPlayer(vvSlowMotion);
        vvSlowMotion.setMediaController(videoMediaController);
        vvSlowMotion.requestFocus();
        vvSlowMotion.start();
        seekBar = (StartPointSeekBar) findViewById(R.id.seek_bar);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onOnSeekBarValueChange(StartPointSeekBar bar, double value) {
                // Snap to 0 (disabled), -2 (slow down) or 2 (speed up)
                if (value > -1 && value < 1) {
                    bar.setProgress(0);
                    disableSlow();
                } else {
                    enableSlow();
                    // A value of exactly -1 counts as slow. For example, -1.3 snaps to -2 and
                    // picks setpts 2.0 with atempo 0.5, so a 10 s clip becomes about 20 s.
                    if (value <= -1) {
                        bar.setProgress(-2);
                        setpts = "2.0";
                        atempo = "0.5";
                    } else {
                        // Here the value is at least 1. For example, 1.0 snaps to 2 and picks
                        // setpts 0.5 with atempo 2.0, so a 10 s clip becomes about 5 s.
                        bar.setProgress(2);
                        setpts = "0.5";
                        atempo = "2.0";
                    }
                }
            }
        });
        btnSlowMotion = (Button) findViewById(R.id.btn_slow_motion);
        btnSlowMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slowMotion();
            }
        });
        disableSlow();
    }

    /****************************************************************************************************
     *                                  SLOW MOTION                                                     *
     ****************************************************************************************************/
    private void slowMotion() {
        // The output goes under MyConstants.VIDEO_PATH, so that directory is checked first. The
        // file name is built from the current time with a VID_ prefix and an .mp4 suffix.
        if (FileControl.checkDirectoryIsExist()) {
            outputFile = MyConstants.VIDEO_PATH + File.separator + FileControl.createFileNameByTime("VID_", ".mp4");
            // -y lets ffmpeg overwrite an existing file at that path without asking. The filter
            // graph retimes the input's video and audio streams separately and labels them [v] and
            // [a]. The two -map options then write just those labelled streams into outputFile.
            final String[] command = new String[] {"-y", "-i", pathVideo,
                    "-filter_complex",  "[0:v]setpts=" + setpts + "*PTS[v];[0:a]atempo=" + atempo + "[a]",
                    "-map", "[v]", "-map","[a]", outputFile};
            execFFmpegBinary(command);
        } else {
            Toast.makeText(this, R.string.war_directory_not_exist, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Scanning runs in the background, and the result screen starts without waiting for it; it
     * receives only the path.
     */
    private void onSuccessSlowMotion() {
        // Tell the media scanner about the new file so that it is immediately available to the user.
        MediaScannerConnection.scanFile(this, new String[] {outputFile},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("myLog", "Finished scanning " + path + " New row: " + uri);
                    }
                });
        // move to Video Result Activity
        Intent i = new Intent(this, VideoResultActivity.class);
        i.putExtra("pathVideoResult", outputFile);
        startActivity(i);
    }
    private void execFFmpegBinary(final String[] command) {
        // Only one ffmpeg command runs at a time. A call made while one is still running throws,
        // and the exception is caught below, so that tap only gets a message.
        try {

            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                // One dialog per command, created together with the handler. It is shown in
                // onStart, updated in onProgress and dismissed in onFinish.
                private ProgressDialog progressDialog = new ProgressDialog(SlowMotionActivity.this);

                @Override
                public void onFailure(String s) {
                    Toast.makeText(getApplicationContext(), "Slow motion failure", Toast.LENGTH_LONG).show();
                    //delete output file
                    FileControl.deleteFile(outputFile);
                }

                @Override
                public void onSuccess(String s) {
                    Toast.makeText(getApplicationContext(), "Slow motion success", Toast.LENGTH_LONG).show();
                    onSuccessSlowMotion();
                }

                @Override
                public void onProgress(String string) {
                    // ffmpeg progress lines carry a time=HH:MM:SS.cc stamp, and the 11 characters
                    // after the last "time=" are cut out. For example, "time=00:00:12.34 bitrate="
                    // yields "00:00:12.34". If VideoControl.progressDurationInMs returns 12340 for
                    // it, the dialog shows "Duration: 12.34 s".
                    if (string.contains("time=")) {
                        String sProgressTime = string.substring(string.lastIndexOf("time=") + 5, string.lastIndexOf("time=") + 16);
                        long lProgressTime = VideoControl.progressDurationInMs(sProgressTime);
                        progressDialog.setMessage("Duration: " + lProgressTime / (double) 1000 + " s");
                    }
                }

                @Override
                public void onStart() {
                    // Not cancelable, so a back press doesn't dismiss the dialog while the command
                    // is still running.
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

    //region FFMPEG
    private void loadFFMpegBinary() {
        // The binary can fail to load in two ways: failure reported through the handler, or an
        // exception thrown when the device isn't supported. Both lead to the same dialog, which
        // closes the screen.
        try {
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
        // Because the dialog isn't cancelable, tapping OK is the only way out, and it finishes the
        // activity.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }
    //endregion

    //region Button
    private void enableSlow() {
        // The orange background marks the button as usable; disableSlow switches it back to gray.
        btnSlowMotion.setEnabled(true);
        btnSlowMotion.setBackgroundResource(R.drawable.bg_orange);
    }
    private void disableSlow() {
        btnSlowMotion.setEnabled(false);
        btnSlowMotion.setBackgroundResource(R.drawable.bg_gray);
    }
    //endregion
}
