/*
 * End-to-end tests that drive each tool screen under Robolectric on real files made by ffmpeg and
 * then check the outputs with ffprobe. Each test builds a screen with its Uri extra and feeds it
 * touches or clicks. It then waits for the closing toast in awaitFFmpeg and takes the output path
 * from the intent that opens the result screen. Robolectric's retriever knows nothing of the
 * files, so their metadata is registered before every test. The videos themselves are made once
 * per class in a temporary folder.
 */
package com.braromex.moviesmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braromex.moviesmaker.util.MyConstants;
import com.braromex.moviesmaker.view.CropActivity;
import com.braromex.moviesmaker.view.CutActivity;
import com.braromex.moviesmaker.view.ExtractAudioActivity;
import com.braromex.moviesmaker.view.JoinActivity;
import com.braromex.moviesmaker.view.MainActivity;
import com.braromex.moviesmaker.view.SlowMotionActivity;
import com.braromex.moviesmaker.view.VideoResultActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each job run as a user would, from its screen's intent through the FFmpeg stand-in and Debian's
 * ffmpeg, on videos made here: 640x360, 10 fps, a key frame a second and no B-frames (so that a
 * -c copy cut keeps its video), with a sine tone.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File video, video2;

    @BeforeClass
    public static void makeVideos() throws Exception {
        // The videos are 4 s and 2 s long, so a join of both should come to about 6 s.
        video = makeVideo("in.mp4", 4);
        video2 = makeVideo("in2.mp4", 2);
    }

    private static File makeVideo(String name, int seconds) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // -v error keeps ffmpeg quiet. run asserts exit code 0, so a missing or failing ffmpeg
        // fails the class setup here.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-g", "10", "-bf", "0", "-pix_fmt", "yuv420p", file.getPath());
        return file;
    }

    /**
     * Robolectric's MediaMetadataRetriever answers only what is registered.
     */
    @Before
    public void registerMetadata() {
        // The data is registered before each test, because Robolectric resets the shadow's static
        // data between tests.
        register(video, "4000");
        register(video2, "2000");
    }

    private static void register(File file, String durationInMs) {
        String path = file.getPath();
        // The data is keyed by path, which is what VideoControl.getDuration passes for a file Uri.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationInMs);
        // The 640x360 registered here is the size the crop test scales its expected rectangle by.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
    }

    @Test
    public void cutKeepsTheChosenSpan() throws Exception {
        CutActivity activity = start(CutActivity.class, "uriVideoCut", video);
        View cut = activity.findViewById(R.id.btn_cut);
        View bar = ((ViewGroup) activity.findViewById(R.id.ll_cut_seek_bar)).getChildAt(0);
        // The cut button stays off until a thumb has been moved.
        assertFalse(cut.isEnabled());
        // the thumbs stand at the bar's ends (no padding until it is drawn): 250..750 of 1000 is 1 s..3 s
        float y = bar.getHeight() / 2f;
        drag(bar, 0, bar.getWidth() / 4f, y);
        assertTrue(cut.isEnabled());
        // This drag starts at the right end, so it grabs the end thumb.
        drag(bar, bar.getWidth(), bar.getWidth() * 3 / 4f, y);
        assertEquals("00:00:01.000", ((TextView) activity.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("00:00:03.000", ((TextView) activity.findViewById(R.id.tv_end_time)).getText().toString());
        cut.performClick();
        // Cutting 1 s..3 s should leave a 2 s file, within 0.1 s.
        assertEquals("Cut success", awaitFFmpeg());
        assertEquals(2.0, duration(result(activity)), 0.1);
    }

    @Test
    public void cropTakesTheDraggedRectangleScaledToTheVideo() throws Exception {
        CropActivity activity = start(CropActivity.class, "uriCropVideo", video);
        View crop = activity.findViewById(R.id.CropImageView);
        // A drag from (40,40) to (200,160) makes a 160x120 rectangle in view pixels.
        drag(crop, 40, 200, 40, 160);
        activity.findViewById(R.id.btn_crop).performClick();
        assertEquals("Crop success", awaitFFmpeg());
        String probe = probe(result(activity));
        // The expected size scales the rectangle by video size over view size with integer
        // division: on a 320x180 view, 640*160/320 = 320 and 360*120/180 = 240.
        int x = 640 * 160 / crop.getMeasuredWidth(), y = 360 * 120 / crop.getMeasuredHeight();
        // ffprobe prints width and height on consecutive lines for the video stream.
        assertTrue(probe, probe.contains("width=" + x + "\nheight=" + y));
    }

    @Test
    public void cropWithoutARectangleFailsAndLeavesNothing() throws Exception {
        CropActivity activity = start(CropActivity.class, "uriCropVideo", video);
        File folder = new File(MyConstants.VIDEO_PATH);
        // The folder is made here so that list() gives an array even on a first run.
        folder.mkdirs();
        String[] before = folder.list();
        activity.findViewById(R.id.btn_crop).performClick();
        assertEquals("Crop failure", awaitFFmpeg());
        // nothing new is left (an output named in the same second as an earlier one replaces it)
        assertTrue(Arrays.asList(before).containsAll(Arrays.asList(folder.list())));
        // No result screen is started after a failure.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void extractWritesTheSoundAsMp3() throws Exception {
        ExtractAudioActivity activity = start(ExtractAudioActivity.class, "uriExtractAudio", video);
        activity.findViewById(R.id.btn_extract).performClick();
        assertEquals("Extract success", awaitFFmpeg());
        File mp3 = result(activity);
        String probe = probe(mp3);
        assertTrue(mp3.getName().endsWith(".mp3"));
        // "codec_type" appears once, so the file holds a single stream, and that stream is audio.
        assertTrue(probe, probe.contains("codec_type=audio") && probe.indexOf("codec_type") == probe.lastIndexOf("codec_type"));
        assertEquals(4.0, duration(mp3), 0.2);
    }

    @Test
    public void slowMotionDoublesOrHalvesTheLength() throws Exception {
        SlowMotionActivity activity = start(SlowMotionActivity.class, "uriSlowMotion", video);
        View button = activity.findViewById(R.id.btn_slow_motion);
        View bar = activity.findViewById(R.id.seek_bar);
        assertFalse(button.isEnabled());
        // The drag goes from the middle to the left end, value -2, and the 4 s video should come
        // out at 8 s.
        drag(bar, bar.getWidth() / 2f, 0, bar.getHeight() / 2f);
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals("Slow motion success", awaitFFmpeg());
        assertEquals(8.0, duration(result(activity)), 0.3);

        // The first run's toast is cleared so that awaitFFmpeg waits for the second one instead of
        // returning at once.
        ShadowToast.reset();
        // This drag goes to the right end, value 2, and should halve the length.
        drag(bar, bar.getWidth() / 2f, bar.getWidth(), bar.getHeight() / 2f);
        button.performClick();
        assertEquals("Slow motion success", awaitFFmpeg());
        // getNextStartedActivity removes what it returns, so result now sees the screen from the
        // second run.
        assertEquals(2.0, duration(result(activity)), 0.3);
    }

    @Test
    public void joinMakesOneVideoOfBoth() throws Exception {
        JoinActivity activity = start(JoinActivity.class, null, null);
        View join = activity.findViewById(R.id.btn_join);
        pick(activity, R.id.tv_join1, Uri.fromFile(video));
        // Join stays off until both slots hold a picked video.
        assertFalse(join.isEnabled());
        pick(activity, R.id.tv_join2, Uri.fromFile(video2));
        assertTrue(join.isEnabled());
        join.performClick();
        assertEquals("Join success", awaitFFmpeg());
        // The 4 s and 2 s videos are joined end to end.
        assertEquals(6.0, duration(result(activity)), 0.3);
    }

    @Test
    public void aVideoWithNoFilePathIsRefusedWithAMessage() {
        // no provider answers this Uri, so it has no file path
        Uri lost = Uri.parse("content://media/external/video/media/1");
        Class<?>[] screens = {CropActivity.class, CutActivity.class, ExtractAudioActivity.class, SlowMotionActivity.class};
        String[] keys = {"uriCropVideo", "uriVideoCut", "uriExtractAudio", "uriSlowMotion"};
        for (int i = 0; i < screens.length; i++) {
            ShadowToast.reset();
            // asSubclass turns the Class<?> into a type that buildActivity accepts.
            Activity activity = Robolectric.buildActivity(screens[i].asSubclass(Activity.class),
                    new Intent().putExtra(keys[i], lost.toString())).setup().get();
            // Each screen is expected to finish during setup, with a toast, when its Uri gives no
            // file path.
            assertTrue(keys[i], activity.isFinishing());
            assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        }

        // a failed new pick drops the earlier one, so two files that were not picked are not joined
        JoinActivity join = start(JoinActivity.class, null, null);
        pick(join, R.id.tv_join1, Uri.fromFile(video));
        pick(join, R.id.tv_join2, Uri.fromFile(video2));
        // Re-picking slot 1 with the lost Uri must turn join off even though both slots had been
        // filled.
        pick(join, R.id.tv_join1, lost);
        assertFalse(join.findViewById(R.id.btn_join).isEnabled());
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultScreenShowsPlaysSharesAndGoesHome() throws Exception {
        VideoResultActivity activity = Robolectric.buildActivity(VideoResultActivity.class,
                new Intent().putExtra("pathVideoResult", video.getPath())).setup().get();
        // The name is shown without its folder and extension: in.mp4 gives "in".
        assertEquals("in", ((TextView) activity.findViewById(R.id.tv_result_name)).getText().toString());
        assertEquals("Path: " + video.getPath(), ((TextView) activity.findViewById(R.id.tv_result_path)).getText().toString());
        // The 4000 ms registered above is shown in whole seconds.
        assertEquals("4 s", ((TextView) activity.findViewById(R.id.tv_result_duration)).getText().toString());

        activity.findViewById(R.id.iv_result_thumb).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(video.getPath(), view.getData().getPath());
        activity.findViewById(R.id.iv_result_share).performClick();
        // Sharing goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The OK menu item leads back to the launch screen.
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        VideoResultActivity audio = Robolectric.buildActivity(VideoResultActivity.class,
                new Intent().putExtra("pathVideoResult", "/sdcard/AUD_1.mp3")).setup().get();
        ImageView thumb = (ImageView) audio.findViewById(R.id.iv_result_thumb);
        // An .mp3 path gets the audio icon in place of a video frame.
        assertEquals(R.drawable.ic_audio_file, shadowOf(thumb.getDrawable()).getCreatedFromResId());
    }

    private static <T extends Activity> T start(Class<T> screen, String key, File file) {
        Intent intent = new Intent();
        if (key != null) {
            // The tools get their video as a file Uri string. With a null key the screen gets an
            // empty intent, as JoinActivity is started.
            intent.putExtra(key, Uri.fromFile(file).toString());
        }
        // setup() runs create, start, postCreate, resume and visible, so views are attached and
        // clickable before the test touches them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * A pick as JoinActivity asks for it: tap the text, answer the chooser with the video.
     */
    private static void pick(Activity activity, int textId, Uri video) {
        activity.findViewById(textId).performClick();
        // The pick is started for a result, and receiveResult uses that recorded intent to route
        // the answer back to the same request.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(video));
    }

    private static void drag(View view, float fromX, float toX, float y) {
        drag(view, fromX, toX, y, y);
    }

    private static void drag(View view, float fromX, float toX, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[][] points = {{fromX, fromY}, {toX, toY}, {toX, toY}};
        for (int i = 0; i < 3; i++) {
            // All three events share one down time and event time. A MOVE and an UP at the same
            // point end the drag there.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], points[i][0], points[i][1], 0));
        }
    }

    /**
     * Lets the main thread take ffmpeg's callbacks until a screen says how it ended.
     */
    private static String awaitFFmpeg() throws InterruptedException {
        // The loop runs up to 1200 rounds of 50 ms, about a minute, and stops early once any toast
        // appears.
        for (int i = 0; i < 1200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            // Posted callbacks run on the main thread only when the test lets the looper run, so
            // each round drains the queue here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The file that the screen opened the result screen with.
     */
    private static File result(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoResultActivity.class.getName(), intent.getComponent().getClassName());
        File file = new File(intent.getStringExtra("pathVideoResult"));
        // A non-empty file shows that ffmpeg wrote output.
        assertTrue(file.length() > 0);
        return file;
    }

    private static String probe(File file) throws Exception {
        // default=nw=1 prints bare key=value lines, which duration() and the crop test match on.
        return run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,width,height",
                "-of", "default=nw=1", file.getPath());
    }

    private static double duration(File file) throws Exception {
        // Only the format section asks for duration, so the first match is the file's length.
        Matcher m = Pattern.compile("duration=([0-9.]+)").matcher(probe(file));
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    private static String run(String... command) throws IOException, InterruptedException {
        // Errors are merged into the output, so one read drains both streams and the process can't
        // block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        // The output is the assertion message, so a failing command shows what it printed.
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}
