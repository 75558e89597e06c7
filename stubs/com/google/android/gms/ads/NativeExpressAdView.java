// Stand-in for the ad service's NativeExpressAdView (an ad service isn't rebuilt here): a view that
// can stand in a layout and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the real view requests an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
