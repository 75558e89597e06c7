/*
 * Unit tests, run under Robolectric, for the pure helpers of VideoControl and FileControl. They
 * pin the fixed-width time text, its parse back to the millisecond, the whole-second text, and the
 * split at the last dot.
 */
package com.braromex.moviesmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braromex.moviesmaker.controller.FileControl;
import com.braromex.moviesmaker.controller.VideoControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The time texts that the cut screen hands to ffmpeg and reads back from it, and the name rules
 * that the result screen and the output names rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    @Test
    public void timesAreFormattedAndParsed() {
        assertEquals("00:01:23.450", VideoControl.getDuration(83450));
        assertEquals("02:00:00.005", VideoControl.getDuration(7200005));
        assertEquals(83450, VideoControl.progressDurationInMs("00:01:23.45"));
        // A round trip through both forms: 3723010 ms is "01:02:03.010" and parses back unchanged.
        assertEquals(3723010, VideoControl.progressDurationInMs(VideoControl.getDuration(3723010)));
        assertEquals("83 s", VideoControl.getDurationInSecond(83450));
    }

    @Test
    public void fileNamesAreSplitAndMade() {
        assertEquals("VID_1", FileControl.getFileName("VID_1.mp4"));
        assertEquals("mp4", FileControl.getFileType("VID_1.mp4"));
        assertEquals("AUD_1.x", FileControl.getFileName("AUD_1.x.mp3"));
        assertEquals("mp3", FileControl.getFileType("AUD_1.x.mp3"));
        assertEquals("VID_1", FileControl.getFileName("VID_1"));
        // The stamp changes with the clock, so only its shape is checked: eight date digits, an
        // underscore and six time digits.
        assertTrue(FileControl.createFileNameByTime("VID_", ".mp4").matches("VID_\\d{8}_\\d{6}\\.mp4"));
    }
}
