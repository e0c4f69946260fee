package com.belrotor.slowmotionvideo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.belrotor.slowmotionvideo.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShareVideoActivityTest {

    private final File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");

    private ShareVideoActivity open() throws IOException {
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareVideoActivity.class)
                .putExtra("VideoPath", video.getPath());
        return Robolectric.buildActivity(ShareVideoActivity.class, intent).setup().get();
    }

    @Test
    public void opensFullscreenWithTitleFontAndVideo() throws IOException {
        ShareVideoActivity activity = open();
        TextView title = activity.findViewById(R.id.toolbarTitle);
        assertEquals("Save & Share", title.getText().toString());
        assertEquals(Typeface.create("sans-serif-condensed", Typeface.NORMAL), title.getTypeface());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        VideoView videoView = activity.findViewById(R.id.videoview);
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
    }

    @Test
    public void opensWithoutPathAndPlaysNothing() {
        ShareVideoActivity activity = Robolectric.buildActivity(ShareVideoActivity.class).setup().get();
        assertEquals("Save & Share", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.videoview)).getVideoPath());
        assertTrue(ShadowLog.getLogsForTag("ShareVideoActivity").get(0).msg.equals("onCreate: null path"));
    }

    private MediaPlayer prepared(final int width, final int height) throws IOException {
        MediaPlayer player = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return width;
            }

            @Override
            public int getVideoHeight() {
                return height;
            }
        };
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo());
        player.setDataSource(video.getPath());
        player.prepare();
        return player;
    }

    @Test
    public void fitsTheVideoKeepingItsAspectAndLoops() throws IOException {
        ShareVideoActivity activity = open();
        VideoView videoView = activity.findViewById(R.id.videoview);
        View videoLayout = activity.findViewById(R.id.videoLayout);
        int width = videoLayout.getWidth();
        int height = videoLayout.getHeight();
        assertTrue(width > 0 && height > 0);

        MediaPlayer wide = prepared(width * 2, height);
        shadowOf(videoView).getOnPreparedListener().onPrepared(wide);
        assertEquals(width, videoView.getLayoutParams().width);
        assertEquals(height / 2f, videoView.getLayoutParams().height, 1);
        assertTrue(wide.isPlaying());

        MediaPlayer narrow = prepared(width, height * 4);
        shadowOf(videoView).getOnPreparedListener().onPrepared(narrow);
        assertEquals(width / 4f, videoView.getLayoutParams().width, 1);
        assertEquals(height, videoView.getLayoutParams().height);

        shadowOf(narrow).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        shadowOf(videoView).getOnCompletionListener().onCompletion(narrow);
        assertTrue(narrow.isPlaying());
    }

    @Test
    public void requestsAdsUnlessPurchased() throws IOException {
        ShareVideoActivity activity = open();
        AdView banner = activity.findViewById(R.id.adViewMain);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.isLoading());
        assertTrue(((AdView) ((FrameLayout) activity.findViewById(R.id.frameLayout)).getChildAt(0)).isLoading());
    }

    @Test
    public void purchasedHidesTheBannerAndRequestsNoAd() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("isPurchage", true).commit();
        ShareVideoActivity activity = open();
        AdView banner = activity.findViewById(R.id.adViewMain);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(banner.isLoading());
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.frameLayout)).getChildCount());
    }

    /** Runs the main looper, and waits for the background copy, until the newest Snackbar shows. */
    private static String snackbarText(Activity activity) throws InterruptedException {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View newest = content.getChildAt(content.getChildCount() - 1);
            TextView text = newest.findViewById(android.support.design.R.id.snackbar_text);
            if (text != null) {
                return text.getText().toString();
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void savesToTheGalleryOnce() throws Exception {
        ShareVideoActivity activity = open();
        activity.findViewById(R.id.btnShareDownlaod).performClick();
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.loader_message), shadowOf(spinner).getMessage());
        assertEquals("File Saved", snackbarText(activity));
        assertFalse(spinner.isShowing());

        File[] saved = new File(Environment.getExternalStorageDirectory(), "SlowMotion/Video").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("VID_\\d+\\.mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved[0].toPath()));
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals(saved[0].getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertTrue(values.containsKey(MediaStore.Video.Media.DATE_TAKEN));

        activity.findViewById(R.id.btnShareDownlaod).performClick();
        assertEquals("File Already Saved", snackbarText(activity));
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "SlowMotion/Video").listFiles().length);
    }
}
