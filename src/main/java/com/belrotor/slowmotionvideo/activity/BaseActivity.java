package com.belrotor.slowmotionvideo.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * What the app's screens share: one font for their text, the purchase flag that turns the ads
 * off, the ads, and the app's folders on external storage.
 */
public class BaseActivity extends Activity {

    /** Gives every TextView under the group, however deep, the app's font. */
    public void setMyFont(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setMyFont((ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            }
        }
    }

    /** True once the app has recorded the purchase that removes the ads; false until then. */
    public boolean isPurchage() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPurchage", false);
    }

    /** Puts a fresh ad view into the frame and requests its ad. */
    public void refreshAd(FrameLayout frameLayout) {
        AdView adView = new AdView(this);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
        showBannerAds(adView);
    }

    public void showBannerAds(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** Makes the folder under external storage if it is missing, and returns its path. */
    public String makeAppFolder(String folderName) {
        return makeSubAppFolder(Environment.getExternalStorageDirectory().getAbsolutePath(), folderName);
    }

    /** Makes the folder inside the parent folder if it is missing, and returns its path. */
    public String makeSubAppFolder(String parentPath, String folderName) {
        File folder = new File(parentPath, folderName);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
