package com.belrotor.slowmotionvideo.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.belrotor.slowmotionvideo.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareVideoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ShareVideoActivity";

    /**
     * Stays "" when the intent has no extras; playVideo treats "" as no video and skips playback,
     * while every button handler receives whatever this field holds.
     */
    private String videoInputPath = "";
    private LinearLayout linearLayout7;
    /**
     * A new dialog is built on each saveFile tap, and the task's onPostExecute dismisses whichever
     * dialog this field holds when it runs.
     */
    private ProgressDialog mProgressDialog;

    private AdView mAdView;
    private RelativeLayout videoLayout;
    private RelativeLayout rootView;
    private TextView toolbarTitle;
    private ImageView btnBack, btnShare;
    private ImageView btnShareTwitter, btnShareFacebook, btnShareMessanger, btnShareInstagram, btnShareWhatsApp;
    private ImageView btnShareDownlaod;
    private VideoView videoview;
    /**
     * 0 means a copy may start and 1 means one has started or finished; saveFile sets it to 1 and
     * only a failed copy sets it back to 0. Being an instance field, it starts at 0 again in each
     * new activity instance.
     */
    private int oneTimeSave = 0;
    private FrameLayout frameLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The window flag is applied before the content view is installed, so the layout is
        // inflated into a full-screen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_video);
        setMyFont((ViewGroup) findViewById(android.R.id.content));
        // Without extras the path keeps its empty default and playVideo only logs.
        if (getIntent().getExtras() != null) {
            videoInputPath = getIntent().getExtras().getString("VideoPath");
        }

        // findViews must run first, because playVideo uses videoview and videoLayout and the ad
        // branch below uses mAdView and frameLayout.
        findViews();
        playVideo();

        // The inherited isPurchage result chooses the branch: true hides the banner view, false
        // passes frameLayout and mAdView to the inherited ad helpers.
        if (isPurchage()) {
            mAdView.setVisibility(View.GONE);
        } else {
            refreshAd(frameLayout);
            showBannerAds(mAdView);
        }
    }

    private void playVideo() {
        // With an empty path no listeners are set, so the VideoView stays idle.
        if (videoInputPath.equals("")) {
            Log.e(TAG, "onCreate: null path");
        } else {
            videoview.setVideoPath(videoInputPath);
            videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Fit the video inside its container while keeping the aspect ratio
                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();
                    // Example: a 1920x1080 video gives 1.78, and a 1080x1500 container gives 0.72;
                    // the video is wider, so the first branch sets width 1080 and height
                    // (int)(1080 / 1.78) = 607. A 720x1280 video gives 0.5625, below 0.72, so the
                    // second branch sets width (int)(0.5625 * 1500) = 843 and height 1500.
                    float videoProportion = (float) videoWidth / videoHeight;

                    // The container size is read once the player is prepared rather than in
                    // onCreate, where views have not yet been measured and report 0.
                    int screenWidth = videoLayout.getWidth();
                    int screenHeight = videoLayout.getHeight();
                    float screenProportion = (float) screenWidth / screenHeight;
                    ViewGroup.LayoutParams lp = videoview.getLayoutParams();

                    if (videoProportion > screenProportion) {
                        lp.width = screenWidth;
                        lp.height = (int) (screenWidth / videoProportion);
                    } else {
                        lp.width = (int) (videoProportion * screenHeight);
                        lp.height = screenHeight;
                    }
                    videoview.setLayoutParams(lp);

                    // Playback starts only after the new size is applied, so the first frames
                    // already appear at the fitted size.
                    mediaPlayer.start();
                }
            });
            // Restarting the same player on completion makes the video loop for as long as the
            // activity shows it.
            videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
        }
    }

    private void findViews() {
        rootView = (RelativeLayout) findViewById(0);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        videoview = (VideoView) findViewById(R.id.videoview);

        btnShare = (ImageView) findViewById(R.id.btnShare);
        btnShareTwitter = (ImageView) findViewById(R.id.btnShareTwitter);
        btnShareFacebook = (ImageView) findViewById(R.id.btnShareFacebook);
        btnShareMessanger = (ImageView) findViewById(R.id.btnShareMessanger);
        btnShareInstagram = (ImageView) findViewById(R.id.btnShareInstagram);
        btnShareWhatsApp = (ImageView) findViewById(R.id.btnShareWhatsApp);
        btnShareDownlaod = (ImageView) findViewById(R.id.btnShareDownlaod);
        btnBack = (ImageView) findViewById(R.id.btnBack);

        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setText("Save & Share");

        linearLayout7 = (LinearLayout) findViewById(R.id.linearLayout7);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);

        mAdView = (AdView) findViewById(R.id.adViewMain);

        // All eight buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        btnBack.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnShareTwitter.setOnClickListener(this);
        btnShareFacebook.setOnClickListener(this);
        btnShareMessanger.setOnClickListener(this);
        btnShareInstagram.setOnClickListener(this);
        btnShareWhatsApp.setOnClickListener(this);
        btnShareDownlaod.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every share case passes the same videoInputPath. The btnShareMessanger case goes to fb,
        // which picks the target activity by class name, and btnBack goes through the normal back
        // handling.
        switch (v.getId()) {
            case R.id.btnShare:
                shareVideo(videoInputPath);
                break;
            case R.id.btnShareTwitter:
                sendShareTwitter(videoInputPath, v);
                break;
            case R.id.btnShareFacebook:
                sendFacebookAppMsg(videoInputPath, v);
                break;
            case R.id.btnShareMessanger:
                fb(videoInputPath, v);
                break;
            case R.id.btnShareInstagram:
                sendInstagramAppMsg(videoInputPath, v);
                break;
            case R.id.btnShareWhatsApp:
                sendwhatsupVideo(videoInputPath, v);
                break;
            case R.id.btnShareDownlaod:
                saveFile(v);
                break;
            case R.id.btnBack:
                onBackPressed();
                break;
        }
    }

    /**
     * Lets the system chooser list every app that accepts a video/mp4 send, with the path as a
     * file:// URI.
     */
    public void shareVideo(String path) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("video/mp4");
        Uri screenshotUri = Uri.fromFile(new File(path));
        sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        // createChooser shows the picker on each tap, even when the user has set a default app for
        // this kind of send.
        startActivity(Intent.createChooser(sharingIntent, "Share with"));
    }

    public void sendInstagramAppMsg(String file, View v) {
        PackageManager manager = getApplicationContext().getPackageManager();
        // getLaunchIntentForPackage returns null when the package is absent or has no launchable
        // activity, and that null result is the installed check here.
        Intent installed = manager.getLaunchIntentForPackage("com.instagram.android");
        if (installed != null) {
            Uri screenshotUri = Uri.fromFile(new File(file));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            // setPackage limits resolution to that one package, so the send only succeeds if it
            // has an activity that accepts a video/mp4 ACTION_SEND.
            shareIntent.setPackage("com.instagram.android");
            startActivity(shareIntent);
        } else {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            viewIntent.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(viewIntent);
        }
    }

    public void sendFacebookAppMsg(String path, View v) {
        File f = new File(path);
        Uri U = Uri.parse("file://" + f.getAbsolutePath());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.facebook.katana");
        PackageManager manager = getApplicationContext().getPackageManager();
        Intent installed = manager.getLaunchIntentForPackage("com.facebook.katana");
        if (installed != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, U);
            shareIntent.setType("video/mp4");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Even inside a chooser, the setPackage call above limits the choices to activities of
            // that one package.
            startActivity(Intent.createChooser(shareIntent, "Share Gif."));
        } else {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            viewIntent.setData(Uri.parse("market://details?id=com.facebook.katana"));
            startActivity(viewIntent);
        }
    }

    /**
     * Same flow as sendFacebookAppMsg, with a different package id used for the installed check,
     * the send target and the store fallback.
     */
    public void sendFacebookMessanger(String path, View v) {
        File f = new File(path);
        Uri U = Uri.parse("file://" + f.getAbsolutePath());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.facebook.orca");
        PackageManager manager = getApplicationContext().getPackageManager();
        Intent installed = manager.getLaunchIntentForPackage("com.facebook.orca");
        if (installed != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, U);
            shareIntent.setType("video/mp4");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share Gif."));
        } else {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            viewIntent.setData(Uri.parse("market://details?id=com.facebook.orca"));
            startActivity(viewIntent);
        }
    }

    private void fb(String filePath, View v) {
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            Intent installed = manager.getLaunchIntentForPackage("com.facebook.orca");
            if (installed != null) {
                Intent fbIntent = new Intent(Intent.ACTION_SEND);
                fbIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                fbIntent.setType("video/mp4");
                // queryIntentActivities lists every installed activity that accepts this send. The
                // loop starts the first whose class name contains "messenger" (case-sensitive) as
                // an explicit component; if none match, the loop ends and nothing is started.
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(fbIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo info : resInfo) {
                    if (!info.activityInfo.name.contains("messenger"))
                        continue;
                    fbIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    startActivity(fbIntent);
                    break;
                }
            } else {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setData(Uri.parse("market://details?id=com.facebook.orca"));
                startActivity(viewIntent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "You don't seem to have Messenger installed on this device", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendwhatsupVideo(String path, View v) {
        // Both packages are looked up before branching: the regular one is preferred, the business
        // one is used next, and if neither is present the store page for the regular package
        // opens.
        Intent whatsapp = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.whatsapp");
        Intent whatsappBusiness = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.whatsapp.w4b");
        if (whatsapp != null) {
            Uri screenshotUri = Uri.fromFile(new File(path));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            shareIntent.setPackage("com.whatsapp");
            startActivity(shareIntent);
        } else if (whatsappBusiness != null) {
            Uri screenshotUri = Uri.fromFile(new File(path));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            shareIntent.setPackage("com.whatsapp.w4b");
            startActivity(shareIntent);
        } else {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            viewIntent.setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(viewIntent);
        }
    }

    private void sendShareTwitter(String filePath, View v) {
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            Intent installed = manager.getLaunchIntentForPackage("com.twitter.android");
            if (installed != null) {
                Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                twitterIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                twitterIntent.setType("video/mp4");
                // Same selection as fb, except the first activity whose class name contains
                // "twitter" is started.
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(twitterIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo info : resInfo) {
                    if (!info.activityInfo.name.contains("twitter"))
                        continue;
                    twitterIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    startActivity(twitterIntent);
                    break;
                }
            } else {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setData(Uri.parse("market://details?id=com.twitter.android"));
                startActivity(viewIntent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "You don't seem to have twitter installed on this device", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveFile(View v) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.loader_message));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        // A throwaway ProgressBar supplies the default spinner drawable, and mutate gives it its
        // own state, so the accent tint does not carry over to other progress bars sharing that
        // drawable.
        Drawable drawable = new ProgressBar(this).getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        mProgressDialog.setIndeterminateDrawable(drawable);
        // The dialog is shown before the flag check, which is why the already-saved branch
        // dismisses it at once.
        mProgressDialog.show();
        // Only the first tap in this activity instance starts a copy, unless that copy failed.
        // Later taps close the spinner at once and show "File Already Saved". The flag is set
        // before the copy starts, so a second tap during the copy also lands here.
        if (oneTimeSave == 0) {
            oneTimeSave = 1;
            saveVideoFile(videoInputPath, v);
        } else {
            mProgressDialog.dismiss();
            Snackbar.make(v, "File Already Saved", Snackbar.LENGTH_LONG).show();
        }
    }

    private void saveVideoFile(String videofilePath, View view) {
        // The "" argument is not read by doInBackground; the path and anchor view reach the task
        // through its constructor.
        new saveVideoFile(videofilePath, view).execute("");
    }

    /**
     * Copies the video off the UI thread and reports the result on it. The constructor sets
     * videoPath and v, doInBackground sets savedPath, and the outer mProgressDialog and
     * oneTimeSave are touched only in onPostExecute.
     */
    private class saveVideoFile extends AsyncTask<String, Void, Boolean> {
        String videoPath;
        String savedPath;
        View v;


        public saveVideoFile(String filePath, View view) {
            videoPath = filePath;
            v = view;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(videoPath);
                // The inherited folder helpers return a directory path that is used as the prefix,
                // and the name VID_<currentTimeMillis>.mp4 keeps repeated saves from overwriting
                // one another.
                savedPath = makeSubAppFolder(makeAppFolder("SlowMotion"), "Video") + "/VID_" + System.currentTimeMillis() + ".mp4";
                out = new FileOutputStream(savedPath);
                // The copy uses 1 KB chunks; read returns -1 at end of file, which ends the loop.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Both streams are closed before the MediaStore insert, so the file is complete on
                // disk when it is indexed.
                in.close();
                out.close();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                // The DATA column carries the absolute path of the copy that already exists. A
                // null insert result returns false, so the UI reports "File Not Saved" and resets
                // the flag even though the copied file stays on disk.
                values.put(MediaStore.MediaColumns.DATA, savedPath);
                if (getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) == null) {
                    return false;
                }

            } catch (Exception e) {
                // Any exception, from opening, copying or inserting, ends here and turns into a
                // false result.
                e.printStackTrace();
                // Close what the failed copy left open.
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException ignored) {
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // onPostExecute runs on the UI thread, so the dialog and the flag are changed there
            // rather than in the background.
            mProgressDialog.dismiss();
            super.onPostExecute(aBoolean);
            if (!aBoolean) {
                // A failed copy may be tried again.
                oneTimeSave = 0;
            }
            // The Snackbar is anchored to the view that was tapped, and the message follows the
            // task result.
            Snackbar.make(v, aBoolean ? "File Saved" : "File Not Saved", Snackbar.LENGTH_LONG).show();
        }
    }
}
