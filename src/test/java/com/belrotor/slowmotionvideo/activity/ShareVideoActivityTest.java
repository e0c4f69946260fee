/*
 * Robolectric tests that drive ShareVideoActivity through its screen and read the results back
 * through shadows: started intents, dialogs, toasts, log entries, content resolver inserts and
 * files on disk. Most tests call open(), which writes a small clip and starts the activity with
 * that clip's path. They then click a button and inspect what followed. install() registers apps
 * in the shadow package manager, so each share button either finds its target app or falls back to
 * a store page. Any state the activity reads during creation, such as the purchase flag in default
 * preferences, must be set before open() runs.
 */
package com.belrotor.slowmotionvideo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShareVideoActivityTest {

    /**
     * The source clip lives in the app's files dir. open() writes it, and tests compare saved
     * copies and shared URIs against this path.
     */
    private final File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");

    private ShareVideoActivity open() throws IOException {
        try (FileOutputStream out = new FileOutputStream(video)) {
            // These bytes only give the file some content, so a saved copy can be compared byte
            // for byte with the source.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // "VideoPath" is the extra under which the activity is given the clip;
        // opensWithoutPathAndPlaysNothing omits it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareVideoActivity.class)
                .putExtra("VideoPath", video.getPath());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are attached before a test reads them.
        return Robolectric.buildActivity(ShareVideoActivity.class, intent).setup().get();
    }

    @Test
    public void opensFullscreenWithTitleFontAndVideo() throws IOException {
        ShareVideoActivity activity = open();
        TextView title = activity.findViewById(R.id.toolbarTitle);
        assertEquals("Save & Share", title.getText().toString());
        // This is the same typeface that BaseActivity.setMyFont gives to every TextView.
        assertEquals(Typeface.create("sans-serif-condensed", Typeface.NORMAL), title.getTypeface());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        VideoView videoView = activity.findViewById(R.id.videoview);
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
    }

    @Test
    public void opensWithoutPathAndPlaysNothing() {
        // The intent carries no extras, so the activity sees a null path and is expected to log it
        // and leave the VideoView without a path.
        ShareVideoActivity activity = Robolectric.buildActivity(ShareVideoActivity.class).setup().get();
        assertEquals("Save & Share", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.videoview)).getVideoPath());
        assertEquals("onCreate: null path", ShadowLog.getLogsForTag("ShareVideoActivity").get(0).msg);
    }

    /**
     * Builds a player that reports a chosen video size, so the prepared listener can be fed any
     * aspect ratio.
     */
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
        // Registers media info for the clip's path so the shadow player has something to use when
        // setDataSource and prepare run.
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

        // Worked case: a 2W by H video in a W by H layout fits by width, giving W by W*H/(2W) =
        // H/2. The delta of 1 allows for rounding.
        MediaPlayer wide = prepared(width * 2, height);
        shadowOf(videoView).getOnPreparedListener().onPrepared(wide);
        assertEquals(width, videoView.getLayoutParams().width);
        assertEquals(height / 2f, videoView.getLayoutParams().height, 1);
        assertTrue(wide.isPlaying());

        // Worked case: W by 4H fits by height, giving H*W/(4H) = W/4 by H.
        MediaPlayer narrow = prepared(width, height * 4);
        shadowOf(videoView).getOnPreparedListener().onPrepared(narrow);
        assertEquals(width / 4f, videoView.getLayoutParams().width, 1);
        assertEquals(height, videoView.getLayoutParams().height);

        // Marking playback complete before calling the completion listener means isPlaying only
        // returns true if the listener started the player again.
        shadowOf(narrow).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        shadowOf(videoView).getOnCompletionListener().onCompletion(narrow);
        assertTrue(narrow.isPlaying());
    }

    @Test
    public void requestsAdsUnlessPurchased() throws IOException {
        ShareVideoActivity activity = open();
        AdView banner = activity.findViewById(R.id.adViewMain);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // In AdView, isLoading turns true only in loadAd and is never reset. So true here means an
        // ad was requested, both for the layout's banner and for the view that refreshAd puts at
        // index 0 of the frame.
        assertTrue(banner.isLoading());
        assertTrue(((AdView) ((FrameLayout) activity.findViewById(R.id.frameLayout)).getChildAt(0)).isLoading());
    }

    @Test
    public void purchasedHidesTheBannerAndRequestsNoAd() throws IOException {
        // commit() writes synchronously before open(), so the activity reads "isPurchage" as true
        // during creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("isPurchage", true).commit();
        ShareVideoActivity activity = open();
        AdView banner = activity.findViewById(R.id.adViewMain);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(banner.isLoading());
        // An empty frame shows that refreshAd never ran.
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.frameLayout)).getChildCount());
    }

    /** Runs the main looper, and waits for the background copy, until the newest Snackbar shows. */
    private static String snackbarText(Activity activity) throws InterruptedException {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Up to 100 rounds: each round advances the main looper by 500 ms and sleeps 50 ms of real
        // time so the background copy can finish. If no Snackbar shows, the method returns null
        // and the caller's assertEquals fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Only the last child of the content frame is read, so the second call in
            // savesToTheGalleryOnce sees the newer Snackbar rather than the first.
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
        // The dialog is read right after the click, while the copy may still be running; it is
        // checked to be closed once the Snackbar shows.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.loader_message), shadowOf(spinner).getMessage());
        assertEquals("File Saved", snackbarText(activity));
        assertFalse(spinner.isShowing());

        // This is the path that makeAppFolder("SlowMotion") followed by makeSubAppFolder(...,
        // "Video") would build.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "SlowMotion/Video").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("VID_\\d+\\.mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved[0].toPath()));
        // Index 0 is the first insert, which must point the media store at the new copy with its
        // path, MIME type and a date taken.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals(saved[0].getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertTrue(values.containsKey(MediaStore.Video.Media.DATE_TAKEN));

        // A second click on the same clip is expected to copy nothing and report that the file is
        // already saved; the file count stays at one.
        activity.findViewById(R.id.btnShareDownlaod).performClick();
        assertEquals("File Already Saved", snackbarText(activity));
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "SlowMotion/Video").listFiles().length);
    }

    @Test
    public void reportsASaveThatFails() throws Exception {
        ShareVideoActivity activity = open();
        // Deleting the source after the activity opens makes the copy fail. The test then expects
        // a failure message and no media store insert.
        assertTrue(video.delete());
        activity.findViewById(R.id.btnShareDownlaod).performClick();
        assertEquals("File Not Saved", snackbarText(activity));
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    /** Installs an app whose activity starts from the launcher and takes a video/mp4 send. */
    private static void install(String packageName, String activityName) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, activityName);
        packageManager.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, launcher);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "video/mp4");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, send);
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns the next recorded started intent, or null if none was started; each call
        // consumes one entry.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Checks a chooser with the title around a video/mp4 send, and returns that send. */
    private static Intent chosen(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        return send;
    }

    @Test
    public void sharesWithAnyAppThroughTheChooser() throws IOException {
        ShareVideoActivity activity = open();
        Intent send = chosen(click(activity, R.id.btnShare), "Share with");
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharesToTwitterAndMessengerDirectly() throws Exception {
        // This extra package also accepts video/mp4 sends. The asserted class name therefore shows
        // that a specific component was targeted, not just any app that matched.
        install("com.example.player", "com.example.player.ShareActivity");
        install("com.twitter.android", "com.twitter.composer.ComposerActivity");
        install("com.facebook.orca", "com.facebook.messenger.ShareActivity");
        ShareVideoActivity activity = open();
        Intent twitter = click(activity, R.id.btnShareTwitter);
        assertEquals("com.twitter.composer.ComposerActivity", twitter.getComponent().getClassName());
        assertEquals(Uri.fromFile(video), twitter.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent messenger = click(activity, R.id.btnShareMessanger);
        assertEquals(new ComponentName("com.facebook.orca", "com.facebook.messenger.ShareActivity"), messenger.getComponent());
    }

    @Test
    public void sharesToFacebookAndMessengerThroughTheChooser() throws Exception {
        install("com.facebook.katana", "com.facebook.composer.ShareActivity");
        install("com.facebook.orca", "com.facebook.messenger.ShareActivity");
        ShareVideoActivity activity = open();
        Intent facebook = chosen(click(activity, R.id.btnShareFacebook), "Share Gif.");
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals(Uri.parse("file://" + video.getAbsolutePath()), facebook.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((facebook.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The second argument is passed as null; the test only checks that the send is wrapped in
        // a chooser for com.facebook.orca.
        activity.sendFacebookMessanger(video.getPath(), null);
        assertEquals("com.facebook.orca", chosen(shadowOf(activity).getNextStartedActivity(), "Share Gif.").getPackage());
    }

    @Test
    public void sharesToInstagramAndWhatsApp() throws Exception {
        install("com.instagram.android", "com.instagram.share.ShareActivity");
        install("com.whatsapp", "com.whatsapp.ContactPicker");
        // With both packages installed, the WhatsApp button is expected to pick com.whatsapp; the
        // next test covers the case where only com.whatsapp.w4b is present.
        install("com.whatsapp.w4b", "com.whatsapp.ContactPicker");
        ShareVideoActivity activity = open();
        Intent instagram = click(activity, R.id.btnShareInstagram);
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals(Uri.fromFile(video), instagram.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.whatsapp", click(activity, R.id.btnShareWhatsApp).getPackage());
    }

    @Test
    public void sharesToWhatsAppBusinessWhenOnlyItIsInstalled() throws Exception {
        install("com.whatsapp.w4b", "com.whatsapp.ContactPicker");
        Intent send = click(open(), R.id.btnShareWhatsApp);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp.w4b", send.getPackage());
    }

    @Test
    public void opensTheStorePageOfEachAppNotInstalled() throws IOException {
        ShareVideoActivity activity = open();
        activity.sendFacebookMessanger(video.getPath(), null);
        // No target apps are installed here, so each action opens a store page. The pages and apps
        // arrays line up by index: the direct sendFacebookMessanger call and the messenger button
        // both map to com.facebook.orca.
        Intent[] pages = {shadowOf(activity).getNextStartedActivity(), click(activity, R.id.btnShareTwitter),
                click(activity, R.id.btnShareFacebook), click(activity, R.id.btnShareMessanger),
                click(activity, R.id.btnShareInstagram), click(activity, R.id.btnShareWhatsApp)};
        String[] apps = {"com.facebook.orca", "com.twitter.android", "com.facebook.katana", "com.facebook.orca",
                "com.instagram.android", "com.whatsapp"};
        for (int i = 0; i < apps.length; i++) {
            assertEquals(Intent.ACTION_VIEW, pages[i].getAction());
            assertEquals(Uri.parse("market://details?id=" + apps[i]), pages[i].getData());
            assertTrue((pages[i].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void toastsWhenNoActivityTakesTheStorePage() throws IOException {
        ShareVideoActivity activity = open();
        // With checkActivities on, startActivity throws when no activity resolves the intent. No
        // store app is installed, so the store page cannot open, and the activity is expected to
        // show a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnShareTwitter).performClick();
        assertEquals("You don't seem to have twitter installed on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFinishesTheScreen() throws IOException {
        ShareVideoActivity activity = open();
        // The back button is expected to finish the activity, which isFinishing reports right
        // after the click.
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
