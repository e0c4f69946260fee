/*
 * Stand-in for the ad service's banner view, which is not rebuilt here. It is a plain view that
 * can be inflated from a layout and takes an ad request in the real SDK's calling form; it fetches
 * nothing and shows nothing, so a request stays loading.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private boolean loading;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
    }

    public boolean isLoading() {
        return loading;
    }
}
