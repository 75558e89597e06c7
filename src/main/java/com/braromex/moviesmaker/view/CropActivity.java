/*
 * Crops a video to a rectangle the user draws over a still image of it, then saves the result as a
 * new .mp4. getDataFromIntent resolves the video URI to a file path and reads its displayed
 * resolution, and init shows the image in a CropImageView. Each tap on the crop button runs
 * initCrop, which turns the drawn rectangle into video pixels, before crop builds an ffmpeg crop
 * command. While ffmpeg runs, a dialog shows progress as a percentage of the video duration; on
 * success the output is media-scanned and opened in VideoResultActivity, and on failure it is
 * deleted.
 */
package com.braromex.moviesmaker.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.edmodo.cropper.CropImageView;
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
import java.io.IOException;
import java.net.URISyntaxException;

public class CropActivity extends AppCompatActivity {

    /**
     * Path resolved from videoUri; it is both the image source for the crop view and the ffmpeg
     * input.
     */
    private String pathVideo;
    /**
     * File written by the current ffmpeg run; set by crop and read by the success and failure
     * callbacks.
     */
    private String outputFile;
    private CropImageView cropImageView;
    private Button btnCrop;
    /**
     * Video length from VideoControl.getDuration, read again on each tap and used only as the
     * denominator of the progress percentage.
     */
    private long durationInMs;
    private Uri videoUri;
    /**
     * Video size as displayed, with width and height already swapped for 90 or 270 degree
     * rotation; initCrop scales the drawn rectangle into this range.
     */
    private int xResolution, yResolution;
    private FFmpeg ffmpeg;
    /**
     * Crop rectangle: view pixels right after reading getCroppedPosition, video pixels once
     * initCrop has scaled it.
     */
    private int cropX = 0;
    private int cropY = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Measured size of the crop view, the divisor when mapping view pixels to video pixels.
     */
    private int imgWidth;
    private int imgHeight;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        initActionBar();
        getDataFromIntent();
        // A video with no file path has closed the screen in getDataFromIntent.
        if (isFinishing()) {
            return;
        }
        // init loads pathVideo into the crop view, so it must follow getDataFromIntent.
        init();

        // Assigned before any tap can reach crop; if the binary fails to load, the dialog closes
        // the screen.
        ffmpeg = FFmpeg.getInstance(this);
        loadFFMpegBinary();
    }

    private void initActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getString(R.string.crop_video));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow enabled in initActionBar just finishes this screen.
            case android.R.id.home: {
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the URI string stored under uriCropVideo, resolves it to a file path, then reads size
     * and rotation from the file's metadata.
     */
    private void getDataFromIntent() {
        // Get data from intent
        videoUri = Uri.parse(getIntent().getStringExtra("uriCropVideo"));

        try {
            // If the URI cannot be resolved, the screen closes with a message.
            pathVideo = FileControl.getFilePath(this, videoUri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(pathVideo);

        String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String rotationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // release is declared to throw IOException; the failure is only logged because the values
        // are already extracted.
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("myLog", "Resolution: " + height + " : " + width + " :Rotation: " + rotationStr);

        // Rotated videos swap width and height
        if (rotationStr.equals("90") || rotationStr.equals("270")) {
            // Example: a 1920x1080 recording stored with rotation 90 gives xResolution 1080 and
            // yResolution 1920.
            xResolution = Integer.parseInt(height);
            yResolution = Integer.parseInt(width);
        } else {
            xResolution = Integer.parseInt(width);
            yResolution = Integer.parseInt(height);
        }
    }

    private void init() {
        cropImageView = (CropImageView) findViewById(R.id.CropImageView);
        Glide.with(this).load(pathVideo).asBitmap().into(cropImageView);

        btnCrop = (Button) findViewById(R.id.btn_crop);
        btnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });

    }

    private void initCrop() {
        // Positions 0 to 3 are read as left, top, width and height in view pixels.
        int[] crop = cropImageView.getCroppedPosition();
        if (crop != null) {
            cropX = crop[0];
            cropY = crop[1];
            width = crop[2];
            height = crop[3];
        }

        // With a 540-pixel-wide view and a 1080-pixel-wide video, a left edge at 100 becomes
        // (100/540)*1080 = 200 and a width of 270 becomes 540; the int casts drop any fraction.
        imgWidth = cropImageView.getMeasuredWidth();
        imgHeight = cropImageView.getMeasuredHeight();

        Log.d("myLog", "CROP: " + cropX + ":" + cropY + ":W:" + width + ":H:" + height);
        Log.d("myLog", "MAX_CROP: " + imgWidth + ":" + imgHeight);

        // Scale the crop rectangle from view size to video resolution
        cropX = (int) (((float) cropX / imgWidth) * xResolution);
        cropY = (int) (((float) cropY / imgHeight) * yResolution);
        width = (int) (((float) width / imgWidth) * xResolution);
        height = (int) (((float) height / imgHeight) * yResolution);
    }

    private void crop() {
        // Runs first so the crop filter gets video pixels rather than view pixels.
        initCrop();
        durationInMs = VideoControl.getDuration(this, videoUri);

        if (FileControl.checkDirectoryIsExist()) {
            // Time-based name with a VID_ prefix and .mp4 suffix, inside MyConstants.VIDEO_PATH.
            outputFile = MyConstants.VIDEO_PATH + File.separator + FileControl.createFileNameByTime("VID_", ".mp4");
            // -y overwrites an existing file, crop=w:h:x:y is ffmpeg's crop filter taking size
            // then top-left corner, and -c:a copy passes the audio through while the video is
            // re-encoded.
            String[] cmd = {"-y", "-i", pathVideo, "-filter:v", "crop=" + width + ":" + height + ":" + cropX + ":" + cropY, "-c:a", "copy", outputFile};
            execFFmpegBinary(cmd);
        } else {
            Toast.makeText(this, R.string.war_directory_not_exist, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The scan registers the new file with the media store asynchronously; the result screen
     * starts without waiting and gets the output path under pathVideoResult.
     */
    private void onSuccessCrop() {
        MediaScannerConnection.scanFile(CropActivity.this, new String[]{outputFile}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("myLog", "Finished scanning " + path + " New row: " + uri);
                    }
                });

        Intent intent = new Intent(CropActivity.this, VideoResultActivity.class);
        intent.putExtra("pathVideoResult", outputFile);
        startActivity(intent);
    }

    private void execFFmpegBinary(final String[] command) {
        // A tap while a command is still running throws FFmpegCommandAlreadyRunningException and
        // gets a message.
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                // One dialog per run, owned by this handler; onStart shows it and onFinish
                // dismisses it.
                private ProgressDialog progressDialog = new ProgressDialog(CropActivity.this);

                @Override
                public void onFailure(String s) {
                    // Removes the partly written output so no broken file is left in the folder.
                    Toast.makeText(getApplicationContext(), "Crop failure", Toast.LENGTH_LONG).show();
                    FileControl.deleteFile(outputFile);
                }

                @Override
                public void onSuccess(String s) {
                    Toast.makeText(getApplicationContext(), "Crop success", Toast.LENGTH_LONG).show();
                    onSuccessCrop();
                }

                @Override
                public void onProgress(String progressFFmpeg) {
                    if (progressFFmpeg.contains("time=")) {
                        // Takes the 11 characters after the last time= in the line, the
                        // hh:mm:ss.xx position ffmpeg has reached, such as 00:00:06.00.
                        String sProgressTime = progressFFmpeg.substring(progressFFmpeg.lastIndexOf("time=") + 5, progressFFmpeg.lastIndexOf("time=") + 16);
                        long lProgressTime = VideoControl.progressDurationInMs(sProgressTime);
                        // Example: a returned 6000 against a durationInMs of 24000 shows 25%.
                        int percent = (int) ((double) lProgressTime / durationInMs * 100.0);
                        progressDialog.setMessage("Processing " + percent + "%");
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
            // A failure reported to this handler and a FFmpegNotSupportedException both lead to
            // the same dialog.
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
        // Non-cancelable, and its only button finishes the screen, since no crop can run without
        // the binary.
        new AlertDialog.Builder(CropActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CropActivity.this.finish();
                    }
                })
                .create()
                .show();

    }

}
