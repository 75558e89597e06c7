/*
 * Shows the file whose path arrives under "pathVideoResult", with its name, path, duration and
 * thumbnail, plus a native ad. The file's extension decides the handling: mp3 and gif get fixed
 * icons, and anything else gets a thumbnail from Glide. A gif shows no duration. play and share
 * send ACTION_VIEW and ACTION_SEND intents typed by that same extension. getDataFromIntent has to
 * run before init, because init reads filePath, fileName and fileType.
 */
package com.braromex.moviesmaker.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.braromex.moviesmaker.R;
import com.braromex.moviesmaker.controller.FileControl;
import com.braromex.moviesmaker.controller.VideoControl;

import java.io.File;

public class VideoResultActivity extends AppCompatActivity {
    private TextView tvName;
    private TextView tvPath;
    private TextView tvDuration;
    private ImageView ivThumb;
    private ImageView ivShare;
    private LinearLayout llInfo;
    private String filePath;
    /**
     * Last path segment of filePath. FileControl splits it into fileName, which is displayed, and
     * fileType, which is compared with "mp3" and "gif".
     */
    private String fullName;
    private String fileName;
    private String fileType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_result);
        getDataFromIntent();
        init();
        initAdsNativeExpress();
    }

    private void getDataFromIntent() {
        filePath = getIntent().getStringExtra("pathVideoResult");
        Toast.makeText(this, getResources().getString(R.string.resutl) + ": " + filePath, Toast.LENGTH_LONG).show();
        // Everything after the last '/', so "/a/b/VID_1.mp4" gives "VID_1.mp4". With no slash,
        // lastIndexOf returns -1 and the whole string is kept.
        fullName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        fileName = FileControl.getFileName(fullName);
        fileType = FileControl.getFileType(fullName);
    }

    private void init() {
        llInfo = (LinearLayout) findViewById(R.id.ll_info);
        llInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        ivThumb = (ImageView) findViewById(R.id.iv_result_thumb);
        if (fileType.equals("mp3")) {
            ivThumb.setScaleType(ImageView.ScaleType.CENTER);
            ivThumb.setImageResource(R.drawable.ic_audio_file);
        } else if (fileType.equals("gif")) {
            ivThumb.setScaleType(ImageView.ScaleType.CENTER);
            ivThumb.setImageResource(R.drawable.ic_gif_file);
        } else {
            // Anything that is neither mp3 nor gif, such as the mp4 from SlowMotionActivity, is
            // handed to Glide by path to draw a preview.
            Glide.with(this).load(filePath).into(ivThumb);
        }
        ivThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        ivShare = (ImageView) findViewById(R.id.iv_result_share);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        tvName = (TextView) findViewById(R.id.tv_result_name);
        tvName.setText(fileName);
        tvPath = (TextView) findViewById(R.id.tv_result_path);
        // append keeps the label text from the layout and adds the path after it.
        tvPath.append(": " + filePath);
        tvDuration = (TextView) findViewById(R.id.tv_result_duration);
        // A gif gets an empty duration. For other files, VideoControl.getDuration reads the length
        // from the path parsed as a Uri, and getDurationInSecond turns that length into text.
        if (fileType.equals("gif")) {
            tvDuration.setText("");
        } else {
            tvDuration.setText(VideoControl.getDurationInSecond(VideoControl.getDuration(this, Uri.parse(filePath))));
        }
    }

    /****************************************************************************************************
     *                                        ADS                                                       *
     ****************************************************************************************************/
    private void initAdsNativeExpress() {
        // The ad view comes from the layout, and a request built with no options starts loading
        // it.
        NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adViewExpress);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    /****************************************************************************************************
     *                                         PLAY                                                     *
     ****************************************************************************************************/
    private void play() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (fileType.equals("gif")) {
            i.setDataAndType(Uri.parse(filePath), "image/gif");
        } else {
            i.setDataAndType(Uri.parse(filePath), "video/*");
        }

        startActivity(i);
    }
    /****************************************************************************************************
     *                                        SHARE                                                     *
     ****************************************************************************************************/
    private void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        File fileToShare = new File(filePath);
        Uri uri = Uri.fromFile(fileToShare);
        // An mp3 or a gif is announced by its own type, as init tells them apart.
        if (fileType.equals("mp3")) {
            sharingIntent.setType("audio/mpeg");
        } else if (fileType.equals("gif")) {
            sharingIntent.setType("image/gif");
        } else {
            sharingIntent.setType("video/*");
        }
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(sharingIntent, "Share using..."));
    }
    /****************************************************************************************************
     *                                   ACTION BAR                                                     *
     ****************************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // handle action bar ok button
        if (id == R.id.action_ok) {
            // return to the app's launch activity
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            // If the launch activity is still in the task, CLEAR_TOP closes every activity above
            // it, so back does not return to this screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
