/*
 * Lets the user pick two videos, previews each, and joins them into one new MP4 by running an
 * FFmpeg command through the libffmpeg wrapper. onCreate wires the views and loads the FFmpeg
 * binary. Each pick comes back through onActivityResult under request code 14 or 15, which stores
 * the Uri and path and enables the join button only when both paths point to existing files.
 * joinVideo sums both durations for progress reporting and builds the output path and command.
 * execFFmpegBinary shows a progress dialog and, on success, scans the result into the media store
 * and opens VideoResultActivity with its path.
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

public class JoinActivity extends AppCompatActivity {

    private Button btnJoin;
    private TextView tvJoin1, tvJoin2;
    private Uri uriVideo1, uriVideo2;
    private VideoView vvJoin1, vvJoin2;
    /**
     * The two input paths stay null until the matching pick resolves, and joinVideo refuses to run
     * while either is null; outputFile is set for each join and read later by the asynchronous
     * FFmpeg callbacks.
     */
    private String pathVideo1, pathVideo2, outputFile;
    /**
     * Sum of both input durations in milliseconds, used as the denominator of the progress
     * percentage.
     */
    private long durationInMs;

    /**
     * Obtained in onCreate; loadBinary is started before any command can be executed on it.
     */
    private FFmpeg ffmpeg;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);

        initActionBar();
        init();

        ffmpeg = FFmpeg.getInstance(this);
        // If loading fails, a dialog that cannot be cancelled finishes the activity, since no join
        // can run without the binary.
        loadFFMpegBinary();

    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home, which just finishes
        // this screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.join));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    private void init() {
        vvJoin1 = (VideoView) findViewById(R.id.vv_join1);
        vvJoin2 = (VideoView) findViewById(R.id.vv_join2);
        tvJoin1 = (TextView) findViewById(R.id.tv_join1);
        tvJoin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // request code for the first video
                getVideo(14);
            }
        });
        tvJoin2 = (TextView) findViewById(R.id.tv_join2);
        tvJoin2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // request code for the second video
                getVideo(15);
            }
        });
        btnJoin = (Button) findViewById(R.id.btn_join);
        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinVideo();
            }
        });

        // The button starts disabled so no join can start before both videos are picked;
        // onActivityResult enables it once both files exist.
        disableJoin();
    }

    private void joinVideo() {
        if (pathVideo1 == null || pathVideo2 == null) {
            Toast.makeText(this, R.string.war_pick_video, Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, inputs of 30000 ms and 45000 ms give 75000, so an FFmpeg time of 37.5 s
        // later reads as 50%.
        durationInMs = VideoControl.getDuration(this, uriVideo1) + VideoControl.getDuration(this, uriVideo2);

        if (FileControl.checkDirectoryIsExist()) {
            // The name is the "VID_" prefix, a time-based part from FileControl and ".mp4", placed
            // under MyConstants.VIDEO_PATH once the directory check has passed.
            outputFile = MyConstants.VIDEO_PATH + File.separator + FileControl.createFileNameByTime("VID_", ".mp4");
            // "-y" overwrites an existing output without asking, and "-strict experimental"
            // permits FFmpeg's experimental codecs. The filter feeds streams 0 and 1 of each
            // input, in order, to concat with two segments, one video and one audio output.
            String[] command = {"-y", "-i", pathVideo1, "-i", pathVideo2, "-strict", "experimental",
                    "-filter_complex", "[0:0] [0:1] [1:0] [1:1] concat=n=2:v=1:a=1", outputFile};


            execFFmpegBinary(command);
        } else {
            Toast.makeText(this, R.string.war_directory_not_exist, Toast.LENGTH_SHORT).show();
        }
    }



    private void onSuccessJoin() {
        // Scanning makes the new file visible to gallery apps; the scan runs asynchronously, so
        // the result screen may open before it completes, and its listener only logs.
        MediaScannerConnection.scanFile(JoinActivity.this, new String[]{outputFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("myLog", "Finished scanning " + path + " New row: " + uri);
            }
        });

        Intent i = new Intent(this, VideoResultActivity.class);
        // The result activity receives the output path under the key "pathVideoResult".
        i.putExtra("pathVideoResult", outputFile);
        startActivity(i);
    }

    private void execFFmpegBinary(String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                // Each execution creates its own dialog; it is shown in onStart and dismissed in
                // onFinish.
                private ProgressDialog progressDialog = new ProgressDialog(JoinActivity.this);

                @Override
                public void onFailure(String s) {
                    Toast.makeText(getApplicationContext(), "Join failure", Toast.LENGTH_LONG).show();
                    // Removes the partial output so a failed join leaves no broken file behind.
                    FileControl.deleteFile(outputFile);
                }

                @Override
                public void onSuccess(String s) {
                    Toast.makeText(getApplicationContext(), "Join success", Toast.LENGTH_LONG).show();
                    onSuccessJoin();
                }

                @Override
                public void onProgress(String message) {
                    if (message.contains("time=")) {
                        // Takes the 11 characters after the last "time=", for example
                        // "00:01:05.20" from "time=00:01:05.20 bitrate=...", and VideoControl
                        // converts them to milliseconds.
                        String sProgressTime = message.substring(message.lastIndexOf("time=") + 5, message.lastIndexOf("time=") + 16);
                        long lProgressTime = VideoControl.progressDurationInMs(sProgressTime);

                        // The cast to double avoids integer division, which would give 0 until
                        // completion; for example, 65200 of 75000 ms gives 86.9, truncated to 86.
                        int percent = (int) ((double) lProgressTime / durationInMs * 100);
                        progressDialog.setMessage("Processing " + percent + "%");
                    }
                }

                @Override
                public void onStart() {
                    // Not cancellable, so the user cannot dismiss the dialog while FFmpeg is still
                    // writing the file.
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
            // libffmpeg runs one command at a time, so a second join press during a running job
            // lands here.
            Toast.makeText(this, "Another job is still running", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    // Called when loading the binary fails asynchronously; the catch below covers
                    // devices the library rejects outright.
                    showUnsupportedExceptionDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JoinActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    private void getVideo(int id) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        try {
            startActivityForResult(Intent.createChooser(intent, "Choose a browser from..."), id);
        } catch (Exception e) {
            Toast.makeText(this, "Please install a file browser first!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A cancelled pick leaves earlier selections and the button state unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 14) {
                uriVideo1 = data.getData();
                try {
                    // FFmpeg takes file paths, so the picked Uri is resolved to a filesystem path
                    // before use.
                    pathVideo1 = FileControl.getFilePath(this, uriVideo1);
                    File f1 = new File(pathVideo1);
                    if (f1.exists()) {
                        VideoControl.injectVideo(this, vvJoin1, pathVideo1);

                        // The other video is checked again because its file may have been removed
                        // since it was picked.
                        if(pathVideo2 != null) {
                            File f2 = new File(pathVideo2);
                            if(f2.exists()) {
                                enableJoin();
                            } else {
                                disableJoin();
                            }
                        } else {
                            disableJoin();
                        }
                    } else {
                        disableJoin();
                        Toast.makeText(this, getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // The earlier pick is dropped too, so it is never joined under the new Uri.
                    pathVideo1 = null;
                    disableJoin();
                    Toast.makeText(this, getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                }
            }

            // Mirrors the first-video branch with the roles of the two videos swapped.
            if (requestCode == 15) {
                uriVideo2 = data.getData();
                try {
                    pathVideo2 = FileControl.getFilePath(this, uriVideo2);
                    File f2 = new File(pathVideo2);
                    if (f2.exists()) {
                        VideoControl.injectVideo(this, vvJoin2, pathVideo2);

                        if(pathVideo1 != null) {
                            File f1 = new File(pathVideo1);
                            if(f1.exists()) {
                                enableJoin();
                            } else {
                                disableJoin();
                            }
                        } else {
                            disableJoin();
                        }
                    } else {
                        disableJoin();
                        Toast.makeText(this, getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // The earlier pick is dropped too, so it is never joined under the new Uri.
                    pathVideo2 = null;
                    disableJoin();
                    Toast.makeText(this, getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                }
            }


        }
    }


    private void enableJoin() {
        // The background is changed together with the enabled flag, so the button's look always
        // matches whether it can be pressed.
        btnJoin.setBackgroundResource(R.drawable.bg_orange);
        btnJoin.setEnabled(true);
    }

    private void disableJoin() {
        // Gray background paired with the disabled state; used at start-up and whenever either
        // pick is missing or unreadable.
        btnJoin.setBackgroundResource(R.drawable.bg_gray);
        btnJoin.setEnabled(false);
    }

}
