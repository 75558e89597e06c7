/*
 * Trims a video to a time range chosen on a RangeSeekBar and saves it as a new .mp4 without
 * re-encoding. getDataFromIntent resolves the video path and reads the whole duration once. init
 * then starts playback in a VideoView and adds a seek bar whose 0 to 1000 values are thousandths
 * of that duration. Moving a thumb updates the start and end labels, seeks the preview to the
 * moved thumb, and enables the cut button unless the full range is selected. A tap turns the
 * thumbs into a start time and length and runs ffmpeg with them, showing progress as a percentage
 * of the cut length. Success opens VideoResultActivity, and failure deletes the output.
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
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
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

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class CutActivity extends AppCompatActivity {

    /**
     * strStartTime and strPlusTime are the formatted start offset and cut length passed to
     * ffmpeg's -ss and -t.
     */
    private String path, outputFile, strStartTime, strPlusTime;
    private VideoView vvCut;
    private Button btnCut;
    /**
     * In milliseconds, the unit VideoView.seekTo takes; wholeTimeVideo is the full video length
     * and durationInMs the cut length, endTime minus startTime.
     */
    private long startTime, endTime, durationInMs, wholeTimeVideo;
    private Uri videoUri;

    private FFmpeg ffmpeg;
    private RangeSeekBar<Integer> rangeSeekBar;
    private LinearLayout llCutSeekBar;
    private TextView tvStartTime, tvEndTime;
    /**
     * Last left-thumb value, which lets the seek bar listener tell which thumb moved.
     */
    private int oldMinValue = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut);

        initActionBar();
        getDataFromIntent();
        // A video with no file path has closed the screen in getDataFromIntent.
        if (isFinishing()) {
            return;
        }
        // init uses path and wholeTimeVideo, so it must follow getDataFromIntent.
        init();

        // Assigned before the cut button can be tapped, since init leaves the button disabled.
        ffmpeg = FFmpeg.getInstance(this);
        loadFFMpegBinary();
    }

    private void initActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getString(R.string.cut));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Finishes this screen for the up arrow enabled in initActionBar.
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the URI string stored under uriVideoCut, resolves it to a file path and reads the full
     * duration.
     */
    private void getDataFromIntent() {
        // Get data from intent
        videoUri = Uri.parse(getIntent().getStringExtra("uriVideoCut"));

        try {
            path = FileControl.getFilePath(this, videoUri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Read once; every seek bar conversion and both cut times are scaled from this value.
        wholeTimeVideo = VideoControl.getDuration(this, videoUri);
    }

    private void init() {
        vvCut = (VideoView) findViewById(R.id.vv_cut);
        MediaController videoMediaController = new MediaController(this);
        vvCut.setVideoPath(path);
        videoMediaController.setMediaPlayer(vvCut);
        vvCut.setMediaController(videoMediaController);
        vvCut.requestFocus();
        vvCut.start();

        btnCut = (Button) findViewById(R.id.btn_cut);
        // Stays disabled until the listener sees a range narrower than 0 to 1000.
        disableCut();
        btnCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cutVideo();
            }
        });

        llCutSeekBar = (LinearLayout) findViewById(R.id.ll_cut_seek_bar);

        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);

        rangeSeekBar = new RangeSeekBar<Integer>(this);
        // Each step is a thousandth of wholeTimeVideo: for a 120000 ms video one step is 120 ms,
        // and 500 is 60000 ms.
        rangeSeekBar.setRangeValues(0, 1000);
        // Thumb values drawn above the bar are hidden with a transparent color, leaving
        // tvStartTime and tvEndTime to show the times.
        rangeSeekBar.setTextAboveThumbsColorResource(R.color.transparent);

        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // Seek bar values are in thousandths of the whole video duration
                tvStartTime.setText(VideoControl.getDuration((long) ((wholeTimeVideo / 1000.0) * minValue)));
                tvEndTime.setText(VideoControl.getDuration((long) ((wholeTimeVideo / 1000.0) * maxValue)));
                // An unchanged left value means the right thumb moved, so the preview jumps to the
                // end point; otherwise it jumps to the new start and remembers it. Example: left
                // stays 0 and right moves to 500 on a 120000 ms video, so playback seeks to 60000.
                if (oldMinValue == minValue) {
                    vvCut.seekTo((int) ((wholeTimeVideo / 1000.0) * maxValue));
                } else {
                    vvCut.seekTo((int) ((wholeTimeVideo / 1000.0) * minValue));
                    oldMinValue = minValue;
                }

                // The full range would copy the whole video, so the button is disabled for it.
                if (minValue == 0 && maxValue == 1000)
                    disableCut();
                else
                    enableCut();
            }
        });

        // The bar is built in code and only appears once added to this container.
        llCutSeekBar.addView(rangeSeekBar);
    }

    private void cutVideo() {

        if (FileControl.checkDirectoryIsExist()) {
            // Example: on a 120000 ms video with thumbs at 250 and 750, startTime is 30000,
            // endTime is 90000 and durationInMs is 60000.
            startTime = (long) ((wholeTimeVideo / 1000.0) * rangeSeekBar.getSelectedMinValue());
            strStartTime = VideoControl.getDuration(startTime);
            endTime = (long) ((wholeTimeVideo / 1000.0) * rangeSeekBar.getSelectedMaxValue());
            durationInMs = endTime - startTime;
            // The length, not the end time, is formatted because -t takes a duration.
            strPlusTime = VideoControl.getDuration(durationInMs);
            outputFile = MyConstants.VIDEO_PATH + File.separator + FileControl.createFileNameByTime("VID_", ".mp4");
            // -y overwrites an existing file, -ss sets the start offset, -t the length, and -c
            // copy copies the streams without re-encoding.
            String[] cmd = {"-y", "-i", path, "-ss", strStartTime, "-c", "copy", "-t", strPlusTime, outputFile};
            execFFmpegBinary(cmd);
        } else {
            Toast.makeText(this, getResources().getString(R.string.war_directory_not_exist), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Scans the new file into the media store asynchronously and opens the result screen with the
     * output path under pathVideoResult, without waiting for the scan.
     */
    private void onSuccessCut() {
        MediaScannerConnection.scanFile(CutActivity.this, new String[]{outputFile}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("myLog", "Finished scanning " + path + " New row: " + uri);
                    }
                });

        Intent intent = new Intent(CutActivity.this, VideoResultActivity.class);
        intent.putExtra("pathVideoResult", outputFile);
        startActivity(intent);
    }

    private void execFFmpegBinary(final String[] command) {

        // A tap while a command is still running throws FFmpegCommandAlreadyRunningException and
        // gets a message.
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                // A new dialog per run, shown in onStart and dismissed in onFinish.
                private ProgressDialog progressDialog = new ProgressDialog(CutActivity.this);

                @Override
                public void onFailure(String s) {
                    Toast.makeText(getApplicationContext(), "Cut failure", Toast.LENGTH_LONG).show();
                    // Removes the partly written output.
                    FileControl.deleteFile(outputFile);
                }

                @Override
                public void onSuccess(String s) {
                    Toast.makeText(getApplicationContext(), "Cut success", Toast.LENGTH_LONG).show();
                    onSuccessCut();
                }

                @Override
                public void onProgress(String progressFFmpeg) {
                    if (progressFFmpeg.contains("time=")) {
                        // The 11 characters after the last time= form the hh:mm:ss.xx position
                        // ffmpeg has reached, such as 00:00:30.00.
                        String sProgressTime = progressFFmpeg.substring(progressFFmpeg.lastIndexOf("time=") + 5, progressFFmpeg.lastIndexOf("time=") + 16);
                        long lProgressTime = VideoControl.progressDurationInMs(sProgressTime);
                        // Progress is measured against the cut length, not the whole video: a
                        // returned 30000 against a 60000 ms cut gives 50%.
                        int percent = (int) ((double) lProgressTime / durationInMs * 100.0);
                        // Values above 100 are skipped, leaving the last message shown.
                        if (percent <= 100) {
                            progressDialog.setMessage("Processing " + percent + "%");
                        }
                    }
                }

                @Override
                public void onStart() {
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
        new AlertDialog.Builder(CutActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CutActivity.this.finish();
                    }
                })
                .create()
                .show();

    }

    /**
     * Both helpers change the enabled state and the background together, orange for enabled and
     * gray for disabled.
     */
    private void enableCut() {
        btnCut.setEnabled(true);
        btnCut.setBackgroundResource(R.drawable.bg_orange);
    }

    private void disableCut() {
        btnCut.setEnabled(false);
        btnCut.setBackgroundResource(R.drawable.bg_gray);
    }

}
