/*
 * Checks MainActivity's routing under Robolectric. A tool button starts a chooser for a video
 * pick, a successful result opens that tool with the picked Uri, a cancelled one opens nothing,
 * and join opens its screen at once. The shadow records started intents in order, so each check
 * takes the next one.
 */
package com.braromex.moviesmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.braromex.moviesmaker.view.CropActivity;
import com.braromex.moviesmaker.view.JoinActivity;
import com.braromex.moviesmaker.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void toolButtonPicksAVideoThenStartsTheTool() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(main);
        Uri picked = Uri.parse("file:///sdcard/in.mp4");

        main.findViewById(R.id.btn_main_crop).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // The started intent is the chooser, and the pick itself is carried in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, pick.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent tool = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), tool.getComponent().getClassName());
        // The tool receives the Uri as the same string it was picked as.
        assertEquals(picked.toString(), tool.getStringExtra("uriCropVideo"));

        // The list is cleared so the next checks see only what the cut button starts.
        shadow.clearNextStartedActivities();
        main.findViewById(R.id.btn_main_cut).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // getNextStartedActivityForResult took the chooser from the for-result list only, so it is
        // still first here. Nothing follows it, because the cancel started no tool.
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());

        main.findViewById(R.id.btn_main_join).performClick();
        assertEquals(JoinActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
