/*
 * The launch screen wires each tool button to a video pick whose request code is the tool's index.
 * On a successful result it starts that tool's screen with the picked Uri as a string extra. Join
 * skips the pick and opens its screen at once. The three arrays must keep the same order and
 * length, because one index selects from all of them.
 */
package com.braromex.moviesmaker.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.braromex.moviesmaker.R;

/**
 * The launch screen: one button per tool. Cut, crop, extract audio and slow motion first let the
 * user pick a video, then open the tool with its Uri; join picks its own two videos.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The request code of a pick is the index of its tool in these arrays: the tool's button, its
     * screen and the extra key that screen reads the Uri from.
     */
    private static final int[] TOOL_BUTTONS = {R.id.btn_main_cut, R.id.btn_main_crop,
            R.id.btn_main_extract_audio, R.id.btn_main_slow_motion};
    private static final Class<?>[] TOOL_ACTIVITIES = {CutActivity.class, CropActivity.class,
            ExtractAudioActivity.class, SlowMotionActivity.class};
    /**
     * Each key must match the one its screen reads. The tests start those screens with the same
     * strings.
     */
    private static final String[] TOOL_KEYS = {"uriVideoCut", "uriCropVideo", "uriExtractAudio", "uriSlowMotion"};

    private Button btnJoin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        init();
    }

    private void init() {
        for (int i = 0; i < TOOL_BUTTONS.length; i++) {
            // The value is copied to a final local because the anonymous listener can't capture
            // the loop variable, which keeps changing.
            final int requestCode = i;
            findViewById(TOOL_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getVideo(requestCode);
                }
            });
        }

        btnJoin = (Button) findViewById(R.id.btn_main_join);
        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, JoinActivity.class));
            }
        });
    }

    private void getVideo(int id) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        try {
            // Throws when no app can handle the pick intent, which is caught below.
            startActivityForResult(Intent.createChooser(intent, "Choose a browser from..."), id);
        } catch (Exception e) {
            Toast.makeText(this, "Please install a file browser first!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick starts nothing.
        if (resultCode == RESULT_OK && requestCode < TOOL_ACTIVITIES.length) {
            // The bound check lets request codes other than the tool indexes pass without starting
            // anything. Example: a pick after the crop button (code 1) starts CropActivity with
            // uriCropVideo set to the Uri's text.
            Intent intent = new Intent(this, TOOL_ACTIVITIES[requestCode]);
            intent.putExtra(TOOL_KEYS[requestCode], data.getData().toString());
            startActivity(intent);
        }
    }
}
